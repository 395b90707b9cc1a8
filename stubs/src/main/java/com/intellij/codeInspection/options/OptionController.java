// Stand-in for the platform's OptionController: reads and sets an inspection's options by their ids.
package com.intellij.codeInspection.options;

import java.lang.reflect.Field;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public interface OptionController {
  Object getOption(String bindId);

  void setOption(String bindId, Object value);

  /** The options held in the object's fields of the same names. */
  static OptionController fieldsOf(Object object) {
    return of(bindId -> {
      try {
        return field(object, bindId).get(object);
      }
      catch (IllegalAccessException e) {
        throw new IllegalArgumentException(bindId, e);
      }
    }, (bindId, value) -> {
      try {
        field(object, bindId).set(object, value);
      }
      catch (IllegalAccessException e) {
        throw new IllegalArgumentException(bindId, e);
      }
    });
  }

  private static Field field(Object object, String name) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ignored) {
        // declared higher up
      }
    }
    throw new IllegalArgumentException("No option " + name + " in " + object.getClass().getName());
  }

  static OptionController of(Function<String, Object> getter, BiConsumer<String, Object> setter) {
    return new OptionController() {
      @Override
      public Object getOption(String bindId) {
        return getter.apply(bindId);
      }

      @Override
      public void setOption(String bindId, Object value) {
        setter.accept(bindId, value);
      }
    };
  }

  /** This controller, telling the listener after the option bindId is set. */
  default OptionController onValueSet(String bindId, Consumer<Object> listener) {
    return of(this::getOption, (id, value) -> {
      setOption(id, value);
      if (id.equals(bindId)) listener.accept(value);
    });
  }

  /** This controller, handing the options "prefix.id" on to another controller as "id". */
  default OptionController onPrefix(String prefix, OptionController controller) {
    String start = prefix + ".";
    return of(id -> id.startsWith(start) ? controller.getOption(id.substring(start.length())) : getOption(id),
              (id, value) -> {
                if (id.startsWith(start)) controller.setOption(id.substring(start.length()), value);
                else setOption(id, value);
              });
  }
}
