package com.intellij.ide.remote;

/** The base of a proxy to remote items: the registry that owns it and its name. */
abstract class AbstractRemoteProxy {
  protected final ComponentRegistry registry;
  protected final String name;

  protected AbstractRemoteProxy(ComponentRegistry registry, String name) {
    this.registry = registry;
    this.name = name;
  }
}
