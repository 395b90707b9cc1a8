// Stand-in for the platform's Project.guessProjectDir extension: the project's folder (see ProjectUtil).
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
