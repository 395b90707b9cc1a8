package com.jetbrains.php.ui;

import com.intellij.openapi.actionSystem.AnAction;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header of an info panel (a component with a label, made by {@link #createCenterComponent}) that a click on its
 * label expands: the content component is then shown under the header in the same panel, and hidden again on the next
 * click. With adjustWindow the window around the panel is resized to fit after each change.
 */
public abstract class PhpExpandableInfoComponent<T extends JComponent> {
  private final JPanel myPanel;
  private final boolean myAdjustWindow;
  /**
   * Set by init and null before it, so setEnabled must not be called until init has run.
   */
  protected T myComponent;
  /**
   * Null until setContentComponent is called. Until then, toggling only flips the expanded flag.
   */
  private @Nullable JComponent myContent;
  private boolean myExpanded;

  protected PhpExpandableInfoComponent(@NotNull JPanel panel, boolean adjustWindow) {
    myPanel = panel;
    myAdjustWindow = adjustWindow;
  }

  public void init(@NotNull String title, @NotNull Icon icon) {
    init(title, icon, Collections.emptyList());
  }

  /** Makes the header and puts it at the top of the panel; a click on its label expands or collapses the content. */
  public void init(@NotNull String title, @NotNull Icon icon, @NotNull List<AnAction> anActions) {
    myComponent = createCenterComponent(title, icon, anActions);
    // The header takes the panel's north slot and the content its center, so the panel must use
    // BorderLayout.
    myPanel.add(myComponent, BorderLayout.NORTH);
    getLabel().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A disabled label ignores clicks, so setEnabled(false) also freezes the expanded state.
        if (getLabel().isEnabled()) setOn(!myExpanded);
      }
    });
  }

  protected abstract T createCenterComponent(@NotNull String text, @NotNull Icon icon, List<AnAction> anActions);

  protected abstract JLabel getLabel();

  public abstract void setText(String title);

  public abstract String getText();

  public void setContentComponent(@NotNull JComponent content) {
    // The old content is removed whether or not it is shown. The new one is added only while
    // expanded; otherwise setOn adds it later.
    if (myContent != null) myPanel.remove(myContent);
    myContent = content;
    if (myExpanded) myPanel.add(content, BorderLayout.CENTER);
  }

  public void setOn(boolean on) {
    myExpanded = on;
    if (myContent != null) {
      if (on) myPanel.add(myContent, BorderLayout.CENTER);
      else myPanel.remove(myContent);
    }
    // The component tree has changed after layout, so the panel must be laid out and painted
    // again.
    myPanel.revalidate();
    myPanel.repaint();
    // The window is looked up on each change because the panel may have moved or not yet be in
    // one. pack then fits the window to the new size.
    Window window = myAdjustWindow ? SwingUtilities.getWindowAncestor(myPanel) : null;
    if (window != null) window.pack();
  }

  public boolean isExpanded() {
    return myExpanded;
  }

  public void setEnabled(boolean enabled) {
    myComponent.setEnabled(enabled);
    getLabel().setEnabled(enabled);
  }
}
