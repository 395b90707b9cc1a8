/*
 * Reports a `catch` clause whose body duplicates the body of another clause in the same `try`, and
 * offers to merge the two into one multi-type catch. The visitor hands each `try` to
 * processDuplicateEntries in the base class. The hooks here tell the base class what to compare:
 * the catch clauses, compared by body statement, for PHP 7.1 and later. When a duplicate is
 * registered, its header is highlighted and a quick fix is attached. The fix moves the duplicate's
 * exception types into the original clause and then deletes the duplicate.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.probablyBug.PhpDuplicateEntitiesInspectionBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDuplicateCatchBodyInspection extends PhpDuplicateEntitiesInspectionBase<Try, Catch> {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTry(Try tryStatement) {
        processDuplicateEntries(tryStatement, holder);
      }
    };
  }

  @Override
  protected List<Catch> getElements(@NotNull Try parent) {
    return Arrays.asList(parent.getCatchClauses());
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Merging needs the `A|B` multi-catch syntax, which PHP introduced in 7.1.
    return PhpLanguageLevel.PHP710;
  }

  @Override
  protected PsiElement getElementToCheckDuplication(@NotNull Catch element) {
    // Duplication is judged on the catch body only, so clauses that catch different exceptions but
    // run the same code are reported.
    return element.getStatement();
  }

  @Override
  protected void registerDuplicatedEntry(@NotNull ProblemsHolder holder, Catch duplicatedEntry, Catch originalEntry) {
    // The highlight ends at the `)` that closes the catch header. If that token is missing, the
    // range ends at the start of the clause's last child instead.
    PsiElement rParent = ObjectUtils.notNull(PhpPsiUtil.getChildOfType(duplicatedEntry, PhpTokenTypes.chRPAREN), duplicatedEntry.getLastChild());

    // Both offsets are relative to the duplicated clause, which is what registerProblem expects
    // when it is given an element and a range. Only `catch (Type $e` is underlined, not the body.
    TextRange range = TextRange.create(duplicatedEntry.getFirstChild().getStartOffsetInParent(), rParent.getStartOffsetInParent());

    holder.registerProblem(duplicatedEntry,
                           range,
                           PhpBundle.message("inspection.message.duplicates.catch.statement", toString(originalEntry)),
                           new LocalQuickFix[]{new PhpMergeWithCatchQuickFix(originalEntry, duplicatedEntry)});
  }

  private static @NotNull @NlsSafe String toString(Catch phpCatch) {
    // Uses each type's short name joined by `|`, for example `catch A|B`. This text appears in the
    // problem message and in the fix label.
    return "catch " + StringUtil.join(phpCatch.getExceptionTypes(), type -> ((PhpReference)type).getName(), "|");
  }

  private static class PhpMergeWithCatchQuickFix extends LocalQuickFixOnPsiElement {
    private final @NotNull String myOriginalEntryName;

    private PhpMergeWithCatchQuickFix(Catch originalEntry, Catch duplicatedEntry) {
      // The original clause is stored as the fix's start element and the duplicate as its end
      // element. invoke receives them in the same order.
      super(originalEntry, duplicatedEntry);

      myOriginalEntryName = PhpDuplicateCatchBodyInspection.toString(originalEntry);
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.merge.with", myOriginalEntryName);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement originalEntry,
                       @NotNull PsiElement duplicatedEntry) {
      Collection<ClassReference> types = ((Catch)duplicatedEntry).getExceptionTypes();

      Collection<ClassReference> originalExceptions = ((Catch)originalEntry).getExceptionTypes();
      PsiElement elementToAddAfter = ContainerUtil.iterateAndGetLastItem(originalExceptions);

      // PHP class names are case-insensitive. A case-insensitive set of FQNs therefore keeps
      // `\Foo` and `\foo` from being listed twice in the merged clause.
      Set<String> addedExceptionsTypes = CollectionFactory.createCaseInsensitiveStringSet();
      for (ClassReference originalException : originalExceptions) {
        addedExceptionsTypes.add(originalException.getFQN());
      }

      for (ClassReference type : types) {
        // `add` returns false when the type is already present, so only new types are appended.
        // For `catch (A $e)` merged with `catch (B|A $e)`, only `|B` is added.
        if (!addedExceptionsTypes.add(type.getFQN())) {
          continue;
        }
        // Each new type is inserted after the previously inserted node, so the types keep the
        // duplicate's order after the original ones, with a pipe before each.
        elementToAddAfter = originalEntry.addAfter(createPipe(project), elementToAddAfter);
        elementToAddAfter = originalEntry.addAfter(type, elementToAddAfter);
      }

      duplicatedEntry.delete();
    }

    private static PsiElement createPipe(Project project) {
      // Parses a throwaway multi-catch and extracts its `|` operator token, giving a correctly
      // typed pipe element to insert.
      return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opBIT_OR, "try{}catch(A|B $a){}");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.merge.with.duplicated.catch.statement");
    }
  }
}
