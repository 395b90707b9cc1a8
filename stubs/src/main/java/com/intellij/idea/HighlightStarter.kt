// Stand-in for the platform's editor highlighting, as a host command: `highlight <file> [offset]` opens the file's folder
// as a project (as the IDE starter does), colours the file with its editor highlighter (EditorHighlighterFactory),
// marks its parse errors that the registered error filters let through and runs the annotators registered for the
// language of each of its PSI roots over every element, then the registered highlight visitors suitable for the file
// (rainbow highlighting); it prints each coloured token (line:column range, colour keys, text), each parse error, each
// annotation (range, severity, message, colour key, fixes) and each visitor's highlight (range, colour key, text).
// With an offset, it also marks what "highlight usages" marks with the caret there: the first registered handler
// factory that has a handler for the place computes the read and write usages.
package com.intellij.idea

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.lang.LanguageExtension
import com.intellij.lang.annotation.AnnotationSession
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import java.io.File

class HighlightStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    val path = File(args.getOrNull(1) ?: throw IllegalArgumentException("usage: highlight <file> [offset]")).absoluteFile.normalize()
    super.start(listOf(path.parent))
    val project = ProjectManager.getInstance().openProjects.last()
    val file = LocalFileSystem.getInstance().findFileByPath(path.path) ?: throw IllegalArgumentException("No file: $path")
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: throw IllegalArgumentException("Not a source file: $path")
    val text = psiFile.text
    val highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file)
    highlighter.setText(text)
    val tokens = highlighter.createIterator(0)
    while (!tokens.atEnd()) {
      val keys = tokens.textAttributesKeys
      if (keys.isNotEmpty()) {
        println("${range(text, tokens.start, tokens.end)} ${keys.joinToString(",") { it.externalName }} ${quote(text, tokens.start, tokens.end)}")
      }
      tokens.advance()
    }
    for (error in SyntaxTraverser.psiTraverser(psiFile).postOrderDfsTraversal().filter(PsiErrorElement::class.java)) {
      if (isHighlighted(error)) {
        println("${range(text, error.textRange.startOffset, error.textRange.endOffset)} ERROR: ${error.errorDescription}")
      }
    }
    for (annotation in annotate(psiFile)) {
      val key = annotation.textAttributes?.let { " [${it.externalName}]" } ?: ""
      val fixes = annotation.fixes.joinToString(", ") { it.familyName }.let { if (it.isEmpty()) "" else " (fixes: $it)" }
      println("${range(text, annotation.startOffset, annotation.endOffset)} ${annotation.severity}${annotation.message?.let { ": $it" } ?: ""}$key$fixes")
    }
    val infos = visit(psiFile)
    for (i in 0 until infos.size()) {
      val info = infos.get(i)
      val key = (info.forcedTextAttributesKey ?: info.type.attributesKey).externalName
      println("${range(text, info.startOffset, info.endOffset)} $key ${quote(text, info.startOffset, info.endOffset)}")
    }
    val offset = args.getOrNull(2)?.toInt() ?: return
    val handler = usagesHandler(psiFile, offset) ?: return println("no usages to highlight at $offset")
    for (usage in handler.readUsages) println("${range(text, usage.startOffset, usage.endOffset)} usage ${quote(text, usage.startOffset, usage.endOffset)}")
    for (usage in handler.writeUsages) println("${range(text, usage.startOffset, usage.endOffset)} write usage ${quote(text, usage.startOffset, usage.endOffset)}")
  }

  companion object {
    private val ANNOTATORS = LanguageExtension<Annotator>("com.intellij.annotator")
    private val ERROR_FILTERS = ExtensionPointName.create<HighlightErrorFilter>("com.intellij.highlightErrorFilter")
    private val VISITORS = ExtensionPointName.create<HighlightVisitor>("com.intellij.highlightVisitor")
    private val USAGES_FACTORIES = ExtensionPointName.create<HighlightUsagesHandlerFactory>("com.intellij.highlightUsagesHandlerFactory")

    /** Whether every registered error filter lets the parse error be highlighted. */
    fun isHighlighted(error: PsiErrorElement): Boolean = ERROR_FILTERS.extensionList.all { it.shouldHighlightErrorElement(error) }

    /** The usages handler of the first factory that has one for the caret at the offset, with its usages computed. */
    fun usagesHandler(psiFile: PsiFile, offset: Int): HighlightUsagesHandlerBase<*>? {
      val editor = EditorImpl(PsiDocumentManager.getInstance(psiFile.project).getDocument(psiFile), psiFile.project)
      editor.caretModel.moveToOffset(offset)
      for (factory in USAGES_FACTORIES.extensionList) {
        val handler = factory.createHighlightUsagesHandler(editor, psiFile) ?: continue
        handler.highlightUsages()
        return handler
      }
      return null
    }

    /** Runs each registered highlight visitor suitable for the file (a fresh one a run) over all its elements. */
    fun visit(psiFile: PsiFile): HighlightInfoHolder {
      val holder = HighlightInfoHolder()
      for (visitor in VISITORS.extensionList.filter { it.suitableForFile(psiFile) }.map { it.clone() }) {
        visitor.analyze(psiFile, true, holder) {
          SyntaxTraverser.psiTraverser(psiFile).preOrderDfsTraversal().forEach(visitor::visit)
        }
      }
      return holder
    }

    /** Runs the annotators of each root's language over every element of the root, children before their parent. */
    fun annotate(psiFile: PsiFile): AnnotationHolderImpl {
      val holder = AnnotationHolderImpl(AnnotationSession(psiFile))
      for (root in psiFile.viewProvider.allFiles) {
        val annotators = ANNOTATORS.allForLanguage(root.language)
        fun visit(element: PsiElement) {
          var child = element.firstChild
          while (child != null) {
            visit(child)
            child = child.nextSibling
          }
          for (annotator in annotators) holder.runAnnotatorWithContext(element, annotator)
        }
        visit(root)
      }
      return holder
    }

    private fun position(text: String, offset: Int): String {
      val line = text.substring(0, offset).count { it == '\n' }
      return "${line + 1}:${offset - text.lastIndexOf('\n', offset - 1)}"
    }

    private fun range(text: String, start: Int, end: Int) = "${position(text, start)}-${position(text, end)}"

    private fun quote(text: String, start: Int, end: Int) =
      "\"" + text.substring(start, end).replace("\n", "\\n").let { if (it.length > 40) it.take(37) + "..." else it } + "\""
  }
}
