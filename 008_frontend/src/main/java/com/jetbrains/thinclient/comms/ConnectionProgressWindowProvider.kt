package com.jetbrains.thinclient.comms

import kotlinx.coroutines.CoroutineScope

/** Makes the window that shows a guest's connection progress; registered as an extension, the frontend asks it when it connects. */
interface ConnectionProgressWindowProvider {
  /** The window, or null where none is shown (an unattended frontend); [cs] ends with the window. */
  fun createConnectionProgressWindow(isUnattendedMode: Boolean, cs: CoroutineScope): ConnectionProgressWindow?
}
