/*
 * Empty EntitySource implementation, used as a distinct origin tag for workspace entities.
 */
package com.jetbrains.php.phar

import com.intellij.platform.workspace.storage.EntitySource

class PharEntitySource : EntitySource {
}
