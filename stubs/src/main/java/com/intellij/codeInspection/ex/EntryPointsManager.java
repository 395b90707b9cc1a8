// Stand-in for the platform's EntryPointsManager: keeps the entry points of a reference graph (the nodes that count
// as used whatever refers to them).
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.Disposable;

public abstract class EntryPointsManager implements Disposable {
  public abstract void resolveEntryPoints(RefManager manager);

  public abstract void addEntryPoint(RefElement newEntryPoint, boolean isPersistent);

  public abstract void removeEntryPoint(RefElement anEntryPoint);

  public abstract RefElement[] getEntryPoints(RefManager refManager);
}
