// Stand-in for the platform's RefEntityImpl: a graph node with a name, an owner, children and a word of flags.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;

public abstract class RefEntityImpl extends UserDataHolderBase implements WritableRefEntity {
  private volatile WritableRefEntity myOwner;
  private List<RefEntity> myChildren;
  private final String myName;
  protected long myFlags;
  protected final RefManagerImpl myManager;

  protected RefEntityImpl(String name, RefManager manager) {
    myName = name;
    myManager = (RefManagerImpl)manager;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getQualifiedName() {
    return myName;
  }

  @Override
  public String getExternalName() {
    return getQualifiedName();
  }

  @Override
  public synchronized List<RefEntity> getChildren() {
    return myChildren == null ? List.of() : new ArrayList<>(myChildren);
  }

  @Override
  public WritableRefEntity getOwner() {
    return myOwner;
  }

  @Override
  public void setOwner(WritableRefEntity owner) {
    myOwner = owner;
  }

  /** Makes this node the child's owner and adds it to the children. */
  @Override
  public void add(RefEntity child) {
    if (child instanceof WritableRefEntity writable) writable.setOwner(this);
    addChild(child);
  }

  /** Adds to the children, leaving the child's owner as it is. */
  public synchronized void addChild(RefEntity child) {
    if (myChildren == null) myChildren = new ArrayList<>();
    if (!myChildren.contains(child)) myChildren.add(child);
  }

  @Override
  public synchronized void removeChild(RefEntity child) {
    if (myChildren != null) myChildren.remove(child);
  }

  @Override
  public void accept(RefVisitor refVisitor) {
    refVisitor.visitElement(this);
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public RefManagerImpl getRefManager() {
    return myManager;
  }

  public synchronized boolean checkFlag(long mask) {
    return (myFlags & mask) != 0;
  }

  public synchronized void setFlag(boolean value, long mask) {
    myFlags = value ? myFlags | mask : myFlags & ~mask;
  }

  @Override
  public String toString() {
    return getName();
  }
}
