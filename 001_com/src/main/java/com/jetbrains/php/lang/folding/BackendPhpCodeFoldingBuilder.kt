/*
 * An internal PhpCodeFoldingBuilder subclass that adds no members of its own.
 */
package com.jetbrains.php.lang.folding

internal class BackendPhpCodeFoldingBuilder : PhpCodeFoldingBuilder()
