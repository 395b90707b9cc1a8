/*
 * Rebuilds a function's PHPDoc comment so that its @param, @return and @throws tags agree with the
 * function's current signature, and returns a new comment element created from text instead of
 * editing the original. The constructor resolves the owning function and its use-operator scope
 * once. constructUpdatedComment first gathers the existing parameter, return and throws
 * descriptions. It then copies the rest of the comment text into the shared myTemplate builder,
 * skipping the old tag blocks, and at one anchor emits the regenerated tags in the order the
 * comment generator's anchor list gives. Kept descriptions stay attached to the parameter or
 * exception type they documented, and parameters with no tag get a fresh one.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionDocCommentUpdater {
  /**
   * Element types that mark where generated tags go: the first such child found in the comment
   * decides the insertion point, and the closing token serves when no tag of these kinds exists.
   */
  private static final TokenSet PARAM_RETURN_THROWS_END =
      TokenSet.create(PhpDocStubElementTypes.phpDocParam, PhpDocStubElementTypes.phpDocReturn, PhpDocStubElementTypes.phpDocThrows,
                      PhpDocTokenTypes.DOC_COMMENT_END);
  private final PhpDocComment myOriginal;
  private final Project myProject;
  private final boolean myUpdateExceptions;
  /**
   * Null when the comment's owner is not a function; constructUpdatedComment then returns null
   * before any other method runs.
   */
  private final Function myFunction;
  /**
   * Scope used to present type names in generated tags; it is set only when a function owns the
   * comment.
   */
  private PhpPsiElement myUseOperatorScope;
  /**
   * Accumulates the whole new comment text. Both the main walk and addParametersAndReturnTag
   * append to it, so the walk's order decides where the generated tags land. Each instance serves
   * one call to constructUpdatedComment, since the builder is not cleared there.
   */
  private final StringBuilder myTemplate;

  public PhpFunctionDocCommentUpdater(@NotNull Project project, @NotNull PhpDocComment original) {
    // By default, @throws tags are updated from an analysis of what the function throws.
    this(project, original, true);
  }

  public PhpFunctionDocCommentUpdater(@NotNull Project project,
                                      @NotNull PhpDocComment original,
                                      boolean updateExceptions) {
    myTemplate = new StringBuilder();
    myOriginal = original;
    myProject = project;
    myUpdateExceptions = updateExceptions;
    PsiElement owner = original.getOwner();
    myFunction = owner instanceof Function ? ((Function)owner) : null;
    if (myFunction != null) {
      myUseOperatorScope = PhpCodeInsightUtil.findScopeForUseOperator(myFunction);
    }
  }

  @Nullable
  public PhpDocComment constructUpdatedComment() {
    if (myFunction == null) return null;

    PsiElement paramPlace = findParameterPlace();
    //no place for params found
    if (paramPlace == null) {
      paramPlace = myOriginal.getFirstPsiChild();
      assert paramPlace != null;
    }
    // Existing descriptions are collected before the walk, because the walk drops the old tag text
    // and the generated tags must reuse it.
    Map<Parameter, String> paramDocMap = collectExistingParamDoc();
    String returnDoc = collectExistingReturnDoc();
    Map<String, String> throwsDocMap = collectThrowsDoc();

    PsiElement nextChild = myOriginal.getFirstChild();
    boolean skipTag = false;

    while (nextChild != null) {
      // A tag that starts a line, or the comment end, closes the block of a skipped tag. This
      // check runs before the tag test below, so a run of consecutive old tags stays skipped.
      if (isMultilineTagEnd(nextChild)) {
        skipTag = false;
      }
      // @global tags share the param tag class, but they are kept in place and not regenerated.
      if (nextChild instanceof PhpDocParamTag && !((PhpDocParamTag)nextChild).getName().equals("@global") ||
          PhpPsiUtil.isOfType(nextChild, PhpDocStubElementTypes.phpDocReturn, PhpDocStubElementTypes.phpDocThrows)) {
        //it is old @param, @return or @throws tag, skip it's text
        skipTag = true;
      }
      else if (PhpPsiUtil.isOfType(nextChild, PhpDocTokenTypes.DOC_COMMENT_END)) {
        // Before the closing token, a trailing blank asterisk line is removed and the last text
        // line is terminated, so the closing marker sits on its own line.
        truncateEmptyLine(myTemplate);
        ensurePrevLineTerminated();
      }
      if (!skipTag) {
        myTemplate.append(nextChild.getText());
      }
      // The anchor's own text is appended first, so the generated tags, each beginning with a
      // newline, follow it.
      if (nextChild == paramPlace) {
        //found place to insert params, returns, throws
        addParametersAndReturnTag(paramDocMap, throwsDocMap, returnDoc);
      }
      nextChild = nextChild.getNextSibling();
    }
    return PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, myTemplate.toString());
  }

  private String collectExistingReturnDoc() {
    PhpDocReturnTag returnTag = myOriginal.getReturnTag();
    if (returnTag != null) {
      StringBuilder builder = new StringBuilder();
      if (PhpDocSignatureInspection.returnTypesMatch(returnTag, myFunction) ||
          myFunction.getDeclaredType().isEmpty() && !returnTag.getType().isEmpty()) {
        builder.append("* ").append(returnTag.getText());
      }
      else {
        builder.append("* @return ").append(getRetTypeString()).append(' ');
        appendValue(builder, returnTag.getTagValue());
      }
      PsiElement next = returnTag.getNextSibling();
      while (next != null && !isMultilineTagEnd(next)) {
        builder.append(next.getText());
        next = next.getNextSibling();
      }
      truncateEmptyLine(builder);
      return builder.toString();
    }
    return null;
  }

  private Map<String, String> collectThrowsDoc() {
    Map<String, String> throwsDocMap = new LinkedHashMap<>();
    PsiElement child = myOriginal.getFirstChild();
    while (child != null) {
      if (child instanceof PhpDocThrowsTag) {
        PsiElement throwsChild = child.getFirstChild();
        while (throwsChild != null) {
          if (throwsChild instanceof PhpDocType) {
            PhpType throwsType = ((PhpDocType)throwsChild).getType();
            // Each type is presented relative to the use-operator scope of the tag itself, not of
            // the function.
            PhpPsiElement ns = PhpCodeInsightUtil.findScopeForUseOperator(throwsChild);
            String typeText = PhpDocUtil.getTypePresentation(myProject, throwsType, ns);
            throwsDocMap.put(typeText, ((PhpDocTag)child).getTagValue());
          }
          throwsChild = throwsChild.getNextSibling();
        }
      }
      child = child.getNextSibling();
    }

    return throwsDocMap;
  }

  /**
   * Drops a dangling blank comment line at the end of a builder. If the builder does not end with
   * a newline and is not just the opening marker, whitespace is trimmed, then one final asterisk
   * and the whitespace before it are removed. For example, 'foo\n * ' becomes 'foo', while 'foo\n'
   * is left unchanged. Leading whitespace of the whole builder is trimmed too.
   */
  private static void truncateEmptyLine(StringBuilder template) {
    if (!StringUtil.endsWithChar(template, '\n') && !StringUtil.equals(template, "/**")) {
      String templateString = template.toString().trim();
      if (templateString.endsWith("*")) {
        templateString = templateString.substring(0, templateString.length() - 1).trim();
      }
      template.setLength(0);
      template.append(templateString);
    }
  }

  private Map<Parameter, String> collectExistingParamDoc() {
    Map<Parameter, String> paramDocMap = new HashMap<>();
    PsiElement nextChild = myOriginal.getFirstChild();
    ParameterMatchInfo currParamMatchInfo = null;
    StringBuilder paramDocBuilder = new StringBuilder();
    while (nextChild != null) {
      // The flush runs before the tag test, so a @param that starts a line first closes the
      // previous entry.
      if (currParamMatchInfo != null && isMultilineTagEnd(nextChild)) {
        truncateEmptyLine(paramDocBuilder);
        addParamToMap(paramDocMap, currParamMatchInfo, paramDocBuilder.toString());
        currParamMatchInfo = null;
        paramDocBuilder = new StringBuilder();
      }
      if (nextChild instanceof PhpDocParamTag) {
        PhpDocParamTag docParamTag = (PhpDocParamTag)nextChild;
        currParamMatchInfo = getMatchingParameter(docParamTag);
        if (currParamMatchInfo != null) {
          paramDocBuilder.append("* ");
          if (PhpDocSignatureInspection.typesMatch(currParamMatchInfo.getParameter(), docParamTag, docParamTag.getType())) {
            paramDocBuilder.append(nextChild.getText());
          }
          else {
            paramDocBuilder.append("@param ");
            PhpType parameterType = PhpDocUtil.getParameterType(currParamMatchInfo.myParameter);
            appendParamInfo(paramDocBuilder, currParamMatchInfo.myParameter, parameterType);
            appendValue(paramDocBuilder, PhpDocUtil.getParamTagValue(docParamTag, myFunction));
            paramDocBuilder.append('\n');
          }
        }
      }
      else if (currParamMatchInfo != null) {
        paramDocBuilder.append(nextChild.getText());
      }
      nextChild = nextChild.getNextSibling();
    }

    // Flushes the last entry when the children ran out without a closing token.
    if (currParamMatchInfo != null) {
      truncateEmptyLine(paramDocBuilder);
      addParamToMap(paramDocMap, currParamMatchInfo, paramDocBuilder.toString());
    }
    return paramDocMap;
  }

  /**
   * A match by name replaces any earlier entry, so when two tags name one parameter the later one
   * wins. A type-only match fills a parameter only if no earlier tag documented it.
   */
  private static void addParamToMap(Map<Parameter, String> paramMap, ParameterMatchInfo parameterMatchInfo, String paramDoc) {
    if (paramMap.containsKey(parameterMatchInfo.myParameter) && !parameterMatchInfo.isMatchedByName()) {
      //we've already added param doc, but current is not matched by name and we do not want to overwrite it
      return;
    }
    paramMap.put(parameterMatchInfo.getParameter(), paramDoc);
  }


  /**
   * True for null, the closing token, or a tag that starts a line, that is, anything ending the
   * continuation text of the previous tag; inline tags inside a description do not count.
   */
  private static boolean isMultilineTagEnd(PsiElement element) {
    return (element == null || PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_COMMENT_END) || isNonInlineTag(element));
  }

  /**
   * A tag counts as starting a line when its previous sibling, after skipping one whitespace
   * element, is a leading asterisk.
   */
  private static boolean isNonInlineTag(@NotNull PsiElement element) {
    if (element instanceof PhpDocTag) {
      PsiElement prev = element.getPrevSibling();
      if (prev instanceof PsiWhiteSpace) {
        prev = prev.getPrevSibling();
      }
      return PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_LEADING_ASTERISK);
    }
    return false;
  }

  /**
   * Appends a newline unless the text after the last newline is blank, so the closing token that
   * follows starts its own line.
   */
  private void ensurePrevLineTerminated() {
    int lastLFPos = myTemplate.lastIndexOf("\n");
    String lineStart = lastLFPos > 0 ? myTemplate.substring(lastLFPos) : myTemplate.toString();
    if (!lineStart.trim().isEmpty()) {
      myTemplate.append('\n');
    }
  }

  private void appendParamInfo(StringBuilder template, Parameter param, PhpType paramType) {
    boolean isVariadic = param.isVariadic();
    String typeString = PhpDocUtil.getTypePresentation(myProject, isVariadic ? paramType.unpluralize() : paramType,
                                                       myUseOperatorScope, param.getTypeDeclaration());
    if (!typeString.isEmpty()) {
      template.append(typeString);
      if (!PhpType.intersects(paramType, PhpType.NULL)
          && PhpLangUtil.isNull(param.getDefaultValue())) {
        template.append("|null");
      }
      template.append(' ');
    }
    if (isVariadic) {
      template.append("...");
    }
    template.append('$').append(param.getName()).append(' ');
  }

  /**
   * Appends only the first line of a description, or just a newline when it is empty. A newline at
   * index 0 is not treated as a line end, so the whole value is appended in that case.
   */
  private static void appendValue(StringBuilder template, String value) {
    if (value.isEmpty()) {
      template.append('\n');
    }
    else {
      int eolPos = value.indexOf('\n');
      template.append(value, 0, eolPos > 0 ? eolPos : value.length());
    }
  }

  /**
   * Pairs a matched parameter with whether it was matched by name; addParamToMap reads the flag to
   * decide whether the entry may overwrite an earlier one.
   */
  private static final class ParameterMatchInfo {
    private final Parameter myParameter;
    private final boolean isMatchedByName;

    private ParameterMatchInfo(Parameter parameter, boolean isMatchedByName) {
      this.isMatchedByName = isMatchedByName;
      myParameter = parameter;
    }

    public boolean isMatchedByName() {
      return isMatchedByName;
    }

    public Parameter getParameter() {
      return myParameter;
    }
  }

  @Nullable
  private ParameterMatchInfo getMatchingParameter(PhpDocParamTag paramTag) {
    String docParamName = PhpDocUtil.getParamName(paramTag, myFunction);
    PhpType docParamType = PhpDocUtil.getParamType(paramTag, myFunction);
    // contains parameter that was matched only by type
    Parameter paramMatchedByType = null;
    // how much times parameter was matched by type
    int typeMatches = 0;
    for (Parameter param : myFunction.getParameters()) {
      if (param.getName().equals(docParamName)) {
        return new ParameterMatchInfo(param, true);
      }
      if (docParamName == null && PhpDocSignatureInspection.typesMatch(paramTag.getProject(), docParamType, PhpDocUtil.getParameterType(param))) {
        paramMatchedByType = param;
        typeMatches++;
      }
    }
    if (paramMatchedByType != null && typeMatches == 1) {
      // we have found type match and it's unique - it is ours tag
      return new ParameterMatchInfo(paramMatchedByType, false);
    }

    return null;
  }

  //find specific place inside @doc.comment to insert @return, @throws and @params
  @Nullable
  private PsiElement findParameterPlace() {
    // Starting from the first @param, @return, @throws or closing token, steps back over
    // whitespace, the line's leading asterisk and the whitespace before it, so the anchor is the
    // last element of the preceding line.
    PsiElement place = PhpPsiUtil.getChildOfType(myOriginal, PARAM_RETURN_THROWS_END);
    if (place != null) {
      place = place.getPrevSibling();
      if (place instanceof PsiWhiteSpace) {
        place = place.getPrevSibling();
      }
      if (PhpPsiUtil.isOfType(place, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
        place = place.getPrevSibling();
      }
      if (place instanceof PsiWhiteSpace) {
        place = place.getPrevSibling();
      }
    }
    return place;
  }

  /**
   * Appends regenerated tags for each anchor, in the order PhpDocCommentGenerator lists them for
   * this function.
   */
  private void addParametersAndReturnTag(Map<Parameter, String> paramDocMap, Map<String, String> throwsDocMap,
                                         @Nullable String returnDoc) {
    StringBuilder template = myTemplate;
    for (PhpDocCommentGenerator.AnchorInfo anchorInfo : PhpDocCommentGenerator.getAnchorInfoList(myFunction)) {
      if ("@param".equals(anchorInfo.tagName)) {
        // Parameters come in declaration order, so the tag order follows the signature whatever
        // the old comment's order was; parameters with no existing doc get a fresh tag without a
        // description.
        for (Parameter parameter : myFunction.getParameters()) {
          if (paramDocMap.containsKey(parameter)) {
            template.append('\n').append(paramDocMap.get(parameter));
          }
          else {
            // When a @param already appears in the text, the trailing space left by
            // appendParamInfo on the previous line is trimmed before the new line starts.
            if (StringUtil.contains(template, "@param")) {
              truncateEmptyLine(template);
            }
            template.append("\n* @param ");
            PhpType type = PhpDocUtil.getParameterType(parameter);
            appendParamInfo(template, parameter, type);
          }
        }
      }
      else if ("@throws".equals(anchorInfo.tagName)) {
        // With exception updating on, the list comes from analysing what the function throws, and
        // old tags for exceptions not in that list are dropped. Otherwise only the existing
        // @throws types are rewritten.
        Set<String> exceptionNames = myUpdateExceptions
                                     ? PhpThrownExceptionsAnalyzer.getDistinctExceptionNames(myFunction, myProject)
                                     : throwsDocMap.keySet();
        for (String typeKey : exceptionNames) {
          template.append("\n* @throws ").append(typeKey);
          if (throwsDocMap.containsKey(typeKey)) {
            // Multi-line descriptions keep their lines, each later line continued after an
            // asterisk: 'a\nb' is written as ' a' then '\n*b'.
            String[] lines = throwsDocMap.get(typeKey).split("\n");
            for (int lineNum = 0; lineNum < lines.length; lineNum++) {
              template.append(lineNum > 0 ? "\n*" : " ");
              template.append(lines[lineNum]);
            }
          }
        }
      }
      else if ("@return".equals(anchorInfo.tagName)) {
        final PsiElement returnTagElement = PhpPsiUtil.getChildByCondition(myOriginal, PhpDocReturnTag.INSTANCEOF);
        final PhpDocReturnTag returnTag =
          (returnTagElement instanceof PhpDocReturnTag) ? (PhpDocReturnTag)returnTagElement : null;
        final PhpType returnType = PhpDocUtil.getReturnType(myFunction);
        // A @return tag is emitted when the return type is non-empty and not void, or when the
        // comment already had one; it is never emitted for constructors.
        final boolean needsRetTag = ((!returnType.isEmpty() && !PhpType.VOID.equals(returnType)) || returnTag != null) &&
                                    (!(myFunction instanceof Method) || ((Method)myFunction).getMethodType(false) != Method.MethodType.CONSTRUCTOR);
        if (needsRetTag) {
          if (returnDoc != null) {
            template.append("\n").append(returnDoc);
          }
          else {
            template.append("\n* @return ").append(getRetTypeString());
          }
        }
      }
    }
  }

  /**
   * Presents the function's return type within the use-operator scope; the result is empty when no
   * function owns the comment.
   */
  @NotNull
  private String getRetTypeString() {
    if (myFunction != null) {
      PhpType type = PhpDocUtil.getReturnType(myFunction);
      return PhpDocUtil.getTypePresentation(myProject, type, myUseOperatorScope, myFunction.getTypeDeclaration());
    }
    return "";
  }
}
