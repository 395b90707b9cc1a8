// Stand-in for the platform's WebIdeProjectStructureWithSourceConfigurable (the "Directories" page of the web IDEs):
// edits a module's content roots and their source, test, resource and excluded folders on a modifiable model, listed
// one a line; apply commits the model to the module. Callers edit the model (getModifiableModel) and repaint.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ExcludeFolder;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import java.util.ArrayList;
import java.util.List;

public class WebIdeProjectStructureWithSourceConfigurable implements Configurable {
  private final Module myModule;
  private ModifiableRootModel myModel;
  private final DefaultListModel<String> myLines = new DefaultListModel<>();
  private JScrollPane myComponent;

  public WebIdeProjectStructureWithSourceConfigurable(Module module) {
    myModule = module;
    myModel = ModuleRootManager.getInstance(module).getModifiableModel();
  }

  public Module getModule() {
    return myModule;
  }

  /** The model the page edits (committed by apply, dropped by reset). */
  public ModifiableRootModel getModifiableModel() {
    return myModel;
  }

  @Override
  public String getDisplayName() {
    return "Directories";
  }

  @Override
  public JComponent createComponent() {
    if (myComponent == null) myComponent = new JScrollPane(new JList<>(myLines));
    repaint();
    return myComponent;
  }

  /** Shows the model's roots again (after the model was edited). */
  public void repaint() {
    myLines.clear();
    describe(myModel.getContentEntries()).forEach(myLines::addElement);
    if (myComponent != null) myComponent.repaint();
  }

  @Override
  public boolean isModified() {
    return !describe(myModel.getContentEntries()).equals(describe(ModuleRootManager.getInstance(myModule).getContentEntries()));
  }

  @Override
  public void apply() {
    myModel.commit();
    myModel = ModuleRootManager.getInstance(myModule).getModifiableModel();
    repaint();
  }

  @Override
  public void reset() {
    myModel.dispose();
    myModel = ModuleRootManager.getInstance(myModule).getModifiableModel();
    repaint();
  }

  @Override
  public void disposeUIResources() {
    if (!myModel.isDisposed()) myModel.dispose();
    myComponent = null;
  }

  private static List<String> describe(ContentEntry[] entries) {
    List<String> lines = new ArrayList<>();
    for (ContentEntry entry : entries) {
      lines.add(entry.getUrl());
      for (SourceFolder folder : entry.getSourceFolders()) {
        lines.add("  " + folder.getRootType() + ": " + folder.getUrl());
      }
      for (ExcludeFolder folder : entry.getExcludeFolders()) {
        lines.add("  excluded: " + folder.getUrl());
      }
    }
    return lines;
  }
}
