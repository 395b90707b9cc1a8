// Stand-in for the platform's RootsChangeRescanningInfo: whether a roots change asks for the files to be indexed again.
package com.intellij.openapi.project;

public final class RootsChangeRescanningInfo {
  public static final RootsChangeRescanningInfo TOTAL_RESCAN = new RootsChangeRescanningInfo();
  public static final RootsChangeRescanningInfo NO_RESCAN_NEEDED = new RootsChangeRescanningInfo();

  private RootsChangeRescanningInfo() {
  }
}
