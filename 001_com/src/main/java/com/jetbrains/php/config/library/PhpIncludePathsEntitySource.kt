/*
 * Marks workspace entities as coming from PHP include-path configuration.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource

class PhpIncludePathsEntitySource : EntitySource
