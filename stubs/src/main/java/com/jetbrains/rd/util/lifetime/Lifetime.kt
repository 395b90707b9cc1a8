// Stand-in for the platform's Lifetime: a scope that runs its termination actions (children first, last added first) once it ends.
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class Lifetime {
  protected val lock = Any()
  protected val actions = ArrayList<() -> Unit>()

  @Volatile
  var status: LifetimeStatus = LifetimeStatus.Alive
    protected set

  val lifetime: Lifetime get() = this

  /** A scope whose coroutines are cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    if (!onTerminationIfAlive { scope.cancel() }) scope.cancel()
    scope
  }

  /** Adds [action] to run on termination; runs it at once when the lifetime has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(disposable: Disposable) = onTermination { disposable.dispose() }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(lock) {
    if (status != LifetimeStatus.Alive) false else actions.add(action)
  }

  /** Forgets a termination action that is no longer needed (a nested lifetime that ended first). */
  internal fun removeTerminationAction(action: () -> Unit) {
    synchronized(lock) { actions.remove(action) }
  }

  /** Runs [opening] while alive and [terminationAction] when the lifetime ends; null when already ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? = synchronized(lock) {
    if (status != LifetimeStatus.Alive) return null
    val result = opening()
    actions.add(terminationAction)
    result
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun createNested(atomicAction: (LifetimeDefinition) -> Unit): LifetimeDefinition =
    createNested().also { def ->
      try {
        atomicAction(def)
      }
      catch (t: Throwable) {
        def.terminate()
        throw t
      }
    }

  /** A lifetime that ends when either this one or [other] ends. */
  fun intersect(other: Lifetime): LifetimeDefinition = createNested().also { other.onTermination(it::terminate) }

  override fun toString(): String = "Lifetime($status)"

  companion object {
    /**
     * Eternal is an ordinary definition here, so casting it to LifetimeDefinition lets a caller
     * end it; in rd, terminating Eternal does nothing.
     */
    val Eternal: Lifetime = LifetimeDefinition()
    val Terminated: Lifetime = LifetimeDefinition().apply { terminate() }
  }
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive

val Lifetime.isNotAlive: Boolean get() = status != LifetimeStatus.Alive
