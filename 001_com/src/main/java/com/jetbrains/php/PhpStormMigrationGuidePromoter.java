/*
 * Promotes PhpStorm migration guides as a start-page banner. The getters supply the header, button
 * label, description and image. runAction runs the registered migration-guide action, and
 * canCreatePromo decides whether the banner appears at all.
 */
package com.jetbrains.php;

import com.intellij.ide.RecentProjectsManagerBase;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.BannerStartPagePromoter;
import com.intellij.util.PlatformUtils;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpStormMigrationGuidePromoter extends BannerStartPagePromoter {

  @NotNull
  @Nls
  @Override
  protected String getHeaderLabel() {
    // Each label comes from a PhpBundle message key, so the text is localizable.
    return PhpBundle.message("move.from.another.ide.or.code.editor");
  }

  @NotNull
  @Override
  @Nls
  protected String getActionLabel() {
    return PhpBundle.message("explore.migration.guides");
  }

  @NotNull
  @Override
  @Nls
  protected String getDescription() {
    return PhpBundle.message("switching.from.another.vs.code.sublime.text.or.another.ide.check.out.our.migration.guides.to.get.started.faster");
  }

  @Override
  @NotNull
  protected Icon getPromoImage() {
    // The image is a classpath resource resolved through this class's own loader.
    return IconLoader.getIcon("icons/migrationGuide.png", PhpStormMigrationGuidePromoter.class.getClassLoader());
  }

  @Override
  protected void runAction()  {
    ActionManager actionManager = ActionManager.getInstance();
    AnAction action = actionManager.getAction("PhpStormMigrationGuide");
    // Runs the action with no input event, place or presentation, so it does not depend on any UI
    // context.
    actionManager.tryToExecute(action, null, null, null, true);
  }

  @Override
  public boolean canCreatePromo(boolean isEmptyState) {
    // The banner appears only in PhpStorm and only while no recent project paths exist. The
    // decision rests on that list rather than on the isEmptyState argument.
    return PlatformUtils.isPhpStorm() && RecentProjectsManagerBase.getInstanceEx().getRecentPaths().isEmpty();
  }
}
