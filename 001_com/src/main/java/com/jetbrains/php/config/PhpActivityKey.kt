/*
 * Names the PHP activity for the platform's activity observation, shown as "php".
 */
package com.jetbrains.php.config

import com.intellij.platform.backend.observation.ActivityKey

object PhpActivityKey : ActivityKey {

  override val presentableName: String = "php"
}
