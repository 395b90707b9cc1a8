/*
 * Shows a one-time "Got It" tooltip for the intention whose family name is "Check RegExp" when the
 * offset lies in a host whose single injected file is a regular expression.
 * tryToPromoteCheckRegExpIntention is the entry point: it needs a selected text editor outside
 * LightEdit, builds the tooltip in a non-blocking read action in smart mode, then stores the KEY
 * flag and shows the tooltip on the UI thread. That flag in PropertiesComponent is the shared
 * state: once true, canShowTooltip fails and no further tooltip is built.
 * PhpCheckRegExpNotifierCollector records both the display and the link click.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.ide.lightEdit.LightEdit;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.ui.GotItTooltip;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.awt.Point;

import org.intellij.lang.regexp.RegExpFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCheckRegExpNotifier {
  public static final String KEY = "check.regexp.promotion";

  @Nullable
  private static GotItTooltip getTooltip(PsiFile file,
                                         Editor editor,
                                         int offset) {
    // This runs later on a background thread, so the file may have become invalid since the
    // request was made.
    if (!file.isValid()) {
      return null;
    }
    if (!canShowTooltip(file, offset)) {
      return null;
    }
    // Looks the intention up by family name among all registered intentions; if none matches or it
    // is unavailable in this editor, no tooltip is made.
    IntentionAction intentionAction = ContainerUtil.find(
      IntentionManager.getInstance().getIntentionActions(),
      action -> action.getFamilyName().equals("Check RegExp"));

    if (intentionAction != null && intentionAction.isAvailable(file.getProject(), editor, file)) {
      Disposable disposable = Disposer.newDisposable();
      return new GotItTooltip(
        "check.regexp.promotion.tooltip",
        PhpBundle.message("php.check.validity.reg.exp"),
        disposable)
        .withLink(PhpBundle.message("php.run.check.reg.exp", KeymapUtil.getFirstKeyboardShortcutText("ShowIntentionActions")), () -> {
          PhpCheckRegExpNotifierCollector.logRunCheckRegexpIntention();
          intentionAction.invoke(file.getProject(), editor, file);
        });
    }
    return null;
  }

  public static boolean canShowTooltip(@NotNull PsiFile file, int offset) {
    return isFirstNotificationRun()
           && isRegExpInjection(file, offset);
  }

  public static boolean isFirstNotificationRun() {
    return !PropertiesComponent.getInstance().getBoolean(KEY);
  }

  private static boolean isRegExpInjection(@NotNull PsiFile file, int offset) {
    // Walks up from the leaf at the offset looking for an injection host, with
    // Statement.INSTANCEOF as the bounding condition; the cast below relies on a non-null result
    // having passed the isInstance test.
    PsiElement element = PhpPsiUtil.getParentByCondition(
      file.findElementAt(offset),
      PsiLanguageInjectionHost.class::isInstance,
      Statement.INSTANCEOF
    );

    if (element == null) {
      return false;
    }

    PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)element;
    // getOnlyItem yields null unless exactly one injected file exists, so hosts with no injection
    // or several injections are rejected.
    Pair<PsiElement, TextRange> place = ContainerUtil
      .getOnlyItem(InjectedLanguageManager.getInstance(host.getProject()).getInjectedPsiFiles(host));

    return place != null && place.first instanceof RegExpFile;
  }

  public static void tryToPromoteCheckRegExpIntention(@NotNull PsiFile file, int offset) {
    final Editor editor = FileEditorManager.getInstance(file.getProject()).getSelectedTextEditor();
    if (editor == null || LightEdit.owns(file.getProject())) {
      return;
    }
    // In unit test mode the flag is set directly whenever the tooltip could be shown, with no
    // background task and no UI.
    if (ApplicationManager.getApplication().isUnitTestMode() && canShowTooltip(file, offset)) {
      PropertiesComponent.getInstance().setValue(KEY, true);
    }
    else {
      ReadAction
        .nonBlocking(() -> getTooltip(file, editor, offset))
        .inSmartMode(file.getProject())
        .finishOnUiThread(ModalityState.nonModal(), tooltip -> {
          if (tooltip != null) {
            PropertiesComponent.getInstance().setValue(KEY, true);
            notify(tooltip, editor, offset);
          }
        }).submit(AppExecutorUtil.getAppExecutorService());
    }
  }

  private static void notify(@NotNull GotItTooltip tooltip, @NotNull Editor editor, int offset) {
    tooltip.show(editor.getContentComponent(), (component, balloon) -> {
      PhpCheckRegExpNotifierCollector.logShowToolTip();
      Point point = editor.offsetToXY(offset);
      // Places the tooltip below the offset by twice the UI font size: for a point of (100, 40)
      // and a font size of 13 it appears at (100, 66).
      int y = point.y + 2 * UISettings.getInstance().getFontSize();
      return new Point(point.x, y);
    });
  }
}
