// Stand-in for the platform's progress reporting: the text of the progress shown while the action runs (no progress
// indicator here: the action just runs).
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }
