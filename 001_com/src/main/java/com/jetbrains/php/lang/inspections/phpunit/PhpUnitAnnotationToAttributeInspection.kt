/*
 * Turns PHPUnit docblock annotations into PHP attribute source text and decides how strongly the
 * inspection reports them. createAttributeText picks a builder by looking the annotation name up
 * in the grouping tables. The reference builders share getClassNameToMethodName to split a tag's
 * reference. Severity comes from the cached PHPUnit version of the file's settings, and the
 * description follows that severity.
 */
package com.jetbrains.php.lang.inspections.phpunit

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpTestFrameworkVersionDetector
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.PhpAnnotationToAttributeInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.phpunit.PhpUnitSettings
import com.jetbrains.php.phpunit.PhpUnitSettingsManager
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache

class PhpUnitAnnotationToAttributeInspection : PhpAnnotationToAttributeInspection() {
  override fun isAttributeDeprecated(attributeName: String): Boolean = attributeName in DEPRECATED_ATTRIBUTES

  override fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
    // Each branch yields an argument string and an attribute name, which a map may rename or a
    // builder may extend with a prefix. A null on either side makes the method return null.
    // Example: a Testdox tag with value Adds numbers gives TestDox("Adds numbers").
    val (params, attribute) = when (attributeName) {
      in ATTRIBUTES_WITHOUT_PARAMETERS -> "" to attributeName
      in ATTRIBUTES_WITH_PARAMETER -> "(\"${tag.tagValue}\")" to ATTRIBUTES_WITH_PARAMETER[attributeName]
      in ATTRIBUTES_WITH_ENABLED_PARAMETER -> (if (tag.tagValue == "enabled") "(true)" else "(false)") to ATTRIBUTES_WITH_ENABLED_PARAMETER[attributeName]
      in ATTRIBUTES_WITH_ARRAY_PARAMETER -> getArrayParameter(tag.tagValue) to attributeName
      in ATTRIBUTES_WITH_PARAMETERS -> getParameters(tag) to attributeName
      in ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER -> getSimpleReferenceParameter(tag) to attributeName
      in ATTRIBUTES_WITH_REF_PARAMETER -> getReferenceParameter(tag) to attributeName
      else -> null to null
    }
    return if (params != null && attribute != null) attribute + params else null
  }

  override fun getFrameworkName(): String {
    return "PHPUnit"
  }

  override fun getProblemHighlightType(project: Project, file: VirtualFile): ProblemHighlightType {
    // The first entry whose cached version is non-empty and at least 11.0.0 decides the result:
    // 11.5.0 gives LIKE_DEPRECATED and 12.1.0 gives ERROR. Entries such as 10.5.0 are skipped, and
    // if none qualifies the result is INFORMATION.
    for (settings in getSettings(project, file)) {
      val version = PhpTestFrameworkVersionCache.getCache(project, settings)
      if (StringUtil.isNotEmpty(version) &&
          PhpTestFrameworkVersionDetector.versionCompare(version, "11.0.0") >= 0) {
        val isPhpMetadataSupported = PhpTestFrameworkVersionDetector.versionCompare(version, "12.0.0") < 0
        return if (isPhpMetadataSupported) ProblemHighlightType.LIKE_DEPRECATED
        else ProblemHighlightType.ERROR
      }
    }

    return ProblemHighlightType.INFORMATION
  }

  override fun getProblemDescription(problemHighlightType: ProblemHighlightType): String {
    return when (problemHighlightType) {
      ProblemHighlightType.ERROR -> PhpBundle.message("inspection.php.annotation.must.be.replaced.with.attribute",
                                                      getFrameworkName())
      else -> super.getProblemDescription(problemHighlightType)
    }
  }

  /**
   * The file's local settings come first, so they win in getProblemHighlightType; a null local
   * entry is dropped.
   */
  private fun getSettings(project: Project, file: VirtualFile): List<PhpUnitSettings> {
    val manager = PhpUnitSettingsManager.getInstance(project)
    return listOfNotNull(manager.getLocalSettings(file), *manager.allSettings.toTypedArray())
  }

  override fun checkToolVersion(project: Project): Boolean {
    return PhpUnitDeprecatedDataProviderSignatureInspection.atLeastPhpUnit10(project)
  }

  override fun getAttributeFqn(attributeName: String): String {
    return "\\PHPUnit\\Framework\\Attributes\\"
  }

  /**
   * Splits on brackets and commas, so [1, 2] becomes ([1, 2]). Colons then become => and braces
   * become brackets.
   */
  private fun getArrayParameter(tagValue: String): String {
    val values = tagValue.split("[", "]", ",").map { it.trim() }.filter { it.isNotEmpty() }
    return values.joinToString(", ", "([", "])")
      .replace(":", "=>")
      .replace("{", "[")
      .replace("}", "]")
  }

  private fun getParameters(tag: PhpDocTag): String? {
    // Pairs each requirement keyword with its attribute name and the number of quoted arguments
    // the attribute gets.
    val properties = mapOf(
      "PHP" to ("Php" to 1),
      "extension" to ("PhpExtension" to 2),
      "function" to ("Function" to 1),
      "PHPUnit" to ("Phpunit" to 1),
      "OS" to ("OperatingSystem" to 1),
      "OSFAMILY" to ("OperatingSystemFamily" to 1),
      "setting" to ("Setting" to 2)
    )
    val values = tag.tagValue.split(" ").map { StringUtil.unquoteString(it) }
    if (values.isEmpty()) return null
    val property = values[0]
    if (property in properties && values.size >= properties[property]!!.second + 1) {
      // With count n, firstArguments holds words 1 to n-1 and lastArgument joins every later word
      // without spaces. Example: PHP >= 8.1 has n = 1 and gives Php('>=8.1'), while setting
      // display_errors On has n = 2 and gives Setting('display_errors', 'On').
      val firstArguments = values.drop(1).dropLast(values.size - properties[property]!!.second).joinToString()
      val lastArgument = values.drop(properties[property]!!.second).joinToString("")
      if (property == "function") {
        val (className, methodName) = getClassNameToMethodName(tag)
        if (className.isNotEmpty() && methodName != className) {
          return "Method(${PhpLangUtil.toName(className)}::class, '$methodName')"
        }
      }
      return properties[property]!!.first + if (firstArguments.isEmpty()) "('$lastArgument')" else "('$firstArguments', '$lastArgument')"
    }
    return null
  }

  private fun getSimpleReferenceParameter(tag: PhpDocTag): String? {
    val (className, methodName) = getClassNameToMethodName(tag)
    if (className.isEmpty() && methodName.isEmpty()) return null
    // Without :: both parts are the whole reference and equal, which is treated as a class.
    if (className == methodName) {
      return "Class($className::class)"
    }
    return "Function('$methodName')"
  }

  private fun getReferenceParameter(tag: PhpDocTag): String? {
    val (className, methodName) = getClassNameToMethodName(tag)
    if (className.isEmpty() && methodName.isEmpty()) return null
    // A bare name stays plain, Foo::class gets the OnClass prefix and Foo::bar gets External. So
    // DataProvider with Foo::bar yields DataProviderExternal(Foo::class, 'bar').
    val (place, parameters) = when (className) {
      methodName -> "" to "('$methodName')"
      else -> if (methodName == "class") "OnClass" to "($className::class)" else "External" to "($className::class, '$methodName')"
    }
    // The word after the tag name selects a clone variant, so Depends with clone testFoo gives
    // DependsUsingDeepClone('testFoo').
    val property = PhpPsiUtil.getNextSiblingIgnoreWhitespace(tag.firstChild, true)?.text ?: return place + parameters
    return when (property) {
      "clone" -> place + "UsingDeepClone" + parameters
      "shallowClone" -> place + "UsingShallowClone" + parameters
      else -> place + parameters
    }
  }

  /**
   * substringBefore and substringAfter return the whole text when :: is missing. So Foo::bar()
   * gives (Foo, bar) and baz gives (baz, baz), which is how callers detect a bare name.
   */
  private fun getClassNameToMethodName(tag: PhpDocTag): Pair<String, String> {
    val ref = PhpPsiUtil.getChildByCondition(tag) { it is PhpDocRef } ?: tag.lastChild ?: return "" to ""
    val text = ref.text.removePrefix("function").removeSuffix("()").trim()
    return text.substringBefore(SEPARATOR) to text.substringAfter(SEPARATOR)
  }

  companion object {
    private const val SEPARATOR = "::"
  }
}
