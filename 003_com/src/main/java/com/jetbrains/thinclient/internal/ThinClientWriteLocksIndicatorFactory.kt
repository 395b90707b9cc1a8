package com.jetbrains.thinclient.internal

import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Makes the status bar widget that shows the write locks the host holds. */
class ThinClientWriteLocksIndicatorFactory : StatusBarWidgetFactory
