/*
 * Contract for a termination: a message, plus suspending work run after termination.
 */
package com.jetbrains.thinclient.termination

interface TerminationAction {
  val message: String

  suspend fun runAfterTermination()
}
