@file:JvmName("PhpDeprecatedPassingIncorrectOptionsHashFunctionInspectionKt")

package com.jetbrains.php.lang.inspections

/**
 * Map of hash-related functions with key "options" to the parameter index
 */
val HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX = mapOf(
    "hash" to 3,
    "hash_init" to 3,
    "hash_file" to 3,
    "hash_pbkdf2" to 6
)
