/*
 * Builds getter and setter methods for one PHP field and finds the accessors a class already has
 * for it. The create methods put the field's name, type hint and modifiers into a set of
 * properties. They fill either a built-in quick template or a project code template with those
 * properties, then parse the text into a throwaway class. Each parsed method is wrapped with the
 * doc comment just before it. The find methods build the same properties to turn template method
 * names into expected names, then match the target class's own methods against them. Both paths
 * return empty arrays when the target class is null.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessorsGenerator {
  public static final String PHP_SETTER_TEMPLATE_NAME = "PHP Setter Method";
  public static final String PHP_GETTER_TEMPLATE_NAME = "PHP Getter Method";
  public static final String PHP_FLUENT_SETTER_TEMPLATE_NAME = "PHP Fluent Setter Method";
  /**
   * The percent-wrapped placeholders are filled by getQuickModeTemplate from the same properties
   * that fillAttributes sets, for example %NAME% and %PARAM_NAME%.
   */
  private static final String PHP_SETTER_QUICK_TEMPLATE =
    "/**\n" + " * @param %TYPE_HINT% $%PARAM_NAME%\n" + " */\n" + "public function set%NAME%($%PARAM_NAME%){}";
  private static final String PHP_GETTER_QUICK_TEMPLATE =
    "/**\n" + " * @return %TYPE_HINT%\n" + " */\n" + "public function %GET_OR_IS%%NAME%(){}";
  private final @Nullable PhpClass myTargetClass;
  private final @NotNull
  Field myField;

  public PhpAccessorsGenerator(@NotNull Field field) {
    myField = field;
    myTargetClass = field.getContainingClass();
  }

  public PhpAccessorsGenerator(@NotNull PhpClass targetClass, @NotNull Field field) {
    myTargetClass = targetClass;
    myField = field;
  }

  /**
   * Only the plain setter template name selects the setter text; any other name selects the getter
   * text. Each string key that occurs in the text has its %KEY% form replaced by its value.
   */
  private static @NotNull String getQuickModeTemplate(@NotNull String template, @NotNull Properties properties) {
    String templateText =
      PHP_SETTER_TEMPLATE_NAME.equals(template) ? PHP_SETTER_QUICK_TEMPLATE : PHP_GETTER_QUICK_TEMPLATE;

    for (Object property : properties.keySet()) {
      if (property instanceof String && templateText.contains(((String)property))) {
        templateText = templateText.replace("%" + property + "%", properties.getProperty(((String)property)));
      }
    }
    return templateText;
  }

  /**
   * Underscores are removed before a case-insensitive compare, so "set_user_name" matches
   * "SETUSERNAME". This is why collected names can be stored uppercased with underscores removed.
   */
  private static boolean namesEqual(@NotNull String original, @NotNull String expected) {
    // compare ignoring underscores and case
    String adjustedOriginal = original.indexOf('_') >= 0 ? original.replace("_", "") : original;
    String adjustedExpected = expected.indexOf('_') >= 0 ? expected.replace("_", "") : expected;
    return adjustedOriginal.equalsIgnoreCase(adjustedExpected);
  }

  public PhpAccessorMethodData @NotNull [] createGetters(boolean quickMode) {
    return createAccessors(PHP_GETTER_TEMPLATE_NAME, PhpAccessorMethodData.Type.GETTER, quickMode);
  }

  public PhpAccessorMethodData @NotNull [] createSetters(boolean isFluent, boolean quickMode) {
    // A static field always gets the plain setter template, even when fluent setters are asked
    // for. The data Type below still follows isFluent alone.
    String templateToUse =
      (myField.getModifier().isStatic() || !isFluent) ? PHP_SETTER_TEMPLATE_NAME : PHP_FLUENT_SETTER_TEMPLATE_NAME;
    return createAccessors(templateToUse, isFluent ? PhpAccessorMethodData.Type.FLUENT_SETTER : PhpAccessorMethodData.Type.SETTER, quickMode);
  }

  /**
   * Returns one entry per method found in the rendered template. If the target class is null, or
   * the template text does not parse into a class, the array is empty.
   */
  private PhpAccessorMethodData @NotNull [] createAccessors(@NotNull String templateName,
                                                            @NotNull PhpAccessorMethodData.Type type,
                                                            boolean quickMode) {
    List<PhpAccessorMethodData> accessors = new ArrayList<>();
    final PhpClass klass = myTargetClass;
    if (klass != null) {
      final Properties attributes = getAccessMethodAttributes(PhpCodeInsightUtil.findScopeForUseOperator(myField), templateName);
      final String methodTemplate =
        quickMode ? getQuickModeTemplate(templateName, attributes) : PhpCodeUtil.getCodeTemplate(templateName, attributes, myField.getProject());

      PhpClass dummyClass = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), methodTemplate);
      if (dummyClass != null) {
        PhpDocComment currDocComment = null;
        // Walks the throwaway class's top-level children in order. A doc comment is held until the
        // next method takes it and is then cleared, so a method without its own doc comment gets
        // null rather than an earlier one.
        PsiElement child = dummyClass.getFirstChild();
        while (child != null) {
          if (child instanceof PhpDocComment) {
            currDocComment = (PhpDocComment)child;
          } else if (child instanceof Method) {
            accessors.add(new PhpAccessorMethodData(myField, klass, currDocComment, (Method)child, type));
            currDocComment = null;
          }
          child = child.getNextSibling();
        }
      }
    }

    return accessors.toArray(new PhpAccessorMethodData[0]);
  }

  /**
   * Getters and setters are built separately, then joined in the order set by the file's code
   * style. Only GETTERS_FIRST puts getters first; any other style puts setters first.
   */
  public PhpAccessorMethodData @NotNull [] createAccessors(boolean fluentSetters, boolean quickMode) {
    PhpAccessorMethodData[] getters = createGetters(quickMode);
    PhpAccessorMethodData[] setters = createSetters(fluentSetters, quickMode);
    PhpAccessorMethodData[] result = new PhpAccessorMethodData[getters.length + setters.length];
    final PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(myField.getContainingFile(), PhpCodeStyleSettings.class);
    if (settings.GETTERS_SETTERS_ORDER_STYLE == PhpCodeStyleSettings.GettersSettersOrderStyle.GETTERS_FIRST) {
      System.arraycopy(getters, 0, result, 0, getters.length);
      System.arraycopy(setters, 0, result, getters.length, setters.length);
    }
    else {
      System.arraycopy(setters, 0, result, 0, setters.length);
      System.arraycopy(getters, 0, result, setters.length, getters.length);
    }
    return result;
  }

  private Properties getAccessMethodAttributes(@Nullable PhpPsiElement scopeForUseOperator, String templateName) {
    Properties attributes = new Properties();
    fillAttributes(scopeForUseOperator, attributes, templateName);
    addTypeHintsAndReturnType(attributes);
    return attributes;
  }

  private void fillAttributes(@Nullable PhpPsiElement scopeForUseOperator, Properties attributes, String templateName) {
    String fieldName = myField.getName();
    final String typeHint = PhpCodeUtil.getTypeHint(myField, scopeForUseOperator);
    String paramName = fieldName;
    // Leading underscores are trimmed only from the parameter name, so the field "_count" keeps
    // FIELD_NAME "_count" but gets PARAM_NAME "count".
    paramName = StringUtil.trimStart(paramName, "_");
    attributes.setProperty("FIELD_NAME", fieldName);
    attributes.setProperty("PARAM_NAME", paramName);
    // True only for the getter template and a name like "isActive", where the third character is
    // uppercase. "island" fails the test because 'l' is lowercase.
    boolean hasIsPrefix = templateName.equals(PHP_GETTER_TEMPLATE_NAME) && fieldName.startsWith("is") &&
                          fieldName.length() > 2 && Character.isUpperCase(fieldName.toCharArray()[2]);
    attributes.setProperty("TYPE_HINT", typeHint);
    attributes.setProperty("STATIC", myField.getModifier().isStatic() ? "static" : "");
    attributes.setProperty("CLASS_NAME", myTargetClass != null ? myTargetClass.getName() : "");
    // For a bool field "isActive", GET_OR_IS is empty and NAME stays "isActive", so the quick
    // getter is named "isActive". A bool "active" gets "is" plus the styled name part, and any
    // non-bool field gets "get".
    attributes.setProperty("GET_OR_IS", "bool".equalsIgnoreCase(typeHint) ? (hasIsPrefix ? "" : "is") : "get");
    String name = fieldName;
    if (!"bool".equalsIgnoreCase(typeHint) || !hasIsPrefix) {
      name = getAccessorNamePart(fieldName);
    }
    attributes.setProperty("NAME", name);
  }

  private @NotNull String getAccessorNamePart(String fieldName) {
    // The naming style comes from the PHP code style of the field's file. Any style other than
    // camel or snake case keeps the field name unchanged.
    final PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(myField.getContainingFile(), PhpCodeStyleSettings.class);
    final String name;
    switch (settings.GETTERS_SETTERS_NAMING_STYLE) {
      case CAMEL_CASE:
        name = PhpCodeUtil.camelCaps(fieldName);
        break;
      case SNAKE_CASE:
        final List<String> nameParts = PhpNameUtil.splitName(fieldName);
        // Underscore parts are dropped and the rest are decapitalized and joined with "_". The
        // leading "_" separates them from a prefix, so the quick getter template renders "get_"
        // plus the joined parts.
        name = "_" + StreamEx.of(nameParts)
          .without("_")
          .map(StringUtil::decapitalize)
          .joining("_");
        break;
      default:
        name = fieldName;
        break;
    }
    return name;
  }

  private void addTypeHintsAndReturnType(Properties attributes) {
    Project project = myField.getProject();
    // SCALAR_TYPE_HINT and RETURN_TYPE are set only when the language level supports them and the
    // field has a non-empty hint. Otherwise templates find these keys absent, not empty.
    if (PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project)) {
      final String typeHint = PhpConstructorGenerator.getTypeHint(myField);
      if (!typeHint.isEmpty()) {
        attributes.setProperty("SCALAR_TYPE_HINT", typeHint);
      }
    }
    boolean hasFeatureVoid = PhpLanguageFeature.RETURN_VOID.isSupported(project);
    if (hasFeatureVoid) {
      attributes.setProperty("VOID_RETURN_TYPE", "void");
    }
    if (PhpLanguageFeature.RETURN_TYPES.isSupported(project)) {
      final String typeHint = PhpConstructorGenerator.getTypeHint(myField);
      if (!typeHint.isEmpty()) {
        attributes.setProperty("RETURN_TYPE", typeHint);
      }
    }
  }

  /**
   * Names are uppercased and kept in a set, so duplicates from the template collapse. The plain
   * prefix plus field name is always included, for example "SETCOUNT" for the setter template of a
   * field "count".
   */
  private String @NotNull [] getPossibleAccessorMethodNames(@NotNull String templateName) {
    final Set<String> allNames = new HashSet<>();
    String prefix = PHP_GETTER_TEMPLATE_NAME.equals(templateName) ? "get" : "set";
    allNames.add(StringUtil.toUpperCase(prefix + myField.getName()));
    FileTemplate currTemplate = FileTemplateManager.getInstance(myField.getProject()).getCodeTemplate(templateName);

    collectMethodNamesFromTemplate(currTemplate.getText(), 0, myField, allNames, templateName);
    return ArrayUtilRt.toStringArray(allNames);
  }

  /**
   * Handles every "function" keyword from startOffset onward. The recursion always moves past the
   * current keyword, so it ends even when no '(' follows.
   */
  private void collectMethodNamesFromTemplate(@NotNull String templateText,
                                              int startOffset,
                                              Field field,
                                              Set<String> result,
                                              String templateName) {
    final int functionStart = templateText.indexOf("function", startOffset);
    if (functionStart < 0) {
      return;
    }
    final int argListStart = templateText.indexOf('(', functionStart + "function".length());
    if (argListStart >= 0) {
      // The text between "function" and '(' is the raw method name, which may still hold
      // ${PROPERTY} file-template variables.
      String methodName = templateText.substring(functionStart + "function".length(), argListStart).trim();

      // The attributes are rebuilt for every function found, from the same field and template name
      // as the other calls.
      final Properties attributes = getAccessMethodAttributes(PhpCodeInsightUtil.findScopeForUseOperator(field), templateName);
      for (String property : attributes.stringPropertyNames()) {
        String value = attributes.getProperty(property, "");
        methodName = methodName.replace("${" + property + "}", value);
      }
      // Underscores are removed and the name uppercased, the same form namesEqual compares.
      // "set_${NAME}" with NAME "Count" becomes "SETCOUNT".
      methodName = StringUtil.toUpperCase(methodName.replace("_", ""));
      result.add(methodName);
    }

    collectMethodNamesFromTemplate(templateText, functionStart + "function".length(), field, result, templateName);
  }

  private Method @NotNull [] findFieldAccessMethods(String templateName) {
    final PhpClass klass = myTargetClass;
    List<Method> accessMethods = new ArrayList<>();
    final boolean isStatic = myField.getModifier().isStatic();
    if (klass != null) {
      final String[] expectedNames = getPossibleAccessorMethodNames(templateName);
      for (Method m : klass.getOwnMethods()) {
        // Only the class's own methods count, and only those that are not private and whose static
        // modifier matches the field's.
        if (!m.getAccess().isPrivate() && m.getModifier().isStatic() == isStatic) {
          final String methodName = m.getName();
          for (String expectedName : expectedNames) {
            if (namesEqual(methodName, expectedName)) {
              // The break stops one method from being added once for each expected name it
              // matches.
              accessMethods.add(m);
              break;
            }
          }
        }
      }
    }
    return accessMethods.toArray(Method.EMPTY);
  }

  public Method @NotNull [] findGetters() {
    return findFieldAccessMethods(PHP_GETTER_TEMPLATE_NAME);
  }

  public Method @NotNull [] findSetters() {
    return findFieldAccessMethods(PHP_SETTER_TEMPLATE_NAME);
  }
}
