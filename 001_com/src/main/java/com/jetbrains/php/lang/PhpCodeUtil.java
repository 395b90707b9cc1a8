/*
 * Builds PHP source text for a method that overrides or implements another method in a target
 * class: doc comment, attributes, modifiers without abstract, a parameter list whose type hints
 * follow the project's language level, a return type, and a body taken from a code template or a
 * supplied default. The main createOverridingMethodText sends constructors to
 * PhpConstructorGenerator and otherwise runs getCommentText, getAttributeTextForOverride,
 * appendMethodSignature and appendMethodBody on one StringBuilder, so that call order fixes the
 * order of the generated pieces. Parameter hints flow from paramToString through plural and
 * variadic conversion, shortening against the use-operator scope, and getTypeHintString. The
 * remaining static helpers parse method text into PSI inside a throwaway class, camel-case names,
 * fill code templates, build @var comment text, open an element in an editor and test whether a
 * class implements a method.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeUtil {
    /**
     * Names of the code templates that supply method bodies; getOverridingMethodBody picks the
     * implemented one when isImplementing is true and the overridden one otherwise.
     */
    public static final String PHP_OVERRIDDEN_METHOD_BODY = "PHP Overridden Method Body";
    public static final String PHP_IMPLEMENTED_METHOD_BODY = "PHP Implemented Method Body";
    public static final String FUNCTION_KEYWORD = "function";
    public static final String DEFAULT_GETTER_PREFIX = "get";
    public static final String DEFAULT_SETTER_PREFIX = "set";
    public static final String CALL_METHOD_NAME = "__call";
    public static final String NULL_CONST_NAME = "null";
    public static final String TRUE_CONST_NAME = "true";
    public static final String FALSE_CONST_NAME = "false";
    private static final Logger LOG = Logger.getInstance(PhpCodeUtil.class);
    /**
     * Fallback hint returned by getTypeHint when the field type has no presentation.
     */
    public static final String MIXED_TYPE_HINT = "mixed";
    public static final String BOOL_TYPE_HINT = "bool";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PhpCodeUtil() {
    }

    /**
     * Passes a null default body, so the body always comes from a code template.
     */
    public static String createOverridingMethodText(PhpClass targetClass, Method method, PhpDocCreationOption docCreationOption, boolean addOverride) {
        return createOverridingMethodText(targetClass, method, null, docCreationOption, addOverride);
    }

    /**
     * Passes a null doc comment, so parameters are rebuilt with type hints and the return type is
     * written when one is known.
     */
    public static @NotNull String createOverridingMethodText(PhpClass targetClass, Method method, @Nullable String defaultBody,
                                                             PhpDocCreationOption docCreationOption, boolean addOverride
    ) {
        return createOverridingMethodText(targetClass, method, defaultBody, docCreationOption, null, addOverride);
    }

    /**
     * Writes parameters as bare $names and never adds a return type; unlike the main overload,
     * constructors get no special handling here.
     */
    public static String createOverridingMethodTextWithoutTypeDeclarations(Method method, @Nullable String defaultBody, PhpDocCreationOption docCreationOption,
                                                                           boolean addOverride
    ) {
        StringBuilder sb = new StringBuilder();

        // getCommentText returns null for NONE or when there is nothing to copy or generate, so
        // notNullize turns that into no text.
        sb.append(StringUtil.notNullize(getCommentText(method, docCreationOption)));
        sb.append(getAttributeTextForOverride(method, addOverride));
        appendModifiersExceptAbstract(method, sb);

        sb.append(FUNCTION_KEYWORD);
        sb.append(" ");
        sb.append(method.getName());
        // Parameters keep only their names here; any other child of the parameter list is copied
        // as it stands.
        sb.append("(").append(getParametersTextWithoutTypeDeclarations(method)).append(")");

        appendMethodBody(method, defaultBody, sb);
        return sb.toString();
    }

    /**
     * A non-null docComment makes the parameter list be copied verbatim and suppresses the return
     * type, since the types then come from that comment.
     */
    public static @NotNull String createOverridingMethodText(PhpClass targetClass, Method method, @Nullable String defaultBody,
                                                             PhpDocCreationOption docCreationOption, @Nullable PhpDocComment docComment,
                                                             boolean isOverride
    ) {
        // When the constructor generator yields nothing (no result or an invalid template), the
        // constructor falls through to the generic path below.
        if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            final String constructorText = createOverridingConstructorText(targetClass, method, docCreationOption, isOverride);
            if (constructorText != null) {
                return constructorText;
            }
        }

        StringBuilder sb = new StringBuilder();
        // The pieces must be appended in this order: comment, attributes, modifiers and signature,
        // then body.
        sb.append(StringUtil.notNullize(getCommentText(method, docCreationOption)));
        sb.append(getAttributeTextForOverride(method, isOverride));
        appendMethodSignature(method, targetClass, docComment, sb);
        appendMethodBody(method, defaultBody, sb);
        return sb.toString();
    }

    private static void appendMethodSignature(Method method, PhpClass targetClass, @Nullable PhpDocComment docComment, StringBuilder sb) {
        appendModifiersExceptAbstract(method, sb);

        sb.append(FUNCTION_KEYWORD);
        sb.append(" ");
        sb.append(method.getName());

        final boolean isDocMethod = method instanceof PhpDocMethod;
        sb.append("(").append(getParametersText(method, docComment, isDocMethod)).append(")");

        // The class declaring the overridden method; self and parent in its return type refer to
        // it, not to the target class.
        final PhpClass superclass = method.getContainingClass();
        // Scope in which fully qualified names in a doc method's return type are shortened.
        final PhpScopeHolder scopeHolder = PhpPsiUtil.getParentOfClass(targetClass, false, PhpScopeHolder.class);
        final String returnType = getReturnTypeText(method, scopeHolder);

        // Return types are written only when parameters were rebuilt; with a supplied doc comment
        // the signature ends at the closing parenthesis.
        if (docComment == null) {
            // A method carrying the tentative-return-type attribute gets no return type below PHP
            // 8.1, since the return type is dropped entirely in that case.
            if (PhpHierarchyChecksInspection.hasTentativeReturnTypeAttribute(method) &&
                !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
                return;
            }

            if (StringUtil.isEmpty(returnType)) {
                return;
            }

            sb.append(" : ");
            sb.append(getOverriddenReturnTypeText(returnType, superclass, targetClass));
        }
    }

    /**
     * Doc methods have no declared return type, so their inferred PhpType is used, with mixed
     * removed when the language lacks it and qualified names shortened; real methods yield their
     * declared return type text verbatim, or null when none is declared.
     */
    private static @Nullable String getReturnTypeText(Method method, PhpScopeHolder scopeHolder) {
        if (method instanceof PhpDocMethod) {
            PhpType methodType = method.getType();
            Project project = method.getProject();
            if (!PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(project)) {
                methodType = methodType.filterMixed();
            }
            return getRelativizedType(scopeHolder, methodType.toString());
        }
        PhpReturnType typeDeclaration = method.getTypeDeclaration();
        return typeDeclaration != null ? typeDeclaration.getText() : null;
    }

    /**
     * A null function finds no parameter list and yields an empty string; otherwise a non-null
     * pList implies function is non-null for the getParameters call below.
     */
    private static @NotNull String getParametersText(@Nullable Function function, @Nullable PhpDocComment docComment, boolean isDocMethod) {
        final ParameterList pList = PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF);
        if (pList == null) {
            return "";
        }

        if (docComment != null) {
            // The original text keeps types, defaults and attributes exactly as written.
            return pList.getText();
        }

        String result = StreamEx.of(function.getParameters()).map(p -> paramToString(p, isDocMethod)).joining(",");
        // A trailing comma is added only when the source function's list already uses one.
        result = PhpFunctionCodeGenerator.useTrailingCommaInParametersList(function) ? result + "," : result;

        return result;
    }

    private static @NotNull String getParametersTextWithoutTypeDeclarations(@Nullable Function function) {
        final ParameterList pList = PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF);
        if (pList == null) {
            return "";
        }

        StringJoiner result = new StringJoiner(",");
        for (PsiElement p : pList.getParameters()) {
            if (p instanceof Parameter) {
                result.add("$" + ((Parameter)p).getName());
            }
            else {
                result.add(p.getText());
            }
        }
        // Appending "," to the joined text yields a trailing comma after the last parameter.
        return PhpFunctionCodeGenerator.useTrailingCommaInParametersList(function) ? result.toString() + "," : result.toString();
    }

    /**
     * Accepts only Parameter instances and throws IllegalArgumentException for any other element.
     */
    public static @NotNull String paramToString(@NotNull PsiElement param, boolean isDocMethod) {
        if (param instanceof Parameter) {
            return paramToString((Parameter)param, isDocMethod);
        }
        throw new IllegalArgumentException("Please use #paramToString for Parameter type version");
    }

    /**
     * Doc methods use the inferred type and real methods the declared one; global turns the types
     * into fully qualified form. For a declared ?\Foo the nullable flag is set, \Foo remains after
     * filtering, it is shortened against the use scope and the result is ?Foo $x when nullables
     * are supported.
     */
    public static @NotNull String paramToString(@NotNull Parameter param, boolean isDocMethod) {
        final PhpType paramTypes = (isDocMethod ? param.getType() : param.getDeclaredType()).global(param.getProject());
        final boolean isVariadic = param.isVariadic();
        final String paramRepresentation;

        if (!paramTypes.isEmpty()) {
            //nullable - type includes NULL type
            //first unpluralize, then check for NULL
            final boolean nullable = paramTypes.unpluralize().getTypes().stream().anyMatch(PhpType::isNull);
            // Null is removed first because it is expressed by ? or |null in createParameterText;
            // unknown types and, on languages without mixed, mixed are dropped too.
            final PhpType filteredNoNullTypes = paramTypes.filterNull();
            final PhpType filteredTypes = filteredNoNullTypes.filterUnknown();
            PhpType filteredTypes1 = filteredTypes;
            if (!PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(param.getProject())) {
                filteredTypes1 = filteredTypes1.filterMixed();
            }
            final PhpPsiElement parameterUseScope = PhpCodeInsightUtil.findScopeForUseOperator(param);
            // mapNotNull drops every type the conversion maps to null, such as a non-plural type
            // on a variadic parameter.
            final List<String> typeList = ContainerUtil.mapNotNull(
                filteredTypes1.getTypes(),
                typeString -> convertPluralTypesToParameterTypeHints(typeString, isVariadic)
            );
            List<String> typeList2 = ContainerUtil.map(typeList, type -> getRelativizedType(parameterUseScope, type));
            // Multiple types are allowed, so getTypeHintString joins them into a union when the
            // language supports unions and otherwise keeps the first.
            paramRepresentation = createParameterText(param, getTypeHintString(param.getProject(), true, typeList2), isVariadic, nullable);
        }
        else {
            // A parameter with no type gets no hint and is never treated as nullable.
            paramRepresentation = createParameterText(param, null, isVariadic, false);
        }

        return paramRepresentation;
    }

    /**
     * Only fully qualified names are shortened; with a null scope or a non-FQN type the string is
     * returned unchanged.
     */
    private static @NotNull String getRelativizedType(@Nullable PhpPsiElement parameterUseScope, @NotNull String typeString) {
        if (parameterUseScope != null && PhpLangUtil.isFqn(typeString)) {
            return PhpCodeInsightUtil.createQualifiedName(parameterUseScope, typeString);
        }
        return typeString;
    }

    /**
     * Builds the parameter as attributes, nullability marker, type, optional |null, space, &, ...,
     * $name and default value, in that order.
     */
    private static @NotNull String createParameterText(@NotNull Parameter param,
                                                       @Nullable String paramType,
                                                       boolean isVariadic,
                                                       boolean nullable
    ) {
        StringBuilder paramRepresentation = new StringBuilder();

        paramRepresentation.append(getAttributeTextForOverride(param));

        //don't add it to union type
        final boolean unionType = paramType != null && paramType.contains("|")
                                  && PhpLanguageFeature.UNION_TYPES.isSupported(param.getProject());
        // For a non-union type a nullable parameter gets ? before the type; with no type at all,
        // null itself is written as the type. Nothing is added when the language lacks nullable
        // types.
        if (nullable && !unionType && PhpLanguageFeature.NULLABLES.isSupported(param.getProject())) {
            if (StringUtil.isEmpty(paramType)) {
                paramRepresentation.append(NULL_CONST_NAME);
            }
            else {
                paramRepresentation.append("?");
            }
        }
        final boolean isVariadicAllowed = PhpLanguageFeature.VARIADIC_FUNCTIONS.isSupported(param.getProject());
        // A variadic parameter on a language without variadics becomes a plain array parameter:
        // the type is replaced by array and the ... is left out below, so ...$args turns into
        // array $args.
        paramType = (isVariadic && !isVariadicAllowed) ? PhpType.ARRAY.toString() : paramType;

        if (paramType != null) {
            paramRepresentation.append(paramType);
            // In a union, null is added as one more member instead of a ? prefix, e.g. int|string
            // becomes int|string|null $x.
            if (unionType && nullable) {
                paramRepresentation.append("|")
                    .append(NULL_CONST_NAME);
            }
            paramRepresentation.append(" ");
        }

        if (param.isPassByRef()) {
            paramRepresentation.append("&");
        }

        if (isVariadic && isVariadicAllowed) {
            paramRepresentation.append("...");
        }

        paramRepresentation.append("$").append(param.getName());
        // The default value is copied verbatim from the source parameter.
        PsiElement v = param.getDefaultValue();
        if (v != null) {
            paramRepresentation.append(" = ");
            paramRepresentation.append(v.getText());
        }

        return paramRepresentation.toString();
    }

    /**
     * Each attributes list on the element is rendered without internal attributes and the lists
     * are joined with spaces; the result is empty when the language lacks attributes.
     */
    private static @NotNull String getAttributeTextForOverride(@NotNull PsiElement element) {
        if (!PhpLanguageFeature.ATTRIBUTES.isSupported(element.getProject())) {
            return "";
        }

        return PhpPsiUtil.<PhpAttributesList>getChildren(element, PhpAttributesList.class::isInstance)
            .stream()
            .map(PhpCodeUtil::getTextWithoutInternalAttributes)
            .collect(Collectors.joining(" "));
    }

    /**
     * Adds #[\Override] only when addOverride is set, the language supports the Override
     * attribute, the method is not magic and its class is not a trait. With no existing attributes
     * the joined text starts with a space, since String.join keeps the empty first part.
     */
    public static @NotNull String getAttributeTextForOverride(@NotNull Method element, boolean addOverride) {
        String attribute = getAttributeTextForOverride(element);

        if (PhpLanguageFeature.ATTRIBUTE_OVERRIDE.isSupported(element.getProject()) && !PhpLangUtil.isMagicMethod(element.getName())) {
            if (element.getContainingClass() != null && element.getContainingClass().isTrait()) {
                return attribute;
            }

            String attributeName = "\\Override";
            // The Override attribute is parsed into a real attributes list so that it goes through
            // the same rendering path as copied attributes.
            PhpAttributesList attributesList = PhpPsiElementFactory.createAttributesList(element.getProject(), attributeName);

            attribute = addOverride ? String.join(" ", attribute, getTextWithoutInternalAttributes(attributesList)) : attribute;
        }

        return attribute;
    }

    /**
     * Lists without internal attributes keep their original text; otherwise the remaining
     * attributes are rebuilt into one #[...] group, or an empty string if all of them were
     * internal.
     */
    private static String getTextWithoutInternalAttributes(PhpAttributesList attributesList) {
        Collection<@NotNull PhpAttribute> attributes = attributesList.getAttributes();
        if (!ContainerUtil.exists(attributes, PhpDocUtil::isInternalAtribute)) {
            return attributesList.getText();
        }

        List<@NotNull PhpAttribute> notInternalAttributes = ContainerUtil.filter(attributes, attribute -> !PhpDocUtil.isInternalAtribute(attribute));
        return !notInternalAttributes.isEmpty()
               ? "#[" + StringUtil.join(notInternalAttributes, PsiElement::getText, ", ") + "]"
               : "";
    }

    /**
     * For a variadic parameter the ... already expresses a list, so a plural type yields its
     * element type, e.g. \Foo[] becomes \Foo, and \null[] is dropped. A non-variadic plural type
     * becomes array. Non-plural types of a variadic parameter return null and are dropped by the
     * caller.
     */
    private static @Nullable String convertPluralTypesToParameterTypeHints(@NotNull String typeString, boolean isVariadic) {
        if (PhpType.isPluralType(typeString)) {
            if (isVariadic) {
                String singularTypeString = StringUtil.trimEnd(typeString, "[]");
                return singularTypeString.equals("\\null") ? null : singularTypeString;
            }
            else {
                return PhpType.ARRAY.toString();
            }
        }
        return isVariadic ? null : typeString;
    }

    /**
     * self and parent in an inherited return type would change meaning inside the target class, so
     * self becomes the declaring class and parent becomes that class's superclass, both qualified
     * against the target's use scope. Without a declaring class or a scope, or for parent when no
     * superclass exists, the text is kept as is.
     */
    private static @NotNull String getOverriddenReturnTypeText(@NotNull String returnType, @Nullable PhpClass superclass, @NotNull PhpClass targetClass) {
        final PhpPsiElement returnTypeUseScope;
        if (superclass != null && (returnTypeUseScope = PhpCodeInsightUtil.findScopeForUseOperator(targetClass)) != null) {
            if ("self".equals(returnType)) {
                return PhpCodeInsightUtil.createQualifiedName(returnTypeUseScope, superclass.getFQN());
            }

            if ("parent".equals(returnType)) {
                final String superclassForParent = superclass.getSuperFQN();

                if (superclassForParent != null && !superclass.getSuperClasses().isEmpty()) {
                    return PhpCodeInsightUtil.createQualifiedName(returnTypeUseScope, superclassForParent);
                }
            }
        }

        return returnType;
    }

    /**
     * Walks the children of the modifier list and copies each modifier token except abstract, each
     * followed by a space, so abstract protected static becomes protected static with a trailing
     * space. Non-modifier children are skipped.
     */
    private static void appendModifiersExceptAbstract(Method method, StringBuilder sb) {
        PsiElement elem = PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
        elem = elem != null ? elem.getFirstChild() : null;

        while (elem != null) {
            IElementType elementType = elem.getNode().getElementType();

            if (PhpFormatterUtil.isModifier(elementType)) {
                if (elementType != PhpTokenTypes.kwABSTRACT) {
                    sb.append(elem.getText());
                    sb.append(" ");
                }
            }
            elem = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elem, true);
        }
    }

    /**
     * Methods with a body, and doc methods, get an empty body inside traits, the implemented
     * template when abstract or declared in the helper object class, and the overridden template
     * otherwise. Methods without a body, such as interface members, get the implemented template.
     * In a trait a supplied defaultBody is ignored.
     */
    private static void appendMethodBody(Method method, @Nullable String defaultBody, StringBuilder sb) {
        sb.append("{");

        final PhpClass containingClass = method.getContainingClass();
        if (method instanceof PhpDocMethod || PhpPsiUtil.getChildOfType(method, PhpElementTypes.ANY_GROUP_STATEMENT) != null) {
            if (containingClass != null && containingClass.isTrait()) {
                //nothing
            }
            else if (method.isAbstract() || (containingClass != null && "\\___PHPSTORM_HELPERS\\object".equals(containingClass.getFQN()))) {
                sb.append("\n ").append(getOverridingMethodBody(method, true, defaultBody));
            }
            else {
                sb.append("\n ").append(getOverridingMethodBody(method, false, defaultBody));
            }
        }
        else {
            sb.append("\n ").append(getOverridingMethodBody(method, true, defaultBody));
        }
        sb.append("\n}");
    }

    /**
     * Generates a constructor for the target class with the same parameters as the overridden one.
     * With the DEFAULT option the generator's own doc comment is used; other options go through
     * getCommentText. Returns null when the generator returns null or the template is invalid, the
     * latter being logged as an error.
     */
    private static @Nullable String createOverridingConstructorText(@NotNull PhpClass targetClass,
                                                                    Method method,
                                                                    PhpDocCreationOption docOption,
                                                                    boolean addOverride
    ) {
        try {
            final PhpConstructorGenerator constructorGenerator = new PhpConstructorGenerator(targetClass);
            final Pair<PhpDocComment, Method> constructor = constructorGenerator
                .withParameters(Arrays.asList(method.getParameters()))
                .createConstructor();
            if (constructor == null) {
                return null;
            }

            final StringBuilder sb = new StringBuilder();
            if (PhpDocCreationOption.DEFAULT.equals(docOption)) {
                if (constructor.first != null) {
                    sb.append(constructor.first.getText())
                        .append('\n');
                }
            }
            else {
                final String constructorComment = getCommentText(method, docOption);

                if (constructorComment != null) {
                    sb.append(constructorComment)
                        .append('\n');
                }
            }
            sb.append(getAttributeTextForOverride(method, addOverride));
            // A non-null pair is relied on to hold the generated method in second.
            sb.append(constructor.second.getText());

            return sb.toString();
        }
        catch (PhpInvalidTemplateException e) {
            LOG.error("Invalid constructor template");
        }
        return null;
    }

    private static @Nullable String getCommentText(@NotNull Method method, PhpDocCreationOption option) {
        PhpDocComment comment = method.getDocComment();

        switch (option) {
            case NONE:
                return null;
            case INHERIT:
                if (comment != null) {
                    return "/**\n" +
                           "* @inheritDoc\n" +
                           "*/";
                }
                break;
            case COPY_IF_ABSTRACT:
                if (!method.isAbstract()) {
                    break;
                }
            case COPY_ALWAYS:
                if (comment != null) {
                    return comment.getText().replaceAll("\\n.*@abstract.*\\n", "\n");
                }
                break;
            case DEFAULT:
                if (method.isValid()) {
                    comment = PhpDocCommentGenerator.constructDocComment(method.getProject(), method, false);
                    if (comment != null) {
                        return comment.getText();
                    }
                }
                break;
        }

        return null;
    }

    /**
     * A supplied default body always wins over the code template.
     */
    private static String getOverridingMethodBody(Method method, boolean isImplementing, @Nullable String defaultBody) {
        if (defaultBody != null) {
            return defaultBody;
        }
        return PhpCodeUtil.getCodeTemplate
            (isImplementing ? PHP_IMPLEMENTED_METHOD_BODY : PHP_OVERRIDDEN_METHOD_BODY, getOverridingMethodAttributes(method), method.getProject());
    }

    /**
     * Template variables: NAME is the method name, PARAM_LIST lists the parameters as $a,$b with
     * no spaces, and RETURN is return only when a return statement occurs anywhere inside the
     * method.
     */
    private static Properties getOverridingMethodAttributes(Method method) {
        Properties properties = new Properties();

        StringBuilder paramList = new StringBuilder();

        Parameter[] params = method.getParameters();
        for (int i = 0; i < params.length; i++) {
            paramList.append("$").append(params[i].getName());
            if (i < params.length - 1) paramList.append(',');
        }

        properties.setProperty("NAME", method.getName());
        properties.setProperty("PARAM_LIST", paramList.toString());
        properties.setProperty("RETURN", containsElement(method, PhpElementTypes.RETURN) ? "return" : "");

        return properties;
    }

    /**
     * Depth-first search over the whole subtree that stops at the first element of the given type;
     * the parent itself is not tested.
     */
    private static boolean containsElement(PsiElement parent, IElementType eType) {
        for (PsiElement currChild = parent.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
            if (PhpPsiUtil.isOfType(currChild, eType)) return true;
            if (containsElement(currChild, eType)) return true;
        }
        return false;
    }


    /**
     * Tests whether parent is a strict ancestor; element equal to parent gives false unless it is
     * also its own ancestor.
     */
    public static boolean belongsTo(PsiElement element, PsiElement parent) {
        PsiElement currParent = element;
        while ((currParent = currParent.getParent()) != null) {
            if (currParent == parent) return true;
        }
        return false;
    }

    public static @Nullable Method createMethodFromTemplate(PhpClass phpClass, Project p, String template) {
        return createMethodFromTemplate(p, phpClass.isInterface(), template);
    }

    /**
     * The parser needs a class context to produce a Method, so the template is wrapped in a class
     * or interface named c and the first Method found is returned, or null.
     */
    public static @Nullable Method createMethodFromTemplate(Project p, boolean isInterface, String template) {
        final String classKeyword = isInterface ? "interface" : "class";
        final String classTemplate = classKeyword + " c { " + template + "}";

        return PhpPsiElementFactory.createFromText(p, Method.class, classTemplate);
    }

    /**
     * Same wrapping as createMethodFromTemplate, but returns the wrapping class itself so that all
     * parsed members are kept.
     */
    public static @Nullable PhpClass createClassFromMethodTemplate(PhpClass phpClass, Project p, String template) {
        String classKeyword = phpClass.isInterface() ? "interface" : "class";
        String classTemplate = classKeyword + " c { " + template + "}";

        return PhpPsiElementFactory.createFromText(p, PhpClass.class, classTemplate);
    }

    /**
     * Each underscore is dropped and sets the next character to upper case, and the first
     * character is capitalised too: foo_bar becomes FooBar, __x becomes X, and a trailing
     * underscore just disappears.
     */
    public static String camelCaps(String str) {
        StringBuilder strBuf = new StringBuilder();
        boolean capitalize = true;
        for (char c : str.toCharArray()) {
            if (c == '_') {
                capitalize = true;
            } else if (capitalize) {
                strBuf.append(StringUtil.toUpperCase(String.valueOf(c)));
                capitalize = false;
            } else {
                strBuf.append(c);
            }
        }
        return strBuf.toString();
    }

    /**
     * Null attributes give the raw template text; if substitution throws IOException the raw text
     * is returned instead of failing.
     */
    public static String getCodeTemplate(final String templateName, @Nullable Properties attributes, final Project project) {
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        FileTemplate fileTemplate = fileTemplateManager.getCodeTemplate(templateName);

        if (attributes == null) return fileTemplate.getText();

        try {
            return fileTemplate.getText(attributes);
        } catch (IOException e) {
            return fileTemplate.getText();
        }
    }

    /**
     * The declared type wins over the inferred one; a polymorphic-class signature is replaced by
     * self, and an empty presentation falls back to mixed.
     */
    public static @NotNull String getTypeHint(@NotNull Field field, @Nullable PhpPsiElement scopeForUseOperator) {
        final PhpType declaredType = field.getDeclaredType();
        PhpType fieldType = declaredType.isEmpty() ? field.getType() : declaredType;

        if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(fieldType.toString())) {
            fieldType = new PhpType().add("self");
        }

        String typeHint = PhpDocUtil.getTypePresentation(field.getProject(), fieldType, scopeForUseOperator);
        if (typeHint.isEmpty()) {
            typeHint = MIXED_TYPE_HINT;
        }
        return typeHint;
    }

    /**
     * The text starts with the type tag. Field and constant declarations add a space and the field
     * type. Statements add two spaces and the canonical text of the declared or assigned
     * variable's reference. Returns null for unsupported targets or when a reference cannot be
     * found.
     */
    public static @Nullable String getVarDocComment(PsiElement target, Project project, @NotNull String typeTag) {
        if (target == null || target.getNode() == null) return null;
        StringBuilder commentBuf = new StringBuilder();
        commentBuf.append(typeTag);
        if (PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS)) {
            final Field field = PsiTreeUtil.getChildOfType(target, Field.class);
            if (field == null) return null;
            PhpType type = PhpDocCommentGenerator.globalPreserving$This(field.getType(), field);
            PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
            String fieldType = PhpDocUtil.getTypePresentation(project, type, PhpCodeInsightUtil.findScopeForUseOperator(field), typeDeclaration);
            if (!fieldType.isEmpty()) commentBuf.append(' ').append(fieldType);
        }
        else {
            Statement expr;
            // For a group statement only its first child statement is examined.
            if (target instanceof GroupStatement) {
                final Statement st = PsiTreeUtil.getChildOfType(target, Statement.class);
                if (st == null) return null;
                expr = st;
            }
            else if (target instanceof Statement) {
                expr = (Statement)target;
            }
            else {
                return null;
            }

            if (expr instanceof ForeachStatement) {

                // A foreach with no declared variables leaves only the tag in the result.
                final List<PsiElement> declarations = PhpPsiUtil.getChildren(expr, element -> (element instanceof Variable) && ((Variable)element).isDeclaration());

                if (!declarations.isEmpty()) {
                    if (declarations.size() == 1) {
                        final PsiElement variable = declarations.get(0);
                        final PsiReference ref;

                        if (variable == null || (ref = variable.getReference()) == null) {
                            return null;
                        }

                        commentBuf.append("  ").append(ref.getCanonicalText());
                    }
                    else {
                        boolean isFirst = true;
                        // With several foreach variables every entry goes on its own line: the
                        // first tag is prefixed with a newline and asterisk, and each later
                        // variable repeats the tag.
                        commentBuf.insert(0, "\n* ");
                        for (PsiElement variable : declarations) {
                            if (!isFirst) {
                                commentBuf.append("\n* ")
                                    .append(typeTag);
                            }
                            final PsiReference ref;

                            if (variable == null || (ref = variable.getReference()) == null) {
                                return null;
                            }

                            commentBuf.append("  ").append(ref.getCanonicalText());

                            isFirst = false;
                        }
                    }
                }
            }
            else {
                // Other statements count only when their first PSI child is an assignment; the
                // assigned variable is used.
                PsiElement assignment = expr.getFirstPsiChild();
                if (assignment != null && PhpPsiUtil.isOfType(assignment, PhpElementTypes.ASSIGNMENT_EXPRESSION)) {
                    PsiElement var = ((AssignmentExpression)assignment).getVariable();
                    PsiReference ref;
                    if (var == null || (ref = var.getReference()) == null) return null;
                    commentBuf.append("  ").append(ref.getCanonicalText());
                }
                else {
                    return null;
                }
            }
        }
        return commentBuf.toString();
    }

    /**
     * Invalid elements and intention-preview copies are ignored; otherwise the file is opened and
     * the caret is moved to the element and centred. A missing editor is tolerated only in
     * unit-test mode.
     */
    public static void openRelatedFile(Project project, PsiElement element) {
        if (!element.isValid() || IntentionPreviewUtils.isPreviewElement(element)) {
            return;
        }
        VirtualFile file = element.getContainingFile().getVirtualFile();
        assert file != null;
        OpenFileAction.openFile(file.getPath(), project);
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        assert editor != null || ApplicationManager.getApplication().isUnitTestMode();
        if (editor != null) {
            editor.getCaretModel().moveToOffset(element.getTextOffset());
            editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
        }
    }

    /**
     * Interfaces, a null class and the object helper class never count; otherwise the class must
     * have a method with the same name that is not abstract.
     */
    public static boolean isImplemented(@Nullable PhpClass phpClass, @NotNull Method target) {
        if (phpClass == null || phpClass.isInterface() || PhpLangUtil.isObject(phpClass)) return false;
        Method method = phpClass.findMethodByName(target.getName());
        return method != null && !method.isAbstract();
    }

    public static @Nullable String getTypeHintString(@NotNull Project project, boolean allowMultipleTypesHint, Collection<String> typeHintCandidates) {
        return getTypeHintString(PhpLanguageLevel.current(project), allowMultipleTypesHint, typeHintCandidates);
    }

    /**
     * Returns null when any candidate is an intersection type and the language lacks intersection
     * types. In multiple mode several candidates are joined into a union when supported, with
     * intersections put in parentheses, e.g. A&B and null give (A&B)|null; otherwise the first
     * candidate is used, or null for none. In single mode the result is null unless there is
     * exactly one candidate.
     */
    public static @Nullable String getTypeHintString(@NotNull PhpLanguageLevel phpLangVersion, boolean multipleTypesHints, Collection<String> typeHintCandidates) {
        if (!phpLangVersion.hasFeature(PhpLanguageFeature.INTERSECTION_TYPES) &&
            ContainerUtil.exists(typeHintCandidates, type -> PhpType.isIntersectionType(type))) {
            return null;
        }

        if (multipleTypesHints) {
            if ((typeHintCandidates.size() > 1) && phpLangVersion.hasFeature(PhpLanguageFeature.UNION_TYPES)) {
                return typeHintCandidates
                    .stream()
                    .map(s -> PhpType.isIntersectionType(s) ? "(" + s + ")" : s)
                    .collect(Collectors.joining("|"));
            }
            return ContainerUtil.getFirstItem(typeHintCandidates);
        }
        else {
            return ContainerUtil.getOnlyItem(typeHintCandidates);
        }
    }

    /**
     * The hook keyword followed by its default body, with the field name formatted into it, inside
     * braces.
     */
    public static String getPropertyHookText(String fieldName, PhpPropertyHook.PhpPropertyHookType hookType) {
        return hookType.keyWord + "{" + hookType.defaultBody.formatted(fieldName) + "}";
    }
}
