/*
 * Registers PHP reference providers: string literals get callback references to functions,
 * methods, fields, classes or variables, PhpDoc elements expose their own references, and doc URLs
 * and plain string literals get web references. CallbackReferenceProvider first inspects the call,
 * `new`, attribute or array that encloses a string. When that yields nothing and the string is the
 * value of an assignment, it walks control flow from the assigned variable and collects references
 * from later reads and calls of that variable. The public static helpers find the argument, its
 * index, array callbacks and callable returns for the provider.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.paths.GlobalPathReferenceProvider;
import com.intellij.openapi.paths.WebReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.impl.source.resolve.reference.CommentsReferenceContributor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.intentions.strings.converters.PhpSprintfStringRepresentationConverter;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar psiReferenceRegistrar) {
    // Matches PHP STRING elements; passing true enables the class-name fallback for single-quoted
    // strings containing a backslash or underscore.
    psiReferenceRegistrar.registerReferenceProvider(
      PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE).withElementType(PhpElementTypes.STRING), new CallbackReferenceProvider(true)
    );

    // PhpDoc elements other than PhpDocRef just return their own getReferences(), registered with
    // priority -100.0 rather than the default.
    psiReferenceRegistrar.registerReferenceProvider(
      PlatformPatterns.psiElement(PhpDocPsiElement.class).andNot(PlatformPatterns.psiElement(PhpDocRef.class)), new PsiReferenceProvider() {
        @Override
        public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          return element.getReferences();
        }
      }, -100.0
    );

    // URL tokens inside doc comments reuse the platform's comment reference provider.
    psiReferenceRegistrar.registerReferenceProvider(PlatformPatterns.psiElement(PhpDocTokenTypes.DOC_URL),
                                                    CommentsReferenceContributor.COMMENTS_REFERENCE_PROVIDER_TYPE.getProvider());

    // Every StringLiteralExpression is offered to the web reference provider, which filters
    // candidates itself.
    psiReferenceRegistrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class),
                                                    new MyPhpWebReferenceInStringProvider());
  }

  private static class MyPhpWebReferenceInStringProvider extends PsiReferenceProvider {

    @Override
    public boolean acceptsTarget(@NotNull PsiElement target) {
      // Web references are never offered for any target
      return false;
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      PsiElement parent = element.getParent();
      // Literals inside concatenations such as `'http://'.'foo'.'bar'.'/baz'` are skipped
      if (!(parent instanceof ConcatenationExpression) && element.textContains(':') &&
          PhpSprintfStringRepresentationConverter.INSTANCE.getTargetElement(element) == null &&
          PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(element)) {
        // Offsets found in the contents are relative to the value, so collectWebReferences shifts
        // them by the value range start.
        return collectWebReferences(element, ((StringLiteralExpression)element).getContents());
      }
      return PsiReference.EMPTY_ARRAY;
    }

    private static PsiReference[] collectWebReferences(@NotNull final PsiElement element, final String unescapedContent) {
      int valueStartOffset = ((StringLiteralExpression)element).getValueRange().getStartOffset();

      int i = 0;
      Collection<PsiReference> result = new ArrayList<>();
      while (true) {
        int whiteSpaceBreak = firstNonWhitespaceSymbol(i, unescapedContent);
        // The loop ends only once the remaining text is whitespace; empty contents therefore
        // return an empty array straight away.
        if (whiteSpaceBreak >= unescapedContent.length()) return result.toArray(PsiReference.EMPTY_ARRAY);
        // lastNonWhitespaceSymbol returns the index of the token's last character, so adding 1
        // gives an exclusive end.
        int nonWhiteSpaceBreak = lastNonWhitespaceSymbol(whiteSpaceBreak, unescapedContent) + 1;

        String urlCandidate = unescapedContent.substring(whiteSpaceBreak, nonWhiteSpaceBreak);
        if (GlobalPathReferenceProvider.isWebReferenceUrl(urlCandidate) &&
            (VfsUtil.toUri(urlCandidate)) != null) {
          TextRange textRange = TextRange.create(whiteSpaceBreak, nonWhiteSpaceBreak).shiftRight(valueStartOffset);
          result.add(new WebReference(element, textRange, urlCandidate));
        }
        // Progress is guaranteed: the end is at least whiteSpaceBreak + 1, which is greater than
        // i.
        i = nonWhiteSpaceBreak;
      }
    }

    /**
     * Expects str[startFrom] to be non-whitespace and walks forward while the next character is
     * also non-whitespace, returning the last such index; at the end of the string it returns
     * length - 1.
     */
    private static int lastNonWhitespaceSymbol(int startFrom, String str) {
      int i = startFrom;
      while (i < str.length() - 1 && !StringUtil.isWhiteSpace(str.charAt(i + 1))) {
        i++;
      }
      return i;
    }

    /**
     * Returns the first index at or after startFrom holding a non-whitespace character, or
     * str.length() when none remains.
     */
    private static int firstNonWhitespaceSymbol(int startFrom, String str) {
      int i = startFrom;
      while (i < str.length() && StringUtil.isWhiteSpace(str.charAt(i))) {
        i++;
      }
      return i;
    }
  }

  private static class CallbackReferenceProvider extends PsiReferenceProvider {
    /**
     * Measured on the literal's full text, quotes included; literals of 200 characters or more
     * never get the class-name fallback.
     */
    private static final int MAX_CLASS_CALLBACK_LENGTH = 200;
    private final boolean myIsExtended;

    CallbackReferenceProvider(boolean isExtended) {
      myIsExtended = isExtended;
    }

    /**
     * Tries the cases in order and returns the first match: an array member callback whose
     * method-name element is this string; class, method or field callback arguments of known
     * functions; callable arguments or callable return values; and finally the extended class-name
     * guess.
     */
    private Collection<PsiReference> getCallbackReferences(ParameterListOwner parameterListOwner,
                                                           @Nullable PsiElement parameter,
                                                           @NotNull PsiElement element,
                                                           @Nullable PsiElement referenceHost) {
      // Null when the owner is a NewExpression or PhpAttribute, so those owners skip the
      // function-specific branches.
      FunctionReference functionRef = ObjectUtils.tryCast(parameterListOwner, FunctionReference.class);
      if (element instanceof StringLiteralExpression) {
        // Searches upward for the nearest enclosing array without leaving the current statement.
        ArrayCreationExpression array = PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF, Statement.INSTANCEOF);
        PhpCallbackReferenceBase.PhpClassMemberCallbackReference callbackReference = getCallbackRefFromArray(array);
        // Accepted only when the member reference sits on this very string, so the class part of
        // the array does not take the member reference.
        if (callbackReference != null && callbackReference.getElement() == element) {
          return Collections.singletonList(callbackReference);
        }
      }

      // -1 means the string is not inside an argument, or the argument was not found among its
      // parent's children.
      int parameterIndex = parameter != null ? findParameterIndex(parameter) : -1;
      if (functionRef != null) {
        // For a function call with the string outside any argument, no reference is produced, not
        // even the class-name fallback.
        if (parameterIndex < 0) {
          return Collections.emptyList();
        }

        if (referenceHost != null) {
          if (PhpCallbackFunctionUtil.isClassCallbackFunction(functionRef, parameterIndex)) {
            return Collections.singletonList(PhpCallbackReferenceBase.createClassReference(referenceHost, true));
          }

          boolean isMethod = PhpCallbackFunctionUtil.isMethodCallbackFunction(functionRef, parameterIndex);

          if (isMethod || PhpCallbackFunctionUtil.isFieldCallbackFunction(functionRef, parameterIndex)) {
            // The arguments are the parameter's siblings; in f($obj, 'name') parameters[0] is
            // $obj, which supplies the class for the member named by the string.
            PsiElement[] parameters = parameter.getParent().getChildren();
            return parameters.length < 2
                   ? Collections.emptyList()
                   : Collections.singletonList(PhpCallbackReferenceBase.createMemberReference(parameters[0], referenceHost, isMethod));
          }
        }
      }

      // For `new` and attribute owners the index may be -1 here and is passed on unchanged.
      if (isReturnedAsCallable(element) ||
          parameterListOwner != null && PhpCallbackFunctionUtil.isCallableParameter(parameterListOwner, parameterIndex)) {
        if (referenceHost instanceof StringLiteralExpression) {
          StringLiteralExpression expression = (StringLiteralExpression)referenceHost;
          // A static callback string yields two references on the same literal, one for the class
          // part and one for the method.
          PhpCallbackFunctionUtil.PhpStaticCallback staticCallback = PhpCallbackFunctionUtil.createStaticCallback(expression);
          if (staticCallback != null) {
            PhpStaticMethodClassCallbackReference classReference = new PhpStaticMethodClassCallbackReference(expression, staticCallback.myClassName);
            PhpStaticMethodCallbackReference methodCallReference = new PhpStaticMethodCallbackReference(expression, staticCallback);
            return Arrays.asList(classReference, methodCallReference);
          }
        }

        // The host differs from the element when references are gathered for a later read of a
        // variable: the element is the read and the host is the assigned string. Otherwise the
        // argument is used, falling back to the element.
        PsiElement callbackElement = referenceHost != element && referenceHost != null ? referenceHost :
                                 ObjectUtils.chooseNotNull(parameter, element);

        PhpCallbackFunctionUtil.PhpCallbackInfoHolder callback = PhpCallbackFunctionUtil.createCallback(callbackElement, referenceHost);
        if (callback instanceof PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder) {
          // Member reference when the host is the callback member itself, otherwise a reference to the class part
          PsiElement classRef = ((PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder)callback).getClassElement();
          if (callback.getCallbackElement() == referenceHost) {
            return Collections.singletonList(PhpCallbackReferenceBase.createMemberReference(classRef, callback.getCallbackElement(), true));
          }
          else {
            return Collections.singletonList(PhpCallbackReferenceBase.createClassReference(classRef, true));
          }
        }
        else if (callback != null) {
          return Collections.singletonList(PhpCallbackReferenceBase.createFunctionReference(callback.getCallbackElement()));
        }
      }

      if (myIsExtended && referenceHost instanceof StringLiteralExpression) {
        StringLiteralExpression classRef = (StringLiteralExpression)referenceHost;
        // Single-quoted, non-heredoc literals only, excluding the second argument of class_alias.
        if (referenceHost.getTextLength() < MAX_CLASS_CALLBACK_LENGTH && !classRef.isHeredoc() && classRef.isSingleQuote() &&
            (functionRef == null || parameterIndex != 1 || !"class_alias".equals(functionRef.getName()))) {
          String callbackString = PhpCallbackFunctionUtil.getCallbackString(referenceHost);
          // Only strings containing a namespace separator or underscore are treated as possible
          // class names.
          if (callbackString != null && (callbackString.contains("\\") || callbackString.contains("_"))) {
            PhpCallbackReferenceBase classCallbackRef = PhpCallbackReferenceBase.createClassReference(referenceHost, false);
            if (classCallbackRef != null) {
              return Collections.singletonList(classCallbackRef);
            }
          }
        }
      }

      return Collections.emptyList();
    }

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // The element serves as its own host for the direct lookup.
      Collection<PsiReference> references = doGetReferences(element, element);
      if (!references.isEmpty()) {
        return references.toArray(PsiReference.EMPTY_ARRAY);
      }

      PsiElement parent = element.getParent();
      // Only a string that is the assigned value, not the assignment target, triggers the
      // control-flow walk.
      if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getValue() == element) {
        PhpAccessVariableInstruction variableInstruction =
          PhpControlFlowUtil.getAccessInstruction(((AssignmentExpression)parent).getVariable(), PhpAccessVariableInstruction.class);
        if (variableInstruction != null) {
          return collectReferencesFromSuccessors(variableInstruction, element);
        }
      }

      return PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] collectReferencesFromSuccessors(final PhpAccessVariableInstruction variableInstruction,
                                                           @NotNull final PsiElement referenceHost) {
      // The set is ordered by the reference's class name, ignoring case, so at most one reference
      // of each class is kept; a later duplicate from another read is dropped.
      Collection<PsiReference> res = new TreeSet<>(Comparator.comparing(r -> r.getClass().getName(), String.CASE_INSENSITIVE_ORDER));

      // Each successor read of the variable is examined with the original string as host, so the
      // created references still point at that string.
      PhpControlFlowUtil.processSuccessors(variableInstruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // A read adds the references found at the read's anchor; a write returns false so the
          // walk does not continue past the new value.
          if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableInstruction.getVariableName())) {
            if (instruction.getAccess() instanceof PhpAccessInstruction.ReadOrReadRefAccess || instruction.getAccess().isRead()) {
              res.addAll(doGetReferences(instruction.getAnchor(), referenceHost));
            }
            else {
              return false;
            }
            return true;
          }
          return super.processAccessVariableInstruction(instruction);
        }

        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference functionReference = instruction.getFunctionReference();
          Variable variable = ObjectUtils.tryCast(functionReference.getFirstPsiChild(), Variable.class);
          // Covers calling the variable itself, as in $f = 'strlen'; $f('x'); which gives the
          // string a function reference.
          if (variable != null && PhpLangUtil.equalsVariableNames(variable.getName(), variableInstruction.getVariableName())) {
            PhpCallbackFunctionUtil.PhpCallbackInfoHolder callback = PhpCallbackFunctionUtil.createCallback(referenceHost, referenceHost);
            if (callback != null) {
              res.add(PhpCallbackReferenceBase.createFunctionReference(callback.getCallbackElement()));
            }
          }
          return super.processPhpCallInstruction(instruction);
        }
      });

      return res.toArray(PsiReference.EMPTY_ARRAY);
    }

    private Collection<PsiReference> doGetReferences(@NotNull PsiElement element, @NotNull PsiElement referenceHost) {
      // The nearest enclosing call, `new` or attribute within the statement owns the argument
      // list.
      ParameterListOwner parameterListOwner = PhpPsiUtil.getParentByCondition(element,  candidate -> isFunctionTarget(candidate),
                                                                              Statement.INSTANCEOF);
      FunctionReference functionReference = ObjectUtils.tryCast(parameterListOwner, FunctionReference.class);

      PsiElement selectedParameter = findImmediateParentParameter(element);
      // Functions taking variable names as strings get a variable reference
      if (functionReference != null && selectedParameter != null &&
          PhpCallbackFunctionUtil.isVariableCallbackFunction(functionReference)) {
        // Functions that take variable names as strings get a variable reference on the enclosing
        // string literal; createMaybeSingletonSet yields an empty set when that reference is null.
        PsiReference ref =
          PhpCallbackReferenceBase.createVariableReference(PhpPsiUtil.getParentOfClass(element, false, StringLiteralExpression.class));
        return ContainerUtil.createMaybeSingletonSet(ref);
      }

      return getCallbackReferences(parameterListOwner, selectedParameter, element, referenceHost);
    }

    private static boolean isFunctionTarget(PsiElement e) {
      return e instanceof FunctionReference || e instanceof NewExpression || e instanceof PhpAttribute;
    }
  }

  /**
   * Only arrays with exactly two entries qualify; limit(3) bounds the scan so that any larger
   * array shows three entries and is rejected. The first entry must be typed and the second a
   * string literal. An array used directly as a callee is accepted without resolving. Otherwise
   * the first entry's type must be exactly string or include a non-primitive type, and the
   * reference must resolve to at least one target.
   */
  public static PhpCallbackReferenceBase.@Nullable PhpClassMemberCallbackReference getCallbackRefFromArray(@Nullable ArrayCreationExpression array) {
    if (array == null) {
      return null;
    }
    // Each entry is reduced to its first PSI child before the checks below.
    List<PsiElement> elements = ContainerUtil.map(ArrayCreationExpressionImpl.children(array).limit(3),
            element -> element.getFirstPsiChild());
    if (elements.size() == 2) { 
      PhpTypedElement classRef = ObjectUtils.tryCast(elements.get(0), PhpTypedElement.class);
      PsiElement methodName = elements.get(1);
      if (classRef != null && methodName instanceof StringLiteralExpression) {
        PhpCallbackReferenceBase.PhpClassMemberCallbackReference callbackReference = new PhpCallbackReferenceBase.PhpClassMemberCallbackReference(classRef, methodName, true);
        if (isArrayBasedFunctionCall(array)) {
          return callbackReference;
        }
        PhpType classRefType = classRef.getGlobalType();
        boolean hasNonScalarType = classRefType.getTypes().stream().anyMatch(t -> !PhpType.isNotExtendablePrimitiveType(t));
        if ((PhpType.STRING.equals(classRefType) || hasNonScalarType) && callbackReference.multiResolve(false).length > 0) {
          return callbackReference;
        }
      }
    }
    return null;
  }

  private static boolean isArrayBasedFunctionCall(@Nullable ArrayCreationExpression array) {
    // True for an array that is the callee of a call, as in [$obj, 'm']().
    return array != null && array.getParent() instanceof FunctionReference && ((FunctionReference)array.getParent()).getFirstPsiChild() == array;
  }

  /**
   * Returns the position among all children of the parent, or -1 when there is no parent or the
   * element is not among them.
   */
  public static int findParameterIndex(@NotNull PsiElement parameter) {
    PsiElement parameterList = parameter.getParent();
    if (parameterList != null) {
      PsiElement[] children = parameterList.getChildren();
      for (int i = 0; i < children.length; ++i) {
        if (parameter == children[i]) return i;
      }
    }
    return -1;
  }

  /**
   * True when the element's parent, after removing parentheses, is a return statement in a
   * function whose declared return type is callable.
   */
  public static boolean isReturnedAsCallable(@NotNull PsiElement element) {
    PhpReturn phpReturn = ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(element.getParent()), PhpReturn.class);
    if (phpReturn == null) {
      return false;
    }
    Function function = ObjectUtils.tryCast(PhpPsiUtil.getScopeHolder(phpReturn), Function.class);
    if (function == null || function.getTypeDeclaration() == null) {
      return false;
    }
    return PhpCallbackFunctionUtil.isCallable(function.getTypeDeclaration().getGlobalType());
  }

  /**
   * Climbs through strings, array values, arrays and hash elements until reaching a node whose
   * parent is a ParameterList. In f(['A', 'm']) the walk from 'A' passes the array value and stops
   * at the array, which is returned. An assignment used as an argument is returned instead of its
   * value; anything else gives null.
   */
  public static @Nullable PsiElement findImmediateParentParameter(@NotNull PsiElement element) {
    PsiElement parameter = element;
    while (parameter != null && isStringOrInArray(parameter) && !(parameter.getParent() instanceof ParameterList)) {
      parameter = parameter.getParent();
    }

    if (parameter == null) {
      return null;
    }

    PsiElement parent = parameter.getParent();
    if (parent instanceof ParameterList) {
      return parameter;
    }
    if (parent instanceof AssignmentExpression && parent.getParent() instanceof ParameterList) {
      return parent;
    }

    return null;
  }

  private static boolean isStringOrInArray(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      return true;
    }
    // These are the only node kinds the upward walk in findImmediateParentParameter may pass
    // through.
    return PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE) ||
           element instanceof ArrayCreationExpression ||
           element instanceof ArrayHashElement;
  }
}
