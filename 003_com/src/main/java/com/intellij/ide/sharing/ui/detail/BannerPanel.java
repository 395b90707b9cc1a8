package com.intellij.ide.sharing.ui.detail;

/** A view of a detail card that shows an entry as a banner. */
abstract class BannerPanel extends StringTable {
}
