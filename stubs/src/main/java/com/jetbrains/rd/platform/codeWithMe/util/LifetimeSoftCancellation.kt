// Stand-in for the platform's launchAndJoinOnTerminationWithSoftCancellation: a coroutine that a lifetime's end first lets finish, then cancels.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * Runs [block]; when the lifetime ends, waits up to [softTimeout] for it to finish, then calls [softCancel] with its job
 * and waits for it once more as long.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  softTimeout: Duration,
  softCancel: (Job) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val job = CoroutineScope(SupervisorJob() + context).launch(CoroutineName(name)) { block() }
  onTermination {
    runBlocking {
      if (withTimeoutOrNull(softTimeout) { job.join() } == null) {
        softCancel(job)
        withTimeoutOrNull(softTimeout) { job.join() }
      }
    }
  }
  return job
}
