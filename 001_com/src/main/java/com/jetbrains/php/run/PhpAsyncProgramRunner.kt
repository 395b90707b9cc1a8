/*
 * Runs PHP run profiles asynchronously for the Run executor, returning a promise of the run
 * content descriptor. A pooled thread first saves all documents on the EDT, then executes the
 * state, then shows the console on the EDT, where the promise is resolved; failures reject it.
 */
package com.jetbrains.php.run

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.showRunContent
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class PhpAsyncProgramRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun getRunnerId(): String = "PhpAsyncProgramRunner"

  /**
   * Accepts only the default Run executor, and only profiles implementing the marker interface
   * PhpAsyncRunConfiguration.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    return executorId == DefaultRunExecutor.EXECUTOR_ID && profile is PhpAsyncRunConfiguration
  }

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    val promise = AsyncPromise<RunContentDescriptor?>()
    // Work moves to a pooled thread so the caller is not blocked.
    AppExecutorUtil.getAppExecutorService().execute {
      try {
        // invokeAndWait blocks until documents are saved, so the process sees editor contents.
        ApplicationManager.getApplication().invokeAndWait {
          FileDocumentManager.getInstance().saveAllDocuments()
        }
        val executionResult = state.execute(environment.executor, this)
        if (executionResult != null) {
          // showRunContent touches UI, so it and the promise resolution run on the EDT.
          runInEdt {
            promise.setResult(executionResult.showRunContent(environment))
          }
        }
        else {
          promise.setResult(null)
        }
      }
      catch (e: Throwable) {
        promise.setError(e)
      }
    }
    return promise
  }
}
