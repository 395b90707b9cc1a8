// Stand-in for the platform's root of one client session's protocol model: holds the model's extensions, one per type.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal
import kotlin.reflect.KClass

class ProtocolModel {
  private val extensions = HashMap<KClass<*>, Any>()

  /** Told who held the backend's write lock. */
  val writeLockAcquired: Signal<WriteLockInfo> = Signal()

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T : Any> getOrCreateExtension(type: KClass<T>, create: () -> T): T = extensions.getOrPut(type, create) as T
}
