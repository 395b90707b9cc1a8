package com.intellij.cwm.frontend.ui

// Shows the pin in the dialog as space-separated byte values
private class FingerprintPinUpdater(private val dialog: CWMConnectionProgressDialog, private val pin: ByteArray) {
  fun invoke() {
    dialog.fingerprintString = pin.joinToString(" ") { it.toString() }
  }
}
