/*
 * Owns the application-wide scope for connection work on the IO dispatcher, and cancels it when
 * the service is disposed.
 */
package com.intellij.platform.split.connection.util.coroutines

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The scope connection work runs in (application service); it ends with the application. */
class ConnectionCoroutines : Disposable {
  /**
   * SupervisorJob keeps one failed child from cancelling its siblings or the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + getDispatcher())

  fun getScope(): CoroutineScope = scope

  /**
   * Cancels every coroutine still running in the scope; children launched later start cancelled.
   */
  override fun dispose() {
    scope.cancel()
  }

  companion object {
    @JvmStatic
    fun getInstance(): ConnectionCoroutines = ApplicationManager.getApplication().getService(ConnectionCoroutines::class.java)

    fun getDispatcher(): CoroutineDispatcher = Dispatchers.IO
  }
}
