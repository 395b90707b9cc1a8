// Stand-in for the platform's SkipDefaultValuesSerializationFilters: writes only the properties whose value differs from a new bean's.
package com.intellij.util.xmlb;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SkipDefaultValuesSerializationFilters implements SerializationFilter {
  private final Map<Class<?>, Object> defaultBeans = new HashMap<>();

  @Override
  public boolean accepts(Accessor accessor, Object bean) {
    Object defaultBean = getDefaultBean(bean);
    return defaultBean == null || !Objects.equals(accessor.read(bean), accessor.read(defaultBean));
  }

  protected Object getDefaultBean(Object bean) {
    return defaultBeans.computeIfAbsent(bean.getClass(), c -> {
      try {
        var constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        return null;
      }
    });
  }
}
