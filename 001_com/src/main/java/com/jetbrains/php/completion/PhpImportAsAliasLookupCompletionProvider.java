/*
 * Adds a "replace with alias" action to PHP completion items in the lookup list. Choosing the
 * action marks the item to insert a class alias and then selects it. Items backed by a `use`
 * statement get the action only when that import can be aliased; other PHP items always get it.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupActionProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementAction;
import com.intellij.util.Consumer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

public final class PhpImportAsAliasLookupCompletionProvider implements LookupActionProvider {
  @Override
  public void fillActions(@NotNull LookupElement element, @NotNull Lookup lookup, @NotNull Consumer<? super @NotNull LookupElementAction> consumer) {
    // Elements that are not PHP lookup items yield `null` here and receive no action.
    PhpLookupElement item = element.as(PhpLookupElement.KEY);
    if (item != null) {
      boolean canBeAliased = true;
      if (item.getNamedElement() instanceof PhpUse phpUse) {
        canBeAliased = PhpReplaceWithAliasIntention.importCanBeAliased(phpUse);
      }
      if (canBeAliased) {
        consumer.consume(new LookupElementAction(PhpIcons.ALIAS, PhpBundle.message("replace.with.alias")) {
          @Override
          public Result performLookupAction() {
            // The flag is set before returning `ChooseItem`, so the insertion that follows sees
            // the alias request.
            item.setShouldUseClassAlias(true);
            return new Result.ChooseItem(element);
          }
        });
      }
    }
  }
}
