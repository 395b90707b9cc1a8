// Stand-in for the platform's runWithModalProgressBlocking: runs the action to its end on the calling thread (this host
// shows no modal progress dialog for it).
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The platform keeps handling event-thread events while the action runs; here runBlocking holds
 * the calling thread until the action ends.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runBlocking(block = action)
