// Stand-in for the platform's runInEdt: runs the code on the event thread, at once when called there.
package com.intellij.openapi.application

fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  val application = ApplicationManager.getApplication()
  // modalityState is ignored here; the platform passes it on to invokeLater.
  if (application.isDispatchThread) runnable() else application.invokeLater(runnable)
}
