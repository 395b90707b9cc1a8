/*
 * Supplies the PSR-12 preset and a prompt that offers to enable the matching inspections. apply
 * layers PSR-12 brace, wrapping, blank-line and lower-case rules over the inherited PSR-1/PSR-2
 * style. notifyAboutPSR12Inspections builds an information notification with an Enable action and
 * a Show settings action. It then waits for the focused data context and shows the notification
 * only when a project is found and none of the eight PSR-12 inspections is enabled in its current
 * profile. Both actions capture the same notification instance and expire it when they finish.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.EditInspectionToolsSettingsAction;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider;
import com.jetbrains.php.lang.inspections.psr12.PhpCompoundNamespaceDepthInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpLongTypeFormInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpMissingVisibilityInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpModifierOrderInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpNewClassMissingParameterListInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpSeparateElseIfInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpTraitsUseListInspection;
import com.jetbrains.php.lang.inspections.psr12.PhpVarUsageInspection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PSR12CodeStyle extends PhpLanguageCodeStyleSettingsProvider.PSR1PSR2CodeStyle {
  
  public PSR12CodeStyle() {
    super(PSR_12);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    // Called first so each assignment below overrides the inherited PSR-1/PSR-2 value on the same
    // field.
    super.apply(settings);

    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    commonSettings.BLANK_LINES_AFTER_PACKAGE = 1;
    commonSettings.ALIGN_MULTILINE_EXTENDS_LIST = true;
    commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = true;
    commonSettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = true;
    commonSettings.METHOD_PARAMETERS_WRAP = 5;
    commonSettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = true;
    commonSettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = true;
    commonSettings.CALL_PARAMETERS_WRAP = 5;
    commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true;
    commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true;
    // Braces are forced on if, do-while, while and for bodies, so a single-statement body is
    // formatted as a braced block.
    commonSettings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    commonSettings.DOWHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    commonSettings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    commonSettings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
    commonSettings.EXTENDS_LIST_WRAP = 5;
    commonSettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE = true;
    commonSettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE = true;
    commonSettings.KEEP_BLANK_LINES_BEFORE_RBRACE = 0;

    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpSettings.TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE = false;
    phpSettings.BLANK_LINES_AFTER_OPENING_TAG = 1;
    phpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true;
    phpSettings.BLANK_LINES_BETWEEN_IMPORTS = 1;
    phpSettings.KEEP_BLANK_LINES_AFTER_LBRACE = 0;
    // Both lower-case flags are set and both upper-case flags are cleared; apply changes only the
    // fields it names, so an upper-case value already in settings would otherwise remain beside
    // the lower-case one.
    phpSettings.LOWER_CASE_NULL_CONST = true;
    phpSettings.LOWER_CASE_BOOLEAN_CONST = true;
    phpSettings.UPPER_CASE_NULL_CONST = false;
    phpSettings.UPPER_CASE_BOOLEAN_CONST = false;
    phpSettings.ELSE_IF_STYLE = PhpCodeStyleSettings.ElseIfStyle.COMBINE;
    phpSettings.NEW_LINE_AFTER_PHP_OPENING_TAG = true;
  }

  /**
   * Builds the prompt but does not show it directly: display waits for the asynchronous focus
   * lookup at the end, so the method returns before any notification can appear.
   */
  public static void notifyAboutPSR12Inspections() {
    Notification notification = new Notification(PHP_CODE_STYLE,
                                                 PhpBundle.message("php.prefdefined.codestyle.psr12.chosen.title"),
                                                 PhpBundle.message("php.prefdefined.codestyle.psr12.chosen.message"),
                                                 NotificationType.INFORMATION);
    notification.setSuggestionType(true);
    notification
      .addAction(new AnAction(PhpBundle.message("enable")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          // Without a project there is no profile to change, so the action returns and the
          // notification stays open.
          Project project = e.getProject();
          if (project == null) return;

          // Every short name in PSR12_INSPECTION_NAMES is enabled through the model that
          // modifyProfile hands out for the current profile.
          InspectionProfileManager.getInstance(project).getCurrentProfile().modifyProfile(model -> {
            PSR12_INSPECTION_NAMES.forEach(toolShortName -> model.setToolEnabled(toolShortName, true));
          });

          // The prompt is expired first, then a separate confirmation notification is posted, here
          // without a project argument.
          notification.expire();
          Notifications.Bus.notify(new Notification(PHP_CODE_STYLE,
                                                   PhpBundle.message("php.prefdefined.codestyle.psr12.chosen.title"),
                                                   PhpBundle.message("php.prefdefined.codestyle.psr12.enabled.message"),
                                                   NotificationType.INFORMATION));
        }
      });
    notification
      .addAction(new AnAction(PhpBundle.message("show.settings")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          Project project = e.getProject();
          if (project != null) {
            // Opens the inspection settings for the project's current profile with the PSR-12
            // group preselected through PSR12_GROUP_PATH.
            EditInspectionToolsSettingsAction.editSettings(project,
                                                           InspectionProjectProfileManager.getInstance(project).getCurrentProfile(),
                                                           c -> c.selectInspectionGroup(PSR12_GROUP_PATH));
          }
          // Unlike Enable, this action expires the notification even when no project was
          // available.
          notification.expire();
        }
      });

    // The project comes from whichever component has focus when the context resolves; if none can
    // be found, nothing is shown.
    DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context -> {
      Project project = CommonDataKeys.PROJECT.getData(context);
      if (project != null) {
        InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
        // Shown only when every listed inspection is off: if just one of the eight is already
        // enabled, the check fails and no prompt is posted.
        if (ContainerUtil.all(PSR12_INSPECTION_NAMES, s -> !profile.isToolEnabled(HighlightDisplayKey.find(s)))) {
          Notifications.Bus.notify(notification, project);
        }
      }
    });
  }

  /**
   * Group id shared by the prompt and the confirmation notification.
   */
  public static final String PHP_CODE_STYLE = "PHP Code Style";
  /**
   * Path of names in the inspection settings tree that the Show settings action selects.
   */
  public static final String[] PSR12_GROUP_PATH = new String[]{"PHP", "Code Style", "PSR-12"};

  /**
   * Short names are read by creating each inspection once when the class is initialized; this list
   * drives both the enabled check and the Enable action.
   */
  private static final List<String> PSR12_INSPECTION_NAMES = new SmartList<>(
    new PhpCompoundNamespaceDepthInspection().getShortName(),
    new PhpLongTypeFormInspection().getShortName(),
    new PhpMissingVisibilityInspection().getShortName(),
    new PhpModifierOrderInspection().getShortName(),
    new PhpNewClassMissingParameterListInspection().getShortName(),
    new PhpSeparateElseIfInspection().getShortName(),
    new PhpVarUsageInspection().getShortName(),
    new PhpTraitsUseListInspection().getShortName()
  );

  /**
   * Display name passed to the PSR-1/PSR-2 base constructor.
   */
  @NlsSafe private static final String PSR_12 = "PSR12";
}
