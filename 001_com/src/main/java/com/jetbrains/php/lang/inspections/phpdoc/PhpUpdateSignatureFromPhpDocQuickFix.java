/*
 * Rewrites a PHP function's signature so that its parameter types, default values and return type
 * follow its PHPDoc comment. doInvoke finds the doc comment from the caret or problem element and
 * builds one PhpParameterInfo per @param tag. It adds a return type taken from @return to form a
 * PhpChangeInfo, then hands that to changeFunctionSignature. A parameter's type is the set of tag
 * types usable as a type hint at the project's language level, widened by the default value's type
 * when no compatible old declared type accepts that default. In preview only the declaration is
 * rewritten; otherwise usages are collected and the change is applied directly or through the
 * change-signature dialog.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Works both as an inspection quick fix through applyFix and as an editor intention through
 * invoke; both routes meet in doInvoke and differ only in whether an editor is passed.
 */
public class PhpUpdateSignatureFromPhpDocQuickFix implements LocalQuickFix, IntentionAction {
  /**
   * Typed empty array handed to toArray in createChangeInfo.
   */
  private static final PhpParameterInfo[] EMPTY_ARRAY = new PhpParameterInfo[0];
  @Nls public static final String FIX_NAME = PhpBundle.message("update.signature.to.match.phpdoc.comment");

  @NotNull
  public static PhpParameterInfo createParameterInfo(Function function, final Parameter[] parameters, final PhpDocParamTag tag) {
    // The match compares doc tags by identity, so it is null when the tag names a parameter the
    // signature does not have.
    final Parameter parameter =  ContainerUtil.find(parameters, p -> p.getDocTag() == tag);
    final PhpParameterInfo info = createParameterInfo(parameters, parameter, tag);
    PhpType defaultValueType = getDefaultValueType(parameter);
    PhpType newType = getNewType(tag, defaultValueType, parameter);
    // Variadic tags describe each element, so the array type is unpluralized; for example, int[]
    // for ...$ids becomes int.
    if (tag.isVariadic()) {
      newType = newType.unpluralize();
      // Suppose varargs won't have default value
      defaultValueType = PhpType.EMPTY;
    }

    // Only parameters that already exist carry over a default value and the by-reference flag.
    if (parameter != null) {
      info.setInitializer(getNewDefaultValue(parameter, newType, defaultValueType));
      info.setIsPassByRef(parameter.isPassByRef());
    }

    // A nullable tag type is dropped to no type hint when the language level lacks nullable syntax
    // and no null default supplies the nullability.
    if (tag.getType().isNullable() && !PhpType.NULL.equals(defaultValueType) && !PhpProjectConfigurationFacade
      .getInstance(tag.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.NULLABLES)) {
      info.setType(PhpType.EMPTY, "");
    } else {
      info.setType(newType, getTypeString(function, newType, defaultValueType));
    }
    info.setVariadic(tag.isVariadic());
    return info;
  }

