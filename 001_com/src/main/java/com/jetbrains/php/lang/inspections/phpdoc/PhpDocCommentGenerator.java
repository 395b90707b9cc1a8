/*
 * Builds PHPDoc comment blocks for PHP PSI elements and places the caret in them afterwards.
 * getInstance picks a nested generator by element kind, and each generator names a file template
 * and fills its properties from the element. getTemplateAttributes merges the manager's default
 * properties, the trimmed namespace and the subclass attributes, and caller-supplied attributes
 * are applied last so they override all of them. constructDocComment parses the rendered text into
 * a PhpDocComment. A rendered "${CARET}" marker is later found by tryMoveCaretOnMarker, which
 * moves the caret to the first marker and deletes every marker. A static template manager
 * override, when set, replaces the per-project lookup for every generator except the constructor
 * one.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base whose only constructor is private, so the nested generators below are its only
 * subclasses; getInstance is the way to obtain one.
 */
public abstract class PhpDocCommentGenerator {

  protected final Project myProject;
  /**
   * Stays null when the element is not a PhpNamedElement; getTemplateAttributes then sets no
   * NAMESPACE property.
   */
  protected final String myNamespace;

  /**
   * Property keys that templates reference; getAnchorInfoList also searches raw template text for
   * the PARAM_DOC, TYPE_HINT and THROWS_DOC names.
   */
  public static final String TYPE_HINT_ATTR = "TYPE_HINT";
  public static final String NAME_ATTR = "NAME";
  public static final String STATIC_ATTR = "STATIC";
  public static final String CLASS_NAME_ATTR = "CLASS_NAME";
  public static final String NAMESPACE_ATTR = "NAMESPACE";
  public static final String PARAM_DOC_ATTR = "PARAM_DOC";
  public static final String THROWS_DOC_ATTR = "THROWS_DOC";
  public static final String CARET_ATTR = "CARET";
  @Deprecated(forRemoval = true)
  public static final String TYPE_TAG = "TYPE_TAG";
  public static final String DATE = "DATE";
  public static final String TIME = "TIME";
  /**
   * Eight characters long; collectCaretMarkers finds this exact text and tryMoveCaretOnMarker
   * deletes it.
   */
  private static final String CARET_MARKER = "${CARET}";

  /**
   * Static and shared by every generator; while null, each lookup goes through the project's own
   * FileTemplateManager.
   */
  private static FileTemplateManager ourTemplateManager;

  public static final String CLASS_TEMPLATE_NAME = "PHP Class Doc Comment";
  public static final String INTERFACE_TEMPLATE_NAME = "PHP Interface Doc Comment";
  public static final String TRAIT_TEMPLATE_NAME = "PHP Trait Doc Comment";
  public static final String FUNCTION_TEMPLATE_NAME = "PHP Function Doc Comment";
  public static final String FIELD_TEMPLATE_NAME = "PHP Property Doc Comment";

  /**
   * Uses the rendered template unless it is missing or empty, otherwise appends a bare block;
   * subclasses may bypass this entirely.
   */
  protected void generateContent(StringBuilder doc, Map<String, String> additionalAttributes) {
    if (hasTemplate()) {
      String docText = getTemplate(additionalAttributes);
      if ((docText != null) && !isEmptyDoc(docText)) {
        docText = docText.replaceAll("(\\s*\\n)+", "\n");
        doc.append(docText);
        return;
      }
    }
    // Fallback block with a single empty " *" line, used when there is no template or the template
    // rendered to nothing.
    doc.append("/**\n")
      .append(" *\n") // NON-NLS
      .append(" */");
  }

  private static boolean isEmptyDoc(@NotNull String docText) {
    final String textToCheck = docText.trim();
    return textToCheck.isEmpty() || textToCheck.matches("/\\*[\\*\\s]*/");
  }

  private PhpDocCommentGenerator(PsiElement element) {
    myProject = element.getProject();
    myNamespace = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getNamespaceName() : null;
  }

