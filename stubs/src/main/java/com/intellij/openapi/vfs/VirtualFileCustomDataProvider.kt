// Stand-in for the platform's VirtualFileCustomDataProvider: an extension that streams data of a file to the clients.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import kotlinx.coroutines.flow.Flow

interface VirtualFileCustomDataProvider<TData : Any> {
  val id: String

  /** The file's data now and after each change. */
  fun getValues(project: Project, virtualFile: VirtualFile): Flow<TData>

  companion object {
    val EP_NAME: ExtensionPointName<VirtualFileCustomDataProvider<*>> = ExtensionPointName.create("com.intellij.virtualFileCustomDataProvider")

    /** The file's PSI, or null where the file is gone or has none. */
    fun getPsiFileSafe(virtualFile: VirtualFile, project: Project): PsiFile? =
      ReadAction.compute<PsiFile?> { if (virtualFile.isValid) PsiManager.getInstance(project).findFile(virtualFile) else null }
  }
}
