/*
 * Changes the type of one parameter, chosen by index, of the function or constructor called at the
 * problem location, using the change-signature refactoring. The constructor renders the current
 * and new types without a context element for the menu label. applyFix and generatePreview both
 * resolve the callee from the call around the element and build the same PhpChangeInfo. applyFix
 * passes it to changeFunctionSignature; the preview instead returns a diff of the signature text
 * before and after. The new type keeps null when the current or new type already allowed it.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.phpdoc.PhpUpdateSignatureFromPhpDocQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpChangeParameterTypeQuickFix extends PhpQuickFixBase {

  /**
   * Zero-based position of the parameter; the label shows it one-based.
   */
  private final int myIndex;
  private final @NotNull PhpType myCurrentType;
  private final @NotNull PhpType myNewType;
  private final boolean myIsOnTheFly;
  private final String myTypePresentation;
  private final String myCurrentTypePresentation;

  public PhpChangeParameterTypeQuickFix(Project project, int index, @NotNull PhpType currentType, @NotNull PhpType newType, boolean onTheFly) {
    super();
    myIndex = index;
    myCurrentType = currentType;
    myNewType = newType;
    myIsOnTheFly = onTheFly;
    myCurrentTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, currentType, null);
    myTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, getNewTypeWithPreservedNullability(), null);
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.parameter.type.name", myIndex + 1, myCurrentTypePresentation, myTypePresentation);
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.parameter.type.family");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final Function function = getTargetFunction(element);

    // isPreviewElement tells changeFunctionSignature whether it is working on a preview copy.
    PhpUpdateSignatureFromPhpDocQuickFix.changeFunctionSignature(function, createChangeInfo(project, function), myIsOnTheFly, IntentionPreviewUtils.isPreviewElement(element));
  }

  /**
   * Takes the nearest enclosing new expression unless a function reference comes first, and
   * otherwise the enclosing function reference. The asserts fail when there is no reference or it
   * does not resolve.
   */
  private static @NotNull Function getTargetFunction(PsiElement element) {
    final NewExpression newExpression = (NewExpression)PhpPsiUtil.getParentByCondition(element, NewExpression.INSTANCEOF, FunctionReference.INSTANCEOF);
    final PhpReference methodReference = newExpression != null ? newExpression.getClassReference() : PhpPsiUtil.getParentOfClass(element, FunctionReference.class);
    assert methodReference != null;
    final Function function = (Function)methodReference.resolve();
    assert function != null;
    return function;
  }

  private @NotNull PhpChangeInfo createChangeInfo(@NotNull Project project,
                                                  @NotNull Function function) {
    final PhpMethodDescriptor functionDescriptor = new PhpMethodDescriptor(function);
    final List<PhpParameterInfo> parameterInfos = functionDescriptor.getParameters();

    // An index past the end maps to the last parameter, which the assert allows only when it is
    // variadic, e.g. index 3 on f(int ...$xs) targets $xs.
    final PhpParameterInfo parameterToChange = parameterInfos.get(myIndex < parameterInfos.size() ? myIndex : parameterInfos.size() - 1);
    assert myIndex < parameterInfos.size() || parameterToChange.isVariadic();

    final PhpType newType = getNewTypeWithPreservedNullability();
    final String typeText = createTypeText(project, newType, function, parameterToChange);

    // Changes the entry inside parameterInfos, which is then copied into the change info along
    // with the unchanged parameters.
    parameterToChange.setType(newType, typeText);
    // Visibility, name and return type are taken unchanged from the descriptor, so only the
    // parameter list differs.
    return new PhpChangeInfo(functionDescriptor, parameterInfos.toArray(new PhpParameterInfo[0]), functionDescriptor.getVisibility(),
                             functionDescriptor.getName(), functionDescriptor.getReturnTypeText(), null, false, true);
  }

  private static @NotNull String createTypeText(@NotNull Project project,
                                               @NotNull PhpType newType,
                                               @NotNull PhpPsiElement scope,
                                               @NotNull PhpParameterInfo parameterInfo) {
    // Null is removed from the type list and passed as a separate nullable flag, so the hint
    // builder decides between ?T and a union.
    final com.jetbrains.php.lang.inspections.quickfix.PhpParameterInfo hintInfo =
      new com.jetbrains.php.lang.inspections.quickfix.PhpParameterInfo(parameterInfo.getName(),
                                                                       newType.filterNull().getTypes(),
                                                                       newType.isNullable());
    // The hint is built for the project's language level, with the function as the scope for
    // shortening class names.
    return PhpAddMethodDeclarationQuickFix.createParameterTypeHint(PhpLanguageLevel.current(project),
                                                                   hintInfo, scope,
                                                                   false,
                                                                   PhpLanguageFeature.UNION_TYPES.isSupported(project));
  }

  /**
   * Examples: new type null with current int gives int|null; current ?int with new string gives
   * string|null; otherwise the new type is used as is.
   */
  private @NotNull PhpType getNewTypeWithPreservedNullability() {
    if (PhpType.NULL.equals(myNewType)) {
      return new PhpType().add(myCurrentType).add(PhpType.NULL);
    }

    return myCurrentType.isNullable() || myNewType.isNullable()
           ? new PhpType().add(myNewType).add(PhpType.NULL)
           : myNewType;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    final Function function = getTargetFunction(previewDescriptor.getPsiElement());
    final PhpChangeInfo info = createChangeInfo(project, function);

    final Parameter[] parameters = function.getParameters();
    // Old parameter infos come from the current PSI parameters with their positions, so
    // oldSignature shows the function as it is, while newSignature uses the changed list.
    final PhpParameterInfo[] paramInfos = ContainerUtil.map2Array(parameters,
                                                                  PhpParameterInfo.class,
                                                                  parameter -> new PhpParameterInfo(ArrayUtil.indexOf(parameters, parameter), parameter));

    final String oldSignature = PhpChangeFunctionSignatureFromUsageQuickFix.buildMethodSignatureText(info, paramInfos);
    final String newSignature = PhpChangeFunctionSignatureFromUsageQuickFix.buildMethodSignatureText(info, info.getNewParameters());
    // The diff is labelled with the containing file's name and compares only the signature text.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, function.getContainingFile().getName(), oldSignature, newSignature);
  }
}
