package com.jetbrains.php.ui

import com.intellij.openapi.ui.MessageType
import org.jetbrains.annotations.Nls

/**
 * Pairs a localized message with its MessageType. Equality compares both fields.
 */
@Nls
data class ResultMessage(@Nls val message: String, val type: MessageType)
