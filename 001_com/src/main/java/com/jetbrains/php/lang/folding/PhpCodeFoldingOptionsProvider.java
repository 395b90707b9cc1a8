/*
 * Adds a PHP section to the code folding settings page. Each checkbox is bound through a getter
 * and setter to the shared PhpCodeFoldingConfiguration instance, and that instance's state is used
 * as the bean.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.application.options.editor.CodeFoldingOptionsProvider;
import com.intellij.openapi.options.BeanConfigurable;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.PhpBundle;

public final class PhpCodeFoldingOptionsProvider extends BeanConfigurable<PhpCodeFoldingConfiguration.State> implements CodeFoldingOptionsProvider {

  @NlsSafe private static final String PHP = "PHP";

  public PhpCodeFoldingOptionsProvider() {
    // The state has to be fetched by a static helper because the super call must come first. "PHP"
    // is the section title.
    super(getState(), PHP);
    // The setter lambdas write straight into the shared configuration, so ticking a box changes
    // that instance's state.
    final PhpCodeFoldingConfiguration settings = PhpCodeFoldingConfiguration.getInstance();
    checkBox(PhpBundle.message("folding.checkbox.collapse.classes"), settings::isCollapseClasses, value -> settings.setCollapseClasses(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.imports"), settings::isCollapseImports, value -> settings.setCollapseImports(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.method.body"), settings::isCollapseMethodBody, value -> settings.setCollapseMethodBody(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.function.body"), settings::isCollapseFunctionBody, value -> settings.setCollapseFunctionBody(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.php.tags"), settings::isCollapsePhpTags, value -> settings.setCollapsePhpTags(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.heredocs.and.nowdocs"), settings::isCollapseHereDocs, value -> settings.setCollapseHereDocs(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.attribute"), settings::isCollapseAttribute, value -> settings.setCollapseAttribute(value));
    checkBox(PhpBundle.message("folding.checkbox.collapse.attribute.list"), settings::isCollapseAttributeList, value -> settings.setCollapseAttributeList(value));
  }

  private static PhpCodeFoldingConfiguration.State getState() {
    return PhpCodeFoldingConfiguration.getInstance().getState();
  }
}
