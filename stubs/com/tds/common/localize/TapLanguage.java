/* Stand-in for the TapTap SDK's language setting (not the real SDK). */
package com.tds.common.localize;

public enum TapLanguage {
  AUTO
}
