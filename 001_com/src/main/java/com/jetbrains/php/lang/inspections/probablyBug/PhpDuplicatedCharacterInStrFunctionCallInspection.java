/*
 * Flags repeated characters in the character-list argument of str_word_count, addcslashes, trim,
 * rtrim and ltrim calls. For a matching global call, it takes the last declared argument if it is
 * a literal without interpolation. It splits that literal into one range per character, counting
 * escape sequences as one unit and skipping ".." range operators, and reports each range whose
 * text already appeared.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection checks if there are duplicated characters in the last (characters) parameter of
 * str_word_count(), addcslashes(), trim(), rtrim() and ltrim() function calls
 */
public final class PhpDuplicatedCharacterInStrFunctionCallInspection extends PhpInspection {

  private static final Set<String> FUNCTION_NAMES_WITH_CHARACTERS_LAST_PARAMETER = Set.of(
    "str_word_count",
    "addcslashes",
    "rtrim",
    "trim",
    "ltrim"
  );

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (ContainerUtil.exists(FUNCTION_NAMES_WITH_CHARACTERS_LAST_PARAMETER,
                                 it -> PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, it))) {
          StringLiteralExpression characters = getCharactersArgument(reference);
          if (characters == null) return;

          // Interpolated strings are skipped because their runtime characters cannot be read from
          // the source.
          if (PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(characters)) {
            String contents = characters.getContents();
            Set<String> visited = new HashSet<>();
            // Ranges are relative to the contents, and problems must be relative to the literal
            // including its quote. In 'aa' the value starts at 1, so the second a at [1,2) is
            // reported at [2,3).
            int valueStartOffset = characters.getValueRange().getStartOffset();
            for (TextRange range : getCharacterRanges(characters)) {
              // Compares source text, so different spellings of one character, such as an escape
              // and the plain character, are not matched.
              if (!visited.add(range.substring(contents))) {
                holder.registerProblem(characters,
                                       range.shiftRight(valueStartOffset),
                                       PhpBundle.message("inspection.message.duplicate.character"));
              }
            }
          }
        }
      }
    };
  }

  private static @Nullable StringLiteralExpression getCharactersArgument(FunctionReference reference) {
    // Collects distinct parameter counts over all resolved declarations. Zero declarations, or
    // declarations that disagree, make the last position ambiguous and give null.
    int[] parameterCounts = reference.multiResolveStrict(Function.class)
      .stream()
      .mapToInt(f -> f.getParameters().length)
      .distinct()
      .toArray();
    if (parameterCounts.length != 1) return null;

    // Looks the argument up by name or by last position. A non-literal argument yields null.
    return ObjectUtils.tryCast(reference.getParameter("characters", parameterCounts[0] - 1), StringLiteralExpression.class);
  }

  private static Collection<TextRange> getCharacterRanges(StringLiteralExpression characters) {
    String contents = characters.getContents();
    final PhpStringUtil.StringLiteralSpliterator spliterator = new PhpStringUtil.StringLiteralSpliterator(contents,
                                                                                                          characters.isSingleQuote());
    final Collection<TextRange> res = new ArrayList<>();
    spliterator.forEachRemaining(p -> {
      String tokenText = p.first.substring(contents);
      // An escape sequence is one character, and its range spans the whole escape text.
      if (p.second == StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN) {
        res.add(p.first);
      }
      else if (p.second == PhpTokenTypes.STRING_LITERAL || p.second == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
        for (int i = 0; i < tokenText.length(); i++) {
          //Skip the ".." range operator, e.g. in a..z only the bounds are counted
          if (tokenText.charAt(i) == '.' && i < tokenText.length() - 1 && tokenText.charAt(i + 1) == '.') {
            i++;
          }
          else {
            int startOffset = p.first.getStartOffset();
            res.add(TextRange.create(startOffset + i, startOffset + i + 1));
          }
        }
      }
    });
    return res;
  }
}
