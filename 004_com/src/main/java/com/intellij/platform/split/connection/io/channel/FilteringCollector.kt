/*
 * Collects a flow, runs the action only on values the predicate accepts, and drops the rest
 * without notice.
 */
package com.intellij.platform.split.connection.io.channel

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringCollector<T : Any>(
  private val predicate: (T) -> Boolean,
  private val action: (T) -> Unit,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if (predicate(value))
      action(value)
  }
}
