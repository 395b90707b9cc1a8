package com.jetbrains.thinclient.util

import kotlinx.coroutines.flow.FlowCollector

/** Copies each entry of the remote cache, decoded, into the local cache of [cache]. */
internal class LocalRemoteCacheRemoteEntryCopier<K, V>(private val cache: LocalRemoteCache<K, V>) : FlowCollector<Pair<ByteArray, ByteArray>?> {
  override suspend fun emit(value: Pair<ByteArray, ByteArray>?) {
    // Null entries from the remote flow are skipped.
    if (value == null) return
    // Both sides are decoded before the put, so a decode failure stores nothing.
    cache.localCache.put(cache.keyFromBytes(value.first), cache.valueFromBytes(value.second))
  }
}
