// Stand-in for the platform's EditorComposite: the editors of one open file; a stand-in composite is made whole, so it is available at once.
package com.intellij.openapi.fileEditor.impl

open class EditorComposite {
  suspend fun waitForAvailable() {
  }
}
