// Stand-in for the platform's LoadingDecorator: wraps a content panel and shows a loading label over it while loading.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class LoadingDecorator {
  private final JPanel component = new JPanel(new BorderLayout());
  private final JLabel loadingLabel = new JLabel("Loading…");

  /**
   * The parent and the start delay are ignored in this stub, while the platform waits that delay
   * before showing loading.
   */
  public LoadingDecorator(JComponent content, Disposable parent, int startDelayMs) {
    component.add(content, BorderLayout.CENTER);
    loadingLabel.setVisible(false);
    component.add(loadingLabel, BorderLayout.NORTH);
  }

  public JComponent getComponent() {
    return component;
  }

  public void setLoadingText(String text) {
    loadingLabel.setText(text);
  }

  public void startLoading(boolean takeSnapshot) {
    loadingLabel.setVisible(true);
  }

  public void stopLoading() {
    loadingLabel.setVisible(false);
  }
}
