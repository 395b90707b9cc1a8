/*
 * Limits spellchecking in composer.json to the "description" property, leaving every other key and
 * value unchecked.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonSpellcheckerStrategy;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;

public final class ComposerJsonSpellcheckingStrategy extends JsonSpellcheckerStrategy implements DumbAware {

  @Override
  public @NotNull Tokenizer getTokenizer(@NotNull PsiElement element) {
    // Only the "description" property is spellchecked
    PsiElement parent = element.getParent();
    // The key and the value of that property both have the property as their parent, so both are
    // passed to the JSON tokenizer.
    if (parent instanceof JsonProperty && "description".equals(((JsonProperty)parent).getName())) {
      return super.getTokenizer(element);
    }

    return SpellcheckingStrategy.EMPTY_TOKENIZER;
  }

  @Override
  public boolean isMyContext(@NotNull PsiElement element) {
    // The strategy applies only to elements inside composer.json.
    return PhpComposerJsonUtils.insideComposerJson(element);
  }
}
