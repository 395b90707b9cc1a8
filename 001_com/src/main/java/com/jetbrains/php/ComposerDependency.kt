/*
 * Mutable pair of package name and version string for one table row.
 */
package com.jetbrains.php

data class ComposerDependency(var name: String, var version: String)
