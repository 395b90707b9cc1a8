/*
 * Supplies parameter hints for PHP function and method calls, `new` expressions and attributes.
 * findElementForParameterInfo finds the nearest owner whose parentheses enclose the caret and
 * resolves its callee or class into the candidate list. On each caret move, updateParameterInfo
 * recomputes the highlighted argument index, preferring a named argument's declared position, and
 * stores each declared parameter's global type under PARAM_TYPE_FROM_GIST. updateUI then renders
 * each candidate's signature with the current parameter highlighted, adds that parameter's doc
 * description through a placeholder, and keeps the last rendered string for tests.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.lang.ASTNode;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandlerWithTabActionSupport;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUIContextEx;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IntPair;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.PhpDocSource;
import com.jetbrains.php.lang.documentation.PhpDocumentationProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class PhpParameterInfoHandler implements ParameterInfoHandlerWithTabActionSupport<ParameterListOwner, PsiElementResolveResult, PhpPsiElement>, DumbAware {
  /**
   * Last string built by updateUI, overwritten on every call and read only through getText; it is
   * per-handler state, so it reflects whichever candidate was rendered last.
   */
  private String text;

  // marker in the hint text that the escape function replaces with the parameter's doc description
  private static final String DOC_TEXT_PLACEHOLDER = "#doc#";

  /**
   * updateParameterInfo stores each declared parameter's global type on that parameter's user data
   * under this key.
   */
  public static final Key<PhpType> PARAM_TYPE_FROM_GIST = Key.create("PhpParameterTypeFromGist");

  @Override
  public ParameterListOwner findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    // Null when the caret is not inside a call's parentheses; then neither branch below runs, an
    // empty item list is set and null is returned.
    ParameterListOwner place = findAnchorForParameterInfo(context);
    ResolveResult[] variants = ResolveResult.EMPTY_ARRAY;

    if (place instanceof PsiPolyVariantReference) {
      variants = ((PsiPolyVariantReference)place).multiResolve(true);
    }
    else if (place instanceof NewExpression || place instanceof PhpAttribute) {
      // For `new` and attributes the candidates are the classes the leading class reference
      // resolves to; updateUI later swaps each class for its constructor.
      PsiElement classReference = place.getFirstPsiChild();
      if (classReference instanceof ClassReference) {
        variants = ((ClassReference)classReference).multiResolve(true);
      }
    }
    context.setItemsToShow(variants);

    return place;
  }

  @Nullable
  public static ParameterListOwner findAnchorForParameterInfo(@NotNull ParameterInfoContext context) {
    return findAnchorElement(context.getOffset(), context.getFile());
  }

  @Override
  public ParameterListOwner findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    return findAnchorForParameterInfo(context);
  }

  @Override
  public PhpPsiElement @NotNull [] getActualParameters(@NotNull final ParameterListOwner owner) {
    PsiElement[] parameters = owner.getParameters();
    // Copies into a PhpPsiElement array so the result matches the declared element type; each
    // argument must be a PhpPsiElement or the copy throws ArrayStoreException.
    return Arrays.copyOf(parameters, parameters.length, PhpPsiElement[].class);
  }

  @NotNull
  public IElementType getActualParameterDelimiterType() {
    return PhpTokenTypes.opCOMMA;
  }

  @NotNull
  public IElementType getActualParametersRBraceType() {
    return PhpTokenTypes.chRPAREN;
  }

  @NotNull
  public Set<Class<?>> getArgumentListAllowedParentClasses() {
    //noinspection unchecked
    return ContainerUtil.newHashSet(PhpPsiElement.class);
  }

  @NotNull
  public Set<? extends Class<?>> getArgListStopSearchClasses() {
    // The search for an enclosing argument list stops at a Statement, so hints never come from a
    // call outside the current statement.
    return ContainerUtil.newHashSet(Statement.class);
  }

  @NotNull
  public Class<ParameterListOwner> getArgumentListClass() {
    return ParameterListOwner.class;
  }

  /**
   * True when the offset lies after this element's own '(' and at or before its ')'; for `f(a)`
   * with '(' at 1 and ')' at 3, offsets 2 and 3 qualify but 1 does not. With no ')' (an unfinished
   * call), any offset from '(' onward qualifies.
   */
  private static boolean isEmbraced(@Nullable final PhpPsiElement element, final int offset) {
    if (element == null) return false;
    final ASTNode node = element.getNode();
    if (node == null) return false;
    final ASTNode lbrace = node.findChildByType(PhpTokenTypes.chLPAREN);
    final ASTNode rbrace = node.findChildByType(PhpTokenTypes.chRPAREN);

    if (lbrace != null && rbrace != null) {
      return lbrace.getStartOffset() < offset && rbrace.getStartOffset() >= offset;
    }
    if (lbrace != null) {
      return lbrace.getStartOffset() <= offset;
    }

    return false;
  }

  @Nullable
  private static ParameterListOwner findAnchorElement(int offset, PsiFile file) {
    // Offset 0 has no character before the caret, so there is nothing to anchor to.
    if (offset <= 0) return null;

    if (file instanceof PhpFile) {
      final CharSequence chars = file.getViewProvider().getContents();
      if (offset > chars.length()) {
        offset = chars.length();
      }
      // Moves the offset to just after the last non-whitespace character before the caret; if only
      // whitespace precedes it, shiftBackward gives -1, the offset becomes 0 and the next check
      // returns null.
      offset = CharArrayUtil.shiftBackward(chars, offset - 1, " \t\n\r") + 1;
      if (offset <= 0) return null;
      // For `f(a, |` the offset lands on the comma itself, so the lookup finds the call owning
      // that comma rather than whatever follows it.
      if (chars.charAt(offset - 1) == ',') --offset;
      ParameterListOwner parametersOwner = PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterListOwner.class, false);
      if (parametersOwner == null) {
        return null;
      }
      if (isEmbraced(parametersOwner, offset)) return parametersOwner;

      // When the innermost owner's parentheses do not hold the offset (for example a bare nested
      // reference), the nearest ancestor owner that has its own '(' is tried instead.
      ParameterListOwner outerParameterListOwner = (ParameterListOwner)PhpPsiUtil.getParentByCondition(
        parametersOwner, element -> element instanceof ParameterListOwner && PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN) != null);
      if (isEmbraced(outerParameterListOwner, offset)) return outerParameterListOwner;
    }
    return null;
  }

  @Override
  public void showParameterInfo(@NotNull ParameterListOwner place, @NotNull CreateParameterInfoContext context) {
    // The hint is anchored at the start of the call expression.
    context.showHint(place, place.getTextRange().getStartOffset(), this);
  }

  @Override
  public void updateParameterInfo(@NotNull ParameterListOwner place, @NotNull UpdateParameterInfoContext context) {
    // The first update binds the hint to this owner; any later update for a different owner closes
    // the hint, so moving into another call dismisses it.
    PsiElement contextParameterOwner = context.getParameterOwner();
    if (contextParameterOwner == null) {
      context.setParameterOwner(place);
    }
    else if (!(contextParameterOwner instanceof PhpPsiElement) || !place.equals(contextParameterOwner)) {
      context.removeHint();
      return;
    }

    IElementType delimiter = getActualParameterDelimiterType();

    // Positional index from counting commas before the offset; each Function candidate below
    // overrides it, so the last function in the list decides the final index.
    int currIndex = getCurrentParameterIndex(place, getCurrentOffset(context), delimiter);
    context.setCurrentParameter(currIndex);

    final Object[] objects = context.getObjectsToView();
    for (int i = 0; i < objects.length; i++) {
      Object object = objects[i];
      PsiElementResolveResult resolveResult = (PsiElementResolveResult)object;
      PsiNamedElement namedElement = (PsiNamedElement)resolveResult.getElement();

      if (namedElement instanceof Function function) {
        // Lets a named argument such as `b: 1` highlight the declared parameter `$b` rather than
        // its positional slot.
        int index = getCurrentParameterIndexForPotentiallyNamedArgument(place, function, getCurrentOffset(context), delimiter);
        context.setCurrentParameter(index);

        for (Parameter parameter : function.getParameters()) {
          parameter.putUserData(PARAM_TYPE_FROM_GIST, parameter.getGlobalType());
        }
      }
      // Candidates whose element is no longer valid are greyed out instead of removed.
      if (!namedElement.isValid()) {
        context.setUIComponentEnabled(i, false);
      }
    }
  }

  /**
   * Skips spaces, tabs and newlines (not '\r') after the caret, so a caret just before whitespace
   * counts as being at the next token.
   */
  public static int getCurrentOffset(@NotNull UpdateParameterInfoContext context) {
    int offset = context.getOffset();
    return CharArrayUtil.shiftForward(context.getEditor().getDocument().getText(), offset, " \t\n");
  }

  /**
   * Example: for `function f($a, $b)` and call `f(b: 1)`, commas give index 0, argument 0 has name
   * `b`, which matches declared parameter 1, so 1 is returned. An unnamed argument, an index past
   * the last argument, or a name matching no parameter keeps the positional index.
   */
  private static int getCurrentParameterIndexForPotentiallyNamedArgument(PhpPsiElement place, Function function, int offset, IElementType delimeter) {
    final ParameterList list = getParameterList(place);
    if (list == null) {
      return ParameterInfoUtils.getCurrentParameterIndex(place.getNode(), offset, delimeter);
    }
    else {
      int index = ParameterInfoUtils.getCurrentParameterIndex(list.getNode(), offset, delimeter);
      PsiElement parameterFromFunctionCall = list.getParameter(index);
      if (parameterFromFunctionCall == null) return index;
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(parameterFromFunctionCall);
      if (nameIdentifier == null) return index;
      // a named argument selects the declared parameter with the same name
      int i = 0;
      for (Parameter parameter : function.getParameters()) {
        if (parameter != null && parameter.getName().equals(nameIdentifier.getText())) {
          return i;
        }
        i++;
      }
      return index;
    }
  }

  /**
   * A ClassReference is replaced by its parent first; only function references, `new` expressions
   * and attributes yield a list, and null makes callers count delimiters directly under the place
   * node.
   */
  private static ParameterList getParameterList(PhpPsiElement place) {
    if (place instanceof ClassReference) {
      place = (PhpPsiElement)place.getParent();
    }
    if (place instanceof FunctionReference ||
        place instanceof NewExpression ||
        place instanceof PhpAttribute) {
      return ((ParameterListOwner)place).getParameterList();
    }

    return null;
  }

  public static int getCurrentParameterIndex(PhpPsiElement place, int offset, IElementType delimiterType) {
    final ParameterList list = getParameterList(place);
    if (list != null) {
      return ParameterInfoUtils.getCurrentParameterIndex(list.getNode(), offset, delimiterType);
    }
    else {
      return ParameterInfoUtils.getCurrentParameterIndex(place.getNode(), offset, delimiterType);
    }
  }

  @Override
  public void updateUI(PsiElementResolveResult resolveResult, @NotNull ParameterInfoUIContext context) {
    final CodeInsightSettings settings = CodeInsightSettings.getInstance();
    PsiNamedElement element = (PsiNamedElement)resolveResult.getElement();
    // An invalidated candidate is disabled and its text is left unchanged.
    if (!element.isValid()) {
      context.setUIComponentEnabled(false);
      return;
    }

    final StringBuilder buffer = new StringBuilder();
    IntPair highlightRange = new IntPair(-1, -1);

    // Class candidates show their constructor's signature; a class without a constructor falls
    // through to "no parameters".
    if (element instanceof PhpClass) {
      Method constructor = ((PhpClass)element).getConstructor();
      if (constructor != null) {
        element = constructor;
      }
    }

    if (element instanceof Function function) {
      if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
        buffer.append(element.getName());
        buffer.append("(");
      }

      int currentParameter = context.getCurrentParameterIndex();
      // A negative index (caret before the first argument) is treated as the first parameter.
      if (currentParameter < 0) currentParameter = 0;

      final Parameter[] parameters = function.getParameters();
      highlightRange = appendParameterInfo(context, buffer, highlightRange, currentParameter, Arrays.asList(parameters), PhpParameterInfoHandler::getPresentation);

      if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
        buffer.append(")");
        PhpType returnType = function.getType();
        // Appends ": <type>" after the closing parenthesis; formatType prints the global type and
        // does nothing in dumb mode.
        if (!returnType.isEmpty()) formatType(buffer, function);
      }

      // Docs appear only when the index names a declared parameter, so an argument past the last
      // parameter gets no description.
      if (currentParameter < parameters.length) {
        Parameter parameter = parameters[currentParameter];
        appendPhpDoc(buffer, PhpDocumentationProvider.getDocSourceFor(parameter, element), context);
      }
    }
    else if (element instanceof PhpClass) {
      buffer.append("no parameters");
    }
    else if (element instanceof Variable) {
    }

    text = buffer.toString();

    // A range of (-1, -1) is passed when no parameter was highlighted.
    context.setupUIComponentPresentation(text, highlightRange.first, highlightRange.second, false, false, false, context.getDefaultParameterColor());
  }

  /**
   * Appends each item's presentation separated by ", " and returns the buffer offsets where the
   * highlighted item starts and ends. Example: for `($a, ...$rest)` with current index 3, j=1 is
   * the last item, is variadic and 3 >= 2, so "...$rest" is highlighted. At most one item
   * qualifies, because an index at or past the item count matches no j directly. A disabled UI
   * component highlights nothing.
   */
  public static <T> IntPair appendParameterInfo(@NotNull ParameterInfoUIContext context,
                                                final StringBuilder buffer,
                                                IntPair highlightRange,
                                                int currentParameter,
                                                final List<T> parameters,
                                                java.util.function.Function<T, String> presentation) {
    final int numParams = parameters.size();
    if (numParams > 0) {
      for(int j = 0; j < numParams; ++j){
        T t = parameters.get(j);

        // a trailing variadic parameter stays highlighted for any argument past it
        boolean highlight = context.isUIComponentEnabled() && (j == currentParameter || j == numParams-1 && t instanceof Parameter && ((Parameter)t).isVariadic() && currentParameter >= numParams);

        if(highlight){
          highlightRange = new IntPair(buffer.length(), highlightRange.second);
        }
        buffer.append(presentation.apply(t));
        if(highlight){
          highlightRange = new IntPair(highlightRange.first, buffer.length());
        }

        if (j < numParams - 1) buffer.append(", ");
      }
    }
    else {
      buffer.append("no parameters");
    }
    return highlightRange;
  }

  @NotNull
  private static String getPresentation(Parameter param) {
    return PhpPresentationUtil.getParameterPresentation(param, PhpPresentationUtil.getParameterTypesStrings(param));
  }

  private static void appendPhpDoc(@NotNull StringBuilder buffer, @Nullable PhpDocSource source, @NotNull ParameterInfoUIContext context) {
    if (context instanceof ParameterInfoUIContextEx && source != null) {
      // Descriptions are cut to about 200 characters and prefixed with `<p>` unless they already
      // start with it.
      String str = StringUtil.trimLog(source.getDescription(), 200);

      if (StringUtil.isNotEmpty(str)) {
        final String docString = str.startsWith("<p>") ? str : "<p>" + str;
        ((ParameterInfoUIContextEx)context).setEscapeFunction(text -> StringUtil.replace(text, DOC_TEXT_PLACEHOLDER, docString));
        assert buffer.indexOf(DOC_TEXT_PLACEHOLDER) < 0 : buffer.toString();
        buffer.append(DOC_TEXT_PLACEHOLDER);
      }
    }
  }

  private static void formatType(@NotNull StringBuilder builder, @NotNull PhpNamedElement e) {
    // In dumb mode the global type is not computed and nothing is appended.
    if (DumbService.getInstance(e.getProject()).isDumb()) return;

    final PhpType phpType = e.getGlobalType();

    if (!phpType.isEmpty()) {
      builder.append(": ");
      // The type string is written relative to the root namespace `\`.
      builder.append(phpType.toStringRelativized("\\"));
    }

  }

  @TestOnly
  public String getText() {
    return text;
  }
}
