// Stand-in for the platform's LifetimeDefinition: a lifetime that its owner ends with terminate(), ending its nested ones first.
package com.jetbrains.rd.util.lifetime

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    val terminateWithParent: () -> Unit = { terminate() }
    if (parent.onTerminationIfAlive(terminateWithParent)) {
      onTerminationIfAlive { parent.removeTerminationAction(terminateWithParent) }
    }
    else {
      terminate()
    }
  }

  /**
   * Ends this lifetime: runs the termination actions, last added first; true when this call ended it.
   * [supportsTerminationUnderExecuting] is accepted for the callers that pass it: termination never waits here.
   */
  fun terminate(supportsTerminationUnderExecuting: Boolean = false): Boolean {
    val toRun = synchronized(lock) {
      if (status != LifetimeStatus.Alive) return false
      status = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    var error: Throwable? = null
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (t: Throwable) {
        if (error == null) error = t else error.addSuppressed(t)
      }
    }
    status = LifetimeStatus.Terminated
    // rd only logs failing actions; this stub rethrows the first.
    error?.let { throw it }
    return true
  }
}
