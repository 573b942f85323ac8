/* Stand-in for the 3839 SDK's launch parameters (not the real SDK): game id and orientation. */
package d.j.a.d;

public class c_2 {

  final String gameId;
  final int orientation;

  c_2(String gameId, int orientation) {
    this.gameId = gameId;
    this.orientation = orientation;
  }

  /** Builder: b(gameId), c(orientation), a() builds. */
  public static class a_2 {
    private String gameId = "";
    private int orientation;

    public a_2 b(String gameId) { this.gameId = gameId; return this; }
    public a_2 c(int orientation) { this.orientation = orientation; return this; }
    public c_2 a() { return new c_2(gameId, orientation); }
  }
}
