/*
 * Tests LocalRemoteCache over an in-memory local map and a byte-keyed remote store, with strings
 * encoded by writeUTF. It checks that remote entries reach the local side after construction, that
 * put writes to both sides, and that get falls back to the remote side.
 */
package com.jetbrains.thinclient.util

import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.cache.ManagedCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.DataInput
import java.io.DataOutput
import java.util.concurrent.ConcurrentHashMap

class LocalRemoteCacheTest {
  private class MapCache<K : Any, V : Any> : ManagedCache<K, V> {
    val map = ConcurrentHashMap<K, V>()
    override suspend fun entries(): Flow<Pair<K, V>?> = map.entries.map { it.key to it.value }.asFlow()
    override suspend fun put(key: K, value: V) { map[key] = value }
    override suspend fun get(key: K): V? = map[key]
    override suspend fun remove(key: K) { map.remove(key) }
  }

  /**
   * Byte arrays compare by identity, so this wrapper gives the remote map content equality;
   * without it a get with a fresh array would never match.
   */
  private class Bytes(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is Bytes && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
  }

  /** The remote side keyed by content, as a byte store over the wire would be. */
  private class RemoteCache : ManagedCache<ByteArray, ByteArray> {
    val map = ConcurrentHashMap<Bytes, ByteArray>()
    override suspend fun entries(): Flow<Pair<ByteArray, ByteArray>?> = map.entries.map { it.key.bytes to it.value }.asFlow()
    override suspend fun put(key: ByteArray, value: ByteArray) { map[Bytes(key)] = value }
    override suspend fun get(key: ByteArray): ByteArray? = map[Bytes(key)]
    override suspend fun remove(key: ByteArray) { map.remove(Bytes(key)) }
  }

  /**
   * writeUTF puts the length first as two bytes, so old is stored as 0, 3, o, l, d, just as the
   * test builds it by hand.
   */
  private val strings = object : DataExternalizer<String> {
    override fun save(out: DataOutput, value: String) = out.writeUTF(value)
    override fun read(input: DataInput): String = input.readUTF()
  }

  @Test
  fun writesThroughReadsBackAndTakesInRemoteEntries() = runBlocking {
    val local = MapCache<String, String>()
    val remote = RemoteCache()
    remote.put(byteArrayOf(0, 3, 'o'.code.toByte(), 'l'.code.toByte(), 'd'.code.toByte()), byteArrayOf(0, 1, 'x'.code.toByte()))
    val cache = LocalRemoteCache(local, remote, strings, strings, this)
    // The cache is given the test's scope, so the test yields until the remote entry shows up
    // locally.
    while (local.map.isEmpty()) yield()
    assertEquals("x", local.map["old"])

    cache.put("key", "value")
    assertEquals("value", local.map["key"])
    assertArrayEquals(byteArrayOf(0, 5) + "value".toByteArray(), remote.get(byteArrayOf(0, 3) + "key".toByteArray()))

    // Removing the entry from the local map alone makes the next get reach the remote side.
    local.map.remove("key")
    assertEquals("value", cache.get("key"))
    cache.remove("key")
    assertNull(cache.get("key"))
  }
}
