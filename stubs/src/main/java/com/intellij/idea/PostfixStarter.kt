// Stand-in for the platform's postfix completion: `postfix <file> <offset> <key>` expands the postfix template of that
// key (`if` or `.if`, `!`) that a provider registered for the file's language offers with the caret at the offset, right
// after the expression, as Tab does after `expr.key`, and writes the file.
package com.intellij.idea

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.codeInsight.template.postfix.templates.LanguagePostfixTemplate
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class PostfixStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.getOrNull(0)?.toIntOrNull()
    val key = args.getOrNull(1)
    if (offset == null || key == null) throw IllegalArgumentException("Usage: postfix <file> <offset> <key>")
    val editor = editor(project, file, offset)
    val context = file.findElementAt(offset - 1) ?: throw IllegalArgumentException("No expression before offset $offset")
    val template = LanguagePostfixTemplate.LANG_EP.allForLanguage(file.language).flatMap { it.templates }
      .firstOrNull { (it.key == key || it.key == ".$key") && it.isApplicable(context, editor.document, offset) }
      ?: throw IllegalArgumentException("No postfix template $key applies at offset $offset")
    template.expand(context, editor)
    // the template's variables keep the values computed for them
    TemplateManagerImpl.getTemplateState(editor)?.gotoEnd(false)
    if (!save(project, file)) println("no change")
  }
}
