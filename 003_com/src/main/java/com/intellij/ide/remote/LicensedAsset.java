package com.intellij.ide.remote;

import com.intellij.jba.assets.Asset;

/** An account asset that is a licensed agreement: its version and the date it last changed. */
public class LicensedAsset implements Asset {
  private final String version;
  /**
   * Both values are kept as given, never checked or parsed, so either may be null.
   */
  private final String lastChangeDate;

  public LicensedAsset(String version, String lastChangeDate) {
    this.version = version;
    this.lastChangeDate = lastChangeDate;
  }

  public String getVersion() {
    return version;
  }

  public String getLastChangeDate() {
    return lastChangeDate;
  }
}
