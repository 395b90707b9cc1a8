/*
 * Builds a small left-aligned row of labels and links that shows debug configuration hints.
 * Labels, help links and action links are appended in call order. An AnAction link also gets a
 * one-time "got it" tooltip, whose lifetime is tied to the disposable passed to the constructor.
 */
package com.jetbrains.php.debug;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.help.HelpManager;
import com.intellij.ui.GotItTooltip;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.AnActionLink;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.PhpBundle;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConfigInstruction extends JPanel {

  /**
   * Parent for each GotItTooltip created by addAction, so tooltips are disposed together with the
   * owner of this panel.
   */
  private final Disposable myParentDisposable;

  public PhpDebugConfigInstruction(Disposable parentDisposable) {
    // Left-aligned flow with 3 pixels between children horizontally and 1 pixel vertically.
    super(new FlowLayout(FlowLayout.LEFT, 3, 1));
    myParentDisposable = parentDisposable;
  }

  public PhpDebugConfigInstruction(@NotNull @Nls String text, Disposable parentDisposable) {
    this(parentDisposable);
    addLabel(text);
  }

  public void addAction(@NotNull @Nls String text, @NotNull AnAction action) {
    final AnActionLink component = new AnActionLink(text, action);
    final GotItTooltip tooltip = new GotItTooltip(
      PhpBundle.message("php.debug.validate.got.it"),
      PhpBundle.message("php.debug.validate.got.it.descr"),
      myParentDisposable);
    // The tooltip is shown at most once, so later panels built with the same action do not show it
    // again.
    tooltip.withShowCount(1);
    tooltip.withHeader(PhpBundle.message("php.debug.validate.got.it"));
    tooltip.show(component, GotItTooltip.BOTTOM_MIDDLE);
    tooltip.withIcon(AllIcons.General.BalloonInformation);
    addChild(component);
  }

  public void addAction(@NotNull ActionLink link) {
    addChild(link);
  }

  public void addLabel(@NotNull @Nls String text) {
    addChild(new JBLabel(text));
  }

  public void addHelpLink(@NotNull @Nls String text, @Nullable String helpId) {
    // The help ID may be null and is passed unchanged to HelpManager when the link is clicked.
    addChild(new ActionLink(text, event -> HelpManager.getInstance().invokeHelp(helpId)));
  }

  private void addChild(@NotNull JComponent component) {
    add(component);
  }
}