  /**
   * Currently goes by template, implying this comment block is created for a newly added element (field/method)
   */
  @Nullable
  public static PhpDocComment constructDocComment(@NotNull Project project, @Nullable PsiElement element, boolean insertCaret) {
    // Mutable map because the CARET entry is only added when insertCaret is set.
    final Map<String, String> additionalAttributes = new HashMap<>();
    if (insertCaret) {
      // The CARET attribute is rendered as the literal "${CARET}" marker, so the template keeps the
      // caret position through this entry.
      additionalAttributes.put(CARET_ATTR, CARET_MARKER);
    }
    return constructDocComment(project, element, additionalAttributes);
  }

  public static Collection<AnchorInfo> getAnchorInfoList(@NotNull PsiElement element) {

    String templateText = PhpDocCommentGenerator.getTemplateText(element);
    List<AnchorInfo> result = new ArrayList<>();
    if (templateText != null) {
      result.add(new AnchorInfo("@param", templateText.indexOf(PARAM_DOC_ATTR)));
      result.add(new AnchorInfo("@return", templateText.indexOf(TYPE_HINT_ATTR)));
      result.add(new AnchorInfo("@throws", templateText.indexOf(THROWS_DOC_ATTR)));
    }
    Collections.sort(result, (o1, o2) -> {
      if (o1.templateOffset < 0) {
        return 1;
      }
      if (o2.templateOffset < 0) {
        return -1;
      }
      return o1.templateOffset - o2.templateOffset;
    });
    return result;
  }

  public static boolean tryMoveCaretOnMarker(@NotNull Editor editor, @NotNull TextRange docRange) {
    return tryMoveCaretOnMarker(editor, docRange, Collections.emptySet());
  }

  public static boolean tryMoveCaretOnMarker(@NotNull Editor editor, @NotNull TextRange docRange, @NotNull Collection<? extends RangeMarker> ignored) {
    return tryMoveCaretOnMarker(editor, docRange, CARET_MARKER, ignored);
  }

