/*
 * Builds a PhpChangeInfo for the platform change-signature processor, and provides PSI helpers
 * that insert parameters and return types into PHP function declarations. The first constructor
 * only packs the dialog values into a PhpChangeInfo through generateChangeInfo. preprocessUsages
 * runs the conflict search of each registered usage processor before the base class checks.
 * addParameterToFunctionSignature places new parameters after the last required parameter and
 * ahead of optional or variadic ones, then updates the PHPDoc.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ConflictsDialogBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureProcessor extends ChangeSignatureProcessorBase {
  public PhpChangeSignatureProcessor(@NotNull Project project,
                                     @NotNull PhpMethodDescriptor method,
                                     @Nullable final String newVisibility,
                                     @NotNull final String newName,
                                     @Nullable final String newReturnType,
                                     PhpParameterInfo @NotNull [] parameterInfo,
                                     @Nullable Set<Function> methodsToPropagateParameters,
                                     boolean initializeParameters,
                                     boolean updatePhpDoc) {
    this(project, generateChangeInfo(method, newVisibility, newName, newReturnType, parameterInfo, methodsToPropagateParameters, initializeParameters,
                                     updatePhpDoc));
  }

  public PhpChangeSignatureProcessor(@NotNull Project project,
                                     @NotNull final PhpChangeInfo changeInfo) {
    super(project, changeInfo);
  }

  public static PhpChangeInfo generateChangeInfo(@NotNull PhpMethodDescriptor method,
                                                      @Nullable final String newVisibility,
                                                      @NotNull final String newName,
                                                      @Nullable final String newReturnTypeText,
                                                      PhpParameterInfo @NotNull [] parameterInfo,
                                                      @Nullable Set<Function> methodsToPropagateParameters,
                                                      boolean initializeParameters,
                                                      boolean updatePhpDoc) {
    return new PhpChangeInfo(method, parameterInfo, newVisibility, newName, newReturnTypeText, methodsToPropagateParameters,initializeParameters, updatePhpDoc);
  }

  /**
   * The function must have a parameter-list child. An empty list receives the parameter directly;
   * otherwise a comma goes after the last child and the parameter after that comma. The returned
   * element is the inserted copy, not the argument.
   */
  public static PsiElement appendParameterToParameterList(@NotNull Function function, @NotNull Parameter parameter) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterList != null;
    final PsiElement lastChild = parameterList.getLastChild();
    if (lastChild == null) {
      return parameterList.add(parameter);
    }
    // The inner addAfter returns the inserted comma, which then anchors the parameter, giving "$a,
    // NEW".
    return parameterList.addAfter(parameter, parameterList.addAfter(PhpPsiElementFactory.createComma(parameterList.getProject()), lastChild));
  }

  @Nullable
  private static Parameter addParameterAfter(@NotNull Function function, @NotNull Parameter parameter, @NotNull Parameter parameterToInsertAfter) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterList != null;
    // The comma goes after the anchor and the parameter after the comma. The inserted parameter is
    // returned so the caller can chain the next insertion after it.
    return (Parameter) parameterList.addAfter(parameter, parameterList.addAfter(PhpPsiElementFactory.createComma(parameterList.getProject()), parameterToInsertAfter));
  }

  @Nullable
  private static Parameter addParameterBefore(@NotNull Function function, @NotNull Parameter parameter, @NotNull Parameter parameterToInsertBefore) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterList != null;
    // The comma goes before the anchor and the parameter before that comma, giving "NEW, $opt =
    // 1".
    return (Parameter)parameterList.addBefore(parameter, parameterList.addBefore(PhpPsiElementFactory.createComma(parameterList.getProject()), parameterToInsertBefore));
  }

  public static void addReturnType(Function f, @NotNull final String returnType) {
    final PhpReturnType newType = PhpPsiElementFactory.createReturnType(f.getProject(), returnType);
    addReturnType(f, newType);
  }

  public static void addReturnType(@NotNull Function f, @NotNull final PhpReturnType newType) {
    PsiElement rParen = PhpPsiUtil.getChildOfType(f, PhpTokenTypes.chRPAREN);
    PsiElement useList = PhpPsiUtil.getChildOfType(f, PhpStubElementTypes.USE_LIST);
    // Closures with a use list get the return type after that list; otherwise it goes after the
    // closing parenthesis.
    PsiElement elementToInsertAfter = useList != null ? useList : rParen;
    f.addAfter(newType, elementToInsertAfter);
    // Both elements are inserted at the same anchor. The colon is added second so that it lands
    // between the anchor and the type, giving "): type".
    f.addAfter(PhpPsiElementFactory.createColon(f.getProject()), elementToInsertAfter);
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new PhpChangeSignatureUsageViewDescriptor(usages);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // Each registered usage processor reports its own conflicts. If the user declines any conflict
    // dialog, processing stops; when the user chose to view the conflicts, prepareSuccessful is
    // called before returning false.
    for (ChangeSignatureUsageProcessor usageProcessor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
      MultiMap<PsiElement, String> conflicts = usageProcessor.findConflicts(myChangeInfo, refUsages);
      if (conflicts.size() != 0) {
        final ConflictsDialogBase dialog = prepareConflictsDialog(conflicts, refUsages.get());
        if (!dialog.showAndGet()) {
          if (dialog.isShowConflicts()) prepareSuccessful();
          return false;
        }
      }
    }

    return super.preprocessUsages(refUsages);
  }

  public static void addParameterToFunctionSignature(@NotNull Project project,
                                                @NotNull Function function,
                                                @NotNull Collection<PhpParameterInfo> newParameterInfos) {
    // Null when there are no parameters or the first one is optional or variadic.
    Parameter parameterToInsertAfter = findParameterToInsertAfter(function);

    for (PhpParameterInfo parameterInfo : newParameterInfos) {
        final Parameter p = PhpPsiElementFactory.createComplexParameter(project,
                                                                        PhpFunctionCodeGenerator.generateParameter(parameterInfo));
        if (parameterToInsertAfter != null) {
          // Each new parameter goes after the one inserted before it, so the order of
          // newParameterInfos is kept.
          parameterToInsertAfter = addParameterAfter(function, p, parameterToInsertAfter);
        } else {
          if (function.getParameters().length == 0) {
            // With no parameters at all, the first new one starts the list and anchors the rest.
            parameterToInsertAfter = (Parameter) appendParameterToParameterList(function, p);
          } else {
            // new parameters go before the first optional or variadic one
            Optional<Parameter> parameterToInsertBefore = Arrays.stream(function.getParameters())
              .filter(pr -> (pr.isVariadic() || pr.getDefaultValue() != null)).findFirst();

            if (parameterToInsertBefore.isPresent()) {
              parameterToInsertAfter = addParameterBefore(function, p, parameterToInsertBefore.get());
            }
          }
        }
    }

    // The PHPDoc is updated once, after all parameters are in place.
    PhpChangeSignatureUsageProcessor.fixPhpDoc(function, false);
  }

  @Nullable
  public static Parameter findParameterToInsertAfter(@NotNull Function function) {
    Parameter parameterToInsertAfter = null;
    for (final Parameter it : function.getParameters()) {
      if (it.getDefaultValue() != null || it.isVariadic()) break;
      parameterToInsertAfter = it;
    }
    return parameterToInsertAfter;
  }
}
