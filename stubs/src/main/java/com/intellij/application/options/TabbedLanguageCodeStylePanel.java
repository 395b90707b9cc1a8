// Stand-in for the platform's TabbedLanguageCodeStylePanel: a language's code style forms as the tabs of one panel;
// subclasses add the tabs in initTabs, which runs when the panel is first used.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

/**
 * The inherited initTabs adds no tabs in this stub, while the platform's panel adds the language's
 * indent, spaces, wrapping and blank-lines tabs there, so a subclass that adds none shows an empty
 * pane.
 */
public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final List<CodeStyleAbstractPanel> myTabs = new ArrayList<>();
  private JTabbedPane myTabbedPane;

  protected TabbedLanguageCodeStylePanel(Language language, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(language, currentSettings, settings);
  }

  /** Adds the language's tabs. */
  protected void initTabs(CodeStyleSettings settings) {
  }

  protected void addTab(CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
    myTabbedPane.addTab(tab.getTabTitle(), tab.getPanel());
  }

  private void ensureTabs() {
    if (myTabbedPane != null) return;
    myTabbedPane = new JTabbedPane();
    initTabs(getSettings());
  }

  /** Selects the tab of the title. */
  public void changeTab(String tabTitle) {
    ensureTabs();
    for (int i = 0; i < myTabbedPane.getTabCount(); i++) {
      if (myTabbedPane.getTitleAt(i).equals(tabTitle)) {
        myTabbedPane.setSelectedIndex(i);
        return;
      }
    }
  }

  @Override
  public void apply(CodeStyleSettings settings) throws ConfigurationException {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) tab.apply(settings);
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) {
      if (tab.isModified(settings)) return true;
    }
    return false;
  }

  @Override
  public JComponent getPanel() {
    ensureTabs();
    return myTabbedPane;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) tab.reset(settings);
  }

  @Override
  public void dispose() {
    for (CodeStyleAbstractPanel tab : myTabs) tab.dispose();
  }
}
