/*
 * Adds a method declaration to the class that a PHP member reference resolves to, deriving the
 * parameters from the arguments of that reference. applyFix and generatePreview take the same
 * path: find the enclosing MemberReference, resolve and validate its class, turn the last argument
 * list into PhpParameterInfo entries, render them as a parameter-list string and parse a method
 * from generated source text. applyFix then inserts that method inside its own write action and
 * starts a live template for the modifier and, where union types are unavailable, a choice among
 * candidate type hints. The public static helpers turn a PhpType into parameter type-hint text or
 * PhpDoc `@param` lines, following the PHP language level.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddMethodDeclarationQuickFix extends PhpQuickFixBase {
  /**
   * Shared stateless instance; the constructor is protected, so subclasses can still create their
   * own instances and override the hooks.
   */
  public static final PhpAddMethodDeclarationQuickFix INSTANCE = new PhpAddMethodDeclarationQuickFix();

  protected PhpAddMethodDeclarationQuickFix() {
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("php.add.method.declaration.quick.fix.text");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final MemberReference reference = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);
    if (reference == null) return;
    // Null covers three cases: the class cannot be resolved, its file cannot be made writable, or
    // validation failed and an error was already shown; in each case nothing is changed.
    final PhpClass klass = findClassWithValidation(project, element, reference);
    if (klass == null) {
      return;
    }

    // startInWriteAction returns false, so the file preparation and any error message above run
    // outside a write action and only the PSI edits are wrapped here.
    WriteAction.run(() -> {
      final boolean staticRef = reference.getReferenceType().isStatic();
      final Collection<PhpParameterInfo> infos = getParametersInfos(reference);
      // The descriptor element's own text becomes the method name, so the element must be the name
      // identifier of the reference; the modifier and static keyword come from
      // createMethodFromTemplate.
      final Method templateMethod = createMethodFromTemplate(element, makeParameterList(project, infos, klass, false, true), element.getText(),
                                                             staticRef, klass);

      // The inserted member is the copy that now lives in the class; the post-processing step
      // reformats it and returns the restored element, so the template is built on a valid PSI
      // element rather than on the detached template method.
      Method method = (Method)PhpCodeEditUtil.insertClassMember(klass, templateMethod);
      method = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(method);

      // The template resolves use-import scope from the containing class, so it is skipped when
      // the inserted method has none.
      final PhpClass containingClass = method.getContainingClass();
      if (containingClass != null) {
        runMethodTemplate(project, method, containingClass, infos);
      }
    });
  }

  /**
   * Returns true for every element; subclasses can narrow where the fix is offered.
   */
  public boolean isApplicable(@NotNull PsiElement element) {
    return true;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Gives subclasses access to the base preview, bypassing the custom diff produced by this class.
   */
  protected @NotNull IntentionPreviewInfo generatePreviewBase(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    return super.generatePreview(project, descriptor);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    final MemberReference reference = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);
    if (reference == null) return IntentionPreviewInfo.EMPTY;
    final PhpClass klass = findClassWithValidation(project, element, reference);
    if (klass == null) return IntentionPreviewInfo.EMPTY;
    final boolean staticRef = reference.getReferenceType().isStatic();
    final Collection<PhpParameterInfo> infos = getParametersInfos(reference);
    final Method method = createMethodFromTemplate(element, makeParameterList(project, infos, klass, false, true), element.getText(),
                                                   staticRef, klass);
    // The preview is a diff from empty text to the generated method alone, labelled with the
    // target class's file name, so no file is modified.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, klass.getContainingFile().getName(), "", method.getText());
  }

  private static void runMethodTemplate(final @NotNull Project project, final @NotNull Method method, final @NotNull PhpClass klass,
                                        final Collection<PhpParameterInfo> infos) {
    // Once the user finishes the template, the method body is formatted; if the template is broken
    // off, the body is left as it is.
    PhpAddFieldDeclarationQuickFix.runTemplate(method, createTemplate(method, klass, infos), new TemplateEditingAdapter() {
      @Override
      public void templateFinished(@NotNull Template template, boolean brokenOff) {
        // fix method body formatting after template completion
        if (!brokenOff) {
          PhpCodeEditUtil.setupMethodBody(project);
        }
      }
    });
  }

  /**
   * Parameters are matched to infos by name, and parameters without a matching info are left
   * untouched; toMap requires the info names to be distinct. Methods start from a builder whose
   * modifier is already editable, while plain functions get a fresh builder.
   */
  public static @NotNull Template createTemplate(final @NotNull Function method, @NotNull PsiElement context,
                                                 @NotNull Collection<PhpParameterInfo> infos) {
    Map<String, PhpParameterInfo> infosMap =
      StreamEx.of(infos).toMap(PhpParameterInfo::getName, java.util.function.Function.identity());
    final Project project = method.getProject();
    TemplateBuilderImpl templateBuilder = method instanceof Method
                                          ? replaceModifierElementBuilder(method)
                                          : new TemplateBuilderImpl(method);
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(context);
    for (Parameter parameter : method.getParameters()) {
      PhpParameterInfo info = infosMap.get(parameter.getName());
      if (info == null) continue;
      Collection<String> possibleTypeHints = info.getTypeHints(PhpLanguageLevel.current(project), scope);
      // The choice is added only when several hints are possible and union types are unsupported.
      // For example, the candidates int and string on a level without unions turn the type node
      // into a field that defaults to int and offers both in the lookup.
      if (possibleTypeHints.size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(method.getProject())) {
        PsiElement parameterTypeNode = getParameterTypeNode(parameter);
        if (parameterTypeNode != null) {
          templateBuilder.replaceElement(parameterTypeNode,
                                         new ConstantNode(ContainerUtil.getFirstItem(possibleTypeHints))
                                           .withLookupStrings(possibleTypeHints));
        }
      }
    }
    return templateBuilder.buildTemplate();
  }

  /**
   * For a nullable declaration such as `?Foo`, the first class reference is returned, so the `?`
   * stays outside the editable part; otherwise the declaration's first child is returned, and null
   * when the parameter has no type declaration.
   */
  private static @Nullable PsiElement getParameterTypeNode(Parameter parameter) {
    PhpTypeDeclaration child = PhpPsiUtil.getChildByCondition(parameter, PhpTypeDeclaration.class::isInstance);
    if (child != null) {
      if (child.isNullable()) {
        return ContainerUtil.getFirstItem(child.getClassReferences());
      }
      return child.getFirstChild();
    }
    return null;
  }

  static @Nullable PhpClass findClassWithValidation(@NotNull Project project, @NotNull PsiElement element,
                                                    @NotNull MemberReference reference) {

    final PhpClass klass = resolveClassWithErrorReporting(project, reference, false);
    // Preview elements skip both the write preparation and class validation; only real edits can
    // show the validation error and abort.
    if (klass != null &&
        (IntentionPreviewUtils.isPreviewElement(element) ||
         FileModificationService.getInstance().prepareFileForWrite(klass.getContainingFile()))) {
      if (!IntentionPreviewUtils.isPreviewElement(element)) {
        String error = validateClass(project, klass);
        if (StringUtil.isNotEmpty(error)) {
          showErrorMessage(project, error, element);
          return null;
        }
      }
      return klass;
    }
    return null;
  }

  /**
   * Builds source text and parses it in the class's context. For example, a static reference from
   * outside the class with name foo and list "(int $a)" gives "public static function foo(int
   * $a){\n}". A reference inside the class gives a private method, and an interface gets ";"
   * instead of a body. requireNonNull throws if parsing yields no method.
   */
  protected static @NotNull Method createMethodFromTemplate(PsiElement element,
                                                            String parameterList,
                                                            String functionName,
                                                            boolean staticRef,
                                                            @NotNull PhpClass klass) {
    StringBuilder template = new StringBuilder();
    if (PhpCodeUtil.belongsTo(element, klass)) {
      template.append("private");
    }
    else {
      template.append("public");
    }
    template.append(" ").append(staticRef ? "static " : "").append("function ").append(functionName).append(parameterList);
    if (klass.isInterface()) {
      template.append(";");
    }
    else {
      template.append("{\n}");
    }
    return Objects.requireNonNull(PhpCodeUtil.createMethodFromTemplate(klass, klass.getProject(), template.toString()));
  }

  /**
   * Generate param hints according parameter types from function call.
   */
  public static @NotNull Collection<PhpParameterInfo> getParametersInfos(PhpExpression ref) {
    // Only the last ParameterList child of the reference is read. With no argument list, the
    // result is empty.
    final List<PhpParameterInfo> result = new SmartList<>();
    List<ParameterList> paramLists = PhpPsiUtil.getChildren(ref, ParameterList.INSTANCEOF);
    Set<String> parametersNames = new HashSet<>();
    if (!paramLists.isEmpty()) {
      ParameterList paramList = paramLists.get(paramLists.size() - 1);
      for (PsiElement child = paramList.getFirstPsiChild(); child != null; child = child.getNextSibling()) {
        // Whitespace, commas, colons and identifiers are skipped, so only argument expressions
        // produce entries; identifiers and colons are the labels of named arguments.
        if (child instanceof PsiWhiteSpace ||
            PhpPsiUtil.isOfType(child, PhpTokenTypes.opCOMMA, PhpTokenTypes.opCOLON, PhpTokenTypes.IDENTIFIER)) continue;

        // The shared set keeps generated names unique within this one call.
        final String parameterName = suggestParameterName(parametersNames, child);
        PhpParameterInfo info =
          PhpAddMethodDeclarationQuickFix
            .createParameterTypeInfo(PhpLanguageLevel.current(child.getProject()), new PhpType().add(child).global(child.getProject()),
                                     parameterName);
        result.add(info);
      }
    }
    return result;
  }

  /**
   * Create parameter info that suitable for type hint.
   */
  public static @NotNull PhpParameterInfo createParameterTypeInfo(@NotNull PhpLanguageLevel languageLevel,
                                                                  @NotNull PhpType type,
                                                                  @NotNull String parameterName) {
    // An untyped argument yields a bare name, which later renders as a parameter with no hint.
    if (type.isEmpty()) {
      return new PhpParameterInfo(parameterName);
    }
    PhpType suitableType = collectSuitableForParameterTypeHint(languageLevel, type);
    // Null is removed from the type list and kept only as a flag, so it becomes `?T`, `T|null` or
    // a standalone `null` later instead of a type entry.
    boolean nullable = suitableType.isNullable();
    return new PhpParameterInfo(parameterName, new SmartList<>(suitableType.filterNull().getTypes()), nullable);
  }

  /**
   * Generates the parenthesized parameter list `(type $a,type $b)`
   */
  public static @NotNull String makeParameterList(Project project,
                                                  @NotNull Collection<PhpParameterInfo> parameterInfos,
                                                  @Nullable PsiElement context,
                                                  boolean phpDocMethod,
                                                  boolean allowMultipleTypes) {
    PhpPsiElement scope = context != null ? PhpCodeInsightUtil.findScopeForUseOperator(context) : null;
    // Each hint is concatenated directly before `$name`, and entries are joined with "," and
    // wrapped in parentheses.
    String parameters = StreamEx.of(parameterInfos).map(info -> {
      return createParameterTypeHint(PhpLanguageLevel.current(project), info, scope, phpDocMethod, allowMultipleTypes) + "$" + info.getName();
    }).joining(",");
    return "(" + parameters + ")";
  }

  /**
   * Convenience overload: null moves into the nullable flag, the name is empty, and the language
   * level comes from the project.
   */
  public static @NotNull String createParameterTypeHint(Project project, @NotNull PhpType type, PhpPsiElement scope, boolean phpDocMethod,
                                                        boolean allowMultipleTypes) {
    PhpParameterInfo info = new PhpParameterInfo("", new SmartList<>(type.filterNull().getTypes()), type.isNullable());
    return createParameterTypeHint(PhpLanguageLevel.current(project), info, scope, phpDocMethod, allowMultipleTypes);
  }

  public static @NotNull String createParameterTypeHint(@NotNull PhpLanguageLevel languageLevel,
                                                        @NotNull PhpParameterInfo info,
                                                        PhpPsiElement scope,
                                                        boolean phpDocMethod,
                                                        boolean allowMultipleTypes) {
    // The PhpDoc form reads the project from `scope`; without a scope the types are written
    // fully qualified.
    if (phpDocMethod) {
      // The PhpDoc form reads the project from scope; without a scope the types are written fully
      // qualified.
      return scope != null ? PhpDocUtil.getTypePresentation(scope.getProject(), info.createType(), scope)
                           : info.createType().toStringResolved();
    }
    Collection<String> typeHints = info.getTypeHints(languageLevel, scope);
    StringBuilder hint = new StringBuilder();
    if (!typeHints.isEmpty()) {
      // A null result from getTypeHintString leaves the hint empty, so the parameter is written
      // untyped.
      String typeHintString = PhpCodeUtil.getTypeHintString(languageLevel, allowMultipleTypes, typeHints);
      if (typeHintString != null) {
        hint.append(getTypeHintString(languageLevel, info, typeHintString));
      }
    }
    else {
      // With no usable types, a nullable value becomes a standalone "null" hint on levels that
      // allow it; otherwise the hint stays empty.
      if (languageLevel.hasFeature(PhpLanguageFeature.STANDALONE_NULL_FALSE)) {
        if (info.isNullable()) {
          return "null";
        }
      }
    }
    return hint.toString();
  }

  // nullable hints: `?T` for a single type, `T|null` for unions, `(A&B)|null` for intersections
  private static @NotNull String getTypeHintString(@NotNull PhpLanguageLevel languageLevel,
                                                   @NotNull PhpParameterInfo info,
                                                   String typeHintString) {
    // A "|" counts as a union only when the level supports union types.
    boolean isUnionType = typeHintString.contains("|") && languageLevel.hasFeature(PhpLanguageFeature.UNION_TYPES);
    boolean shouldAddNullableQuestionOp = !isUnionType && !PhpType.isIntersectionType(typeHintString);
    // A single nullable type gets a leading "?", for example "Foo" becomes "?Foo". A union gets
    // "|null" appended, for example "int|string" becomes "int|string|null", and an intersection
    // "A&B" becomes "(A&B)|null". Without the NULLABLES feature, the hint is returned unchanged.
    if (shouldAddNullableQuestionOp && languageLevel.hasFeature(PhpLanguageFeature.NULLABLES) && info.isNullable()) {
      return "?" + typeHintString;
    }
    else if (!shouldAddNullableQuestionOp && languageLevel.hasFeature(PhpLanguageFeature.NULLABLES) && info.isNullable()) {
      if (!isUnionType && PhpType.isIntersectionType(typeHintString)) {
        return "(" + typeHintString + ")|null";
      }
      return typeHintString + "|null";
    }
    return typeHintString;
  }

  /**
   * Filters the given type down to what can be written as a parameter type hint.
   *
   * @param languageLevel the PHP language level
   * @param type          all type of parameter
   *
   * @return type suitable for a PHP type hint: anonymous classes become `object`, mixed stays `mixed`,
   * `class-string` becomes `string`, and `static`, `$this` and anonymous classes are dropped
   */
  public static @NotNull PhpType collectSuitableForParameterTypeHint(@NotNull PhpLanguageLevel languageLevel,
                                                                     final @NotNull PhpType type) {
    // Unknown entries are removed first, and the following checks work on that filtered set.
    PhpType result = type.filterUnknown();
    if (languageLevel.hasFeature(PhpLanguageFeature.OBJECT_TYPE_HINT)) {
      // When the only type besides mixed is an anonymous class, it becomes object, since its class
      // name cannot be written.
      String onlyType = ContainerUtil.getOnlyItem(result.filterMixed().getTypes());
      if (onlyType != null && PhpType.isAnonymousClass(onlyType)) {
        return new PhpType().add(PhpType.OBJECT.toString());
      }
    }
    if (languageLevel.hasFeature(PhpLanguageFeature.MIXED_TYPE_HINT)) {
      // This tests the unfiltered type, so any mixed part turns the whole hint into mixed on
      // levels that support it.
      if (PhpType.intersects(type, PhpType.MIXED)) {
        return PhpType.MIXED;
      }
    }
    // class-string is written as string, and the names rejected by NOT_PARAMETER_TYPE_HINT are
    // dropped.
    return result.map(path -> {
        if ("\\class-string".equals(path)) return "\\string";
        return path;
      })
      .filterOut(NOT_PARAMETER_TYPE_HINT);
  }

  /**
   * Rejects entries that cannot appear as a parameter type: anonymous classes, and static, $this
   * or this in any letter case.
   */
  private static final java.util.function.Predicate<String> NOT_PARAMETER_TYPE_HINT = Predicates.<String>or(
    type -> PhpType.isAnonymousClass(type),
    type -> "static".equalsIgnoreCase(type),
    type -> "$this".equalsIgnoreCase(type),
    type -> "this".equalsIgnoreCase(type)
  );

  public static String getParameterDoc(PhpExpression ref) {
    StringBuilder sb = new StringBuilder();
    Set<String> parametersNames = new HashSet<>();
    List<ParameterList> paramLists = PhpPsiUtil.getChildren(ref, ParameterList.INSTANCEOF);
    if (!paramLists.isEmpty()) {
      ParameterList paramList = paramLists.get(paramLists.size() - 1);
      PsiElement child = paramList.getFirstPsiChild();
      while (child != null) {
        ASTNode childNode = child.getNode();
        if (childNode != null) {
          IElementType childType = childNode.getElementType();
          if (childType == PhpTokenTypes.opCOMMA) {
            sb.append('\n');
          }
          else if (child instanceof PhpExpression) {
            if (!sb.isEmpty()) {
              sb.append("\n");
            }
            sb.append("* ").append("@param ");

            String typeStr = PhpDocUtil.getTypePresentation(ref.getProject(), ((PhpExpression)child).getType(),
                                                            PhpCodeInsightUtil.findScopeForUseOperator(child));
            // An empty type presentation leaves just "@param $name".
            if (!typeStr.isEmpty()) {
              sb.append(typeStr).append(' ');
            }

            String parameterName = suggestParameterName(parametersNames, child);
            sb.append('$').append(parameterName);
          }
          child = child.getNextSibling();
        }
      }
    }
    return sb.toString();
  }

  /**
   * The label of a named argument is returned as it stands and is not recorded in the set. Other
   * names are suggested from the element and, on a clash, get the first free numeric suffix; for
   * example, two arguments that both suggest "user" become "user" and "user1".
   */
  private static String suggestParameterName(@NotNull Set<String> parametersNames,
                                             @NotNull PsiElement child) {
    final PsiElement parameterNameIdentifier = ParameterListImpl.getNameIdentifier(child);
    if (parameterNameIdentifier != null) {
      return parameterNameIdentifier.getText();
    }
    String name = PhpNameSuggestionUtil.parameterNameByElement(child);
    if (parametersNames.contains(name)) {
      int index = 1;
      while (parametersNames.contains(name + index)) {
        index++;
      }
      name = name + index;
    }
    parametersNames.add(name);
    return name;
  }

  /**
   * Create String for {@link com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix#makeParameterList}
   * or {@link PhpDocUtil}
   * <p>
   * Result line depends on PHP language level, `phpDocMethod` - PHP Doc structure, and `allowMultipleTypes`.
   *
   * @param languageLevel       PHP languageLevel
   * @param type                PhpType
   * @param scopeHolder         scope holder (can be null)
   * @param phpDocMethod        create for PhpDoc method
   * @param allowMultipleTypes  allow type hint with multiple types
   */
  public static @NotNull String createTypeHint(@NotNull PhpLanguageLevel languageLevel,
                                               PhpType type,
                                               @Nullable PsiElement scopeHolder,
                                               boolean phpDocMethod,
                                               boolean allowMultipleTypes) {
    // The type goes through createParameterTypeInfo, so unhintable entries are filtered out and
    // null becomes the nullable flag before rendering; notNullize guarantees a non-null string.
    PhpPsiElement scope = scopeHolder != null ? PhpCodeInsightUtil.findScopeForUseOperator(scopeHolder) : null;
    PhpParameterInfo info = createParameterTypeInfo(languageLevel, type, "");
    return StringUtil.notNullize(
      createParameterTypeHint(languageLevel, info, scope, phpDocMethod, allowMultipleTypes)
    );
  }

  /**
   * The element is post-processed and restored before the template is built, and only its first
   * child (the modifier) becomes editable.
   */
  public static @NotNull Template createMethodTemplate(final @NotNull PsiElement method) {
    return replaceModifierElementBuilder(CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(method))
      .buildTemplate();
  }

  private static @NotNull TemplateBuilderImpl replaceModifierElementBuilder(@NotNull PsiElement method) {
    TemplateBuilderImpl templateBuilder = new TemplateBuilderImpl(method);
    // The first PSI child of the method is taken as its access modifier. It is replaced with its
    // own text as the default, so the user can retype it, and it is left alone when absent.
    PsiElement accessElement = ((PhpPsiElement)method).getFirstPsiChild();
    if (accessElement != null) {
      templateBuilder.replaceElement(accessElement, accessElement.getText());
    }
    return templateBuilder;
  }
}
