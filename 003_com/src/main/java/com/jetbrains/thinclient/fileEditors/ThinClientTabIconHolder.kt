package com.jetbrains.thinclient.fileEditors

/**
 * The icon of a file editor tab in the client: while the host works out the file's icon, the tab shows a loading
 * spinner once [delayFromRegistry] milliseconds have passed.
 */
internal class ThinClientTabIconHolder(val delayFromRegistry: Long) {
  /**
   * Volatile, so a set from one thread is seen by readers on other threads without a lock.
   */
  @Volatile
  var showsLoadingSpinner: Boolean = false
    private set

  /**
   * One-way: nothing in this class turns the spinner back off.
   */
  fun setLoadingSpinner() {
    showsLoadingSpinner = true
  }
}
