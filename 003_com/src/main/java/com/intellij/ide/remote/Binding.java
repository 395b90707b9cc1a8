package com.intellij.ide.remote;

/** The link of a remote item to the element it is shown by, and whether it is attached. */
public final class Binding {
  final Descriptor descriptor;
  final Element element;
  final boolean attached;
  final boolean flag;

  public Binding(Descriptor descriptor, Element element, boolean attached, boolean flag, long key) {
    this.descriptor = descriptor;
    this.element = element;
    this.attached = attached;
    this.flag = flag;
  }
}
