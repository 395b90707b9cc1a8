/*
 * Records usage statistics for creating PHP tests, classes and files as events in one event-log
 * group. Allowed-value fields are declared first and then registered into events. logNewTest and
 * logNewClass each send two events, in order: a summary built from the dialog's current choices,
 * then the dialog's ...ChangedUnderFocus flags. logNewFile sends only the extension.
 */
package com.jetbrains.php.actions.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.EventId3;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.internal.statistic.utils.PluginInfo;
import com.intellij.internal.statistic.utils.PluginInfoDetectorKt;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestDialog;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNewClassUsageLogger extends CounterUsagesCollector {

  /**
   * Every event registered below belongs to this group; the group id and version together identify
   * its schema.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.new.action", 4);

  /**
   * Only the listed strings are accepted, and they match exactly what getTargetElementStatus and
   * getSourceElementStatus can return.
   */
  static final EventField<String> TARGET = EventFields.String("target", List.of("class", "method", "none"));
  static final EventField<String> SOURCE = EventFields.String("source", List.of("empty", "interface", "trait", "class"));
  static final EventField<Integer> METHOD_COUNT = EventFields.Int("method_count");
  static final EventField<Boolean> WITH_INHERIT_MEMBER = EventFields.Boolean("with_inherit_member");

  /**
   * A framework whose info class comes from a plugin for which isDevelopedByJetBrains is false is
   * sent as "third.party" instead of its own name, so that value must stay in this list.
   */
  static final EventField<String> FRAMEWORK = EventFields.String("framework", Arrays.asList(
    "PHPUnit",
    "PHPUnit_6",
    "PHPSpec",
    "Codeception_Unit",
    "Codeception_Functional",
    "third.party"
  ));

  /**
   * An action id passes validation either as a class name or as one of the listed ids.
   */
  static final EventField<String> ACTION_ID = new StringEventField("action_id") {
    @Override
    public @NotNull List<String> getValidationRule() {
      final List<String> newTestActions = Arrays.asList(
        "PHPUnit_Test",
        "Test",
        "PhpUnitNewTestFromClass",
        "PhpNewTest",
        "CodeceptionNewUnitTestFromClass",
        "third.party"
      );
      // The enum rule is built by joining the list with "|", giving
      // "{enum:PHPUnit_Test|Test|PhpUnitNewTestFromClass|PhpNewTest|CodeceptionNewUnitTestFromClass|third.party}".
      return Arrays.asList("{util#class_name}", String.format("{enum:%s}", StringUtil.join(newTestActions, "|")));
    }
  };

  /**
   * Summary event for a new test; every pair built in getNewTestData must use one of the fields
   * registered here.
   */
  static final VarargEventId ADD_NEW_TEST = GROUP.registerVarargEvent(
    "add.new.test",
    TARGET,
    SOURCE,
    METHOD_COUNT,
    FRAMEWORK,
    ACTION_ID,
    WITH_INHERIT_MEMBER);

  static final EventField<Boolean> LIBRARY_WAS_CHANGED = EventFields.Boolean("library_was_changed");
  static final EventField<Boolean> DIRECTORY_WAS_CHANGED = EventFields.Boolean("directory_was_changed");
  static final EventField<Boolean> NAMESPACE_WAS_CHANGED = EventFields.Boolean("namespace_was_changed");
  static final EventField<Boolean> SHOW_INHERITED_MEMBERS_WAS_CHANGED = EventFields.Boolean("show_inherited_members_was_changed");
  static final EventField<Boolean> TEST_TARGET_TEXT_WAS_CHANGED = EventFields.Boolean("test_target_text_was_changed");
  static final EventField<Boolean> METHODS_TABLE_WAS_CHANGED = EventFields.Boolean("methods_table_was_changed");

  static final VarargEventId ADD_NEW_TEST_FIELDS_USAGE = GROUP.registerVarargEvent(
    "add.new.test.fields.usage",
    LIBRARY_WAS_CHANGED,
    DIRECTORY_WAS_CHANGED,
    NAMESPACE_WAS_CHANGED,
    SHOW_INHERITED_MEMBERS_WAS_CHANGED,
    TEST_TARGET_TEXT_WAS_CHANGED,
    METHODS_TABLE_WAS_CHANGED
  );

  static final EventField<Boolean> NEW_CLASS_WITH_CUSTOM_VARS = EventFields.Boolean("with_custom_vars");
  /**
   * Allows the template names of the four bundled ClassCreationType constants plus "custom", the
   * value logNewClass sends for any other type.
   */
  static final EventField<String> NEW_CLASS_TYPE = EventFields.String(
    "type", Arrays.asList("PHP Trait", "PHP Interface", "PHP Class", "PHP Enum", "custom")
  );
  /**
   * The allowed extensions are read from PhpFileTemplateUtil once, when this class is initialized.
   */
  static final EventField<String> NEW_EXTENSION = EventFields.String("extension", Arrays.asList(PhpFileTemplateUtil.getRegisteredPhpFileExtensions()));

  static final EventId3<String, Boolean, String> ADD_NEW_CLASS = GROUP.registerEvent(
    "add.new.class",
    NEW_CLASS_TYPE,
    NEW_CLASS_WITH_CUSTOM_VARS,
    NEW_EXTENSION
  );

  /**
   * Some names here repeat those of the test fields-usage event, such as namespace_was_changed and
   * directory_was_changed, but these fields belong to a separate event.
   */
  static final EventField<Boolean> NEW_CLASS_FILE_NAME_WAS_CHANGED = EventFields.Boolean("file_name_was_changed");
  static final EventField<Boolean> NEW_CLASS_NAMESPACE_WAS_CHANGED = EventFields.Boolean("namespace_was_changed");
  static final EventField<Boolean> NEW_CLASS_DIRECTORY_WAS_CHANGED = EventFields.Boolean("directory_was_changed");
  static final EventField<Boolean> NEW_CLASS_TEMPLATE_WAS_CHANGED = EventFields.Boolean("template_was_changed");
  static final EventField<Boolean> NEW_CLASS_EXTENSION_WAS_CHANGED = EventFields.Boolean("extension_was_changed");
  static final EventField<Boolean> NEW_CLASS_SUPER_FQN_WAS_CHANGED = EventFields.Boolean("super_fqn_was_changed");
  static final EventField<Boolean> NEW_CLASS_IMPLEMENTS_TABLE_WAS_CHANGED = EventFields.Boolean("implements_table_was_changed");

  static final VarargEventId ADD_NEW_CLASS_FIELDS_USAGE = GROUP.registerVarargEvent(
    "add.new.class.fields.usage",
    NEW_CLASS_FILE_NAME_WAS_CHANGED,
    NEW_CLASS_NAMESPACE_WAS_CHANGED,
    NEW_CLASS_DIRECTORY_WAS_CHANGED,
    NEW_CLASS_TEMPLATE_WAS_CHANGED,
    NEW_CLASS_EXTENSION_WAS_CHANGED,
    NEW_CLASS_SUPER_FQN_WAS_CHANGED,
    NEW_CLASS_IMPLEMENTS_TABLE_WAS_CHANGED
  );

  static final EventId1<String> ADD_NEW_FILE = GROUP.registerEvent(
    "add.new.file",
    NEW_EXTENSION
  );

  /**
   * Both events read the dialog's current state, so call this while the dialog still holds the
   * user's choices.
   */
  public static void logNewTest(@NotNull Project project, @NotNull AnAction action, @NotNull PhpNewTestDialog dataProvider, @Nullable PhpNamedElement targetElement) {
    ADD_NEW_TEST.log(project, getNewTestData(project, action, dataProvider, targetElement));
    ADD_NEW_TEST_FIELDS_USAGE.log(project, getFieldsUsageData(dataProvider));
  }

  private static @NotNull List<EventPair<?>> getNewTestData(
    @NotNull Project project,
    @NotNull AnAction action,
    @NotNull PhpNewTestDialog dataProvider,
    @Nullable PhpNamedElement targetElement
  ) {
    // The returned info is used without a null check, because its class and name are read below.
    final PhpTestCreateInfo info = dataProvider.getSelectedTestCreateInfo();
    final List<EventPair<?>> data = new ArrayList<>();

    data.add(TARGET.with(getTargetElementStatus(targetElement)));
    data.add(SOURCE.with(getSourceElementStatus(targetElement)));
    // Counts the selected members, for example 3 when three methods are ticked and 0 when none
    // are.
    data.add(METHOD_COUNT.with(dataProvider.getSelectedClassMembers().size()));

    // The framework name is sent only when the plugin that supplies the info class passes
    // isDevelopedByJetBrains.
    final PluginInfo frameworkInfo = PluginInfoDetectorKt.getPluginInfo(info.getClass());
    data.add(FRAMEWORK.with(frameworkInfo.isDevelopedByJetBrains() ? info.getName() : "third.party"));

    final PluginInfo actionInfo = PluginInfoDetectorKt.getPluginInfo(action.getClass());
    // ActionManager gives null for an action that is not registered, and the next line then sends
    // the action's class name, which the {util#class_name} rule accepts.
    final String actionId = actionInfo.isSafeToReport() ? ActionManager.getInstance().getId(action) : "third.party";
    data.add(ACTION_ID.with(actionId != null ? actionId : action.getClass().getName()));

    final PhpClass targetClass = dataProvider.getSelectedTargetClass(project);
    // This is true only when the target class resolves, the inherited-members option is on, and at
    // least one selected member's containing class is a different object from the target (compared
    // with !=), for example a parent's method picked for a child class.
    final boolean isInheritMemberSelected = targetClass != null && dataProvider.isInheritedMembersOptionSelected()
      && dataProvider.getSelectedClassMembers().stream().anyMatch(m -> getContainingClass(m) != targetClass);
    data.add(WITH_INHERIT_MEMBER.with(isInheritMemberSelected));

    return data;
  }

  /**
   * Reports isLibraryChanged and the dialog's ...ChangedUnderFocus flags, in the same order as the
   * fields registered on ADD_NEW_TEST_FIELDS_USAGE.
   */
  private static @NotNull List<EventPair<?>> getFieldsUsageData(@NotNull PhpNewTestDialog dataProvider) {
    final List<EventPair<?>> data = new ArrayList<>();

    data.add(LIBRARY_WAS_CHANGED.with(dataProvider.isLibraryChanged()));
    data.add(DIRECTORY_WAS_CHANGED.with(dataProvider.myDirectoryTextChangedUnderFocus));
    data.add(NAMESPACE_WAS_CHANGED.with(dataProvider.myNamespaceTextChangedUnderFocus));
    data.add(SHOW_INHERITED_MEMBERS_WAS_CHANGED.with(dataProvider.myShowInheritedMembersChangedUnderFocus));
    data.add(TEST_TARGET_TEXT_WAS_CHANGED.with(dataProvider.myTestTargetTextChangedUnderFocus));
    data.add(METHODS_TABLE_WAS_CHANGED.with(dataProvider.myMethodsTableWasChangedUnderFocus));

    return data;
  }

  /**
   * A null element, or one with no enclosing PhpClass, gives "empty"; interface is tested before
   * trait, and any other class gives "class".
   */
  private static @NotNull String getSourceElementStatus(@Nullable PhpNamedElement targetElement) {
    final PhpClass containingClass = getContainingClass(targetElement);
    if (containingClass == null) {
      return "empty";
    }
    else if (containingClass.isInterface()) {
      return "interface";
    }
    else if (containingClass.isTrait()) {
      return "trait";
    }

    return "class";
  }

  /**
   * A null member yields null without a lookup, which lets the callers above pass nullable
   * elements straight in.
   */
  private static @Nullable PhpClass getContainingClass(@Nullable PhpNamedElement member) {
    return member != null ? PhpPsiUtil.getParentOfClass(member, false, PhpClass.class) : null;
  }

  /**
   * A null element fails both instanceof tests and falls through to "none", as does any element
   * that is neither a class nor a method.
   */
  private static @NotNull String getTargetElementStatus(@Nullable PhpNamedElement element) {
    if (element instanceof PhpClass) {
      return "class";
    }
    else if (element instanceof Method) {
      return "method";
    }
    else {
      return "none";
    }
  }

  /**
   * A bundled type sends its template name, for example ENUM gives "PHP Enum"; a type that is not
   * in BUNDLED, including null, fails contains and is sent as "custom", so getTemplateName is
   * never called on it.
   */
  public static void logNewClass(@NotNull Project project, @NotNull PhpNewClassDialog dataProvider) {
    final ClassCreationType type = dataProvider.getSelectedClassCreationType();

    ADD_NEW_CLASS.log(
      project,
      ClassCreationType.BUNDLED.contains(type) ? type.getTemplateName() : "custom",
      dataProvider.hasCustomProperties(),
      dataProvider.getExtension()
    );
    ADD_NEW_CLASS_FIELDS_USAGE.log(project, getFieldsUsageData(dataProvider));
  }

  /**
   * This overload serves the class dialog and sends its seven ...ChangedUnderFocus flags in the
   * order the fields are registered on ADD_NEW_CLASS_FIELDS_USAGE.
   */
  private static @NotNull List<EventPair<?>> getFieldsUsageData(@NotNull PhpNewClassDialog dataProvider) {
    final List<EventPair<?>> data = new ArrayList<>();
    data.add(NEW_CLASS_FILE_NAME_WAS_CHANGED.with(dataProvider.myFileNameTextChangedUnderFocus));
    data.add(NEW_CLASS_NAMESPACE_WAS_CHANGED.with(dataProvider.myNamespaceTextChangedUnderFocus));
    data.add(NEW_CLASS_DIRECTORY_WAS_CHANGED.with(dataProvider.myDirectoryTextChangedUnderFocus));
    data.add(NEW_CLASS_TEMPLATE_WAS_CHANGED.with(dataProvider.myTemplateTypeChangedUnderFocus));
    data.add(NEW_CLASS_EXTENSION_WAS_CHANGED.with(dataProvider.myExtensionTypeChangedUnderFocus));
    data.add(NEW_CLASS_SUPER_FQN_WAS_CHANGED.with(dataProvider.mySuperFqnTextChangedUnderFocus));
    data.add(NEW_CLASS_IMPLEMENTS_TABLE_WAS_CHANGED.with(dataProvider.myInterfaceFqnsToImplementTableChangedUnderFocus));
    return data;
  }

  /**
   * The extension is checked against the same allowed list that add.new.class uses.
   */
  public static void logNewFile(@NotNull Project project, @NotNull String extension) {
    ADD_NEW_FILE.log(project, extension);
  }

  /**
   * Returning GROUP exposes every event registered above through this collector.
   */
  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }
}
