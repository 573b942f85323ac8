/* Stand-in for the 3839 SDK's state query (not the real SDK): l() describes the signed-in state. */
package d.j.a.c;

import d.j.a.d.d_2;
import d.j.a.d.e_2;

public class a_2 {

  private final e_2 user;

  private a_2(e_2 user) {
    this.user = user;
  }

  public static a_2 l() {
    return new a_2(d_2.a());
  }

  @Override
  public String toString() {
    return user != null ? "signed in as " + user : "not signed in";
  }
}
