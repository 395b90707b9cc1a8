package com.intellij.cwm.core.license.stamp

/** The licence confirmation stamps of the pair-programming plugins; the licence check reaches it through the hidden member table. */
class LicenseStamps
