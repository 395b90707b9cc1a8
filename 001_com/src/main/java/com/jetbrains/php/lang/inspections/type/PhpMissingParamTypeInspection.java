/*
 * Flags PHP parameters that have no declared type but whose PHPDoc @param tag yields a type
 * string, and offers a fix that writes that type into the signature. The visitor passes each
 * parameter to doCheck, which returns without reporting at the first guard that fails. The
 * parameter must lack a declared type, sit inside a function, agree with overridden parameters at
 * the same position and have a doc tag giving a non-empty hint. The fix rebuilds the whole
 * parameter list, replacing only the flagged parameter's info with one derived from its doc tag.
 * It keeps the existing return type text and hands the change to the shared signature-update
 * helper.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpUpdateSignatureFromPhpDocQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMissingParamTypeInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameter(Parameter parameter) {
        doCheck(parameter, holder);
      }
    };
  }

  public void doCheck(Parameter parameter, @NotNull ProblemsHolder holder) {
    final PhpType type = parameter.getDeclaredType();
    if (!type.isEmpty()) {
      return;
    }
    final Function function = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    if (function == null) {
      return;
    }
    // Skips the report when a super method declares a different type at this position, since
    // typing the parameter from its doc would then clash with the parent declaration.
    if (isSuperMethodParameterTypeIncompatible(function, parameter)) {
      return;
    }
    PhpDocParamTag docTag = parameter.getDocTag();
    if (docTag == null) {
      return;
    }
    // The hint is computed here only to decide whether to report and to label the fix; an empty or
    // null string means the doc tag gave nothing usable.
    String hint = PhpUpdateSignatureFromPhpDocQuickFix.getParameterTypeString(function, docTag);
    if (StringUtil.isEmpty(hint)) {
      return;
    }
    holder.registerProblem(parameter,
                           PhpBundle.message("inspection.php.missing.param.type.description"),
                           new PhpAddParamTypeQuickFix(hint, holder.isOnTheFly()));
  }

  private static boolean isSuperMethodParameterTypeIncompatible(@NotNull Function function, @NotNull Parameter parameter) {
    var method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) {
      return false;
    }

    var newType = parameter.getDocType();
    int index = ArrayUtil.indexOf(function.getParameters(), parameter);
    // A parameter not found in its function's list cannot be matched by position, so it counts as
    // compatible.
    if (index < 0) return false;
    var result = new Ref<>(false);
    // stops walking the hierarchy once a super parameter with a different declared type is found
    PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
      // A null parameter from the super method is ignored and does not mark a conflict.
      var param = ((Method)superMethod).getParameter(index);
      if (param != null && !param.getDeclaredType().equals(newType)) {
        result.set(true);
      }
      // Returning false ends the hierarchy walk as soon as one conflict has been recorded.
      return !result.get();
    });
    return result.get();
  }

  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Declares PHP 7.0 as the lowest language level this inspection supports.
    return PhpLanguageLevel.PHP700;
  }

  /**
   * myTypeHint is used only for the displayed name; applyFix derives the new type again from the
   * parameter's doc tag.
   */
  private static class PhpAddParamTypeQuickFix implements LocalQuickFix {
    @NotNull private final String myTypeHint;
    private final boolean myIsOnTheFly;
    /**
     * Zero-length array passed to toArray so the list yields a typed PhpParameterInfo array.
     */
    private static final PhpParameterInfo[] EMPTY_ARRAY = new PhpParameterInfo[0];

    private PhpAddParamTypeQuickFix(@NotNull String typeHint, boolean isOnTheFly) {
      myTypeHint = typeHint;
      myIsOnTheFly = isOnTheFly;
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getName() {
      return PhpBundle.message("quickfix.php.missing.param.type.description", myTypeHint);
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("quickfix.php.missing.param.type.batch.description");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor's start element may not be a Parameter, in which case the fix does nothing.
      Parameter updatingParameter = ObjectUtils.tryCast(descriptor.getStartElement(), Parameter.class);
      if (updatingParameter == null) {
        return;
      }

      Function function = PhpPsiUtil.getParentOfClass(updatingParameter, Function.class);
      if (function == null) {
        return;
      }

      // EntryStream pairs each parameter with its index in the function's parameter array.
      List<PhpParameterInfo> parametersInfo = EntryStream.of(function.getParameters()).mapKeyValue(
        (index, parameter) -> createNewInfoOnlyForUpdatedParameter(updatingParameter, function, index, parameter)
      ).toList();

      final PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);

      // Stays null when the function has no return type; otherwise the existing declaration text
      // is passed on unchanged so the signature change keeps it.
      String returnType = null;
      final PhpReturnType typeDecl = function.getReturnType();
      if (typeDecl != null) {
        returnType = typeDecl.getText();
      }

      var changeInfo = new PhpChangeInfo(methodDescriptor,
                                         parametersInfo.toArray(EMPTY_ARRAY),
                                         methodDescriptor.getVisibility(),
                                         methodDescriptor.getName(),
                                         returnType,
                                         null,
                                         false,
                                         true);
      // The last argument is true when the function belongs to an intention preview copy.
      PhpUpdateSignatureFromPhpDocQuickFix.changeFunctionSignature(function, changeInfo, myIsOnTheFly, IntentionPreviewUtils.isPreviewElement(function));
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview reuses applyFix on the preview descriptor and reports the outcome as a diff.
      applyFix(project, previewDescriptor);
      return IntentionPreviewInfo.DIFF;
    }

    @NotNull
    private static PhpParameterInfo createNewInfoOnlyForUpdatedParameter(Parameter updatedParameter,
                                                                         Function function,
                                                                         Integer index,
                                                                         Parameter parameter) {
      // Identity comparison: every other parameter gets info built from its current index and
      // element, so it keeps its existing form.
      if (parameter != updatedParameter) {
        return new PhpParameterInfo(index, parameter);
      }

      // Only the flagged parameter gets fresh info, built from the function's parameters and its
      // own doc tag.
      return PhpUpdateSignatureFromPhpDocQuickFix.createParameterInfo(function,
                                                                      function.getParameters(),
                                                                      updatedParameter.getDocTag());
    }

    @Override
    public boolean startInWriteAction() {
      // The fix is not started inside a write action.
      return false;
    }
  }
}
