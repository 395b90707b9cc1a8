package com.intellij.ide.gdpr.dialog;

import com.intellij.ide.about.dialog.ConnectionInfo;

/** The dialog a statistics-consent panel stands in: what it knows of the account connection, read through hidden look-ups. */
public interface ChecksumCalc extends ConnectionInfo {
}
