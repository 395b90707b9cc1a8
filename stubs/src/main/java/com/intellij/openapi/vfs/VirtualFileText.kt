// Stand-in for the platform's VirtualFile.readText: the file's text in its charset.
package com.intellij.openapi.vfs

fun VirtualFile.readText(): String = loadText().toString()
