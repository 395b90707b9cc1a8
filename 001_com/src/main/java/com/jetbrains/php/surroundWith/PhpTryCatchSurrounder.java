/*
 * Builds the PHP try/catch text that wraps the selected statements, with one catch clause for each
 * exception that the selection can throw, ordered by the class hierarchy. The selected code goes
 * into the try body. Afterwards, postProcess shortens or imports the exception class names written
 * into the catch clauses and moves the caret to the first marker. sortByHierarchy and
 * importClassReferences are public static so that other callers can reuse the ordering and import
 * steps.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.codeInsight.generation.surroundWith.SurroundWithHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpTryCatchSurrounder extends PhpStatementSurrounder<Try> {

  @NlsSafe
  private static final String TRY_CATCH = "try / catch";

  /**
   * The trailing semicolon makes the marker a statement inside each generated block; postProcess
   * later searches for this exact text to place the caret.
   */
  private static final String CARET_MARKER = "${CARET}" + ";";

  @Override
  protected String getStatementTemplate(Project project, PsiElement[] elements) {
    List<String> exceptions = new SmartList<>();
    PsiElement firstElement = elements[0];

    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(firstElement);
    if (scopeHolder != null) {
      PsiElement lastElement = elements[elements.length - 1];
      // The range runs from the start of the first selected element to the end of the last one, so
      // only exceptions thrown inside the selection are collected.
      TextRange range = TextRange.create(firstElement.getTextOffset(), lastElement.getTextOffset() + lastElement.getTextLength());
      Set<PhpType> exceptionClasses = PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, range);
      for (PhpType exceptionClass : sortByHierarchy(new ArrayList<>(exceptionClasses), project)) {
        // Only the first type string of each PhpType becomes a catch clause, so a union type
        // yields just one catch.
        exceptions.add(ContainerUtil.getFirstItem(exceptionClass.getTypes()));
      }
    }

    // When no thrown exceptions are found, or there is no scope holder, a single catch of
    // \Exception is used.
    if (exceptions.isEmpty()) {
      exceptions.add("\\Exception");
    }

    StringBuilder template = new StringBuilder("try{}");
    for (String exception : exceptions) {
      // Each catch block holds a caret marker, so "\A" and "\B" give try{}catch(\A
      // $e){marker}catch(\B $e){marker}.
      template.append("catch(").append(exception).append(" $e){\n").append(CARET_MARKER).append("\n" + "}");
    }
    if (addFinally()) {
      template.append("finally{\n").append(CARET_MARKER).append("\n" + "}");
    }
    return template.toString();
  }

  @NotNull
  public static List<PhpType> sortByHierarchy(@NotNull @Unmodifiable List<PhpType> exceptionClasses,
                                              @NotNull Project project) {
    return sortByHierarchy(exceptionClasses, Function.identity(), project);
  }

  @NotNull
  public static <T> List<T> sortByHierarchy(@NotNull @Unmodifiable List<T> exceptionClasses,
                                            @NotNull Function<? super T, ? extends PhpType> keyExtractor,
                                            @NotNull Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    // Works on a sorted copy, so the input list is not modified; the alphabetical sort on the
    // first type string makes the result deterministic before reordering.
    ArrayList<T> sorted = new ArrayList<>(
      ContainerUtil.sorted(exceptionClasses, Comparator.comparing(key -> ContainerUtil.getFirstItem(keyExtractor.apply(key).getTypes()))));
    // Insertion pass: each element at i is compared with every earlier element j in turn. At the
    // first j for which PhpType.findSuper(type of j, type of i) holds for some pair of types,
    // element i moves to position j. For example, with ["\A", "\B"], if findSuper(\A, \B) holds,
    // the result is ["\B", "\A"].
    for (int i = 1; i < sorted.size(); i++) {
      for (int j = 0; j < i; j++) {
        PhpType outer = keyExtractor.apply(sorted.get(i));
        PhpType inner = keyExtractor.apply(sorted.get(j));
        if (ContainerUtil.exists(inner.getTypes(),
                                 innerType -> ContainerUtil.exists(outer.getTypes(),
                                                                   outerType -> PhpType.findSuper(innerType, outerType, index)))) {
          // After the move, the elements from j to i-1 shift one step right, so the element now at
          // i has already been placed, and the loop goes on with i+1.
          sorted.add(j, sorted.remove(i));
          break;
        }
      }
    }
    return sorted;
  }

  public static String createQualifiedName(@Nullable PhpPsiElement scopeForUse, @Nullable String fqn) {
    // If either argument is null, fqn is returned unchanged, and that value may itself be null.
    return scopeForUse != null && fqn != null ? PhpCodeInsightUtil.createQualifiedName(scopeForUse, fqn) : fqn;
  }


  @Override
  protected PsiElement getInsertInto(Try fileStatement) {
    // The selected statements are inserted into the try body, not into a catch clause.
    return fileStatement.getStatement();
  }

  @Override
  protected void postProcess(Editor editor, Try fileStatement) {
    importClassReferences(fileStatement, Arrays.asList(fileStatement.getCatchClauses()));
    if (editor != null) {
      // The document must be unblocked and synchronised with the PSI edits made by
      // importClassReferences before the caret marker can be searched for in its text.
      PsiDocumentManager.getInstance(fileStatement.getProject()).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, fileStatement.getTextRange(), CARET_MARKER, Collections.emptySet());
    }
  }

  public static void importClassReferences(@NotNull Try tryStatement, @NotNull Collection<? extends Catch> catchClauses) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(tryStatement);
    boolean autoImport = PhpCodeInsightUtil.isAutoImportEnabled(scope);
    PhpAutoImportConfiguration.State config = PhpAutoImportConfiguration.getInstance().getState();
    for (Catch catchClause : catchClauses) {
      for (ClassReference classReference : catchClause.getExceptionTypes()) {
        String referenceText = classReference.getText();
        String qualifiedName = createQualifiedName(scope, referenceText);
        // A name is imported only when auto-import is on, the name is fully qualified, and there
        // is no conflict in the scope. A class from the global namespace, such as \Exception, is
        // imported only when the global class setting is PREFER_IMPORT.
        if (autoImport &&
            PhpLangUtil.isFqn(qualifiedName) &&
            (!PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(referenceText)) ||
             config.getGlobalClassBehavior() == PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_IMPORT) &&
            !PhpCodeInsightUtil.hasNameConflicts(scope, referenceText, PhpCodeInsightUtil.ImportElementType.CLASS)) {

          PhpAliasImporter.insertUseStatement(referenceText, scope);
          // After the use statement is added, the reference's first child is deleted, so the catch
          // keeps the shorter form.
          classReference.getFirstChild().delete();
        }
        else if (!PhpLangUtil.isFqn(qualifiedName)) {
          // A name that did not become fully qualified is swapped for a newly built class
          // reference with that name.
          classReference.replace(PhpPsiElementFactory.createClassReference(tryStatement.getProject(), qualifiedName));
        }
      }
    }
  }

  @Override
  protected TextRange getSurroundSelectionRange(Try fileStatement) {
    // Tells the surround handler to keep the caret where postProcess placed it, rather than
    // selecting a range.
    return SurroundWithHandler.CARET_IS_OK;
  }

  public String getTemplateDescription() {
    return TRY_CATCH;
  }

  /**
   * Hook for subclasses; returning true appends a finally block with its own caret marker.
   */
  protected boolean addFinally() {
    return false;
  }
}
