/*
 * findUsages collects every reference to each chosen function. performMainRefactoring creates the
 * class file through the base class and then hands the functions and the new class to
 * PhpMoveFunctionProcessor. After the move it reformats the new file and opens it. The usage view
 * lists the functions themselves as the processed elements.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.move.function.PhpMoveFunctionProcessor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Moves the chosen functions into a new class (in a file of its own) as its static methods; their calls go through the
 * class, as the move of functions into a class does.
 */
public class PhpExtractFunctionsToClassProcessor extends PhpExtractClassBaseProcessor {
  /**
   * The member of each function info, in the order the infos were given.
   */
  private final @NotNull List<Function> myFunctions;

  public PhpExtractFunctionsToClassProcessor(@NotNull Project project, @NotNull List<PhpFunctionInfo> functionInfos,
                                             @NotNull String className, @NotNull String namespace,
                                             @NotNull PhpFileCreationInfo fileCreationInfo) {
    super(project, className, namespace, fileCreationInfo);
    // toList gives an unmodifiable list, so the chosen set stays fixed for the whole run.
    myFunctions = functionInfos.stream().map(PhpFunctionInfo::getMember).toList();
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return myFunctions.toArray(PsiElement.EMPTY_ARRAY);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.extract.class.extract.to.class");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // Each reference to each function becomes one usage. A function with no references adds none.
    return myFunctions.stream().flatMap(function -> ReferencesSearch.search(function).findAll().stream())
      .map(UsageInfo::new).toArray(UsageInfo[]::new);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // If the class file cannot be made, the refactoring stops before any function moves.
    if (!tryToCreateClass()) return;
    // tryToCreateClass returns true only once myTargetClass is set.
    assert myTargetClass != null;
    // The move needs the class to exist first. Reformatting comes after it so that the moved
    // methods are formatted too.
    new PhpMoveFunctionProcessor(myFunctions, myTargetClass).run();
    reformatCreatedFileAndNavigate();
  }
}
