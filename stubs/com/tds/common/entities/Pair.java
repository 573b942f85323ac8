/* Stand-in for the TapTap SDK's Pair (not the real SDK). */
package com.tds.common.entities;

public class Pair<F, S> {

  public final F first;
  public final S second;

  private Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <F, S> Pair<F, S> create(F first, S second) {
    return new Pair<>(first, second);
  }
}
