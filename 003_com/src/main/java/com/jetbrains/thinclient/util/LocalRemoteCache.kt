/*
 * A two-level ManagedCache that keeps typed entries in a local cache and byte-encoded copies in a
 * remote cache, converting keys and values with the given DataExternalizers. Writes and removals
 * go to both caches, local first; reads try local and fall back to decoding the remote bytes. On
 * construction it starts a coroutine that feeds every remote entry to
 * LocalRemoteCacheRemoteEntryCopier.
 */
package com.jetbrains.thinclient.util

import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.cache.ManagedCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class LocalRemoteCache<K, V>(
  internal val localCache: ManagedCache<K, V>,
  private val remoteCache: ManagedCache<ByteArray, ByteArray>,
  private val keySerializer: DataExternalizer<K>,
  private val valueSerializer: DataExternalizer<V>,
  coroutineScope: CoroutineScope,
): ManagedCache<K, V> {

  init {
    // Collects the remote cache's entries in the background
    coroutineScope.launch {
      remoteCache.entries().collect(LocalRemoteCacheRemoteEntryCopier(this@LocalRemoteCache))
    }
  }

  /**
   * Only local entries are listed; the remote cache is not read here.
   */
  override suspend fun entries(): Flow<Pair<K, V>?> = localCache.entries()

  override suspend fun put(key: K, value: V) {
    localCache.put(key, value)
    // If the remote put throws, the local cache already holds the new value.
    remoteCache.put(key.toBytes(), valueToBytes(value))
  }

  override suspend fun get(key: K): V? {
    val local: V? = localCache.get(key)
    if (local != null) return local

    // A remote hit is decoded and returned but not written into the local cache.
    val bytes = remoteCache.get(key.toBytes()) ?: return null
    return valueFromBytes(bytes)
  }

  override suspend fun remove(key: K) {
    localCache.remove(key)
    remoteCache.remove(key.toBytes())
  }

  private fun K.toBytes(): ByteArray = getBytes(this, keySerializer)
  internal fun keyFromBytes(bytes: ByteArray): K = keySerializer.read(DataInputStream(ByteArrayInputStream(bytes)))
  internal fun valueFromBytes(bytes: ByteArray): V = valueSerializer.read(DataInputStream(ByteArrayInputStream(bytes)))
  private fun valueToBytes(value: V): ByteArray = getBytes(value, valueSerializer)

  /**
   * Each call serializes into a fresh buffer, so the returned array is exactly the bytes the
   * serializer wrote.
   */
  private fun <T> getBytes(data: T, serializer: DataExternalizer<T>): ByteArray {
    val wrapper = ByteArrayOutputStream()
    serializer.save(DataOutputStream(wrapper), data)
    return wrapper.toByteArray()
  }
}
