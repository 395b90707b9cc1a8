// Stand-in for the platform's HideableDecorator: a panel with a title that shows or hides its content when clicked.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The adjustWindow argument is ignored here, while the platform's decorator resizes the enclosing
 * window on expanding or collapsing when it is true.
 */
public class HideableDecorator {
  private final JPanel myPanel;
  private final JLabel myTitle;
  private final String myTitleText;
  private JComponent myContent;
  private boolean myOn;

  public HideableDecorator(@NotNull JPanel panel, @NotNull String title, boolean adjustWindow) {
    myPanel = panel;
    myTitleText = title;
    myTitle = new JLabel();
    myTitle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    myTitle.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        setOn(!myOn);
      }
    });
    panel.setLayout(new BorderLayout());
    panel.add(myTitle, BorderLayout.NORTH);
    setOn(false);
  }

  public void setContentComponent(@Nullable JComponent content) {
    if (myContent != null) myPanel.remove(myContent);
    myContent = content;
    if (content != null) myPanel.add(content, BorderLayout.CENTER);
    setOn(myOn);
  }

  public void setOn(boolean on) {
    myOn = on;
    myTitle.setText((on ? "\u25BE " : "\u25B8 ") + myTitleText);
    if (myContent != null) myContent.setVisible(on);
    myPanel.revalidate();
  }
}
