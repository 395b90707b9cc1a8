// Stand-in for the platform's "find usages": `usages <file> <offset>` takes the element at the offset (the declaration
// a reference there resolves to, or the declaration whose name stands there), asks the find-usages provider registered
// for its language (`lang.findUsagesProvider`) whether usages can be found for it, and prints each usage in the project's
// files as `file:line:column: text of the line`. As the platform does, the first registered find-usages handler factory
// (`findUsagesHandlerFactory`, made for the project) that handles the element makes the handler that searches (it may
// search more elements and add usages of its own); else each reference to the element is a usage. As the usage view
// does, the registered grouping rules (`usageGroupingRuleProvider`) put each usage under the groups they give (printed
// after it as `[group > group]`), the registered filtering rules in force (`usageFilteringRuleProvider`) hide the usages
// they do not show, and with `--no-imports` (the view's "show imports" off) the registered import filtering rules
// (`importFilteringRule`) hide usages in import statements.
package com.intellij.idea

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.lang.findUsages.LanguageFindUsages
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageGroup
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageTarget
import com.intellij.usages.rules.ImportFilteringRule
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.intellij.usages.rules.UsageGroupingRuleProvider

class UsagesStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: usages <file> <offset>")
    val editor = editor(project, file, offset)
    val target = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED or TargetElementUtil.ELEMENT_NAME_ACCEPTED)
    val provider = target?.let { LanguageFindUsages.INSTANCE.forLanguage(it.language) }
    if (target == null || provider == null || !provider.canFindUsagesFor(target)) {
      println("no usages can be found for the element at $offset")
      return
    }
    println("usages of ${provider.getType(target)} ${provider.getDescriptiveName(target)}:")
    val handler = handlerFactories(project).firstOrNull { it.canFindUsages(target) }?.createFindUsagesHandler(target, false)
    // each usage by its file and offset: one found twice (by the handler and by the plain reference search it hands on
    // to) is listed once, and they are listed in the order of the files and of the text
    val usages = sortedMapOf<Pair<String, Int>, String>(compareBy({ it.first }, { it.second }))
    val groupingRules = UsageGroupingRuleProvider.EP_NAME.extensionList.flatMap { it.getActiveRules(project).asList() }
    val filteringRules = UsageFilteringRuleProvider.EP_NAME.extensionList.flatMap { it.getActiveRules(project).asList() } +
      if ("--no-imports" in args) ImportFilteringRule.EP_NAME.extensionList else emptyList()
    fun add(element: PsiElement, offsetInElement: Int) {
      val usage = UsageInfo2UsageAdapter(UsageInfo(element, offsetInElement, offsetInElement, false))
      if (filteringRules.any { !it.isVisible(usage, UsageTarget.EMPTY_ARRAY) }) return
      val groups = groupingRules.mapNotNull { it.getParentGroupFor(usage, UsageTarget.EMPTY_ARRAY) }.distinct()
      val suffix = if (groups.isEmpty()) "" else groups.joinToString(" > ", "  [", "]", transform = UsageGroup::getPresentableGroupText)
      usages[element.containingFile.virtualFile.path to element.textRange.startOffset + offsetInElement] = position(project, element, offsetInElement) + suffix
    }
    if (handler == null) {
      for (reference in ReferencesSearch.search(target).findAll()) add(reference.element, reference.rangeInElement.startOffset)
    }
    else if (handler !== FindUsagesHandler.NULL_HANDLER) {
      val options = handler.findUsagesOptions
      for (element in handler.primaryElements + handler.secondaryElements) {
        handler.processElementUsages(element, { usage: UsageInfo -> add(usage.element!!, usage.rangeInElement?.startOffset ?: 0); true }, options)
      }
    }
    val lines = usages.values
    for (line in lines) println(line)
    println("${lines.size} usages")
  }

  /** The registered find-usages handler factories, made for the project, in the order they are registered. */
  private fun handlerFactories(project: Project): List<FindUsagesHandlerFactory> =
    PluginManagerCore.getExtensions(FindUsagesHandlerFactory.EP_NAME).map { declaration ->
      (project as ComponentManagerImpl).instantiate(PluginManagerCore.declaredClass(declaration)) as FindUsagesHandlerFactory
    }

  companion object {
    /** `file:line:column: text of the line` of an offset in an element, the file's path relative to the project's folder. */
    fun position(project: Project, element: PsiElement, offsetInElement: Int = 0): String {
      val file = element.containingFile
      val document = PsiDocumentManager.getInstance(project).getDocument(file)
      val offset = element.textRange.startOffset + offsetInElement
      val line = document.getLineNumber(offset)
      val text = document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).trim()
      val path = file.virtualFile.path.removePrefix(project.basePath ?: "").removePrefix("/")
      return "$path:${line + 1}:${offset - document.getLineStartOffset(line) + 1}: $text"
    }
  }
}
