/*
 * Offers PCRE pattern modifier letters, each with a short description, when completion runs inside
 * a PHP string literal that hosts an injected PHP regexp. The caret must sit past the end of the
 * injected pattern text, so letters appear only in the modifier area after the pattern, not within
 * the pattern itself. The fixed modifier table is shared by every call and is never changed.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpLanguage;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpRegExpPatternModifierCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Completion order follows this array. Each entry pairs the letter that is inserted with the
   * description shown beside it.
   */
  private static final PhpRegExpPatternModifier[] MODIFIERS =
    {new PhpRegExpPatternModifier("i", "Case insensitive match"),
      new PhpRegExpPatternModifier("m", "^ and $ match start/end of line "),
      new PhpRegExpPatternModifier("s", "Dot matches newline"),
      new PhpRegExpPatternModifier("x", "Ignore whitespace"),
      new PhpRegExpPatternModifier("A", "Anchor to start of pattern, or at the end of the most recent match"),
      new PhpRegExpPatternModifier("D", "$ matches only end of pattern"),
      new PhpRegExpPatternModifier("U", "Make quantifiers lazy"),
      new PhpRegExpPatternModifier("J", "Allow duplicate subpattern names"),
      new PhpRegExpPatternModifier("u", "Match with full unicode")
    };

  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull final ProcessingContext context,
                                @NotNull final CompletionResultSet result) {
    // The original position is used so the host literal and its injections are looked up in the
    // real file rather than the completion copy.
    final StringLiteralExpression string =
      PhpPsiUtil.getParentOfClass(parameters.getOriginalPosition(), StringLiteralExpression.class);
    if (string == null) {
      return;
    }
    List<Pair<PsiElement, TextRange>> files = InjectedLanguageManager.getInstance(string.getProject()).getInjectedPsiFiles(string);
    // The injected-file list may be null. The first entry whose language is PhpRegexpLanguage, or
    // a dialect of it, is taken, and any other injection is ignored.
    final Pair<PsiElement, TextRange> phpRegExpInjection =
      (files != null ? ContainerUtil.find(files, element -> element.first.getLanguage().isKindOf(PhpRegexpLanguage.INSTANCE)) : null);
    if (phpRegExpInjection == null) {
      return;
    }

    // Injection ranges are relative to the host literal, so they are shifted by its start offset
    // into file offsets. Example: a literal starting at 100 with an injection at (1, 5) becomes
    // (101, 105).
    final TextRange injectionRange = phpRegExpInjection.getSecond().shiftRight(string.getTextRange().getStartOffset());
    // The comparison is strict. With an end of 105, a caret at 106 gets every modifier, while a
    // caret at 105 or inside the pattern gets none.
    if (parameters.getOffset() > injectionRange.getEndOffset()) {
      for (PhpRegExpPatternModifier modifier : MODIFIERS) {
        // The shared string-item helper receives the letter, its description and 0 as the final
        // argument.
        PhpDateRepresentationFormatCharactersCompletionProvider.addStringLookupItem(result, modifier.myShortcut, modifier.myName, 0);
      }
    }
  }

  /**
   * An immutable pair holding a modifier letter and its description.
   */
  private static final class PhpRegExpPatternModifier {
    private final String myShortcut;
    private final String myName;

    private PhpRegExpPatternModifier(String shortcut, String name) {
      myShortcut = shortcut;
      myName = name;
    }
  }
}
