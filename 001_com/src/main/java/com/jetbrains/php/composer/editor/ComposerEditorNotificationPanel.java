/*
 * Builds the info bar shown above a composer.json editor: links that run the install and update
 * actions, a link that opens the Composer log console, and a gear icon whose popup menu offers
 * further Composer actions. The panel publishes its composer.json file as the current virtual
 * file, so the actions started from it work on that file. Its action place string identifies these
 * calls as coming from the panel.
 */
package com.jetbrains.php.composer.editor;

import com.intellij.codeInsight.intention.IntentionActionWithOptions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ClickListener;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.HyperlinkLabel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.log.ComposerLogService;

import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComposerEditorNotificationPanel extends EditorNotificationPanel implements UiDataProvider {

  /**
   * The composer.json file this panel serves; uiDataSnapshot hands it to the actions.
   */
  @NotNull private final VirtualFile myJson;

  ComposerEditorNotificationPanel(@NotNull Project project,
                                  @NotNull VirtualFile composerJson,
                                  @NotNull FileEditor fileEditor) {
    super(fileEditor, EditorNotificationPanel.getToolbarBackground(), null, EditorNotificationPanel.Status.Info);
    myJson = composerJson;
    // The second argument is an action id, so these links run the registered install and update
    // actions, each with its own tooltip.
    createActionLabel(PhpBundle.message("framework.composer.add.dependency.install.button"), "ComposerInstallAction")
      .setToolTipText(PhpBundle.message("action.ComposerInstallAction.description"));
    createActionLabel(PhpBundle.message("framework.composer.add.dependency.update.button"), "ComposerUpdateAction")
      .setToolTipText(PhpBundle.message("action.ComposerUpdateAction.description"));
    HyperlinkLabel logLabel = createActionLabel(PhpBundle.message("show.log"),
                                                () -> ComposerLogService.getInstance(project).getConsoleView().show(null));
    logLabel.setToolTipText(PhpBundle.message("show.log.of.composer.related.actions"));

    // A plain label with an icon, not a hyperlink, so clicking it is handled by the ClickListener
    // below.
    JLabel moreActionsLabel = new JLabel();
    myLinksPanel.add(moreActionsLabel);
    moreActionsLabel.setIcon(AllIcons.General.GearPlain);
    moreActionsLabel.setToolTipText(PhpBundle.message("more.actions"));

    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent e, int clickCount) {
        ActionManager actionManager = ActionManager.getInstance();
        // The group is rebuilt from action ids on every click, so each popup uses the actions
        // registered at that moment.
        ActionGroup actionGroup = new DefaultActionGroup(new AnAction[]{
          actionManager.getAction("ComposerAddDependencyAction"),
          actionManager.getAction("ComposerValidateAction"),
          actionManager.getAction("ComposerDumpAutoloadAction"),
          actionManager.getAction("ComposerStatusAction"),
          actionManager.getAction("ComposerClearCacheAction"),
          actionManager.getAction("ComposerLicensesAction"),
          actionManager.getAction("ComposerDiagnoseAction"),
          actionManager.getAction("ComposerDryRunUpdate"),
          actionManager.getAction("ComposerSelfUpdateAction")
        });

        ActionPopupMenu popupMenu = actionManager.createActionPopupMenu("ComposerEditorNotificationPanel.ExtraActions", actionGroup);
        // The popup opens at the label's left edge, one label height down, so it appears just
        // below the gear icon.
        popupMenu.getComponent().show(moreActionsLabel, 0, Objects.requireNonNull(moreActionsLabel).getHeight());
        // Returning true marks the click as handled.
        return true;
      }
    }.installOn(moreActionsLabel);
  }

  @Override
  public void uiDataSnapshot(@NotNull DataSink sink) {
    // Actions triggered from this panel read the composer.json file from the VIRTUAL_FILE key, not
    // from the editor's context.
    sink.set(CommonDataKeys.VIRTUAL_FILE, myJson);
  }

  @Override
  protected @NotNull String getActionPlace() {
    return "ComposerEditorNotificationPanel";
  }

  @Override
  public @Nullable IntentionActionWithOptions getIntentionAction() {
    return null;
  }
}
