package com.jetbrains.php.codeInsight.typeInference

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
import com.jetbrains.php.lang.psi.elements.FunctionReference
import org.jetbrains.annotations.ApiStatus

/**
 * Computes DFA variable states for [PhpDfaBaseStateConditionDFAnalyzer]
 * from the constraints expressed in assertion calls.
 * Implementations are contributed through the `com.jetbrains.php.dfaStateFromAssertionProvider` extension point.
 */
@ApiStatus.Internal
interface PhpDfaStateFromAssertionProvider {

  /**
   * Providers are read from the extension point on each call, so only the registered
   * implementations are consulted and their order is the extension list order.
   */
  companion object {
    private val EP_NAME = ExtensionPointName.create<PhpDfaStateFromAssertionProvider>("com.jetbrains.php.dfaStateFromAssertionProvider")

    @JvmStatic
    fun getSupportedProviders(assertion: FunctionReference): List<PhpDfaStateFromAssertionProvider> {
      // Every applicable provider is returned, not just the first; an empty list means no provider
      // understands this assertion.
      return EP_NAME.extensionList.filter { it.isApplicable(assertion) }
    }
  }

  /**
   * Checks if this provider should be used for the given assertion.
   * @param assertion: Assertion expression.
   */
  fun isApplicable(assertion: FunctionReference): Boolean

  /**
   * Creates a new DFA variable state based on the assertion result.
   *
   * @param assertion: Assertion expression to process.
   * @param analyzer: Main DFA state analyzer the provider is a helper of.
   * @param result: Indicates whether the assertion holds (`true`)
   *   or fails (`false`).
   *
   * @return a new state derived from the assertion, or `null` if none can be derived.
   */
  fun computeState(assertion: FunctionReference,
                   analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                   result: Boolean): PhpVariableDfaState?
}
