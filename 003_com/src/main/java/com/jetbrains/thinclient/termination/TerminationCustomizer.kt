package com.jetbrains.thinclient.termination

/**
 * Supplies the action to run when the client terminates.
 * Implementations are registered through [TerminationActionPoint].
 */
interface TerminationCustomizer {
  companion object {
    val DEFAULT = TerminationActionPoint
  }

  /**
   * Returns the termination action, or null.
   */
  suspend fun getTerminationActionSuspending(): TerminationAction?
}
