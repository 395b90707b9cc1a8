/*
 * Static helpers for PHP settings screens: resolving a path to a file, showing dialogs on the
 * event thread, wrapping label text in HTML, and building toolbar actions and balloons. The reload
 * action runs a supplied computation and reports its ResultMessage through the balloon helpers,
 * which anchor a popup either below a component or at a mouse click. The phpinfo action opens
 * PhpInfoDialog with the pair its supplier returns. Both actions decide their enabled state on the
 * EDT by calling the supplied callbacks. Each balloon is registered as a disposable child of the
 * PhpRefactoringSettings instance, so disposing that instance also disposes the balloon.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoDialog;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JComponent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUiUtil {

  private PhpUiUtil() {}

  @Nullable
  public static VirtualFile getFileOrProjectRoot(@NotNull Project project, @Nullable String path) {
    // A null, empty or whitespace-only path such as "  " falls back to the project's base
    // directory. Any other path is looked up in the local file system, which yields null when
    // nothing exists there.
    return StringUtil.isEmptyOrSpaces(path) ? project.getBaseDir() : LocalFileSystem.getInstance().findFileByPath(path);
  }

  public static void show(@NotNull DialogWrapper dialog) {
    // Calls show directly when already on the event dispatch thread; otherwise it blocks the
    // calling thread until show has run on that thread.
    UIUtil.invokeAndWaitIfNeeded((Runnable)dialog::show);
  }

  /**
   * Brings a window forward only when the dialog's owner is an IdeFrame with a non-null project;
   * any other owner leaves focus unchanged.
   */
  public static void requestFocusIfAppInactive(@NotNull DialogWrapper dialog) {
    Window owner = dialog.getOwner();
    if (owner instanceof IdeFrame) {
      Project project = ((IdeFrame)owner).getProject();

      if (project != null) {
        ProjectUtil.focusProjectWindow(project, true);
      }
    }
  }

  public static int getIntValue(@NotNull String value) {
    // Unparseable text maps to -1, for example "42" gives 42 and "abc" gives -1, so callers cannot
    // tell "-1" from bad input.
    return StringUtilRt.parseInt(value, -1);
  }

  @NlsContexts.Label
  @NotNull
  public static String toRedColorHtml(@NlsContexts.Label @NotNull String text) {
    // For "Error" this yields "<html><font color='red'>Error</font></html>"; the html wrapper must
    // be outermost for Swing to render the text as HTML.
    return surroundWithHtml(surroundFontColorRed(text));
  }

  @NlsContexts.Label
  public static String surroundWithHtml(@NlsContexts.Label @NotNull String text) {
    return "<html>" + text + "</html>";
  }

  public static String surroundFontColorRed(@NotNull String text) {
    return "<font color='red'>" + text +"</font>";
  }

  public static boolean editConfigurable(@NotNull Project project, @NotNull Configurable configurable) {
    SingleConfigurableEditor editor = new PhpSingleConfigurableEditor(project, configurable);

    // True only when the user closes the editor with OK.
    return editor.showAndGet();
  }

  @NotNull
  public static AnAction createReloadAction(@NotNull Computable<ResultMessage> computable, @NotNull BooleanSupplier isEnabledComputable) {
    return new DumbAwareAction(PhpBundle.message("PhpInterpreterConfigurable.reload.phpinfo"), null, PlatformIcons.SYNCHRONIZE_ICON) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        ResultMessage result = computable.compute();
        InputEvent inputEvent = e.getInputEvent();

        // The balloon is anchored at the click point, so a keyboard-triggered run still computes
        // the result but shows no message.
        if (inputEvent instanceof MouseEvent) {
          PhpUiUtil.showBalloon(result.getMessage(), result.getType(), (MouseEvent)inputEvent);
        }
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        // Re-evaluated on every presentation update, so the supplier should be cheap.
        e.getPresentation().setEnabled(isEnabledComputable.getAsBoolean());
      }

      @Override
      public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Makes update run on the EDT, so both supplied callbacks are called there.
        return ActionUpdateThread.EDT;
      }
    };
  }

  @NotNull
  public static AnAction createShowPhpInfoAction(@NotNull JComponent parent,
                                                 @NotNull Supplier<@Nullable Pair<PhpInfo, PhpNonPersistedInfo>> runnable,
                                                 @NotNull Supplier<@Nullable Pair<PhpInfo, PhpNonPersistedInfo>> isEnabledComputable) {
    return new DumbAwareAction(PhpBundle.message("PhpInterpreterConfigurable.show.phpinfo"), null, UIUtil.getBalloonInformationIcon()) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        Pair<PhpInfo, PhpNonPersistedInfo> phpInfo = runnable.get();

        // A null pair means there is nothing to display, so the dialog is skipped.
        if (phpInfo != null) {
          PhpInfoDialog.show(parent, phpInfo.getFirst(), phpInfo.getSecond());
        }
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        // The enabled state only checks that the supplier returns a non-null pair; the pair itself
        // is discarded here.
        e.getPresentation().setEnabled(isEnabledComputable.get() != null);
      }

      @Override
      public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
      }
    };
  }

  @NotNull
  public static JComponent createHorizontalActionsToolbar(@NotNull String place, @NotNull AnAction @NotNull ... actions) {
    // Passing null leaves the toolbar without an explicit target component.
    return createHorizontalActionsToolbar(null, place, actions);
  }

  @NotNull
  public static JComponent createHorizontalActionsToolbar(@Nullable JComponent targetComponent, @NotNull String place,
                                                         @NotNull AnAction @NotNull ... actions) {
    DefaultActionGroup actionGroup = new DefaultActionGroup();

    for (AnAction action : actions) {
      actionGroup.addAction(action);
    }
    // The true argument makes the toolbar horizontal.
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar(place, actionGroup, true);
    if (targetComponent != null) {
      actionToolbar.setTargetComponent(targetComponent);
    }

    return actionToolbar.getComponent();
  }

  public static String getShortcutTextByActionName(@NotNull String actionName) {
    return KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction(actionName));
  }

  public static void showBalloon(@NlsContexts.PopupContent @NotNull String message, @NotNull MessageType messageType, @NotNull Component component) {
    Rectangle rect = component.getBounds();
    // Takes the left edge and bottom edge of the bounds; bounds (10, 20, 100, 30) give the point
    // (10, 50).
    Point p = new Point(rect.x, rect.y + rect.height);
    showBalloon(message, messageType, new RelativePoint(component, p));
  }

  public static void showBalloon(@NlsContexts.PopupContent @NotNull String message, @NotNull MessageType messageType, @NotNull MouseEvent event) {
    showBalloon(message, messageType, new RelativePoint(event));
  }

  private static void showBalloon(@NlsContexts.PopupContent @NotNull String message, @NotNull MessageType messageType, @NotNull RelativePoint point) {
    BalloonBuilder balloonBuilder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null);
    // INFO balloons fade after 1.5 seconds; every other message type stays for 10 seconds.
    balloonBuilder.setFadeoutTime(messageType == MessageType.INFO ? 1500 : 10000);
    Balloon balloon = balloonBuilder.createBalloon();
    balloon.show(point, Balloon.Position.below);
    // Registering with the settings instance ties the balloon's lifetime to that disposable.
    Disposer.register(PhpRefactoringSettings.getInstance(), balloon);
  }
}
