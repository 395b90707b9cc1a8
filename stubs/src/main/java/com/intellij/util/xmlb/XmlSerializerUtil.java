// Stand-in for the platform's XmlSerializerUtil: copies a settings bean's properties to another bean.
package com.intellij.util.xmlb;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {
  }

  /** Copies every property the serializer keeps (public fields, getter/setter pairs, annotated fields) from one bean to the other. */
  public static <T> void copyBean(T from, T to) {
    for (XmlSerializer.PropertyAccessor accessor : XmlSerializer.accessors(from.getClass())) {
      accessor.set(to, accessor.read(from));
    }
  }
}
