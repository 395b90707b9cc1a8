// Stand-in for the platform's DuplexConsoleView: two consoles of which one is shown at a time; text printed goes to the primary one.
package com.intellij.execution.console;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DuplexConsoleView<S extends ConsoleView, T extends ConsoleView> extends JPanel implements ConsoleView {
  private final S myPrimaryConsoleView;
  private final T mySecondaryConsoleView;
  private boolean myPrimary = true;

  /**
   * Ignores stateStorageKey; the platform saves the shown console under it.
   */
  public DuplexConsoleView(@NotNull S primaryConsoleView, @NotNull T secondaryConsoleView, @Nullable String stateStorageKey) {
    myPrimaryConsoleView = primaryConsoleView;
    mySecondaryConsoleView = secondaryConsoleView;
    Disposer.register(this, primaryConsoleView);
    Disposer.register(this, secondaryConsoleView);
  }

  public void enableConsole(boolean primary) {
    myPrimary = primary;
  }

  public boolean isPrimaryConsoleEnabled() {
    return myPrimary;
  }

  @NotNull
  public S getPrimaryConsoleView() {
    return myPrimaryConsoleView;
  }

  @NotNull
  public T getSecondaryConsoleView() {
    return mySecondaryConsoleView;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    myPrimaryConsoleView.print(text, contentType);
  }

  @Override
  public void clear() {
    myPrimaryConsoleView.clear();
  }

  @Override
  public void scrollTo(int offset) {
    myPrimaryConsoleView.scrollTo(offset);
  }

  @Override
  public void attachToProcess(@Nullable ProcessHandler processHandler) {
    // Attaches only the primary here; the platform's class attaches both consoles.
    myPrimaryConsoleView.attachToProcess(processHandler);
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    myPrimaryConsoleView.addMessageFilter(filter);
    mySecondaryConsoleView.addMessageFilter(filter);
  }

  @Override
  public void printHyperlink(@NotNull String hyperlinkText, @Nullable HyperlinkInfo info) {
    myPrimaryConsoleView.printHyperlink(hyperlinkText, info);
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void dispose() {
  }
}
