/*
 * Reports constant references that resolve to nothing, using a reaching-definitions pass to tell
 * never-defined constants from ones defined on only some paths. Blank names, references without a
 * name node and built-in constants are never checked.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportConstantQuickFix;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//TODO issues cases - reflections
public final class PhpUndefinedConstantInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        String name = reference.getName();

        if (StringUtil.isEmptyOrSpaces(name)) return;

        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        if (PhpLangUtil.isBuiltInConstant(name)) return;

        ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);

        // The data-flow pass runs only when multiResolve finds no declaration; any resolved result
        // ends the check.
        if (results.length == 0) {

          Ref<Boolean> canBeDefined = Ref.create(false);
          Ref<Boolean> canBeUndefined = Ref.create(false);

          // Runs DF_ANALYZER for the reference's FQN and fills both flags, which start false.
          PhpDFAUtil.processDfaReachability(reference, canBeDefined, canBeUndefined, reference.getFQN(), DF_ANALYZER);

          // No path defines the constant: problem1 is reported, with the import fix when it
          // applies to the name element.
          if (!canBeDefined.get()) {
            final LocalQuickFix[] fix;
            if (PhpImportConstantQuickFix.INSTANCE.isApplicable(nameNode.getPsi())) {
              fix = new LocalQuickFix[]{PhpImportConstantQuickFix.INSTANCE};
            }
            else {
              fix = LocalQuickFix.EMPTY_ARRAY;
            }
            holder.registerProblem(nameNode.getPsi(), getPROBLEM_1(), fix);
          }
          else if (canBeUndefined.get()) {
            // Defined on some path but possibly undefined on another: problem2 is reported without
            // fixes.
            holder.registerProblem(nameNode.getPsi(), getPROBLEM_2());
          }
        }
      }
    };
  }

  public static final String DEFINED = "defined";
  /**
   * One shared analyzer, built with the "defined" name, serves both the visitor and
   * isDfaReachable.
   */
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER = new PhpFqnSimpleFunctionDefinedDfaAnalyzer(DEFINED);

  @Nullable
  public static Boolean isDfaReachable(ConstantReference reference) {
    return PhpDFAUtil.isDfaReachable(reference, DF_ANALYZER);
  }

  @InspectionMessage
  private static String getPROBLEM_1() {
    return PhpBundle.message("inspection.undefined.constant.problem1");
  }

  @InspectionMessage
  private static String getPROBLEM_2() {
    return PhpBundle.message("inspection.undefined.constant.problem2");
  }

  @Nullable
  @Override
  protected ProblemHighlightType getPhp8CustomSeverity() {
    return ProblemHighlightType.ERROR;
  }
}
