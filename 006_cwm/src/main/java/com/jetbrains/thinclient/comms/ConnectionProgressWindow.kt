package com.jetbrains.thinclient.comms

/** The window that shows a guest how the connection to the host is coming along. */
interface ConnectionProgressWindow
