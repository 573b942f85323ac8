/*
 * Stand-in for the 3839 SDK's entry (not the real SDK, no network): b() signs in a player derived
 * from the game id and answers on the main thread (onFailed for an empty game id); a() returns the
 * signed-in user, d() signs out, e() keeps the debug flag.
 */
package d.j.a.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class d_2 {

  private static e_2 sUser;
  private static boolean sDebug;

  public static void e(boolean debug) {
    sDebug = debug;
  }

  public static e_2 a() {
    return sUser;
  }

  public static void d() {
    sUser = null;
  }

  public static void b(Activity activity, c_2 param, f_2 callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (param == null || param.gameId == null || param.gameId.isEmpty()) {
        callback.onFailed(-1, "game id is empty");
        return;
      }
      String id = Integer.toHexString(param.gameId.hashCode());
      sUser = new e_2("m3839_" + id, "Player_" + id);
      callback.onSucceed(sUser);
    });
  }
}
