// Stand-in for the platform's showRunContent extension: shows a started run's console and process as the run tab of
// its environment.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.RunContentDescriptor

fun ExecutionResult.showRunContent(environment: ExecutionEnvironment): RunContentDescriptor =
  RunContentBuilder(this, environment).showRunContent(environment.contentToReuse)
