// Stand-in for the platform's Reformat Code action: `format <file>` runs the registered pre-format steps over the file,
// builds the formatting model of the file with the formatting model builder registered for its language, applies it
// (FormatterImpl, with the project's code style, leaving the ranges the disabled-indent providers name as they are),
// runs the registered post-format steps and writes the file. `format <file> --style <name>` first applies the registered
// predefined code style of that name for the file's language to the project's code style (as choosing "Set from…" in
// the code style settings does).
package com.intellij.idea

import com.intellij.application.options.CodeStyle
import com.intellij.formatting.FormatterImpl
import com.intellij.formatting.FormattingContext
import com.intellij.lang.LanguageFormatting
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.PredefinedCodeStyle
import com.intellij.psi.impl.source.DisabledIndentRangesProvider
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor

class FormatStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val builder = LanguageFormatting.INSTANCE.forContext(file)
      ?: throw IllegalArgumentException("No formatter is registered for ${file.language.id}")
    val documents = PsiDocumentManager.getInstance(project)
    val settings = CodeStyle.getSettings(file)
    val styleAt = args.indexOf("--style")
    if (styleAt >= 0) {
      val name = args.getOrNull(styleAt + 1) ?: throw IllegalArgumentException("Usage: format <file> [--style <name>]")
      val style = PredefinedCodeStyle.EP_NAME.extensionList.firstOrNull { it.language == file.language && it.name == name }
        ?: throw IllegalArgumentException("No predefined code style $name for ${file.language.id}")
      style.apply(settings)
    }
    for (processor in PreFormatProcessor.EP_NAME.extensionList) processor.process(file.node, file.textRange)
    val document = documents.getDocument(file)
    documents.commitDocument(document)
    val disabled = DisabledIndentRangesProvider.EP_NAME.extensionList.flatMap { it.getDisabledIndentRanges(file) ?: emptyList() }
    val options = settings.getIndentOptionsByFile(project, file.virtualFile, null, false, null)
    document.setText(FormatterImpl.format(builder.createModel(FormattingContext.create(file)), document.text, options, disabled))
    documents.commitDocument(document)
    for (processor in PostFormatProcessor.EP_NAME.extensionList) processor.processText(file, file.textRange, settings)
    if (!save(project, file)) println("no change")
  }
}
