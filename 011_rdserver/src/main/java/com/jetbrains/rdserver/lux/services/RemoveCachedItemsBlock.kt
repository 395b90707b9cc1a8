/*
 * Suspend block that, when run, removes the given items from the cache of every LuxHostConnection
 * instance.
 */
package com.jetbrains.rdserver.lux.services

import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements the suspend function type, an instance can be passed wherever a suspend
 * CoroutineScope block is expected.
 */
class RemoveCachedItemsBlock(private val items: List<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for(luxConnection in LuxHostConnection.allInstances) {
            luxConnection.removeItemsFromCache(items)
        }
    }
}
