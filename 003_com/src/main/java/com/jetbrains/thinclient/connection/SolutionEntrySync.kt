/*
 * Syncs one map entry by handing its integer key and its Solution to the shared SolutionSyncer.
 */
package com.jetbrains.thinclient.connection

import com.jetbrains.rd.ide.model.Solution
import kotlinx.coroutines.CoroutineScope

internal class SolutionEntrySync(
  private val syncer: SolutionSyncer,
  private val entry: Map.Entry<Int, Solution>
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    syncer.syncSolution(entry.key, entry.value)
  }
}
