/*
 * Holds the call text and parameter name used by the json_validate quick fix.
 */
package com.jetbrains.php.lang.inspections.codeStyle

internal const val EMPTY_JSON_VALIDATE_CALL = "json_validate()"

internal const val ASSOCIATIVE = "associative"
