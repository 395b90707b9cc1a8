/*
 * Suspends until the solution lifecycle's readyForExtsRegistration property next turns true, then
 * returns the Boolean that nextTrueValue yields.
 */
package com.jetbrains.rdserver.lifecycle

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue

internal class ExtsRegistrationAwaiter(private val solution: Solution) {
  suspend fun await(): Boolean {
    return solution.solutionLifecycle.readyForExtsRegistration.nextTrueValue()
  }
}
