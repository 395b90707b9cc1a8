// Stand-in for the platform's ExtensionPointName: the extensions that the loaded descriptors register
// under one extension point name, created once each.
package com.intellij.openapi.extensions;

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class ExtensionPointName<T> extends BaseExtensionPointName<T> {
  private final String name;

  public ExtensionPointName(String name) {
    this.name = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)ExtensionsAreaImpl.getExtensions(name);
  }

  /** The extensions as an array of the interface the extension point declares. */
  @SuppressWarnings("unchecked")
  public T[] getExtensions() {
    List<T> list = getExtensionList();
    com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration point = com.intellij.ide.plugins.PluginManagerCore.findExtensionPoint(name);
    String type = point == null ? null : point.get("interface") != null ? point.get("interface") : point.get("beanClass");
    Class<?> componentType = Object.class;
    try {
      if (type != null) componentType = Class.forName(type, false, point.plugin().getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("extension point " + name + " names a missing class " + type, e);
    }
    return list.toArray((T[])java.lang.reflect.Array.newInstance(componentType, 0));
  }

  /** The extensions for a project (or other area): this host has one area, so they are the application's. */
  public T[] getExtensions(com.intellij.openapi.components.ComponentManager area) {
    return getExtensions();
  }

  /** The registered extension of exactly that class; fails when none is registered. */
  public <V extends T> V findExtensionOrFail(Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (extension.getClass() == instanceOf) return instanceOf.cast(extension);
    }
    throw new IllegalArgumentException("could not find extension implementation " + instanceOf + " of " + name);
  }

  public void forEachExtensionSafe(Consumer<? super T> consumer) {
    for (T extension : getExtensionList()) {
      try {
        consumer.accept(extension);
      }
      catch (RuntimeException e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(ExtensionPointName.class).error(e);
      }
    }
  }

  /**
   * Listens for extensions added or removed while running. The descriptors are read once at start and no plug-in is
   * loaded or unloaded afterwards, so the listener is never called.
   */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  /**
   * A predicate that throws stops the search here. The platform's findFirstSafe logs the failure
   * and goes on to the next extension.
   */
  public T findFirstSafe(Predicate<? super T> predicate) {
    for (T extension : getExtensionList()) {
      if (predicate.test(extension)) return extension;
    }
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
