package com.jetbrains.thinclient.connection

import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Makes the status bar widget that shows the client's connection to the host. */
class ThinClientStatusWidgetFactory : StatusBarWidgetFactory