  /**
   * Markers whose start offset equals a start offset in ignored are skipped. Returns false without
   * touching the document when none remain.
   */
  public static boolean tryMoveCaretOnMarker(@NotNull Editor editor, @NotNull TextRange docRange, String caretMarker, @NotNull Collection<? extends RangeMarker> ignored) {
    Document document = editor.getDocument();
    Set<Integer> ignoredOffsets = StreamEx.of(ignored).map(RangeMarker::getStartOffset).toSet();
    List<RangeMarker> markers = ContainerUtil.filter(collectCaretMarkers(document, caretMarker, docRange), marker -> !ignoredOffsets.contains(marker.getStartOffset()));
    if (markers.isEmpty()) {
      return false;
    }
    // Markers are collected left to right, so the caret goes to the earliest one.
    editor.getCaretModel().moveToOffset(markers.get(0).getStartOffset());
    // Range markers track edits, so each later marker still covers its own text after the earlier
    // deletions.
    markers.forEach(caretMarker1 -> document
      .deleteString(caretMarker1.getStartOffset(), caretMarker1.getEndOffset()));

    Project project = editor.getProject();
    if (project != null) {
      // Commits so the PSI matches the document after the markers were removed.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    }
    return true;
  }

  @NotNull
  public static List<RangeMarker> collectCaretMarkers(@NotNull Document document,
                                                      @NotNull TextRange docRange) {
    return collectCaretMarkers(document, CARET_MARKER, docRange);
  }

  @NotNull
  public static List<RangeMarker> collectCaretMarkers(@NotNull Document document,
                                                      String caretMarker,
                                                      @NotNull TextRange docRange) {
    // Returns an empty list when docRange is not a valid range inside the document.
    List<RangeMarker> result = new SmartList<>();
    if ((docRange.getStartOffset() >= 0) && (docRange.getEndOffset() <= document.getTextLength())
        && (docRange.getStartOffset() <= docRange.getEndOffset())) {
      String content = document.getText(docRange);
      // Checks every start position, so overlapping matches are reported too.
      for (int i = 0; i <= content.length() - caretMarker.length(); i++) {
        if (StringUtil.startsWith(content, i, caretMarker)) {
          // Offsets found in the extracted text are shifted back to document offsets; e.g. a match
          // at 5 in a range starting at 100 becomes 105..113.
          result.add(document.createRangeMarker(new TextRange(i, i + caretMarker.length()).shiftRight(docRange.getStartOffset())));
        }
      }
    }
    return result;
  }

  @Nullable
  public static String getTemplateText(@NotNull PsiElement element) {
    PhpDocCommentGenerator generator = getInstance(element);
    FileTemplate template = generator.geFileTemplate();
    if (template != null) {
      return template.getText();
    }
    return null;
  }

  public static boolean isTemplateNullOrEmpty(PsiElement element) {
    // Renders with the generator's own attributes but no extra ones; true when there is no
    // template or it renders to an empty string.
    return StringUtil.isEmpty(getInstance(element).getTemplate(Collections.emptyMap()));
  }

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull Project project,
                                                  @Nullable PsiElement element,
                                                  @Nullable Map<String, String> additionalAttributes) {
    // Null or invalid elements yield null instead of a comment.
    if ((element == null) || !element.isValid()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // Prefixes an opening tag so the factory parses the generated text as PHP source.
    sb.append("<?php\n"); // NON-NLS

    PhpDocCommentGenerator generator = getInstance(element);
    generator.generateContent(sb, additionalAttributes);
    PhpDocComment comment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, sb.toString());
    if (comment == null) {
      // If the rendered text does not parse into a doc comment, the bare block is parsed instead.
      comment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "/**\n *\n */");
    }
    return comment;
  }

  /**
   * This method actually returns some generator for an element, to get actual template for phpdoc use {@link #getTemplateText}
   */
  @NotNull
  public static PhpDocCommentGenerator getInstance(@NotNull PsiElement element) {
    // Class-constant checks come first, so constants, or elements directly inside a constant list,
    // get the default generator before any later kind check is reached.
    PsiElement parent = element.getParent();
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS) ||
        PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_CONSTANTS)) {
      return new DefaultDocCommentGenerator(element);
    }
    if (element instanceof PhpClass) {
      return new ClassDocCommentGenerator((PhpClass)element);
    }
    // Must precede the Function check: MethodDocCommentGenerator hands a Method to the
    // FunctionDocCommentGenerator constructor, so every Method is also a Function.
    if (element instanceof Method) {
      if (((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        return new ConstructorDocCommentGenerator((Method)element);
      }
      else {
        return new MethodDocCommentGenerator((Method)element);
      }
    }
    if (element instanceof Function) {
      return new FunctionDocCommentGenerator((Function)element);
    }
    if (element instanceof Field) {
      return new FieldDocCommentGenerator((Field)element);
    }
    // A field list is documented through its first field only; an empty list falls through to the
    // default generator.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS)) {
      List<Field> fieldList = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (!fieldList.isEmpty()) {
        return new FieldDocCommentGenerator(fieldList.get(0));
      }
    }
    return new DefaultDocCommentGenerator(element);
  }

  @Nullable
  private String getTemplate(Map<String, String> additionalAttributes) {
    FileTemplate fileTemplate = geFileTemplate();
    if (fileTemplate == null) {
      return null;
    }
    String template;
    try {
      Properties props = getTemplateAttributes();
      if (additionalAttributes != null) {
        // Applied after the generator's own attributes, so caller entries such as CARET win on
        // duplicate keys.
        additionalAttributes.forEach((name, value) -> {
          props.setProperty(name, value);
        });
      }
      template = fileTemplate.getText(props);
    }
    catch (IOException e) {
      // If rendering fails with an IOException, the raw template text is used with no
      // substitution.
      template = fileTemplate.getText();
    }
    return template;
  }

  @Nullable
  protected FileTemplate geFileTemplate() {
    String patternName = getTemplateName();
    if (patternName == null) {
      return null;
    }
    return ourTemplateManager == null ? FileTemplateManager.getInstance(myProject).getPattern(patternName)
                                      : ourTemplateManager.getPattern(patternName);
  }

  private Properties getTemplateAttributes() {
    FileTemplateManager manager = FileTemplateManager.getInstance(myProject);
    Properties defaultProperties = manager.getDefaultProperties();

    // Skips null, empty and the root "\\" namespace; otherwise strips one leading and one trailing
    // backslash, e.g. "\\App\\Models\\" becomes "App\\Models".
    if (myNamespace != null && !myNamespace.isEmpty() && !"\\".equals(myNamespace)) {
      String namespace = myNamespace;
      namespace = StringUtil.trimStart(namespace, "\\");
      namespace = StringUtil.trimEnd(namespace, "\\");
      defaultProperties.setProperty(NAMESPACE_ATTR, namespace);
    }

    // Subclass attributes are set after NAMESPACE, so a subclass could replace it.
    setTemplateAttributes(defaultProperties);

    return defaultProperties;
  }

  /**
   * Hook for subclasses; the base adds nothing.
   */
  protected void setTemplateAttributes(Properties defaultProperties) {
  }

  @Nullable
  protected String getTemplateName() {
    return null;
  }

  public final boolean hasTemplate() {
    return getTemplateName() != null;
  }

  /**
   * Affects every generator through the static field; passing null restores the per-project
   * lookup.
   */
  public static void setTemplateManager(@Nullable FileTemplateManager templateManager) {
    ourTemplateManager = templateManager;
  }

  @Nullable
  private static String getGlobalPreservingPolymorphicType(String type, @NotNull PsiElement context) {
    if (context instanceof Method) {
      if (PhpTypeSignatureKey.SELF_CLASS.isSigned(type)) {
        return "self";
      }
      else if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(type)) {
        return ((Method)context).isStatic() ? "static" : "$this";
      }
      else {
        return type;
      }
    }
    return type;
  }

  @NotNull
  public static PhpType globalPreserving$This(@NotNull PhpType type, @NotNull PsiElement context) {
    final PhpType global = new PhpType();
    for (String t : type.getTypes()) {
      global.add(getGlobalPreservingPolymorphicType(t, context));
    }
    return global;
  }

  private static class ClassDocCommentGenerator extends PhpDocCommentGenerator {
    private final PhpClass myClass;

    ClassDocCommentGenerator(PhpClass phpClass) {
      super(phpClass);
      myClass = phpClass;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      // Interface is checked before trait, and anything else uses the class template.
      if (myClass.isInterface()) {
        return INTERFACE_TEMPLATE_NAME;
      }

      if (myClass.isTrait()) {
        return TRAIT_TEMPLATE_NAME;
      }

      return CLASS_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(Properties properties) {
      properties.setProperty(NAME_ATTR, myClass.getName());
    }
  }

  public static class FunctionDocCommentGenerator extends PhpDocCommentGenerator {
    private final Function myFunction;

    FunctionDocCommentGenerator(Function func) {
      super(func);
      myFunction = func;
    }

    /**
     * Uses declared parameter types and the scope where use statements resolve names.
     */
    public static void addParameters(@NotNull StringBuilder result, @NotNull Function function) {
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(function);
      addParameters(result, function, scope, Parameter::getDeclaredType);
    }

    /**
     * Doc methods use the resolved parameter type and resolve names against their containing
     * class.
     */
    public static void addDocMethodParameters(@NotNull StringBuilder result, @NotNull final PhpDocMethod function) {
      final PhpPsiElement scope = function.getContainingClass();
      addParameters(result, function, scope, PhpTypedElement::getType);
    }

    private static void addParameters(@NotNull StringBuilder result,
                                      @NotNull final Function function,
                                      @Nullable final PhpPsiElement scope,
                                      @NotNull final java.util.function.Function<Parameter, PhpType> getType) {
      final Project project = function.getProject();

      for (Parameter parameter : function.getParameters()) {
        result.append("* @param ");

        // Variadic parameters are documented by element type and get a "..." before the name.
        PhpType parameterDeclaredType = parameter.isVariadic() ? getType.apply(parameter).unpluralize() : getType.apply(parameter);
        // A mixed type that was not written as mixed is treated as unknown, so no type is printed.
        if (parameterDeclaredType.equals(PhpType.MIXED) && !explicitlyTypedAsMixed(parameter)) {
          // an unresolved class
          parameterDeclaredType = PhpType.EMPTY;
        }

        String typeName = PhpDocUtil.getTypePresentation(project, parameterDeclaredType, scope, parameter.getTypeDeclaration());
        if (!typeName.isEmpty()) {
          result.append(typeName);

          String defaultValue = getDefault(parameter);
          // A null default adds "|null" in code-style case, e.g. "string $s = null" gives "*
          // @param string|null $s", unless the type already intersects null.
          if (defaultValue != null && !PhpType.intersects(parameterDeclaredType, PhpType.NULL)) { // Make phpdoc more readable but don't add "|NULL" when the type already includes null
            result.append('|').append(defaultValue);
          }
          result.append(' ');
        }

        if (parameter.isVariadic()) {
          result.append("...");
        }
        result.append('$').append(parameter.getName()).append('\n');
      }
    }

    /**
     * True only when a type declaration exists and one of its class references is declared as
     * mixed.
     */
    private static boolean explicitlyTypedAsMixed(@NotNull Parameter parameter) {
      PhpTypeDeclaration typeDeclaration = parameter.getTypeDeclaration();
      if (typeDeclaration == null) {
        return false;
      }

      return ContainerUtil.exists(typeDeclaration.getClassReferences(),
                                  classReference -> PhpType.MIXED.equals(classReference.getDeclaredType()));
    }

    @Nullable
    private static String getDefault(@NotNull Parameter parameter) {
      PhpCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(parameter.getContainingFile(), PhpCodeStyleSettings.class);
      PsiElement lastChild = parameter.getLastChild();
      if (PhpPsiUtil.isOfType(lastChild, PhpElementTypes.PARAMETER_DEFAULT_VALUE)) {
        lastChild = lastChild.getFirstChild();
        if (lastChild instanceof ConstantReference) {
          ConstantReference constRef = (ConstantReference)lastChild;
          String constName = constRef.getName();
          if (constName != null && PhpLangUtil.isNull(constRef)) {
            return adjustCase(codeStyleSettings.UPPER_CASE_NULL_CONST, codeStyleSettings.LOWER_CASE_NULL_CONST, constName);
          }
        }
      }
      return null;
    }

    /**
     * Uppercase takes priority over lowercase, and with neither set the constant keeps its written
     * spelling, e.g. "Null".
     */
    private static String adjustCase(boolean uppercase, boolean lowercase, @NonNls @NotNull String constString) {
      return uppercase ? StringUtil.toUpperCase(constString)
                       : lowercase ? StringUtil.toLowerCase(constString) : constString;
    }

    /**
     * Uses the function's local return type with self/static mapped by globalPreserving$This, and
     * falls back to "mixed" when nothing can be presented.
     */
    private String getTypeHint() {
      String typePresentation = PhpDocUtil.getTypePresentation(myProject,
                                                               globalPreserving$This(myFunction.getLocalType(true), myFunction),
                                                               PhpCodeInsightUtil.findScopeForUseOperator(myFunction),
                                                               myFunction.getTypeDeclaration());
      if (typePresentation.isEmpty()) {
        typePresentation = "mixed";
      }
      return typePresentation;
    }

    protected String getParameterDoc() {
      StringBuilder result = new StringBuilder();

      addParameters(result, myFunction);
      return result.toString();
    }

    protected String getThrowsDoc() {
      StringBuilder result = new StringBuilder();
      for (final String throwsType : PhpThrownExceptionsAnalyzer.getDistinctExceptionNames(myFunction, myProject)) {
        result.append("* @throws ").append(throwsType).append('\n');
      }
      return result.toString();
    }

    @Override
    protected void setTemplateAttributes(Properties props) {
      // STATIC is not set here; only the method generator adds it.
      props.setProperty(NAME_ATTR, myFunction.getName());
      props.setProperty(TYPE_HINT_ATTR, getTypeHint());
      props.setProperty(PARAM_DOC_ATTR, getParameterDoc());
      props.setProperty(THROWS_DOC_ATTR, getThrowsDoc());
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return FUNCTION_TEMPLATE_NAME;
    }
  }

  private static class MethodDocCommentGenerator extends FunctionDocCommentGenerator {

    protected Method myMethod;

    MethodDocCommentGenerator(Method method) {
      super(method);
      myMethod = method;
    }

    /**
     * Destructors skip the template and get a block built directly from their parameters and
     * throws.
     */
    @Override
    protected void generateContent(StringBuilder result, Map<String, String> additionalAttributes) {
      if ("__destruct".equalsIgnoreCase(myMethod.getName())) {
        result.append("/**\n");

        int oldTextLength = result.length();
        addParameters(result, myMethod);
        result.append(getThrowsDoc());

        if (result.length() == oldTextLength) {
          result.append("* \n");
        }

        result.append(" */");
        return;
      }
      super.generateContent(result, additionalAttributes);
    }

    @Override
    protected void setTemplateAttributes(Properties props) {
      super.setTemplateAttributes(props);
      boolean isStatic = myMethod.isStatic();
      // Empty string for instance methods so templates can print the value unconditionally.
      props.setProperty(STATIC_ATTR, isStatic ? "static" : "");
    }
  }

  private static class FieldDocCommentGenerator extends PhpDocCommentGenerator {

    private final Field myClassField;

    FieldDocCommentGenerator(Field classField) {
      super(classField);
      myClassField = classField;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return FIELD_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(Properties props) {
      // Presentation of the field's type with self/static mapped against the field.
      final String typePresentation = PhpDocUtil.getTypePresentation(myClassField.getProject(),
                                                               globalPreserving$This(myClassField.getType(), myClassField),
                                                               PhpCodeInsightUtil.findScopeForUseOperator(myClassField),
                                                               myClassField.getTypeDeclaration());
      props.setProperty(TYPE_HINT_ATTR, typePresentation);

      boolean isStatic = myClassField.getModifier().isStatic();
      props.setProperty(STATIC_ATTR, isStatic ? "static" : "");
      props.setProperty(NAME_ATTR, myClassField.getName());
      // The deprecated TYPE_TAG key is still filled so templates that use it render "@var".
      props.setProperty(TYPE_TAG, "@var");

      PhpClass phpClass = myClassField.getContainingClass();
      // CLASS_NAME is left unset when the field has no containing class.
      if (phpClass != null) {
        props.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
    }
  }

  /**
   * Keeps the inherited template name, so hasTemplate stays true, but renders the "PHP
   * Constructor" code template instead.
   */
  private static class ConstructorDocCommentGenerator extends MethodDocCommentGenerator {

    ConstructorDocCommentGenerator(Method constructor) {
      super(constructor);
    }

    @Nullable
    @Override
    protected FileTemplate geFileTemplate() {
      // Always asks the project manager, so a template manager set through setTemplateManager has
      // no effect here.
      return FileTemplateManager.getInstance(myProject).getCodeTemplate("PHP Constructor");
    }

    @Override
    protected void setTemplateAttributes(Properties props) {
      // Does not call super, so NAME, TYPE_HINT and STATIC are never set for constructors.
      PhpClass phpClass = myMethod.getContainingClass();
      if (phpClass != null) {
        props.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
      props.setProperty(PARAM_DOC_ATTR, getParameterDoc());
      props.setProperty(THROWS_DOC_ATTR, getThrowsDoc());
    }
  }

  /**
   * Uses for display stub paramInfo
   * [(tag, insert position)]
   */
  public static class AnchorInfo {
    public final String tagName;
    /**
     * Offset of the attribute name in the raw template text, or -1 when the template lacks it.
     */
    public final int templateOffset;

    public AnchorInfo(String tagName, int templateOffset) {
      this.tagName = tagName;
      this.templateOffset = templateOffset;
    }
  }

  /**
   * Names no template, so hasTemplate is false and its generated content is always the bare block.
   */
  private static final class DefaultDocCommentGenerator extends PhpDocCommentGenerator {
    private DefaultDocCommentGenerator(PsiElement element) {
      super(element);
    }
  }
}
