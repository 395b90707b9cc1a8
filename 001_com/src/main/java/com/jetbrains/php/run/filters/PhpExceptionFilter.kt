/*
 * Console filter treating the text before a line's first colon as a PHP class name, and when
 * PhpThrownExceptionsAnalyzer keeps it and PhpIndex resolves it, returning a MyResult for it.
 */
package com.jetbrains.php.run.filters

import com.intellij.openapi.project.Project
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.util.pathmapper.PhpPathMapper

@Deprecated("Do not use this filter, as it may cause performance issues.")
class PhpExceptionFilter(private val project: Project, phpPathMapper: PhpPathMapper) : PhpFilter(project, phpPathMapper) {
  companion object {
    private const val EXCEPTION_DELIMITER = ':'
  }

  override fun applyFilter(line: String): MyResult? {
    // split always yields one element or more, so a line without a colon is tested whole;
    // "RuntimeException : oops" gives "RuntimeException" after trimEnd.
    return line
      .split(EXCEPTION_DELIMITER)
      .firstOrNull()
      ?.trimEnd()
      ?.let { possibleExceptionName ->
        val possibleExceptionFQN = PhpLangUtil.toFQN(possibleExceptionName)
        val phpIndex = PhpIndex.getInstance(project)
        val exceptionClass = PhpThrownExceptionsAnalyzer.filterNonThrowable(setOf(possibleExceptionFQN), project)
          .firstOrNull()?.let { phpIndex.getClassesByFQN(it).first() }
        exceptionClass?.let {
          // Offsets are 0 and length minus one: 15 for the 16-character "RuntimeException".
          MyResult(it.name, -1, 0, possibleExceptionName.length - 1)
        }
      }
  }
}
