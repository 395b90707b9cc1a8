// Part of the stand-in for the platform's workspace model: the property values of one entity or entity builder, behind
// a proxy of its interface: getters read the values (or the interface's default), setters write them.
package com.intellij.platform.workspace.storage.impl;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class EntityValues implements InvocationHandler {
  private final Map<String, Object> myValues;

  private EntityValues(Map<String, Object> values) {
    myValues = values;
  }

  /** A proxy of the interface whose properties are the given values. */
  public static <T> T create(Class<T> type, Map<String, Object> values) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new EntityValues(values)));
  }

  /** A copy of the values behind a proxy that create made. */
  public static Map<String, Object> valuesOf(Object proxy) {
    return new HashMap<>(((EntityValues)Proxy.getInvocationHandler(proxy)).myValues);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    int count = args == null ? 0 : args.length;
    if (method.getDeclaringClass() == Object.class) {
      return switch (name) {
        case "equals" -> proxy == args[0];
        case "hashCode" -> System.identityHashCode(proxy);
        default -> method.getReturnType().getSimpleName() + myValues;
      };
    }
    if (name.startsWith("set") && count == 1) {
      myValues.put(Introspector.decapitalize(name.substring(3)), args[0]);
      return null;
    }
    String property = count != 0 ? null : name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
    if (property != null && myValues.containsKey(Introspector.decapitalize(property))) {
      return myValues.get(Introspector.decapitalize(property));
    }
    if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
    if (property != null) return null;
    throw new UnsupportedOperationException(method.toString());
  }
}
