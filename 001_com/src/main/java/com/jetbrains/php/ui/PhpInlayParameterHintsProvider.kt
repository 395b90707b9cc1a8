/*
 * Supplies PHP parameter-name inlay hints and the data used to exclude calls from them.
 * getHintInfo resolves a call to its function and passes the fully qualified name and parameter
 * names for matching against exclusion patterns, whose defaults come from getDefaultBlackList.
 * getParameterHints hands each parameter-list owner to PhpParameterHintManager, together with the
 * current values of the two options in the companion object. The explanation HTML describes to
 * users how the exclusion patterns work.
 */
package com.jetbrains.php.ui

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.codeInsight.hints.Option
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ParameterListOwner

class PhpInlayParameterHintsProvider : InlayParameterHintsProvider {

  /**
   * Default exclusion patterns. A pattern can name a function and a parameter list, where a star
   * matches any text, for example "(min*, max*)" for two parameters whose names start with min and
   * max.
   */
  private val defaultBlackList: Set<String> =
    setOf(
      "*Exception",
      // Data Structure Operations
      "(begin*, end*)",
      "(start*, end*)",
      "(first*, last*)",
      "(first*, second*)",
      "(from*, to*)",
      "(min*, max*)",
      "(key, value)",
      // Logging
      "(format, arg*)",
      // Exception
      "(message)", // Exceptions
      "(message, error)", // Exceptions
      "\\define(*,*,*)",
      // naming is self-explanatory
      "*.add(*)",
      "*.set(*,*)",
      "*.get(*)",
      ""
    )

  /**
   * Returns null, so no exclusion info is given, when the element is not a call or does not
   * resolve to a Function.
   */
  override fun getHintInfo(element: PsiElement): HintInfo.MethodInfo? =
    if (element is FunctionReference)
      (element.resolve() as? com.jetbrains.php.lang.psi.elements.Function)?.let { getMethodInfo(it) }
    else
      null

  override fun getParameterHints(element: PsiElement): List<InlayInfo> =
    if (element is ParameterListOwner)
      /**
       * Reads both option values on each call, so changes to the settings apply the next time
       * hints are computed.
       */
      PhpParameterHintManager(element, NAMES_FOR_ALL_ARGS.get(), PASS_BY_REFERENCE.get()).descriptors
    else
      emptyList()

  override fun getSupportedOptions(): List<Option> = listOf(NAMES_FOR_ALL_ARGS, PASS_BY_REFERENCE)

  /**
   * Builds an intro line, a note in its own paragraph and a list of four example patterns. The
   * examples use raw chunks because their arguments carry code and em markup that must not be
   * escaped.
   */
  override fun getBlacklistExplanationHTML(): String =
    HtmlBuilder()
      .append(PhpBundle.message("no.in.line.parameter.name.hints.will.be.shown.for.methods.matching.any.of.these.patterns")).br()
      .append(PhpBundle.message("patterns.are.matched.on.fully.qualified.name.parameter.count.and.parameter.names"))
      .append(HtmlChunk.text(PhpBundle.message("you.can.always.add.a.precise.exclusion.via.alt.enter.and.then.edit.it.to.broaden.as.needed"))
                .wrapWith(HtmlChunk.p()))
      .append(HtmlChunk.ul().children(*arrayOf(
        HtmlChunk.li().child(
          HtmlChunk.raw(PhpBundle.message("code.global.code.matches.function.with.two.parameters", "<code>\\global(*, *)</code>"))),
        HtmlChunk.li().child(
          HtmlChunk.raw(PhpBundle.message("code.info.code.matches.all.single.parameter.methods.where.the.parameter.name.ends.with.em.info.em",
                                          "<code>(*info)</code>",
                                          HtmlChunk.text(PhpBundle.message("info")).wrapWith("em").toString()))),
        HtmlChunk.li().child(HtmlChunk.raw(PhpBundle.message("code.key.value.code.matches.all.methods.with.parameters.em.key.em.and.em.value.em",
                                                             "<code>(key, value)</code>",
                                                             HtmlChunk.text(PhpBundle.message("key")).wrapWith("em").toString(),
                                                             HtmlChunk.text(PhpBundle.message("value")).wrapWith("em").toString()))),
        HtmlChunk.li().child(HtmlChunk.raw(PhpBundle.message("code.fully.qualified.classname.methodname.key.value.code.example.precise.match",
                                                             "<code>\\Fully\\Qualified\\ClassName.MethodName(key, value)</code>")))
      ))).toString()

  /**
   * Keeps the parameter names in declaration order, so matching can check both the parameter count
   * and each position.
   */
  private fun getMethodInfo(method: Function): HintInfo.MethodInfo =
    HintInfo.MethodInfo(method.fqn, method.parameters.map { it.name })

  override fun getInlayPresentation(inlayText: String): String {
    // Only the exact text "&&" is shortened to "&". Any other text gets the default presentation.
    if (inlayText == "&&") {
      return "&"
    }
    return super.getInlayPresentation(inlayText)
  }

  override fun getDefaultBlackList(): Set<String> = defaultBlackList

  companion object {
    /**
     * Exposed as a static field for Java callers. Defaults to false, so names for all arguments
     * are off unless the user enables this.
     */
    @JvmField
    val NAMES_FOR_ALL_ARGS = Option("php.show.names.for.all.args", PhpBundle.message("show.name.for.all.arguments"), false)
    /**
     * Defaults to true, so pass-by-reference hints are shown unless the user turns them off.
     */
    @JvmField
    val PASS_BY_REFERENCE = Option("php.pass.by.reference", PhpBundle.message("always.show.pass.by.reference"), true)

  }
}
