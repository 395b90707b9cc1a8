// Stand-in for the platform's code completion, as a host command: `complete <file> <offset>` opens the file's folder as
// a project (as the IDE starter does), puts an editor's caret at the offset and runs the completion contributors
// registered for the language there (and for any language), as the platform does: each contributor may first change
// the dummy identifier; they then run on a copy of the file with that identifier at the caret, with the identifier part
// typed before the caret as the prefix. It prints each lookup string of the variants they give, in their order.
package com.intellij.idea

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import java.io.File

class CompleteStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    if (args.size < 3) throw IllegalArgumentException("usage: complete <file> <offset>")
    val path = File(args[1]).absoluteFile.normalize()
    super.start(listOf(path.parent))
    val project = ProjectManager.getInstance().openProjects.last()
    val file = LocalFileSystem.getInstance().findFileByPath(path.path) ?: throw IllegalArgumentException("No file: $path")
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: throw IllegalArgumentException("Not a source file: $path")
    // as a lookup list shows them: one row for each lookup string
    for (lookupString in complete(psiFile, args[2].toInt()).map { it.lookupString }.distinct()) println(lookupString)
  }

  companion object {
    private val CONTRIBUTORS = LanguageExtension<CompletionContributor>("com.intellij.completion.contributor")

    /** The contributors registered for any language. */
    private fun anyLanguage(): List<CompletionContributor> {
      val point = "com.intellij.completion.contributor"
      val contributors = ExtensionsAreaImpl.getExtensions(point)
      return ExtensionsAreaImpl.getDeclarations(point).withIndex()
        .filter { it.value.get("language") == "any" }.map { contributors[it.index] as CompletionContributor }
    }

    /** The variants the registered contributors give at the offset of the file, in their order. */
    fun complete(file: PsiFile, offset: Int): List<LookupElement> {
      val text = file.text
      if (offset < 0 || offset > text.length) throw IllegalArgumentException("Offset $offset is not in the file (0..${text.length})")
      val editor = EditorImpl(PsiDocumentManager.getInstance(file.project).getDocument(file), file.project)
      editor.caretModel.moveToOffset(offset)
      val language = (file.findElementAt(maxOf(offset - 1, 0)) ?: file).language
      val contributors = CONTRIBUTORS.allForLanguage(language) + anyLanguage()
      val context = CompletionInitializationContext(editor, file, CompletionType.BASIC, 1)
      for (contributor in contributors) contributor.beforeCompletion(context)
      val start = context.startOffset
      val copyText = text.substring(0, start) + context.dummyIdentifier + text.substring(context.selectionEndOffset)
      val copy = PsiFileFactory.getInstance(file.project).createFileFromText(file.name, file.language, copyText, false, true)
      val position = copy.findElementAt(start) ?: return emptyList()
      val typed = position.text.substring(0, start - position.textRange.startOffset)
      val prefix = typed.takeLastWhile { Character.isJavaIdentifierPart(it) }
      val parameters = CompletionParameters(position, file, CompletionType.BASIC, offset, 1, editor)
      val variants = mutableListOf<LookupElement>()
      val result = CompletionResultSet(CamelHumpMatcher(prefix)) { variants.add(it) }
      for (contributor in contributors) {
        if (result.isStopped) break
        contributor.fillCompletionVariants(parameters, result)
      }
      // Variants come back in the order the contributors gave them, unlike the platform's lookup,
      // which sorts them by its weighers before showing them.
      return variants
    }
  }
}
