/*
 * Offers PHPDoc type names and class names as completion inside string literals in an array passed
 * to the ArrayShape attribute. The string can be a plain array value or the value side of a key =>
 * value pair. The constructor registers two patterns, one for each case, and both use the same
 * provider. fillCompletionVariants returns before any pattern is checked when the project's
 * language level does not support attributes.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Add completion in arrays from `@ArrayShape`
 */
public final class PhpArrayShapeTypesCompletionContributor extends CompletionContributor implements DumbAware {

  /**
   * Matches only attributes whose fully qualified name equals the ArrayShape name, using the
   * helper below so the comparison follows PHP class-name rules.
   */
  private static final PsiElementPattern.@NotNull Capture<PhpAttribute> ARRAY_SHAPE_ATTRIBUTE = createAttributeCaptureCondition("\\JetBrains\\PhpStorm\\ArrayShape");

  /**
   * An array literal whose ancestor two levels up is the ArrayShape attribute, which is the array
   * written as the attribute's argument.
   */
  private static final ElementPattern<? extends PsiElement> ARRAY_SHAPE =
    PlatformPatterns
      .psiElement(ArrayCreationExpression.class)
      .withSuperParent(2, ARRAY_SHAPE_ATTRIBUTE);

  /**
   * Returns a pattern that accepts a PhpAttribute only when its FQN matches fqn. The condition's
   * debug name is the short class name plus "Attribute".
   */
  @NotNull
  public static PsiElementPattern.Capture<PhpAttribute> createAttributeCaptureCondition(@NotNull String fqn) {
    //noinspection Convert2Lambda
    return PlatformPatterns.psiElement(PhpAttribute.class).with(new PatternCondition<PhpAttribute>(PhpLangUtil.toShortName(fqn) + "Attribute") {
      @Override
      public boolean accepts(@NotNull PhpAttribute attribute, ProcessingContext context) {
        // Uses PhpLangUtil.equalsClassNames rather than plain string equality, so names are
        // compared as PHP class names.
        return PhpLangUtil.equalsClassNames(attribute.getFQN(), fqn);
      }
    });
  }


  public PhpArrayShapeTypesCompletionContributor() {
    // First case: the caret's string literal is an array value directly inside the shape array, as
    // in a list-style entry like ['int'].
    extend(CompletionType.BASIC,
           PlatformPatterns
             .psiElement()
             .withParent(StringLiteralExpression.class)
             .withSuperParent(2, PlatformPatterns.psiElement(PhpElementTypes.ARRAY_VALUE))
             .withSuperParent(3, ARRAY_SHAPE),
           new PhpArrayShapesTypesCompletionProvider());

    // Second case: the array value belongs to a hash element of the shape array, i.e. the 'int' in
    // 'key' => 'int'.
    extend(CompletionType.BASIC,
           PlatformPatterns
             .psiElement()
             .withParent(StringLiteralExpression.class)
             .withSuperParent(2, PlatformPatterns.psiElement(PhpElementTypes.ARRAY_VALUE))
             .withSuperParent(3, PlatformPatterns.psiElement(ArrayHashElement.class).withParent(ARRAY_SHAPE)),
           new PhpArrayShapesTypesCompletionProvider());


  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // On language levels without attributes the ArrayShape attribute cannot appear, so no variants
    // are added.
    if (!PhpLanguageFeature.ATTRIBUTES.isSupported(parameters.getPosition().getProject())) {
      return;
    }
    super.fillCompletionVariants(parameters, result);
  }

  private static class PhpArrayShapesTypesCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Both PHPDoc types and class names go into the same result, so either kind can complete the
      // string.
      PhpCompletionContributor.addPhpDocTypes(result);
      PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.addCompletions(parameters, result);
    }
  }
}
