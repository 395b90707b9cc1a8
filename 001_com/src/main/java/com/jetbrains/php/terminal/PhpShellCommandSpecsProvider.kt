package com.jetbrains.php.terminal

/**
 * Plain subcommand names; "queue:work" is matched as one token, colon included.
 */
internal val COMPOSER_COMMENDS_INSTALLED_PACKAGES = listOf("show", "remove", "update", "prohibits", "depends")
internal val COMPOSER_COMMENDS_ALL_PACKAGES = listOf("require")
internal val LARAVEL_QUEUE_WORK_COMMAND = listOf("queue:work")
