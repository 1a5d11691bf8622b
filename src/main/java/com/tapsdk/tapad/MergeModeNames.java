/*
 * Maps merge operation codes 1 to 5 to their names, and returns the text "null" for 0 or any other
 * code.
 */
package com.tapsdk.tapad;

public final class MergeModeNames {
  public static String getOperationName(int operation) {
    switch (operation) {
      case 0:
      default:
        return "null";
      case 1:
        return "Merge";
      case 2:
        return "Add";
      case 3:
        return "Subtract";
      case 4:
        return "Intersect";
      case 5:
        return "ExcludeIntersections";
    }
  }
}
