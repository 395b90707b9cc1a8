package com.jetbrains.php.lang.annotator;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.QuickFix;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpAccessingStaticMembersOnTraitInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import one.util.streamex.MoreCollectors;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();

      if (name instanceof Variable) {
        PhpType type = ((Variable)name).getGlobalType();
        Set<String> types = type.filterUnknown().getTypes();

        // A call through a variable is reported only when its known types exclude everything that
        // could be callable: mixed, string, callable, array, plural or unknown-only types. It is
        // also required that the call does not resolve to any target.
        if (!(types.isEmpty() ||
              types.contains("\\mixed") ||
              types.contains("\\string") ||
              types.contains("\\callable") ||
              types.contains("\\array") ||
              ContainerUtil.exists(types, item -> PhpType.isPluralType(item))) &&
            reference.multiResolve(false).length == 0) {
          createErrorAnnotation(
            holder,
            name,
            PhpBundle.message("function.name.must.be.callable.a.string.closure.or.class.implementing.invoke.currently.0",
                              type.toStringResolved())
          );
        }
      }
    }

    checkCallParamList(reference);
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) {
      return;
    }
    // Named-argument checks run only when the project's language level supports named arguments.
    if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(list.getProject())) {
      return;
    }
    checkNamedArguments(list, owner);
  }

  static void reportIncompleteSpreadOperators(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {

      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        // An error element after "..." already carries a parser error, so only a sibling that is
        // neither an expression nor a parse error is reported here.
        if (!(next instanceof PhpExpression) && !(next instanceof PsiErrorElement)) {
          createErrorAnnotation(holder, child, PhpBundle.message("expected.expression.after.spread.operator"));
        }
      }
    }
  }

  private void checkNamedArguments(ParameterList list, ParameterListOwner owner) {
    List<PsiElement> parameters = Arrays.asList(list.getParameters());
    int firstNamedIdentifier = ContainerUtil.indexOf(parameters, item -> ParameterListImpl.getNameIdentifier(item) != null);
    if (firstNamedIdentifier < 0) {
      return;
    }
    // Positional-after-named errors are reported even when the callee does not resolve, because
    // that rule depends only on argument order.
    checkPositionalArgumentsAfterNamed(parameters, firstNamedIdentifier);
    Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions = resolveFunctions(owner);

    checkDuplicateNamesNamedArguments(parameters, resolvedFunctions);

    Collection<Parameter> functionParameters = resolvedFunctions.stream()
      .flatMap(f -> Arrays.stream(f.getParameters()))
      .collect(Collectors.toSet());

    // These are parameters of methods that override a resolved method, minus parameters the call
    // already resolves to. A name that matches only such an override is not reported as unknown.
    // Overrides whose subclass is a trait are excluded in overridingMethods.
    Collection<Parameter> overriddenMethodParameters = resolvedFunctions.stream()
      .flatMap(f -> f instanceof Method && !(f instanceof PhpDocMethod) ? overridingMethods((Method) f) : Stream.of(f))
      .flatMap(f -> Arrays.stream(f.getParameters()))
      .filter(p -> !functionParameters.contains(p))
      .collect(Collectors.toSet());

    // Nothing can be checked when nothing resolved. A variadic parameter on any candidate also
    // accepts arbitrary names, so reporting unknown names would be wrong in that case.
    if (resolvedFunctions.isEmpty() ||
        ContainerUtil.exists(functionParameters, item -> item.isVariadic()) ||
        ContainerUtil.exists(overriddenMethodParameters, item -> item.isVariadic())) {
      return;
    }

    checkUnresolvedNamedArguments(parameters, functionParameters, overriddenMethodParameters);
  }

  private static Stream<Method> overridingMethods(Method method) {
    Collection<Method> methods = new ArrayList<>();
    PhpClassHierarchyUtils.processOverridingMethods(
      method,
      new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<>() {
        @Override
        public boolean process(@NotNull Method member, @NotNull PhpClass subClass, @NotNull PhpClass baseClass) {
          if (!subClass.isTrait()) {
            methods.add(member);
          }
          return true;
        }
      }
    );
    return methods.stream();
  }

  public static Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions(@Nullable ParameterListOwner owner) {
    PhpReference referenceToResolve = getReferenceToResolve(owner);
    if (referenceToResolve == null) {
      return Collections.emptyList();
    }
    return StreamEx.of(referenceToResolve.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(com.jetbrains.php.lang.psi.elements.Function.class)
      .collect(Collectors.toSet());
  }

  @Nullable
  public static PhpReference getReferenceToResolve(@Nullable ParameterListOwner owner) {
    if (owner instanceof PhpAttribute) {
      return ((PhpAttribute)owner).getClassReference();
    }
    if (owner instanceof NewExpression) {
      return ((NewExpression)owner).getClassReference();
    }
    return ObjectUtils.tryCast(owner, PhpReference.class);
  }

  private void checkUnresolvedNamedArguments(Collection<? extends PsiElement> arguments,
                                             Collection<? extends Parameter> resolvedFunctionParameters,
                                             Collection<? extends Parameter> overrridenMethodParameters) {
    Collection<String> parametersNames = getParametersNames(resolvedFunctionParameters);
    Collection<String> overriddenParametersNames = getParametersNames(overrridenMethodParameters);
    for (PsiElement argument : arguments) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier == null) {
        continue;
      }
      String name = nameIdentifier.getText();

      if (!parametersNames.contains(name) && !overriddenParametersNames.contains(name)) {
        createErrorOnNamedArgument(nameIdentifier, PhpBundle.message("unknown.named.parameter", name));
      }
    }
  }

  @NotNull
  private static Collection<String> getParametersNames(Collection<? extends Parameter> resolvedFunctionParameters) {
    // PHP named arguments are matched here case-insensitively. For example, a parameter named
    // "$Foo" accepts the argument "foo:".
    return resolvedFunctionParameters
      .stream()
      .map(Parameter::getName)
      .collect(Collectors.toCollection(() -> CollectionFactory.createCaseInsensitiveStringSet()));
  }

  private void checkDuplicateNamesNamedArguments(List<PsiElement> arguments,
                                                 Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions) {
    Set<String> alreadyMappedParameterNames = new HashSet<>();
    for (int i = 0; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      String nameOfMappedParam = getNameOfMappedParam(resolvedFunctions, arguments, nameIdentifier, i);
      // The set's add() returns false on a repeated name. The error is placed only on named
      // arguments, since a positional one has no identifier to underline.
      if (nameOfMappedParam != null && !alreadyMappedParameterNames.add(nameOfMappedParam) && nameIdentifier != null) {
        String message = PhpBundle.message("named.parameter.overwrites.previous.argument");
        createErrorOnNamedArgument(nameIdentifier, message);
      }
    }
  }

  @Nullable
  private static String getNameOfMappedParam(Collection<? extends com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions,
                                             List<PsiElement> arguments,
                                             PsiElement nameIdentifier,
                                             int i) {
    Set<Parameter> mappedParameters = resolvedFunctions.stream()
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    // With no candidates, or when argument i lands in a variadic parameter, the argument's own
    // written name is used as the key. This lets "a: 1, a: 2" into a variadic still collide, while
    // positional arguments into a variadic return null and are ignored.
    if (resolvedFunctions.isEmpty() ||
        ContainerUtil.exists(mappedParameters, item -> item.isVariadic())) {
      return nameIdentifier != null ? nameIdentifier.getText() : null;
    }

    // If the candidate functions map argument i to parameters with different names, getOnlyItem
    // returns null. The argument is then skipped instead of being counted twice.
    return ContainerUtil.getOnlyItem(ContainerUtil.map2Set(mappedParameters, item -> item.getName()));
  }

  @Nullable
  public static String getNameOfMappedParam(List<? extends PsiElement> arguments, List<? extends Parameter> functionParameters, int i) {
    return getNameOfMappedParam(functionParameters, ParameterListImpl.getNameIdentifier(arguments.get(i)), i);
  }

  @Nullable
  private static String getNameOfMappedParam(List<? extends Parameter> functionParameters,
                                             PsiElement nameIdentifier,
                                             int i) {
    // An explicit name wins. Otherwise a positional argument maps by index, so with parameters (a,
    // b), index 1 gives "b" and index 2 gives null.
    return nameIdentifier != null ? nameIdentifier.getText() :
           i < functionParameters.size() ? functionParameters.get(i).getName() : null;
  }

  private void createErrorOnNamedArgument(PsiElement nameIdentifier, @Nls String message) {
    TextRange range = getRangeWithColon(nameIdentifier);
    holder.newAnnotation(HighlightSeverity.ERROR, message)
      .range(range)
      .enforcedTextAttributes(getInvalidNamedArgumentTextAttributes())
      .create();
  }

  @NotNull
  public static TextRange getRangeWithColon(PsiElement nameIdentifier) {
    // The annotation range covers the name through the colon that follows it. For example, "foo:"
    // spans 4 characters. If no sibling follows the name, the range is only the name itself.
    PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
    if (colon == null) {
      TextRange textRange = nameIdentifier.getTextRange();
      return textRange;
    }

    TextRange range = TextRange.create(nameIdentifier.getTextRange().getStartOffset(), colon.getTextRange().getEndOffset());
    return range;
  }

  private static TextAttributes getInvalidNamedArgumentTextAttributes() {
    // The theme's named-argument colors are merged with the error colors, so the invalid name
    // keeps its styling and also shows as an error.
    EditorColorsScheme theme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
    TextAttributes namedArgument = theme.getAttributes(PhpHighlightingData.NAMED_ARGUMENT);
    TextAttributes error = theme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES);
    return TextAttributes.merge(namedArgument, error);
  }

  private void checkPositionalArgumentsAfterNamed(List<? extends PsiElement> parameters, int firstNamedIdentifier) {
    for (int i = firstNamedIdentifier + 1; i < parameters.size(); i++) {
      if (ParameterListImpl.getNameIdentifier(parameters.get(i)) == null) {
        createErrorAnnotation(holder, parameters.get(i), PhpBundle.message("cannot.use.positional.argument.after.named.argument"));
      }
    }
  }

  private void checkCallParamList(FunctionReference reference) {
    List<PsiElement> callParams = Arrays.asList(reference.getParameters());
    // Integer.MAX_VALUE is the "no unpacking seen yet" marker, so "lastUnpacked < i" stays false
    // until a spread argument appears. The spread argument itself is never flagged, because at its
    // own index lastUnpacked == i.
    int lastUnpacked = Integer.MAX_VALUE;
    for (int i = 0; i < callParams.size(); i++) {
      PsiElement callArgument = callParams.get(i);
      if (PhpPsiUtil.isArgumentUnpacking(callArgument)) {
        lastUnpacked = i;
      }
      if (lastUnpacked < i) {
        @Nls String message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking");
        // Named arguments after unpacking are skipped only when the project level is at least PHP
        // 8.1. Below that level they still get an error, with a message that mentions 8.1.
        if (ParameterListImpl.getNameIdentifier(callArgument) != null) {
          if (PhpLanguageLevel.current(callArgument.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
            continue;
          }
          else {
            message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking.named.argument.81");
          }
        }
        createErrorAnnotation(holder, callArgument, message);
      }
    }

    Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions = resolveFunctions(reference);
    PsiFile containingFile = reference.getContainingFile();
    if (containingFile instanceof PhpFile &&
        !resolveFunctions.isEmpty() &&
        ContainerUtil.all(resolveFunctions,
                          item -> hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, item, callParams))) {
      createErrorAnnotation(holder, reference,
                            PhpBundle.message("function.has.parameter.with.incompatible.default.value.type"));
    }
  }

  private static boolean hasOptionalArgumentWithIncompatibleDefaultType(PhpFile containingFile,
                                                                        com.jetbrains.php.lang.psi.elements.Function f,
                                                                        List<PsiElement> arguments) {
    List<Parameter> declParams = Arrays.asList(f.getParameters());
    Set<Parameter> resolvedParams = IntStream.range(0, arguments.size())
      .mapToObj(i -> PhpParamsInspection.getMappedParam(arguments, declParams, i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    Project project = f.getProject();
    return declParams.stream()
      .filter(p -> !((ParameterImpl)p).isComputableCompileTimeDefaultValue())
      .filter(p -> !resolvedParams.contains(p))
      .anyMatch(p -> !isDefaultParameterValueCompatibleInCallSiteContainingFile(containingFile, project, p));
  }

  private static boolean isDefaultParameterValueCompatibleInCallSiteContainingFile(PhpFile containingFile, Project project, Parameter p) {
    return isDefaultValueCompatibleWithParameterType(project, p.getDeclaredType().global(project),
                                                     ((ParameterImpl)p).getDefaultValueType().global(project),
                                                     PhpCodeInsightUtil.isStrictTypes(containingFile),
                                                     false);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    super.visitPhpClassConstantReference(reference);
    checkAccessModifiers(reference);
    checkStaticClassConstantFetchArgument(reference);
    ProblemDescriptor descriptor = PhpAccessingStaticMembersOnTraitInspection.createProblemDescriptor(
      reference,
      (containingClass, name) -> containingClass.findFieldByName(name, true),
      true
    );
    if (descriptor != null) {
      // getFixes() may return null. The fixes are cast to ModCommandAction, which assumes the
      // descriptor only supplies fixes of that kind.
      ModCommandAction[] fixes = descriptor.getFixes() == null
                                 ? ModCommandAction.EMPTY_ARRAY
                                 : ContainerUtil.map2Array(descriptor.getFixes(),
                                                           ModCommandAction.class,
                                                           (QuickFix item) -> (ModCommandAction)item);
      createErrorAnnotation(holder, descriptor.getStartElement(), descriptor.getDescriptionTemplate(), fixes);
    }
  }

  private void checkStaticClassConstantFetchArgument(ClassConstantReference reference) {
    PsiElement lastChild = reference.getLastChild();
    // A closing brace as the last child marks the dynamic "Class::{expr}" fetch form. Only that
    // form has an expression to type-check.
    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
      // the looked-up expression is the one right after the opening brace
      PsiElement lookUpExpression = PhpPsiUtil.getChildByCondition(
        reference,
        e -> PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true), PhpTokenTypes.chLBRACE));
      if (lookUpExpression != null && !mayBeStringType(lookUpExpression)) {
        createErrorAnnotation(holder, lookUpExpression, PhpBundle.message("class.constant.reference.fetch.with.non.string.type"));
      }
    }
  }

  private static boolean mayBeStringType(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return true;
    }
    if (element instanceof PhpTypedElement typedElement) {
      PhpType globalType = (typedElement).getGlobalType();
      // An ambiguous type is given the benefit of the doubt, so only expressions that definitely
      // cannot be strings are reported.
      return globalType.isAmbiguous() || PhpType.intersects(globalType, PhpType.STRING);
    }
    return false;
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);
    checkAccessModifiers(reference);
    checkClassNameLiteral(reference);

    PsiElement target = reference.resolve();
    final ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // don't highlight names of dynamic property accesses
        if (!(parent instanceof Variable && VariableImpl.isVariableVariable((Variable)parent)) &&
            !FieldReferenceImpl.isClassNameLiteral(reference) &&
            !reference.getReferenceType().isStatic()) {
          highlightInfo(nameNode, getInstanceFieldHighlightingData(ObjectUtils.tryCast(target, Field.class)));
        }
      }
    }

    Collection<Field> resolvedFields = reference.multiResolveStrict(Field.class);
    // Resolved fields are grouped into runs of consecutive fields from the same containing class.
    // onlyOne() yields a list only when there is exactly one run. With fields from two or more
    // classes, or with no fields at all, the result is null and no target is used.
    List<Field> unambiguousFields = StreamEx.of(resolvedFields).groupRuns((f, s) -> f.getContainingClass() == s.getContainingClass())
      .collect(MoreCollectors.onlyOne())
      .orElse(null);

    // Constants are dropped here, so the doc-property check only ever sees a non-constant field,
    // or null.
    Field resolvedTarget = unambiguousFields != null ? ContainerUtil.find(unambiguousFields, f -> !f.isConstant()) : null;
    checkDocPropertyAccess(reference, resolvedTarget);
    if (VariableImpl.isLocalWriteAccess(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType globalType = classReference.getGlobalType();
        if (isEnum(classReference.getProject(), globalType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("enum.properties.are.immutable"));
        }
        // The readonly-class error applies only when every resolved field comes from doc comments,
        // that is, when the write would create a dynamic property. If the field list is empty,
        // all() is true, so an unresolved write is also reported.
        if (ContainerUtil.all(resolvedFields, item -> item instanceof PhpDocPsiElement) &&
            isReadonlyClass(classReference.getProject(), globalType, reference)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.declare.dynamic.properties.in.readonly.class"));
        }
      }
    }
  }

}
