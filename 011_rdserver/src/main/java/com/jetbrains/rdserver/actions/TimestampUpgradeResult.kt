/*
 * Models the outcome of upgrading an action timestamp: success with the typed timestamp, or
 * failure or a retry request, each with a message.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionTimestampModel

sealed class TimestampUpgradeResult {
    class Success<T : ActionTimestampModel>(
        val timestamp: ActionTimestamp<T>
    ) : TimestampUpgradeResult()
    
    class Failure(
        val message: String
    ) : TimestampUpgradeResult()
    
    class RetryRequest(
        val message: String
    ) : TimestampUpgradeResult()
}
