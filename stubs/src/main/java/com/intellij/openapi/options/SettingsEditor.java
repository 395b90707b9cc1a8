// Stand-in for the platform's SettingsEditor: a form that edits settings of type S: reset from them, applied to them;
// its component is made once; listeners are told when the form's state changes.
package com.intellij.openapi.options;

import javax.swing.JComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SettingsEditor<S> implements com.intellij.openapi.Disposable {
  private final List<SettingsEditorListener<S>> myListeners = new CopyOnWriteArrayList<>();
  private JComponent myComponent;

  protected abstract void resetEditorFrom(S s);

  protected abstract void applyEditorTo(S s) throws ConfigurationException;

  protected abstract JComponent createEditor();

  protected void disposeEditor() {
  }

  public final JComponent getComponent() {
    if (myComponent == null) myComponent = createEditor();
    return myComponent;
  }

  public final void resetFrom(S s) {
    resetEditorFrom(s);
  }

  public final void applyTo(S s) throws ConfigurationException {
    applyEditorTo(s);
  }

  public final void dispose() {
    disposeEditor();
    myComponent = null;
  }

  public void addSettingsEditorListener(SettingsEditorListener<S> listener) {
    myListeners.add(listener);
  }

  protected final void fireEditorStateChanged() {
    for (SettingsEditorListener<S> listener : myListeners) listener.stateChanged(this);
  }
}
