// Stand-in for the platform's extension area: creates the extensions of each extension point from the
// loaded descriptors, either the bean class the point declares (filled from the attributes) or the class
// the extension names.
package com.intellij.openapi.extensions.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionNotApplicableException;
import com.intellij.serviceContainer.ComponentManagerImpl;
import com.intellij.util.xmlb.annotations.Attribute;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionsAreaImpl {
  private static final Map<String, List<Object>> extensions = new ConcurrentHashMap<>();
  private static final Map<String, List<Declaration>> createdFrom = new ConcurrentHashMap<>();

  private ExtensionsAreaImpl() {
  }

  public static List<Object> getExtensions(String extensionPointName) {
    List<Object> cached = extensions.get(extensionPointName);
    if (cached != null) return cached;
    List<Object> created = new ArrayList<>();
    List<Declaration> declarations = new ArrayList<>();
    Declaration point = PluginManagerCore.findExtensionPoint(extensionPointName);
    for (Declaration declaration : PluginManagerCore.getExtensions(extensionPointName)) {
      try {
        created.add(create(point, declaration));
        declarations.add(declaration);
      }
      catch (RuntimeException | LinkageError e) {
        // an extension whose constructor says it does not apply here is left out silently, as on the platform
        if (e.getCause() instanceof ExtensionNotApplicableException) continue;
        // as the platform does, an extension that cannot be created is reported and left out
        Logger.getInstance(ExtensionsAreaImpl.class).error("Cannot create extension " + declaration.attributes(), e);
      }
    }
    List<Object> result = List.copyOf(created);
    createdFrom.putIfAbsent(extensionPointName, List.copyOf(declarations));
    List<Object> existing = extensions.putIfAbsent(extensionPointName, result);
    return existing != null ? existing : result;
  }

  /** The declarations of the extensions getExtensions gives for the point, one for each, in its order. */
  public static List<Declaration> getDeclarations(String extensionPointName) {
    getExtensions(extensionPointName);
    return createdFrom.getOrDefault(extensionPointName, List.of());
  }

  /** Forgets the created extensions (a new application loads the descriptors again). */
  public static void reset() {
    extensions.clear();
    createdFrom.clear();
  }

  private static Object create(Declaration point, Declaration declaration) {
    ComponentManagerImpl application = (ComponentManagerImpl)ApplicationManager.getApplication();
    try {
      String beanClass = point != null ? point.get("beanClass") : null;
      if (beanClass == null) {
        Class<?> declared = PluginManagerCore.declaredClass(declaration);
        // a file type is the instance its class keeps in the named field
        String fieldName = declaration.get("fieldName");
        return fieldName != null ? declared.getField(fieldName).get(null) : application.instantiate(declared);
      }
      Object bean = application.instantiate(Class.forName(beanClass, true, point.plugin().getClassLoader()));
      for (Map.Entry<String, String> attribute : declaration.attributes().entrySet()) {
        Field field = findField(bean.getClass(), attribute.getKey());
        if (field != null) {
          field.setAccessible(true);
          field.set(bean, convert(attribute.getValue(), field.getType()));
        }
      }
      return bean;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create extension " + declaration.name() + " " + declaration.attributes(), e);
    }
  }

  private static Field findField(Class<?> beanClass, String attribute) {
    for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Attribute annotation = field.getAnnotation(Attribute.class);
        String name = annotation != null && !annotation.value().isEmpty() ? annotation.value() : field.getName();
        if (name.equals(attribute)) return field;
      }
    }
    return null;
  }

  /**
   * Only boolean and int fields are parsed. Any other non-String field makes field.set throw, and
   * the extension is logged and left out. The platform's binding also reads other types, such as
   * enums.
   */
  private static Object convert(String value, Class<?> type) {
    if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
    if (type == int.class || type == Integer.class) return Integer.parseInt(value);
    return value;
  }
}
