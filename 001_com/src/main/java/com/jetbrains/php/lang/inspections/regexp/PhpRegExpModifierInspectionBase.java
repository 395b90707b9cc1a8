/*
 * Flags regular-expression modifier letters written after the closing delimiter of PHP string
 * literals, and offers a quick fix that deletes one of them. The visitor first reads the modifier
 * suffix of each literal, with one text range per letter. It then requires that the literal holds
 * no interpolated variable and has exactly one injected regex file whose range is narrower than
 * the string value. Each modifier letter is then passed to the subclass's doCheck, together with
 * the full letter list and the parsed pattern. PhpRegExpModifier supplies the per-letter
 * redundancy rules that doCheck can consult.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpPregMatchWithoutEffectiveRegexpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpPattern;
import org.intellij.lang.regexp.psi.RegExpSimpleClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRegExpModifierInspectionBase extends PhpInspection {

  /**
   * Keyed by the letter as it appears in the modifier suffix; get returns null for any letter not
   * listed here, so callers must handle an absent entry.
   */
  protected static final Map<Character, PhpRegExpModifier> regExpModifiers = Map.ofEntries(Map.entry('i', PhpRegExpModifier.PCRE_CASELESS),
                                                                                           Map.entry('m', PhpRegExpModifier.PCRE_MULTILINE),
                                                                                           Map.entry('s', PhpRegExpModifier.PCRE_DOTALL),
                                                                                           Map.entry('x', PhpRegExpModifier.PCRE_EXTENDED),
                                                                                           Map.entry('A', PhpRegExpModifier.PCRE_ANCHORED),
                                                                                           Map.entry('D', PhpRegExpModifier.PCRE_DOLLAR_ENDONLY),
                                                                                           Map.entry('U', PhpRegExpModifier.PCRE_UNGREEDY),
                                                                                           Map.entry('X', PhpRegExpModifier.PCRE_EXTRA),
                                                                                           Map.entry('J', PhpRegExpModifier.PCRE_INFO_JCHANGED),
                                                                                           Map.entry('u', PhpRegExpModifier.PCRE_UTF8),
                                                                                           Map.entry('S', PhpRegExpModifier.PCRE_S),
                                                                                           Map.entry('e', PhpRegExpModifier.PCRE_E),
                                                                                           Map.entry('n', PhpRegExpModifier.PCRE_N));

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        // Done first because it is the cheapest filter: it returns an empty list for non-Impl
        // literals, empty strings and strings without an options suffix.
        List<Pair<Character, TextRange>> phpRegExpModifiersWithTextRanges = getModifiersWithTextRanges(expression);
        if (phpRegExpModifiersWithTextRanges.isEmpty()) {
          return;
        }

        // Skip strings that contain interpolated variables.
        if (PsiTreeUtil.findChildOfType(expression, Variable.class) != null) {
          return;
        }

        // getOnlyItem yields null unless there is exactly one injected file, so literals with zero
        // or several injections end up with a null pattern and are skipped below.
        Pair<PsiElement, TextRange> injectionInfo =
          ContainerUtil.getOnlyItem(InjectedLanguageManager.getInstance(holder.getProject()).getInjectedPsiFiles(expression));
        RegExpPattern pattern = PhpRegExpModifierInspectionBase.getPattern(injectionInfo);
        // If the injected range equals the whole value range, the regex spans the entire string
        // with no delimiters or suffix split off, so the modifier ranges found above do not belong
        // to it.
        if (pattern == null || regularExpressionWithOutModifiers(injectionInfo, expression)) {
          return;
        }

        // The full letter list is built once so that a check can depend on companion modifiers, as
        // the D rule does with m.
        List<Character> phpRegExpModifiers = ContainerUtil.map(phpRegExpModifiersWithTextRanges, modifierWithTextRange -> modifierWithTextRange.first);
        for (Pair<Character, TextRange> modifierWithTextRange : phpRegExpModifiersWithTextRanges) {
          doCheck(holder, phpRegExpModifiers, modifierWithTextRange.first, modifierWithTextRange.second, expression, pattern);
        }
      }
    };
  }

  /**
   * Returns null when there is no injection, when the injected file is not a RegExpFile, or when
   * the helper cannot find its single RegExpPattern child.
   */
  public static @Nullable RegExpPattern getPattern(Pair<PsiElement, TextRange> injectionInfo) {
    if (injectionInfo == null) {
      return null;
    }

    RegExpFile regexpFile = ObjectUtils.tryCast(injectionInfo.getFirst(), RegExpFile.class);
    if (regexpFile == null) {
      return null;
    }
    return PhpPregMatchWithoutEffectiveRegexpInspection.getOnlyChildOfType(regexpFile, RegExpPattern.class);
  }

  /**
   * Called once per modifier letter, in suffix order, with the range of that single character in
   * the host literal; implementations report problems through holder.
   */
  protected abstract void doCheck(@NotNull ProblemsHolder holder,
                                  @NotNull List<Character> phpRegExpModifiers,
                                  @NotNull Character modifierCharacter,
                                  @NotNull TextRange modifierTextRange,
                                  @NotNull StringLiteralExpression expression,
                                  @NotNull RegExpPattern pattern);

  /**
   * The ranges compared are both relative to the literal, so equality means the injection covers
   * every character of the value.
   */
  private static boolean regularExpressionWithOutModifiers(@NotNull Pair<PsiElement, TextRange> injectionInfo,
                                                           @NotNull StringLiteralExpression expression) {
    return injectionInfo.second.equals(expression.getValueRange());
  }

  protected static @NotNull List<Pair<Character, TextRange>> getModifiersWithTextRanges(@NotNull StringLiteralExpression injectionHostString) {
    StringLiteralExpressionImpl stringLiteralExpression = ObjectUtils.tryCast(injectionHostString, StringLiteralExpressionImpl.class);
    if (stringLiteralExpression == null || stringLiteralExpression.getContents().isEmpty()) {
      return ContainerUtil.emptyList();
    }

    // A null options text means no modifier suffix was recognised, which is treated the same as an
    // empty suffix.
    String options = stringLiteralExpression.getRegExpOptionsText();
    if (options == null) {
      return ContainerUtil.emptyList();
    }
    List<Pair<Character, TextRange>> modifiers = new ArrayList<>();

    // Modifiers are the trailing characters of the string value, one character each.
    for (int i = options.length() - 1; i >= 0; i--) {
      int startOffset = injectionHostString.getValueRange().getEndOffset() - i - 1;
      TextRange range = new TextRange(startOffset, startOffset + 1);
      modifiers.add(Pair.create(options.charAt(options.length() - i - 1), range));
    }
    return modifiers;
  }

  /**
   * Each instance pairs a modifier letter with a rule saying whether the parsed pattern makes that
   * modifier pointless; the base rule never says so, and only four anonymous subclasses override
   * it.
   */
  protected static class PhpRegExpModifier {

    public static final PhpRegExpModifier PCRE_CASELESS = new PhpRegExpModifier('i') {
      @Override
      protected boolean modifierIsRedundant(@NotNull RegExpPattern pattern,
                                            @NotNull List<Character> phpRegExpModifiers) {
        // Redundant only when every atom of every branch is a plain character that is not a
        // letter, e.g. "/-_/i"; a class such as \w or a letter makes it false, and a pattern with
        // no atoms passes vacuously.
        return Arrays.stream(pattern.getBranches())
          .flatMap(b -> Arrays.stream(b.getAtoms()))
          .allMatch(a -> a instanceof RegExpChar && !Character.isLetter(((RegExpChar)a).getValue()));
      }
    };
    public static final PhpRegExpModifier PCRE_MULTILINE = new PhpRegExpModifier('m');
    public static final PhpRegExpModifier PCRE_DOTALL = new PhpRegExpModifier('s') {
      @Override
      protected boolean modifierIsRedundant(@NotNull RegExpPattern pattern,
                                            @NotNull List<Character> phpRegExpModifiers) {
        // Redundant when the pattern contains no "." (simple class of kind ANY), since s only
        // changes how the dot matches.
        return !ContainerUtil.exists(PsiTreeUtil.findChildrenOfType(pattern, RegExpSimpleClass.class),
                                     c -> c.getKind().equals(RegExpSimpleClass.Kind.ANY));
      }
    };
    public static final PhpRegExpModifier PCRE_EXTENDED = new PhpRegExpModifier('x');
    public static final PhpRegExpModifier PCRE_ANCHORED = new PhpRegExpModifier('A');
    public static final PhpRegExpModifier PCRE_DOLLAR_ENDONLY = new PhpRegExpModifier('D') {
      @Override
      protected boolean modifierIsRedundant(@NotNull RegExpPattern pattern, @NotNull List<Character> phpRegExpModifiers) {
        // Redundant if m is also present or if the pattern has no $ line-end boundary, e.g.
        // "/a$/mD" and "/abc/D" both qualify.
        return phpRegExpModifiers.contains(PCRE_MULTILINE.getCharacter()) ||
               !ContainerUtil.exists(
                 PsiTreeUtil.findChildrenOfType(pattern, RegExpBoundary.class),
                 c -> c.getType().equals(RegExpBoundary.Type.LINE_END));
      }
    };
    public static final PhpRegExpModifier PCRE_UNGREEDY = new PhpRegExpModifier('U');
    public static final PhpRegExpModifier PCRE_EXTRA = new PhpRegExpModifier('X');
    public static final PhpRegExpModifier PCRE_INFO_JCHANGED = new PhpRegExpModifier('J');
    public static final PhpRegExpModifier PCRE_UTF8 = new PhpRegExpModifier('U');
    public static final PhpRegExpModifier PCRE_S = new PhpRegExpModifier('S');
    public static final PhpRegExpModifier PCRE_E = new PhpRegExpModifier('e');
    public static final PhpRegExpModifier PCRE_N = new PhpRegExpModifier('n') {
      @Override
      protected boolean modifierIsRedundant(@NotNull RegExpPattern pattern,
                                            @NotNull List<Character> phpRegExpModifiers) {
        // Before PHP 8.2 this rule always answers false; from 8.2 on, n is redundant when no group
        // is both capturing and unnamed, e.g. "/(?:a)(?<x>b)/n".
        if (PhpLanguageLevel.current(pattern.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
          Collection<RegExpGroup> groups = PsiTreeUtil.findChildrenOfType(pattern, RegExpGroup.class);
          return ContainerUtil.filter(groups, g -> g.isCapturing() && !g.isAnyNamedGroup()).isEmpty();
        }
        return false;
      }
    };

    /**
     * The letter this modifier is written as; read through getCharacter, for instance by the D
     * rule to look for m.
     */
    private final char myCharacter;

    PhpRegExpModifier(char character) {myCharacter = character;}

    public char getCharacter() {
      return myCharacter;
    }

    protected boolean modifierIsRedundant(@NotNull RegExpPattern pattern,
                                          @NotNull List<Character> phpRegExpModifiers) {
      return false;
    }
  }

  /**
   * Rewrites the whole string literal without the chosen modifier rather than editing one
   * character in place.
   */
  static class PhpRemoveRegExpModifierQuickFix extends PsiUpdateModCommandQuickFix {
    private final Character myModifierToDelete;

    PhpRemoveRegExpModifierQuickFix(Character modifierToDelete) {
      myModifierToDelete = modifierToDelete;
    }

    @Override
    public @NotNull String getFamilyName() {
      // The removed letter is substituted into the bundle message, so each letter gets its own fix
      // title.
      return PhpBundle.message("inspection.php.remove.modifier", myModifierToDelete);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The fix is expected to be registered on the literal itself; any other element leaves the
      // file unchanged.
      StringLiteralExpression stringLiteralExpression = ObjectUtils.tryCast(element, StringLiteralExpression.class);
      if (stringLiteralExpression == null) {
        return;
      }

      deleteModifier(stringLiteralExpression, myModifierToDelete, project);
    }

    public static void deleteModifier(@NotNull StringLiteralExpression stringLiteralExpression,
                                       char modifierToDelete,
                                       Project project) {
      // A null result means no trailing delimiter was found, in which case nothing is replaced.
      String newRegExp = constructRegExpWithModifiers(stringLiteralExpression, modifierToDelete);
      if (newRegExp == null) {
        return;
      }
      // A fresh literal is created with the same quote style, so single-quoted escaping rules
      // still apply to the rebuilt text.
      stringLiteralExpression.replace(
        PhpPsiElementFactory.createStringLiteralExpression(project, newRegExp, stringLiteralExpression.isSingleQuote()));

    }

    public static @Nullable String constructRegExpWithModifiers(@NotNull StringLiteralExpression stringLiteralExpression, char modifierToDelete) {
      String regExpText = stringLiteralExpression.getContents();
      // The last occurrence of the trailing delimiter marks where the modifier suffix begins.
      int trailingDelimiterIndex = regExpText.lastIndexOf(PhpInjectionUtil.getTrailingDelimiter(regExpText));
      if (trailingDelimiterIndex == -1) {
        return null;
      }
      // Keeps everything up to and including the delimiter, then re-appends the kept letters:
      // "/a.b/si" with s removed becomes "/a.b/" plus "i", giving "/a.b/i".
      StringBuilder newRegExp = new StringBuilder(regExpText.substring(0, trailingDelimiterIndex + 1));
      getModifiersWithTextRanges(stringLiteralExpression).forEach(m -> {
        // Every occurrence of the letter is dropped, so a duplicated modifier such as "/x/ii"
        // loses both copies.
        if (!m.first.equals(modifierToDelete)) {
          newRegExp.append(m.first);
        }
      });
      return newRegExp.toString();
    }
  }
}
