@file:JvmName("PhpDeprecatedPassingNonEmptyEscapeToCsvFunctionInspectionKt")

package com.jetbrains.php.lang.inspections

/**
 * Map of CSV functions and SplFileObject methods to the index of their "escape" parameter
 */
internal val CSV_FUNCTIONS = mapOf(
    "fputcsv" to 4,
    "fgetcsv" to 4,
    "str_getcsv" to 3,
    "SplFileObject.setCsvControl" to 2,
    "SplFileObject.fputcsv" to 3,
    "SplFileObject.fgetcsv" to 2,
)
