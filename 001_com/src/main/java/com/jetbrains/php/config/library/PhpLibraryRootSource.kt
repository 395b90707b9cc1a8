/*
 * An entity source with no state that tags PHP library root entities.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource

class PhpLibraryRootSource : EntitySource
