// Stand-in for the platform's RunLineMarkerContributor: gives the run marker of an element (a test, a main function): its
// icon, the actions that run it and the tooltip. A test's icon tells how it last ended (TestStateStorage).
package com.intellij.execution.lineMarker;

import com.intellij.execution.TestStateStorage;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.icons.AllIcons;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.function.Function;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunLineMarkerContributor {
  public static final LanguageExtension<RunLineMarkerContributor> EXTENSION = new LanguageExtension<>("com.intellij.runLineMarkerContributor");

  protected static final Function<PsiElement, String> RUN_TEST_TOOLTIP_PROVIDER = element -> "Run Test";

  public abstract @Nullable Info getInfo(@NotNull PsiElement element);

  /** The icon of a test (or a class of tests) by its last result: not run, passed or failed. */
  protected static @NotNull Icon getTestStateIcon(@Nullable String url, @NotNull Project project, boolean isClass) {
    TestStateStorage.Record record = url == null ? null : TestStateStorage.getInstance(project).getState(url);
    if (record == null) return isClass ? AllIcons.RunConfigurations.TestState.Run_run : AllIcons.RunConfigurations.TestState.Run;
    return record.magnitude >= SMTestProxy.State.FAILED.ordinal() ? AllIcons.RunConfigurations.TestState.Red2
                                                                  : AllIcons.RunConfigurations.TestState.Green2;
  }

  /** A run marker: its icon, its actions and its tooltip. */
  public static class Info {
    public final Icon icon;
    public final AnAction[] actions;
    public final Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, AnAction @NotNull [] actions, @Nullable Function<? super PsiElement, String> tooltipProvider) {
      this.icon = icon;
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }
  }
}