  @NotNull
  private static String getNewDefaultValue(@NotNull Parameter parameter, @NotNull PhpType newType, @NotNull PhpType defaultValueType) {
    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue == null) {
      return "";
    }
    if (PhpType.isSubType(defaultValueType, newType) || hasOldTypeCompatibleWithDefaultValue(defaultValueType, parameter, newType)) {
      return defaultValue.getText();
    }
    return "";
  }

  @NotNull
  private static PhpType getDefaultValueType(@Nullable Parameter parameter) {
    return parameter != null ? new PhpType().add(parameter.getDefaultValue()).global(parameter.getProject()) : PhpType.EMPTY;
  }

  @NotNull
  public static PhpParameterInfo createParameterInfo(Parameter[] parameters, Parameter parameter, PhpDocParamTag tag) {
    if (parameter != null) {
      return new PhpParameterInfo(ArrayUtil.indexOf(parameters, parameter), parameter);
    }
    return new PhpParameterInfo(-1, tag.getVarName());
  }

  @Nullable
  public static String getParameterTypeString(Function function, PhpDocParamTag tag) {
    Parameter parameter = ContainerUtil.find(function.getParameters(), p -> p.getDocTag() == tag);
    PhpType defaultValueType = getDefaultValueType(parameter);
    if (defaultValueType.hasUnknown()) {
      // Don't remove parameter's type if parameter has unknown default value type.
      return null;
    }

    PhpType type = getNewType(tag, defaultValueType, parameter);
    return StringUtil.nullize(getTypeString(function, type, defaultValueType));
  }

  @NotNull
  public static String getTypeString(@NotNull PsiElement place, @NotNull PhpType type, @NotNull PhpType defaultValueType) {
    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(place.getProject());
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(place);
    PhpType typeWithoutDefaultValue = PhpType.NULL.equals(defaultValueType) ? type.filterNull() : type;
    return PhpAddMethodDeclarationQuickFix.createParameterTypeHint(place.getProject(), typeWithoutDefaultValue, scope, false, isUnionTypeSupported);
  }

  @NotNull
  private static PhpType getNewType(@NotNull PhpDocParamTag tag, @NotNull PhpType defaultValueType, @Nullable Parameter parameter) {
    // types from the tag that are usable as a parameter type hint at the project's language level

    PhpType newType = PhpAddMethodDeclarationQuickFix.collectSuitableForParameterTypeHint(PhpLanguageLevel.current(tag.getProject()), tag.getGlobalType());

    if (parameter != null && parameter.getDefaultValue() != null && !tag.isVariadic()) {
      if (hasOldTypeCompatibleWithDefaultValue(defaultValueType, parameter, newType)) {
        return newType;
      }
      return PhpType.or(newType, defaultValueType);
    }
    return newType;
  }

  /**
   * Returns true when there is no default. Otherwise it splits the declared type into single
   * types, keeps those that intersect the new type, and asks whether any of them accepts the
   * default value; an empty declared type yields false.
   */
  private static boolean hasOldTypeCompatibleWithDefaultValue(@NotNull PhpType defaultValueType, @NotNull Parameter parameter, @NotNull PhpType newType) {
    if (parameter.getDefaultValue() == null) {
      return true;
    }

    return parameter.getDeclaredType().global(parameter.getProject()).getTypes()
      .stream()
      .map(t -> new PhpType().add(t))
      .filter(oldType -> PhpType.intersects(newType, oldType))
      .anyMatch(t -> PhpAnnotatorVisitor.isDefaultValueCompatibleWithParameterType(parameter.getProject(), t, parameter.getDefaultValue(), defaultValueType, false));
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @IntentionName
  @NotNull
  public String getText() {
    return getName();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return FIX_NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    doInvoke(editor, file.findElementAt(editor.getCaretModel().getOffset()));
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getStartElement();
    // Passing no editor marks the call as on the fly, which keeps changeFunctionSignature from
    // opening the dialog.
    doInvoke(null, element);
  }

  private void doInvoke(@Nullable Editor editor, PsiElement element) {
    final PhpDocComment phpDoc = getDocComment(element);
    if (phpDoc == null) return;

    // The doc comment's owner may be something other than a function, in which case nothing is
    // done.
    final Function function = ObjectUtils.tryCast(phpDoc.getOwner(), Function.class);
    if (function == null) return;

    final List<PhpParameterInfo> parameterInfos = createParametersInfosFromDocComment(function);
    if (parameterInfos == null) return;

    final PhpChangeInfo changeInfo = createChangeInfo(phpDoc, function, parameterInfos);

    // Whether function belongs to the preview copy decides if only the declaration is rewritten.
    changeFunctionSignature(function, changeInfo, editor == null, IntentionPreviewUtils.isPreviewElement(function));
  }

  public static void changeFunctionSignature(@NotNull Function function, @NotNull PhpChangeInfo changeInfo, boolean isOnFly, boolean isPreview) {
    if (isPreview) {
      PhpChangeSignatureUsageProcessor.processFunctionDeclaration(changeInfo, function);
      return;
    }
    // A null usage collection stops the change entirely.
    final Collection<UsageInfo> usages = PhpChangeFunctionSignatureFromUsageQuickFix.getUsages(function.getProject(), changeInfo);
    if (usages == null) {
      return;
    }
    // In tests, conflicts reported by change-signature extensions are thrown as one comma-joined
    // message; outside tests no conflict check is made here.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      MultiMap<PsiElement, String> conflicts = MultiMap.create();
      ChangeSignatureProcessorBase.collectConflictsFromExtensions(new Ref<>(usages.toArray(UsageInfo.EMPTY_ARRAY)), conflicts, changeInfo);
      if (!conflicts.isEmpty()) {
        throw new RuntimeException(String.join(", ", conflicts.values()));
      }
    }

    // The change is applied at once when there are no usages or the parameter set and order are
    // unchanged. Otherwise the dialog is opened, prefilled with the new parameters, and only when
    // the call is not on the fly; on the fly nothing happens.
    if (usages.isEmpty() || !changeInfo.isParameterSetOrOrderChanged()) {
      if (prepareFilesForWriting(function, usages)) {
        WriteAction.run(() -> ChangeSignatureProcessorBase.doChangeSignature(changeInfo, usages.toArray(UsageInfo.EMPTY_ARRAY)));
      }
    }
    else if (!isOnFly) {
      final PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(function.getProject(), new PhpMethodDescriptor(function), 
                                                                           PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF));
      dialog.setParameterInfos(Arrays.asList(changeInfo.getNewParameters()));
      dialog.show();
    }
  }

  @NotNull
  @Override
  public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // Runs invoke on the preview copy, where doInvoke detects the preview element and rewrites
    // only the declaration, shown as a diff.
    invoke(project, editor, file);
    return IntentionPreviewInfo.DIFF;
  }

  private static boolean prepareFilesForWriting(@NotNull Function function, @NotNull Collection<UsageInfo> usages) {
    // Checks the declaring file first, then each distinct file holding a usage; allMatch stops at
    // the first file that cannot be made writable, and in that case nothing is changed.
    return FileModificationService.getInstance().prepareFileForWrite(function.getContainingFile())
           && usages.stream()
      .map(u -> u.getElement())
      .filter(Objects::nonNull)
      .map(e -> e.getContainingFile())
      .filter(Objects::nonNull)
      .distinct()
      .allMatch(f -> FileModificationService.getInstance().prepareFileForWrite(f));
  }

  private static PhpDocComment getDocComment(PsiElement element) {
    // Checks the element itself or an enclosing doc comment first, then the doc comment of an
    // enclosing function; returns null when neither exists.
    final PhpDocComment phpDoc = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
    if (phpDoc != null) return phpDoc;

    final Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
    if (function == null) return null;
    return function.getDocComment();
  }

  @Nullable
  public List<PhpParameterInfo> createParametersInfosFromDocComment(final Function function) {
    final Parameter[] parameters = function.getParameters();
    final PhpDocComment docComment = function.getDocComment();
    if (docComment == null) return null;

    return ContainerUtil.map(docComment.getParamTags(), tag -> createParameterInfo(function, parameters, tag));
  }

  @NotNull
  public PhpChangeInfo createChangeInfo(PhpDocComment docComment, Function function, List<PhpParameterInfo> parameterInfos) {
    final PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
    PhpDocReturnTag returnTag = docComment.getReturnTag();
    String returnTypeText = getReturnTypeText(function, methodDescriptor, returnTag);
    return new PhpChangeInfo(methodDescriptor, parameterInfos.toArray(EMPTY_ARRAY), methodDescriptor.getVisibility(),
                             methodDescriptor.getName(), returnTypeText, null, false, false);
  }

  @Nullable
  protected String getReturnTypeText(Function function, PhpMethodDescriptor originalMethodDescriptor, PhpDocReturnTag returnTag) {
    if (returnTag == null) return originalMethodDescriptor.getReturnTypeText();

    PhpType newType = getReturnType(returnTag);
    return StringUtil.nullize(getTypeString(function, newType, PhpType.EMPTY));
  }

  @NotNull
  private static PhpType getReturnType(@NotNull PhpDocReturnTag returnTag) {
    List<PhpDocType> phpDocTypes = ContainerUtil.filterIsInstance(returnTag.getChildren(), PhpDocType.class);

    final PhpType newType = new PhpType();
    boolean isMixedTypeHintSupported = PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(returnTag.getProject());
    boolean isStaticTypeHintSupported = PhpLanguageFeature.STATIC_RETURN_TYPE_HINT.isSupported(returnTag.getProject());
    boolean isObjectTypeHintSupported = PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(returnTag.getProject());
    for (PhpDocType phpDocType : phpDocTypes) {
      if (isMixedTypeHintSupported && PhpType.intersects(phpDocType.getType(), PhpType.MIXED)) {
        return PhpType.MIXED;
      }

      if (isObjectTypeHintSupported && PhpType.intersects(phpDocType.getType(), PhpType.OBJECT)) {
        newType.add(PhpType.OBJECT);
        continue;
      }

      if (isStaticTypeHintSupported && "static".equalsIgnoreCase(phpDocType.getText())) {
        newType.add("static");
        continue;
      }

      if ("self".equalsIgnoreCase(phpDocType.getText()) || "parent".equalsIgnoreCase(phpDocType.getText())) {
        newType.add(phpDocType.getText());
        continue;
      }

      newType.add(phpDocType.getGlobalType().filterUnknown());
    }
    return newType;
  }
}
