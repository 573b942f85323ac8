/* Stand-in for the 3839 SDK's sign-in callback (not the real SDK). */
package d.j.a.d;

public interface f_2 {
  void onFailed(int code, String message);
  void onSucceed(e_2 user);
}
