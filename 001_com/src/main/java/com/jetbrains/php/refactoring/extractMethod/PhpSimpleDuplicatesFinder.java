/*
 * Finds other places in PHP code that match the statements chosen for extract-method, using the
 * generic SimpleDuplicatesFinder matching and then dropping matches that cannot be replaced by a
 * call. The constructor gives the fragment's start and end statements to the base class as the
 * pattern, and keeps the fragment for a later name check. findDuplicates drops matches that sit
 * inside function parameters. isDuplicateFragment, which match() also uses, rejects matches found
 * in non-replaceable contexts and single-variable matches whose name differs from the pattern's.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.extractMethod.SimpleDuplicatesFinder;
import com.intellij.refactoring.extractMethod.SimpleMatch;
import com.intellij.refactoring.util.AbstractVariableData;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleDuplicatesFinder extends SimpleDuplicatesFinder {
  private final PhpExtractMethodCodeFragment myFragment;

  public PhpSimpleDuplicatesFinder(@NotNull PhpExtractMethodCodeFragment fragment, AbstractVariableData[] inputVariablesData, Collection<String> outputVariables) {
    super(fragment.getStartStatement(), fragment.getEndStatement(), outputVariables, inputVariablesData);
    myFragment = fragment;
  }

  @Override
  public List<SimpleMatch> findDuplicates(@Nullable List<? extends PsiElement> scope, @NotNull PsiElement generatedMethod) {
    List<SimpleMatch> duplicates = super.findDuplicates(scope, generatedMethod);
    // exclude occurrences inside function parameters
    return ContainerUtil.filter(duplicates, match -> PhpPsiUtil.getParentOfClass(match.getStartElement(), false, Parameter.class) == null);
  }

  @Nullable
  public SimpleMatch match(@NotNull PhpExtractMethodCodeFragment candidate) {
    // The pattern is annotated only for this one comparison and cleared straight after, so a
    // single candidate fragment can be checked outside a full findDuplicates run.
    annotatePattern();
    SimpleMatch match = isDuplicateFragment(candidate.getStartStatement());
    deannotatePattern();
    return match;
  }

  @Override
  @Nullable
  public SimpleMatch isDuplicateFragment(@NotNull PsiElement candidate) {
    // The base matcher decides structural equality; the result is then kept only if isReplaceable
    // accepts it, so both null and non-replaceable matches come back as null.
    SimpleMatch fragment = super.isDuplicateFragment(candidate);
    // filter out duplicates that are not replaceable

    if (fragment == null) {
      return null;
    }

    if (!isReplaceable(fragment)) {
      return null;
    }

    return fragment;
  }

  @Override
  protected boolean isVariable(PsiElement element) {
    // An element counts as a variable when its parent is a Variable node, so the base matcher
    // treats the leaf inside $name as the variable.
    return element.getParent() instanceof Variable;
  }

  private boolean isReplaceable(SimpleMatch fragment) {
    // Any ancestor that is a parameter, a PHPDoc comment, a use list or a write access (for
    // example the left side of $a = 1) makes the match non-replaceable, because a method call
    // cannot stand there.
    PsiElement nonReplaceableContext =
      PhpPsiUtil.getParentByCondition(fragment.getStartElement(), false, element -> element instanceof Parameter ||
                                                                                    element instanceof PhpDocComment ||
                                                                                    element instanceof PhpUseList ||
                                                                                    (element instanceof RWAccess && ((RWAccess)element).isWriteAccess()));

    if (nonReplaceableContext != null) {
      return false;
    }

    // a pattern made of a single variable only matches a variable with the same name
    if (fragment.getStartElement() == fragment.getEndElement() && myFragment.getStartStatement() == myFragment.getEndStatement() &&
        fragment.getStartElement() instanceof Variable && myFragment.getStartStatement() instanceof Variable) {
      return ((Variable)fragment.getStartElement()).getName().equals(((Variable)myFragment.getStartStatement()).getName());
    }

    return true;
  }

}
