// Stand-in for the platform's configuration-store XmlSerializer: stores an object's public fields of simple types as
// <option name="FIELD" value="..."/> children of an element and reads them back.
package com.intellij.configurationStore;

import org.jdom.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  /** An element named by the object's @Tag (else its class) holding its stored fields. */
  public static Element serialize(Object object) {
    com.intellij.util.xmlb.annotations.Tag tag = object.getClass().getAnnotation(com.intellij.util.xmlb.annotations.Tag.class);
    Element element = new Element(tag != null && !tag.value().isEmpty() ? tag.value() : object.getClass().getSimpleName());
    serializeObjectInto(object, element);
    return element;
  }

  public static void serializeObjectInto(Object object, Element element) {
    // Only public, non-static, non-final fields of type String, boolean, int, long, double
    // (primitive or boxed) or an enum are written, unlike the platform, which also writes bean
    // properties, collections and nested objects.
    for (Field field : object.getClass().getFields()) {
      if (!isStored(field)) continue;
      try {
        Object value = field.get(object);
        if (value == null) continue;
        element.addContent(new Element("option").setAttribute("name", field.getName())
                             .setAttribute("value", value instanceof Enum<?> e ? e.name() : value.toString()));
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static void deserializeInto(Element element, Object object) {
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      String value = option.getAttributeValue("value");
      if (value == null) continue;
      try {
        Field field = object.getClass().getField(option.getAttributeValue("name"));
        if (isStored(field)) field.set(object, parse(field.getType(), value));
      }
      catch (NoSuchFieldException ignored) {
        // an option this object no longer has
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static boolean isStored(Field field) {
    int modifiers = field.getModifiers();
    return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && parse(field.getType(), null) != Unsupported.class;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object parse(Class<?> type, String value) {
    if (type == String.class) return value;
    if (type == boolean.class || type == Boolean.class) return value == null ? null : Boolean.valueOf(value);
    if (type == int.class || type == Integer.class) return value == null ? null : Integer.valueOf(value);
    if (type == long.class || type == Long.class) return value == null ? null : Long.valueOf(value);
    if (type == double.class || type == Double.class) return value == null ? null : Double.valueOf(value);
    if (type.isEnum()) return value == null ? null : Enum.valueOf((Class<Enum>)type, value);
    return Unsupported.class;
  }

  private static final class Unsupported {
  }
}
