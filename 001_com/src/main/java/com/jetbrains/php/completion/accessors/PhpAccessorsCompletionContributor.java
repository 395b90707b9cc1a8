/*
 * Registers the accessor provider for basic completion at elements whose direct parent is a PHP
 * class, that is, at class body level. DumbAware lets it run while indexes are being built.
 */
package com.jetbrains.php.completion.accessors;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public final class PhpAccessorsCompletionContributor extends CompletionContributor implements DumbAware {
  public PhpAccessorsCompletionContributor() {
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpClass.class), new PhpAccessorsCompletionProvider());
  }

}
