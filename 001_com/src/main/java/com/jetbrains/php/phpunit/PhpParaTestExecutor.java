/*
 * Defines the ParaTest run executor: its id, its Run tool window, its icons and its localized
 * texts. The start action text with a configuration name puts the quoted, possibly shortened name
 * into the first "%s" of a mnemonic-aware message.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Executor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.TextWithMnemonic;
import com.intellij.openapi.wm.ToolWindowId;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpParaTestExecutor extends Executor {
  /**
   * Other classes compare executor ids against this constant, so changing it breaks their
   * matching.
   */
  @NonNls public static final String EXECUTOR_ID = "PhpParaTestExecutor";

  @Override
  @NotNull
  public String getToolWindowId() {
    return ToolWindowId.RUN;
  }

  @Override
  @NotNull
  public Icon getToolWindowIcon() {
    return AllIcons.Toolwindows.ToolWindowRun;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return PhpIcons.RUN_PARA_TEST;
  }

  @Override
  public Icon getDisabledIcon() {
    // Derived from getIcon at call time, so changing the enabled icon also changes the disabled
    // one.
    return IconLoader.getDisabledIcon(getIcon());
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("paratest.runner.description");
  }

  @Override
  @NotNull
  public String getActionName() {
    return PhpBundle.message("paratest");
  }

  @Override
  @NotNull
  public String getId() {
    return EXECUTOR_ID;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Title)
  @NotNull
  public String getStartActionText() {
    return PhpBundle.message("run.with.paratest");
  }

  @Override
  @NotNull
  public String getStartActionText(@NotNull String configurationName) {
    // An empty name leaves nothing to insert; a configuration named "Unit" inserts " 'Unit'", with
    // the leading space and quotes added here.
    String name = StringUtil.isEmpty(configurationName) ? "" : " '" + shortenNameIfNeeded(configurationName) + "'";
    //noinspection ConstantConditions
    return TextWithMnemonic.parse(PhpBundle.message("run.with.paratest.mnemonic"))
      .replaceFirst("%s", name).toString();
  }

  @Override
  public String getContextActionId() {
    return "PhpRunParaTest";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}
