/*
 * Implements the PSI element for a PHP function or closure: it answers parameters, doc comments,
 * deprecation and language-level data, and, above all, the function's return type. Most getters
 * read the green stub when one is loaded and fall back to the syntax tree otherwise. Return types
 * are assembled in getLocalType from three sources: the declared type, the doc type from @return
 * and custom tags, and the type inferred by walking the control flow for return and yield
 * instructions. The control flow comes from a scope object that is built lazily and cleared on
 * every subtree change, so inference always sees the current body.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.type.PhpMissingReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpAvailableInLanguageLevelRangeElement;
import com.jetbrains.php.lang.psi.stubs.PhpDeprecationInfoOwnerStub;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.gist.PhpElementStubGist;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionImpl extends PhpNamedElementImpl<PhpNamedStub>
  implements Function, PhpStubBasedPsiElement<NamedStub<?>>, PhpDeprecationAttributeOwner, PhpAvailableInLanguageLevelRangeElement {
  /**
   * Used with filterOut, so it removes every type that is neither plural nor an array;
   * getLocalType uses it to narrow inferred types under a declared array.
   */
  private static final Predicate<String> NOT_PLURAL_OR_ARRAY = t -> !PhpType.isPluralType(t) && !PhpType.isArray(t);
  public static final String AVAILABLE_IN_LANGUAGE_LEVEL_RANGE_ATTRIBUTE_FQN =
    "\\JetBrains\\PhpStorm\\Internal\\" + "PhpStormStubsElementAvailable";

  @NotNull
  private static final TokenSet FUNCTION_KEYWORD = TokenSet.create(PhpTokenTypes.kwFUNCTION, PhpTokenTypes.kwFN);
  /**
   * Lazily created by getScope and emptied, not discarded, by subtreeChanged; it holds the cached
   * control flow.
   */
  private PhpScope myScope;

  public FunctionImpl(final ASTNode node) {
    super(node);
  }

  protected FunctionImpl(final PhpNamedStub stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * A closure's doc comment is searched outward: first on the closure node itself, then on an
   * enclosing assignment, return, or parameter list where the closure is the first argument, then
   * on the statement around that. For example, in a doc comment followed by $f = function () {};
   * the lookup goes closure, assignment, statement. Named functions use the inherited lookup.
   */
  @Override
  public PhpDocComment getDocComment() {
    PhpDocComment comment = null;
    if (isClosure()) {
      PsiElement parent = getParent();
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
        comment = PhpPsiUtil.getDocCommentFor((PhpPsiElement)parent);
        if (comment == null) {
          parent = parent.getParent();

          if (parent instanceof AssignmentExpression
              || parent instanceof PhpReturn
              || parent instanceof ParameterList && ((ParameterList)parent).getParameter(0) == getParent()) {
            comment = PhpPsiUtil.getDocCommentFor((PhpPsiElement)parent);
            if (comment == null) {
              parent = parent.getParent();
              if (parent instanceof Statement) {
                comment = PhpPsiUtil.getDocCommentFor((Statement)parent);
              }
            }
          }
        }
      }
      return comment;
    }
    else {
      return super.getDocComment();
    }
  }

  public FunctionImpl(final PhpFunctionStub stub) {
    super(stub, PhpStubElementTypes.FUNCTION);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFunctionPresentation(this);
  }

  /**
   * With a stub loaded the parameters come from stub children, so the AST is not needed; either
   * way parameters unavailable at the current language level are dropped, and an empty result is
   * the shared EMPTY_ARRAY.
   */
  public Parameter @NotNull [] getParameters() {
    if (getGreenStub() != null) {
      return getStubParameters();
    }

    ParameterList element = getParameterList();

    if (element == null) {
      return Parameter.EMPTY_ARRAY;
    }
    else {
      List<Parameter> childrenOfType = ContainerUtil.filter(PhpPsiUtil.getChildren(element, Parameter.INSTANCEOF),
                                                            parameter -> ParameterImpl.isAvailableByLanguageLevel(parameter));
      return childrenOfType.isEmpty() ? Parameter.EMPTY_ARRAY : childrenOfType.toArray(Parameter.EMPTY_ARRAY);
    }
  }

  private Parameter @NotNull [] getStubParameters() {
    Parameter[] parameters = getStubOrPsiChildren(ParameterImpl.PARAMETER, Parameter.ARRAY_FACTORY);
    // The array is copied only when at least one parameter must be filtered out; otherwise the
    // array from getStubOrPsiChildren is returned as is.
    if (ContainerUtil.exists(parameters, parameter -> !ParameterImpl.isAvailableByLanguageLevel(parameter))) {
      return ContainerUtil.filter(parameters, parameter -> ParameterImpl.isAvailableByLanguageLevel(parameter))
        .toArray(Parameter.EMPTY_ARRAY);
    }
    return parameters;
  }

  @Nullable
  private ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  /**
   * Returns the {@code index}-th parameter of this function
   */
  @Nullable
  public Parameter getParameter(int index) {
    // Negative indexes return null at once. The stub path indexes the filtered array and returns
    // null past its end; the AST path asks the parameter list and returns null when that child is
    // not a Parameter.
    if (index < 0) {
      return null;
    }

    if (getGreenStub() != null) {
      Parameter[] parameters = getStubParameters();
      return index < parameters.length ? parameters[index] : null;
    }

    ParameterList list = getParameterList();
    return list != null ? ObjectUtils.tryCast(list.getParameter(index), Parameter.class) : null;
  }

  public boolean hasRefParams() {
    return ContainerUtil.exists(getParameters(), p -> p.isPassByRef());
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();

    // Renaming is skipped when there is no name node or the name is unchanged; the new name node
    // is taken from a freshly created constant reference and swapped in place, and this element is
    // returned in every case.
    if (nameNode != null && !getName().equals(name)) {
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode node = constantReference.getNameNode();
      assert node != null;
      nameNode.getTreeParent().replaceChild(nameNode, node);
    }

    return this;
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpFunction(this);
  }

  public Icon getIcon() {
    return isClosure() ? AllIcons.Nodes.Lambda : PhpIcons.FUNCTION;
  }

  /**
   * An empty name is what marks a closure here, so both function () {} and fn () => expressions
   * count as closures.
   */
  public boolean isClosure() {
    return getName().isEmpty();
  }

  @Override
  @Nullable
  public PsiElement getReturnByReferenceTokenFromAST() {
    // FUNCTION_KEYWORD covers both function and fn; the ampersand is looked for among the siblings
    // after the keyword, as in function &get() {}, and null means the function returns by value.
    ASTNode functionKeyword = getNode().findChildByType(FUNCTION_KEYWORD);

    return functionKeyword != null ? PhpPsiUtil.findNextSiblingOfAnyType(functionKeyword.getPsi(), PhpTokenTypes.opBIT_AND) : null;
  }


  @NotNull
  @NlsSafe
  public String getFQN() {
    return super.getFQN();
  }

  @Override
  @NotNull
  public PhpType getType() {
    return getType(true);
  }

  /**
   * @return the type of this function, or an empty type if one of its parameters
   *         carries a return type contract attribute.
   */
  @ApiStatus.Internal
  @NotNull
  public PhpType getType(boolean substituteMetaDirective) {
    // Any parameter carrying the ReturnTypeContract attribute makes the whole type empty, before
    // the language map or inherited type is even read.
    if (ContainerUtil.exists(getParameters(),
                             parameter -> !parameter.getAttributes("\\JetBrains\\PhpStorm\\Internal\\ReturnTypeContract").isEmpty())) {
      return PhpType.EMPTY;
    }

    PhpType typeFromLanguageMap = getTypeFromLanguageMap();
    // A type from the language map takes priority over the inherited type.
    PhpType baseType = typeFromLanguageMap != null ? typeFromLanguageMap : super.getType();

    // When a @meta tag is present and substitution is requested, array and mixed entries are
    // removed; for example a base type of array|mixed|string becomes string.
    PhpType result = substituteMetaDirective && stubFunctionWithMetaDirective()
      ? baseType.filterOut(t -> PhpType.isArray(t) || PhpType.isMixedType(t))
      : baseType;

    return result;
  }

  @Nullable
  protected PhpType getTypeFromLanguageMap() {
    return ParameterImpl.getTypeFromLanguageMap(this);
  }

  public static PhpType getLocalTypeFromGistOrStub(StubBasedPsiElementBase<?> function) {
    // Returns a fresh PhpType wrapping the gist or stub type so callers can add to it, or null
    // when neither has one, which tells getLocalType to compute the type from the tree.
    PhpType type = PhpElementStubGist.Companion.getLocalType(function);

    if (type != null) {
      return new PhpType().add(type);
    }
    return null;
  }

  @Override
  @NotNull
  public PhpType getLocalType(boolean interactive) {
    PhpType type = getLocalTypeFromGistOrStub(this);

    if (type != null) {
      return type;
    }

    type = new PhpType();

    // Interactive requests leave doc types out, so only declared and inferred types contribute.
    PhpType docType = !interactive ? getDocType() : PhpType.EMPTY;
    // Maps short names to parametrised forms found in the doc type, such as a doc int<0, 10>;
    // parametrisedInt remembers whether plain int must later be replaced by its range form.
    Map<String, String> parametrisedTypes = PhpTypeAnalyserVisitor.getShortNameToParametrisedTypes(docType);
    boolean parametrisedInt = parametrisedTypes.containsKey("\\int");

    type.add(docType);

    // Each declared type with a parametrised counterpart in the doc type is replaced by that
    // counterpart.
    PhpType declaredType = getDeclaredType().map(t -> parametrisedTypes.getOrDefault(t, t));

    // A declared never overrides everything, including doc types, and skips inference entirely.
    if (declaredType.equals(PhpType.NEVER)) {
      type = new PhpType().add(PhpType.NEVER);
      return type;
    }

    boolean hasPluralDocType = docType .getTypes().stream().anyMatch(PhpType::isPluralType);
    boolean declaredTypeIsArray = declaredType.filterNull().equals(PhpType.ARRAY);
    boolean declaredTypeIsObject = declaredType.filterNull().equals(PhpType.OBJECT);

    // When the declared type is array and the doc gives a plural type, the bare array is dropped
    // as less precise and only its nullability is kept; for example @return int[] with : ?array
    // yields int[]|null.
    if (declaredTypeIsArray && hasPluralDocType) {
      if (declaredType.isNullable()) {
        type.add(PhpType.NULL);
      }
    }
    else {
      type.add(declaredType);
    }

    // Subclasses can adjust the combined declared and doc type here; this class returns it
    // unchanged.
    type = computeDeclaredType(type);

    // Inference is merged in only when nothing is declared or the declaration is the broad array
    // or object.
    if (declaredType.isEmpty() || declaredTypeIsArray || declaredTypeIsObject) {
      PhpType inferredType = getInferredType();

      // With neither doc nor declared type, the inferred type is returned alone, with integer
      // ranges generalised.
      if (type.isEmpty()) {
        return PhpTypeAnalyserVisitor.generaliseIntRange(inferredType);
      }

      if (declaredTypeIsObject) {
        boolean incompleteTypeResolvableToClass = !inferredType.isComplete() &&
                                                  ContainerUtil.and(inferredType.getTypes(), t -> PhpTypeSignatureKey.SELF_CLASS.isSigned(t));
        // A bare object is filtered out when inference gives a complete, non-empty, non-void type,
        // or when every inferred entry is a self-class signature, so the concrete classes stand in
        // for it.
        if (!inferredType.isEmpty() && inferredType.isComplete() && !inferredType.equals(PhpType.VOID) || incompleteTypeResolvableToClass) {
          type = type.filter(PhpType.OBJECT);
        }
      }

      if (declaredTypeIsArray) {
        // For a declared array, inferred types are narrowed to plural and array entries; for
        // example an inferred string[]|false becomes string[], and the bare array is then filtered
        // out of the result.
        PhpType onlyArrayPluralInferredType = inferredType.filterOut(NOT_PLURAL_OR_ARRAY);
        if (!onlyArrayPluralInferredType.isEmpty()) {
          inferredType = onlyArrayPluralInferredType;
          type = type.filter(PhpType.ARRAY);
        }
      }

      // Null entries and void are never merged; for non-object declarations, mixed and unresolved
      // entries are dropped too, and arrays are dropped when the doc already gives a plural type.
      Stream<String> filtered = inferredType.getTypesWithParametrisedParts().stream().filter(s -> s != null && !"\\void".equals(s));

      if (!declaredTypeIsObject) {
        filtered = filtered.filter(s -> !PhpType.isMixedType(s) && !PhpType.isUnresolved(s))
          .filter(s -> !hasPluralDocType || !PhpType.isArray(s));
      }

      filtered.forEach(type::add);
    }

    return overrideIntWithRange(type, parametrisedInt);
  }

  private static PhpType overrideIntWithRange(PhpType type, boolean parametrisedInt) {
    // When the doc has a parametrised int, every plain int entry is removed, case-insensitively,
    // so only the range form such as int<0, max> remains.
    return parametrisedInt ? new PhpType()
      .add(PhpType.fromStrings(ContainerUtil.filter(
        type.getTypesWithParametrisedParts(),
        t -> !"\\int".equalsIgnoreCase(t)))) : type;
  }

  @NotNull
  protected PhpType computeDeclaredType(PhpType typeFromDeclaration) {
    return typeFromDeclaration;
  }

  @Override
  @NotNull
  public PhpType getDeclaredType() {
    // Sources are tried in order: language map, stub, the return type element in the tree, and
    // otherwise an empty type.
    PhpType typeFromLanguageMap = getTypeFromLanguageMap();
    if (typeFromLanguageMap != null) {
      return typeFromLanguageMap;
    }

    PhpNamedStub stub = getGreenStub();

    if (stub != null) {
      return stub.getDeclaredType();
    }

    PhpReturnType returnTypeElement = getTypeDeclaration();
    if (returnTypeElement != null) {
      return returnTypeElement.getType();
    }

    return PhpType.EMPTY;
  }

  @Override
  @NotNull
  public PhpType getDocType() {
    PhpType type = new PhpType();
    returnTags().forEach(type::add);

    return type;
  }

  @NotNull
  public Stream<PhpDocTag> returnTags() {
    // Combines the standard @return tag with return tags found by custom doc-tag providers; a
    // missing @return tag is filtered out as null.
    Stream<PhpDocTag> stream = Stream.concat(
      Stream.of(getDocTag()),
      getCustomTags(getDocComment()).stream()
    ).filter(Objects::nonNull);

    return stream;
  }

  @Nullable
  private PhpDocTag getDocTag() {
    PhpDocComment docComment = getDocComment();
    return docComment != null ? docComment.getReturnTag() : null;
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // The standard tag is added only when present, and the union merges it with the custom tags as
    // a set.
    return ContainerUtil.union(getCustomTags(getDocComment()), ContainerUtil.createMaybeSingletonSet(getDocTag()));
  }

  @NotNull
  public static Collection<PhpDocTag> getCustomTags(PhpDocComment docComment) {
    Collection<PhpDocTag> typeFromCustomTag = PhpCustomDocTagTypeProvider.getTypeFromCustomTag(docComment, PhpCustomDocTagTypeProvider::getReturnTag);

    return typeFromCustomTag;
  }

  private boolean stubFunctionWithMetaDirective() {
    PhpDocComment comment = getDocComment();
    // Only the presence of a @meta tag matters, not its contents.
    return comment != null && comment.getTagElementsByName("@meta").length > 0;
  }

  /**
   * @return a type inferred from the body of a short arrow function, or from
   *         the return and yield statements found in the control flow
   */
  @Override
  @NotNull
  public PhpType getInferredType() {
    PhpType type = new PhpType();

    // Abstract methods have no body, so their inferred type is always empty.
    if (this instanceof Method && ((Method)this).isAbstract()) {
      return type;
    }

    // An arrow function's type is the type of the expression after its arrow; if that expression
    // is missing, the control flow is used instead.
    if (isClosure() && isShortArrowFunction(this)) {
      PsiElement argument = getShortArrowFunctionArgument(this);
      if (argument != null) {
        type.add(getType(argument));
        return type;
      }
    }

    // Recursive calls to this same function are excluded so that a return of its own call does not
    // feed its own type.
    return getInferredControlFlowType(getControlFlow(), (element) -> isSelfReferencedFunction(element));
  }

  @NotNull
  public static PhpType getInferredControlFlowType(PhpControlFlow controlFlow,
                                                   java.util.function.Function<PsiElement, Boolean> isSelfReferenced) {
    PhpType type = new PhpType();
    // Arrays and Refs let the anonymous processor update these counters and flags from inside its
    // callbacks.
    final int[] returnCount = {0};
    final Ref<Boolean> hasEmptyType = new Ref<>(Boolean.FALSE);
    final Ref<Boolean> hasYield = new Ref<>(Boolean.FALSE);
    final Ref<Boolean> maybeVoid = new Ref<>(Boolean.FALSE);


    PhpInstructionProcessor visitor = new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        // Every return is counted, even a recursive one whose type is skipped; so a body whose
        // only return is return f(); ends with count 1, an empty type, and therefore mixed.
        returnCount[0]++;
        PsiElement argument = instruction.getArgument();
        if (!isSelfReferenced.apply(argument)) {
          PhpType phpType = FunctionImpl.getType(argument);
          if (phpType.isEmpty()) {
            hasEmptyType.set(Boolean.TRUE);
          }
          type.add(phpType);
        }
        // Returning false here, and for throws, means the walk does not continue past that
        // instruction.
        return false;
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        hasYield.set(true);

        PsiElement argument = instruction.getArgument();
        if (argument != null) {
          // The yield expression, the argument's parent, is added as a type, together with
          // Generator.
          type.add(argument.getParent());
        }

        type.add("\\Generator");
        return super.processYieldInstruction(instruction);
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false;
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // Reaching the exit point means some path falls off the end of the body, which may produce
        // void.
        maybeVoid.set(Boolean.TRUE);
        return super.processExitPointInstruction(instruction);
      }
    };

    PhpControlFlowUtil.processSuccessors(controlFlow.getEntryPoint(), false, visitor);

    if (maybeVoid.get()) {
      // Void is added when nothing was returned or yielded at all, or when there is no yield and a
      // path reaches the exit without passing a return, throw or yield; for example if ($x) return
      // 1; alone gives int|void.
      if ((returnCount[0] == 0 && type.isEmpty()) ||
          (!hasYield.get() && isExitPointReachable(controlFlow))
      ) {
        type.add(PhpType.VOID);
      }
    }
    else {
      // With no fall-through and no return or yield, as in a body that always throws, the result
      // is an empty type rather than mixed.
      if (returnCount[0] == 0 && !hasYield.get()) {
        return new PhpType();
      }
    }
    // An empty result, or any return whose own type was empty, widens the whole type with mixed.
    if (type.isEmpty() || hasEmptyType.get()) {
      type.add(PhpType.MIXED);
    }

    return type;
  }

  private static boolean isExitPointReachable(PhpControlFlow controlFlow) {
    Ref<Boolean> exitPointIsReachable = new Ref<>(Boolean.FALSE);
    // Walks backwards from the exit point and stops at return, throw and yield instructions and at
    // catch conditions whose result is false; reaching the entry point proves there is a plain
    // fall-through path.
    PhpControlFlowUtil.processPredecessors(controlFlow.getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        return false;
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false;
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        return false;
      }

      @Override
      public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
        if (!instruction.getResult()) {
          return false;
        }
        return super.processCatchConditionInstruction(instruction);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        exitPointIsReachable.set(true);
        return super.processEntryPointInstruction(instruction);
      }
    });
    return exitPointIsReachable.get();
  }

  private boolean isSelfReferencedFunction(PsiElement argument) {
    // A call counts as self-referencing only when its name matches this function's name and local
    // resolution gives exactly this one element.
    if (argument instanceof FunctionReference && PhpLangUtil.equalsFunctionNames(((FunctionReference)argument).getName(), getName())) {
      Collection<? extends PhpNamedElement> elements = ((FunctionReference)argument).resolveLocal();
      return ContainerUtil.getOnlyItem(elements) == this;
    }
    return false;
  }

  @Override
  @Nullable
  public PhpReturnType getReturnType() {
    return (PhpReturnType)PhpPsiUtil.getChildByCondition(this, PhpReturnType.INSTANCEOF);
  }

  @Override
  public PhpReturnType getTypeDeclaration() {
    return getReturnType();
  }

  @Override
  public boolean updateType(@NotNull PhpType type) {
    // The interface default is tried first; if it does not apply, a return type hint built for the
    // project's language level is added through the change-signature processor, and true is
    // returned either way.
    if (Function.super.updateType(type)) {
      return true;
    }
    PhpChangeSignatureProcessor.addReturnType(
      this,
      PhpMissingReturnTypeInspection.createTypeHint(PhpLanguageLevel.current(getProject()), this, type)
    );
    return true;
  }

  @Override
  @NotNull
  public Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  @Nullable
  public PhpDeprecationInfo getDeprecationInfo() {
    return getDeprecationInfoFromAttribute(this);
  }

  @Override
  @Nullable
  public String getAvailableInLanguageLevelFrom() {
    final PhpNamedStub stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelFrom();
    }
    return getAvailableInLanguageLevelFromAstBased();
  }

  @Override
  @Nullable
  public String getAvailableInLanguageLevelTo() {
    final PhpNamedStub stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelTo();
    }
    return getAvailableInLanguageLevelToAstBased();
  }

  @Nullable
  public static PhpDeprecationInfo getDeprecationInfoFromAttribute(@NotNull PhpAttributesOwner attributeOwner) {
    // A stub that carries deprecation info is used without reading attributes; otherwise only the
    // first Deprecated attribute is read.
    if (attributeOwner instanceof StubBasedPsiElementBase) {
      StubElement<?> stub = ((StubBasedPsiElementBase<?>)attributeOwner).getGreenStub();
      if (stub instanceof PhpDeprecationInfoOwnerStub) {
        return ((PhpDeprecationInfoOwnerStub)stub).getDeprecationInfo();
      }
    }
    PhpAttribute attribute = ContainerUtil.getFirstItem(attributeOwner.getAttributes("\\JetBrains\\PhpStorm\\Deprecated"));
    if (attribute == null) return null;
    PsiElement[] parameters = attribute.getParameters();

    // Attribute arguments are matched by name or by position: reason at index 0, replacement at
    // index 1, which is used only when it is a string literal, and since at index 2.
    String reason = findParameterByNameOrIndex(parameters, "reason", 0);
    PsiElement replacementDeprecationAttributeParameter = getReplacementDeprecationAttributeParameter(parameters);
    String replaceWith = replacementDeprecationAttributeParameter instanceof StringLiteralExpression ?
                         ((StringLiteralExpression)replacementDeprecationAttributeParameter).getContents() : null;
    String version = findParameterByNameOrIndex(parameters, "since", 2);

    return new PhpDeprecationInfo(version, reason, replaceWith);
  }

  public static PsiElement getReplacementDeprecationAttributeParameter(PsiElement[] parameters) {
    return getElement(parameters, "replacement", 1);
  }

  @NotNull
  public static PhpType getType(@Nullable PsiElement value) {
    // A null argument means a bare return; and yields void. For $this, a polymorphic signature of
    // the containing class is used, and outside a class the type is empty.
    if (value != null) {
      if (PhpLangUtil.isThisReference(value)) {
        PhpClass aClass = PhpClassImpl.getContainingClass(value);
        if (aClass != null) {
          return new PhpType().add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(aClass.getFQN()));
        }
        else {
          return PhpType.EMPTY;
        }
      }
      return new PhpType().add(value);
    }
    return PhpType.VOID;
  }


  public Collection<String> getDocExceptions() {
    PhpNamedStub stub = getGreenStub();

    if (stub instanceof PhpFunctionStub) {
      return ((PhpFunctionStub)stub).getDocExceptions();
    }
    else {
      // Without a function stub the exception types come from the doc comment.
      return getDocExceptions(this);
    }
  }

  @Override
  public boolean isReturningByReference() {
    // With a stub loaded the flag comes from it; otherwise the ampersand token after the function
    // keyword is looked for in the tree.
    PhpFunctionStub functionStub = (PhpFunctionStub)getGreenStub();

    if (functionStub != null) {
      return functionStub.isReturningByReference();
    }

    return getReturnByReferenceTokenFromAST() != null;
  }

  @NotNull
  protected static Collection<String> getDocExceptions(@NotNull Function function) {
    PhpDocComment docComment = function.getDocComment();

    if (docComment == null) {
      return Collections.emptySet();
    }

    // Each exception class entry may hold several types; they are flattened into one
    // case-insensitive set, and a missing doc comment gives an empty set.
    return Arrays.stream(docComment.getExceptionClasses()).flatMap(
                          t -> t.getTypes().stream()).collect(PhpStringUtil.toCaseInsensitiveSet());
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  @NotNull
  public PhpScope getScope() {
    // Created on first use and then reused; subtreeChanged clears its contents so that the next
    // control flow request sees the edited body.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }

    return this.myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    return Collections.emptySet();
  }

  @NotNull
  public static PhpType getDeclaredType(@NotNull Function function) {
    // Merges the declared type and the doc type of any Function into one new type without
    // inference.
    return new PhpType().
      add(function.getDeclaredType()).
      add(function.getDocType());
  }

  public static boolean isShortArrowFunction(@Nullable Function function) {
    // Arrow functions are recognised by a fn keyword among the node's direct children.
    return function != null && function.getNode().findChildByType(PhpTokenTypes.kwFN) != null;
  }

  @Nullable
  public static PsiElement getShortArrowFunctionArgument(@NotNull Function function) {
    return getShortArrowArgument(function);
  }

  public static PsiElement getShortArrowArgument(@NotNull PsiElement element) {
    // Returns the first non-whitespace element after the opHASH_ARRAY token, or null when the
    // element has no such token.
    ASTNode hash = element.getNode().findChildByType(PhpTokenTypes.opHASH_ARRAY);
    if (hash == null) {
      return null;
    }

    return PhpPsiUtil.getNextSiblingIgnoreWhitespace(hash.getPsi(), true);
  }

  public static Parameter[] getParametersForAllLanguageLevels(Function element) {
    // Unlike getParameters, this skips the stub path and the language-level filter, returning
    // every Parameter child of the parameter list.
    return PhpPsiUtil.getChildren(PhpPsiUtil.getChildByCondition(element, ParameterList.INSTANCEOF), Parameter.INSTANCEOF).toArray(Parameter.EMPTY_ARRAY);
  }
}
