// Stand-in for the platform's lifetime coroutine helpers: coroutines bound to a lifetime, awaiting the next value of a source.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

/** Starts [block] in the lifetime's scope: it is cancelled when the lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> Unit,
): Job = coroutineScope.launch(context, start, block)

/** Suspends until the source shows a value that meets [condition] (a property's current value counts); cancelled when [lifetime] ends. */
suspend fun <T> ISource<T>.nextValue(lifetime: Lifetime = Lifetime.Eternal, condition: (T) -> Boolean = { true }): T =
  suspendCancellableCoroutine { continuation ->
    val waiting = LifetimeDefinition(lifetime)
    val done = AtomicBoolean()
    continuation.invokeOnCancellation { waiting.terminate() }
    advise(waiting) {
      if (condition(it) && done.compareAndSet(false, true)) {
        continuation.resume(it)
        waiting.terminate()
      }
    }
    waiting.onTermination { if (done.compareAndSet(false, true)) continuation.cancel() }
  }

suspend fun ISource<Boolean>.nextTrueValue(): Boolean = nextValue { it }
