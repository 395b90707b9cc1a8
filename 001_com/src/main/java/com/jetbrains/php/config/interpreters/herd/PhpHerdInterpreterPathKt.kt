/*
 * Helpers that format a two-digit Herd version as "8.4" and map the JVM os.arch value to the
 * suffix used in Xdebug file names.
 */
package com.jetbrains.php.config.interpreters.herd

internal fun String.toDotSeparatedVersion(): String {
    require(this.length == 2) { "Contract: version string must be exactly 2 characters long, but got: $this" }

    return this.chunked(1).joinToString(".")
}

internal val architecture
    get() = when (val arch = System.getProperty("os.arch")) {
        "x86_64", "amd64" -> "x86"
        "aarch64", "arm64" -> "arm64"
        else -> arch!!
    }
