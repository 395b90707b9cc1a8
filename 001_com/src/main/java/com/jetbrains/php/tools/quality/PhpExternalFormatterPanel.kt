package com.jetbrains.php.tools.quality

import com.intellij.openapi.diagnostic.Logger

/**
 * File-level logger named after the panel class.
 */
private val LOG = Logger.getInstance(PhpExternalFormatterPanel::class.java)
