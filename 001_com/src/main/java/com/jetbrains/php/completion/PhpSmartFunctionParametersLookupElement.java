/*
 * Creates a completion item that inserts a live template with one placeholder for each leading
 * required parameter of a PHP function. Each placeholder is filled by a macro that suggests values
 * by the fixed parameter name. The item hands lookup text, rendering, auto-completion policy,
 * popup visibility and insertion to a live-template lookup element built from that template.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.liveTemplates.macro.PhpSuggestFunctionParameterMacro;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpSmartFunctionParametersLookupElement extends LookupElement {

  /**
   * This is the name given to every template built here.
   */
  @NonNls public static final String TEMPLATE_NAME = "params";

  /**
   * All LookupElement behaviour overridden below forwards to this element.
   */
  private final LiveTemplateLookupElement delegate;

  public PhpSmartFunctionParametersLookupElement(@NotNull Function function) {
    this.delegate = new LiveTemplateLookupElementImpl(getTemplate(function), true);
  }

  /**
   * Builds a new template on each call. Its text is a comma-separated run of `$VARi$`
   * placeholders, and each placeholder is bound to a macro for the parameter at that position.
   */
  public static TemplateImpl getTemplate(@NotNull Function function) {
    Parameter[] parameters = function.getParameters();
    int size = parameters.length;
    // Only optional parameters at the end are trimmed. For `($a, $b, $c = 1)` the size becomes 2.
    // For `($a = 1, $b)` it stays 2, because the loop stops at the required last parameter.
    for (int i = size - 1; i >= 0; --i) {
      if (parameters[i].isOptional()) {
        --size;
        continue;
      }
      break;
    }
    // The capacity is an estimate: "$VAR0$," is 7 characters for one-digit indexes.
    StringBuilder sb = new StringBuilder(size * 7);
    for (int i = 0; i < size; ++i) {
      // For size 2 the text becomes `$VAR0$,$VAR1$`. When every parameter is optional, the text is
      // empty and no variables are added.
      sb.append("$VAR").append(i).append('$');
      if (i + 1 < size) {
        sb.append(',');
      }
    }
    TemplateImpl template = new TemplateImpl(TEMPLATE_NAME, sb.toString(), "PHP");
    template.setDescription(PhpBundle.message("template.smart.completion.function.parameters.description"));
    template.setToReformat(true);
    for (int i = 0; i < size; ++i) {
      Parameter parameter = parameters[i];
      Macro macro = new PhpPredefinedSuggestFunctionParameterMacro(parameter.getName());
      // Each variable is bound to a macro call, uses an empty constant as its default, and is
      // always stopped at during editing.
      template.addVariable("VAR" + i, new MacroCallNode(macro), new ConstantNode(""), true);
    }
    return template;
  }

  @Override
  public @NotNull
  String getLookupString() {
    return delegate.getLookupString();
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    delegate.renderElement(presentation);
  }

  @Override
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return delegate.getAutoCompletionPolicy();
  }

  @Override
  public boolean isWorthShowingInAutoPopup() {
    return delegate.isWorthShowingInAutoPopup();
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    delegate.handleInsert(context);
  }

  /**
   * Returns the parameter name passed at construction instead of working it out from the editing
   * context.
   */
  private static final class PhpPredefinedSuggestFunctionParameterMacro extends PhpSuggestFunctionParameterMacro {

    private final String myParameterName;

    private PhpPredefinedSuggestFunctionParameterMacro(@NotNull String parameterName) {
      myParameterName = parameterName;
    }

    @Override
    protected @NotNull
    String getParameterName(@NotNull ExpressionContext context) {
      return myParameterName;
    }
  }
}
