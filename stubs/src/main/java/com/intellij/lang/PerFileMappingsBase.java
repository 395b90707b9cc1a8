// Stand-in for the platform's PerFileMappingsBase: values mapped to files and folders; subclasses say the value of a
// file with no mapping of its own, how a value is stored and what an unknown stored value stands for. It is disposed
// with its owner.
package com.intellij.lang;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class PerFileMappingsBase<T> implements Disposable {
  protected T getDefaultMapping(VirtualFile file) {
    return null;
  }

  protected abstract String serialize(T value);

  protected T handleUnknownMapping(VirtualFile file, String value) {
    return null;
  }

  @Override
  public void dispose() {
  }
}
