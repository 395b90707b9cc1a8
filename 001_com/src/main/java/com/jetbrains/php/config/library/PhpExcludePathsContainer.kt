/*
 * Wraps excluded file URLs as one value on include-path entities.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class PhpExcludePathsContainer(val paths: List<VirtualFileUrl>)
