/*
 * Flags members of a regex character class that another member of the same class already matches,
 * and offers to delete them. For each visited character class, checkEnumeratedElements pairs its
 * members, and getRange maps each member to a CharRange, or to null when it cannot be modelled. A
 * member s is reported when another member's range contains it but does not equal it. CharRange
 * and AnyCharRange hold the containment and equality rules, with \s and the ANY kind as special
 * cases, and the quick fix removes the reported member.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.BiFunction;

import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpCharRange;
import org.intellij.lang.regexp.psi.RegExpClass;
import org.intellij.lang.regexp.psi.RegExpClassElement;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpElementVisitor;
import org.intellij.lang.regexp.psi.RegExpSimpleClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCoveredCharacterInClassInspection extends LocalInspectionTool {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new RegExpElementVisitor() {
      @Override
      public void visitRegExpClass(RegExpClass regExpClass) {
        PsiFile file = regExpClass.getContainingFile();
        // Classes inside Frankenstein injections are skipped, and a missing file also ends the
        // check.
        if (file == null || InjectedLanguageManager.getInstance(file.getProject()).isFrankensteinInjection(file)) return;
        // Returning true marks s as handled, so it is reported once and is never used to cover
        // others later; in [a-zb-cb] both b-c and b are reported against a-z.
        checkEnumeratedElements(regExpClass, (f, s) -> {
          if (isCoveredBy(f, s)) {
            holder.registerProblem(s, PhpBundle.message("inspection.message.element.already.covered.by", s.getText(), f.getText()),
                                   new PhpDeleteCoveredElementFix(s));
            return true;
          }
          return false;
        });
      }

      // Equal ranges do not count as covering, so duplicates such as [aa] or [0-9\d] are not
      // reported, and comparing an element with itself yields false.
      private static boolean isCoveredBy(@NotNull RegExpClassElement f, @NotNull RegExpClassElement s) {
        CharRange fRange = getRange(f);
        CharRange sRange = getRange(s);
        return fRange != null && sRange != null && fRange.contains(sRange) && !fRange.equals(sRange);
      }
    };
  }

  /**
   * Returns null for members it cannot model: a char with a negative value, a range with an
   * unresolved end, or a simple class other than DIGIT, SPACE or ANY. A char yields a one-point
   * range, e.g. x gives 120..120, which a-z (97..122) contains.
   */
  public static @Nullable CharRange getRange(final @NotNull RegExpClassElement f) {
    if (f instanceof RegExpChar) {
      int value = ((RegExpChar)f).getValue();
      if (value >= 0) {
        return new CharRange(value, value);
      }
    } else if (f instanceof RegExpCharRange) {
      final RegExpChar from = ((RegExpCharRange)f).getFrom();
      final RegExpChar to = ((RegExpCharRange)f).getTo();
      final int fromValue = from.getValue();
      final int toValue = (to != null) ? to.getValue() : -1;
      if (fromValue >= 0 && toValue >= 0) {
        return new CharRange(fromValue, toValue);
      }
    } else if (f instanceof RegExpSimpleClass) {
      final RegExpSimpleClass.Kind kind = ((RegExpSimpleClass)f).getKind();

      if (kind == RegExpSimpleClass.Kind.DIGIT) {
        return CharRange.DIGIT;
      }
      else if (kind == RegExpSimpleClass.Kind.SPACE) {
        return CharRange.SPACE;
      }
      else if (kind == RegExpSimpleClass.Kind.ANY) {
        return AnyCharRange.INSTANCE;
      }
    }
    return null;
  }

  public static class CharRange {
    // \s is approximated by the space character and is equal only to itself
    private static final CharRange SPACE = new CharRange(' ', ' ') {
      @Override
      public boolean equals(Object o) {
        return o == this;
      }
    };
    private static final CharRange DIGIT = new CharRange('0', '9');
    private final int myFrom;
    private final int myTo;

    private CharRange(int from, int to) {
      myFrom = from;
      myTo = to;
    }

    public boolean contains(CharRange another) {
      // No concrete range covers the ANY kind; only AnyCharRange.contains accepts it.
      if (another instanceof AnyCharRange) return false;
      // A concrete range never covers \s, which matches more than the space character.
      if (another == SPACE) return this == SPACE;
      return myFrom <= another.myFrom && myTo >= another.myTo;
    }

    public int getFrom() {
      return myFrom;
    }

    public int getTo() {
      return myTo;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // The class check keeps a plain range from equalling the anonymous SPACE subclass or
      // AnyCharRange, even with the same bounds.
      if (o == null || getClass() != o.getClass()) return false;
      CharRange range = (CharRange)o;
      return myFrom == range.myFrom && myTo == range.myTo;
    }
  }

  private static class AnyCharRange extends CharRange {
    private static final CharRange INSTANCE = new AnyCharRange();

    private AnyCharRange() {
      // The bounds are not consulted by the contains or equals defined here.
      super(0, 0);
    }

    @Override
    public boolean contains(CharRange another) {
      // Covers every range, but isCoveredBy also requires inequality, so two ANY members never
      // report each other.
      return true;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AnyCharRange;
    }
  }

  public static void checkEnumeratedElements(final RegExpClass regExpClass,
                                             BiFunction<? super RegExpClassElement, ? super RegExpClassElement, Boolean> function) {
    final Collection<RegExpClassElement> visited = new HashSet<>();
    RegExpClassElement[] elements = regExpClass.getElements();
    // Classes with more than 1000 members are not checked at all, which caps the pairwise loop at
    // about a million callback calls.
    if (elements.length > 1000) {
      return;
    }
    for (RegExpClassElement f: elements) {
      // A member that has already been reported is not used to cover others, and it is skipped as
      // a candidate too.
      if (!visited.contains(f)) {
        for (RegExpClassElement s: elements) {
          if (!visited.contains(s) && function.apply(f, s)) {
            visited.add(s);
          }
        }
      }
    }
  }

  private static final class PhpDeleteCoveredElementFix extends PsiUpdateModCommandQuickFix {
    private final String myText;

    private PhpDeleteCoveredElementFix(RegExpElement predefinedCharacterClass) {
      // The text is kept for the fix name; applyFix deletes the element the problem was registered
      // on.
      myText = predefinedCharacterClass.getText();
    }

    @Override
    public @NotNull String getName() {
      return PhpBundle.message("quick.fix.delete", myText);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.covered.element");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.delete();
    }
  }
}
