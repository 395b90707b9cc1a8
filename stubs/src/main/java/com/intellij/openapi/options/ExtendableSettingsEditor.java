// Stand-in for the platform's ExtendableSettingsEditor: a settings editor shown with the editors that extensions add below it;
// resetting and applying go to all of them.
package com.intellij.openapi.options;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public class ExtendableSettingsEditor<T> extends SettingsEditor<T> {
  private final SettingsEditor<T> myMainEditor;
  private final List<SettingsEditor<T>> myExtensionEditors = new ArrayList<>();

  public ExtendableSettingsEditor(SettingsEditor<T> mainEditor) {
    myMainEditor = mainEditor;
    mainEditor.addSettingsEditorListener(editor -> fireEditorStateChanged());
  }

  public void addExtensionEditor(SettingsEditor<T> extensionEditor) {
    myExtensionEditors.add(extensionEditor);
    extensionEditor.addSettingsEditorListener(editor -> fireEditorStateChanged());
  }

  @Override
  protected void resetEditorFrom(T settings) {
    myMainEditor.resetFrom(settings);
    for (SettingsEditor<T> editor : myExtensionEditors) editor.resetFrom(settings);
  }

  @Override
  protected void applyEditorTo(T settings) throws ConfigurationException {
    myMainEditor.applyTo(settings);
    for (SettingsEditor<T> editor : myExtensionEditors) editor.applyTo(settings);
  }

  @Override
  protected JComponent createEditor() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(myMainEditor.getComponent());
    for (SettingsEditor<T> editor : myExtensionEditors) panel.add(editor.getComponent());
    return panel;
  }

  @Override
  protected void disposeEditor() {
    myMainEditor.dispose();
    for (SettingsEditor<T> editor : myExtensionEditors) editor.dispose();
  }
}
