/*
 * Defines an internal extension point through which plugins can supply a base lexer for a PHP
 * file. findBaseLexer asks the registered providers in order and returns the first non-null lexer,
 * or null when none supplies one.
 */
package com.jetbrains.php.lang.lexer

import com.intellij.lexer.Lexer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import org.jetbrains.annotations.ApiStatus

/**
 * This allows to provide custom base lexers.
 */
@ApiStatus.Internal
interface PhpBaseLexerProvider {
    companion object {
        private val EP_NAME = ExtensionPointName.create<PhpBaseLexerProvider>("com.jetbrains.php.baseLexerProvider")

        @JvmStatic
        fun findBaseLexer(project: Project?, virtualFile: VirtualFile?): Lexer? {
            // mapNotNull evaluates every provider before firstOrNull picks one, so all providers
            // are called even after one has returned a lexer.
            return EP_NAME.extensionList.mapNotNull { it.getBaseLexer(project, virtualFile) }
                .firstOrNull()
        }
    }

    fun getBaseLexer(project: Project?, virtualFile: VirtualFile?): Lexer?
}
