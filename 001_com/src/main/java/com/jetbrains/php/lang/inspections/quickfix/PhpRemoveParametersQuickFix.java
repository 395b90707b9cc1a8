/*
 * Quick fix that deletes a function parameter, starting from the reported element. Both applyFix
 * and generatePreview walk up from that element to the enclosing Parameter and Function. They then
 * ask the overridable getParametersToDelete which parameters should go. A property hook loses its
 * whole parameter list along with its parentheses. For any other function, a change-signature
 * description listing only the kept parameters is built; the real fix runs it through the
 * change-signature processor, while the preview copy has only its declaration rewritten.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveParametersQuickFix implements LocalQuickFix {
  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("php.remove.parameters.quick.fix.text");
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Parameter parameter = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), Parameter.class);
    // The function is looked up from the parameter rather than from the reported element, so it is
    // the function that declares that parameter.
    Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    if (function != null) {
      doRemoveParameters(parameter, function);
    }
  }

  /**
   * A null result from getParametersToDelete cancels the fix. For a property hook the chosen
   * parameters are not consulted, because the hook's whole parameter list is removed inside its
   * own write action.
   */
  protected void doRemoveParameters(Parameter parameter, Function function) {
    Collection<Parameter> parametersToDelete = getParametersToDelete(parameter);
    if (parametersToDelete != null) {
      if (function instanceof PhpPropertyHook hook) {
        WriteAction.run(() -> removePropertyHookParameter(hook));
      }
      else {
        removeParameters(function, parametersToDelete);
      }
    }
  }

  /**
   * The parentheses are deleted first, since they are found as siblings of the list and can't be
   * reached once the list is gone. A hook without a parameter list is left as it is.
   */
  public static void removePropertyHookParameter(PhpPropertyHook hook) {
    ParameterList list = hook.getParameterList();
    if (list == null) return;
    removeParenthesis(list);
    list.delete();
  }

  /**
   * Whitespace between the list and each parenthesis is skipped. A neighbour is deleted only if it
   * really is a parenthesis token, so other neighbouring tokens survive.
   */
  private static void removeParenthesis(ParameterList parameterList) {
    PsiElement leftParenthesis = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameterList, true);
    PsiElement rightParenthesis = PhpPsiUtil.getNextSiblingIgnoreWhitespace(parameterList, true);

    if (PhpPsiUtil.isOfType(leftParenthesis, PhpTokenTypes.chLPAREN)) leftParenthesis.delete();
    if (PhpPsiUtil.isOfType(rightParenthesis, PhpTokenTypes.chRPAREN)) rightParenthesis.delete();
  }

  /**
   * By default only the reported parameter is deleted. Subclasses may widen the set, or return
   * null to make both the fix and its preview do nothing.
   */
  protected @Nullable Collection<Parameter> getParametersToDelete(@NotNull Parameter parameter) {
    return Set.of(parameter);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Parameter parameter = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), Parameter.class);
    // A missing parameter yields a null set, which the static overload turns into an empty
    // preview.
    Collection<Parameter> parametersToDelete = parameter != null ? getParametersToDelete(parameter) : null;
    Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    return generatePreview(parametersToDelete, function);
  }

  /**
   * Rewrites the given function declaration in place with the kept parameters and reports a diff,
   * so the function passed must be the preview copy. A null set or a null function gives an empty
   * preview.
   */
  public static @NotNull IntentionPreviewInfo generatePreview(Collection<? extends Parameter> parametersToDelete, Function function) {
    if (parametersToDelete == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    if (function == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    final PhpChangeInfo info = createChangeInfo(function, parametersToDelete);
    PhpChangeSignatureUsageProcessor.processFunctionDeclaration(info, function);
    return IntentionPreviewInfo.DIFF;
  }

  public static void removeParameters(@NotNull Function function, @NotNull Collection<? extends Parameter> parametersToDelete) {
    PhpChangeInfo changeInfo = createChangeInfo(function, parametersToDelete);
    // Inside an intention preview the copy is edited directly; otherwise the full change-signature
    // processor runs on the project.
    if (IntentionPreviewUtils.isPreviewElement(function)) {
      PhpChangeSignatureUsageProcessor.processFunctionDeclaration(changeInfo, function);
    }
    else {
      new PhpChangeSignatureProcessor(function.getProject(), changeInfo).run();
    }
  }

  private static @NotNull PhpChangeInfo createChangeInfo(@NotNull Function function,
                                                         @NotNull Collection<? extends Parameter> parametersToDelete) {
    final Parameter[] oldParameters = function.getParameters();
    List<PhpParameterInfo> infos = new ArrayList<>(oldParameters.length - 1);

    // Kept parameters keep their original index i, so the change info can map new positions to old
    // ones: for ($a, $b, $c) with $b deleted, it holds (0, $a) and (2, $c).
    for (int i = 0; i < oldParameters.length; i++) {
      if (!parametersToDelete.contains(oldParameters[i])) {
        infos.add(new PhpParameterInfo(i, oldParameters[i]));
      }
    }

    // Visibility, name and return type are taken unchanged from the function, so only the
    // parameter list differs.
    return PhpChangeSignatureProcessor.generateChangeInfo(new PhpMethodDescriptor(function),
                                                          new PhpMethodDescriptor(function).getVisibility(),
                                                          function.getName(),
                                                          getReturnType(function),
                                                          ContainerUtil.toArray(infos, PhpParameterInfo[]::new),
                                                          Collections.emptySet(),
                                                          false,
                                                          true);
  }

  private static @Nullable String getReturnType(@NotNull Function function) {
    PsiElement returnType = function.getTypeDeclaration();
    // The return type is passed as its source text, or as null when the function declares none.
    return returnType != null ? returnType.getText(): null;
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps applyFix out of a write action, which is why the property-hook branch
    // wraps its PSI deletion in WriteAction.run itself.
    return false;
  }
}
