/* Stand-in for the 3839 SDK's user (not the real SDK): d() is the user id, b() the nickname. */
package d.j.a.d;

public class e_2 {

  private final String userId;
  private final String nickname;

  e_2(String userId, String nickname) {
    this.userId = userId;
    this.nickname = nickname;
  }

  public String d() { return userId; }
  public String b() { return nickname; }

  @Override
  public String toString() {
    return "user{id=" + userId + ", nickname=" + nickname + "}";
  }
}
