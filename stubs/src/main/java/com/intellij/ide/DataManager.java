// Stand-in for the platform's DataManager: the data context of a Swing component: the data (project, editor, element…)
// that its component tree provides through client properties named by the data keys.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;
import javax.swing.JComponent;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  /** Data asked of the context is looked up on the component (its data snapshot, then its properties), then on its parents. */
  public DataContext getDataContext(Component component) {
    return dataId -> {
      for (Component c = component; c != null; c = c.getParent()) {
        if (c instanceof com.intellij.openapi.actionSystem.UiDataProvider provider) {
          java.util.Map<String, java.util.function.Supplier<?>> snapshot = new java.util.HashMap<>();
          provider.uiDataSnapshot(new com.intellij.openapi.actionSystem.DataSink() {
            @Override
            public <T> void set(com.intellij.openapi.actionSystem.DataKey<T> key, T data) {
              if (data != null) snapshot.put(key.getName(), () -> data);
            }

            @Override
            public <T> void lazy(com.intellij.openapi.actionSystem.DataKey<T> key, java.util.function.Supplier<? extends T> data) {
              snapshot.put(key.getName(), data);
            }
          });
          Object data = snapshot.containsKey(dataId) ? snapshot.get(dataId).get() : null;
          if (data != null) return data;
        }
        if (c instanceof JComponent jComponent && jComponent.getClientProperty(dataId) != null) return jComponent.getClientProperty(dataId);
      }
      return null;
    };
  }

  /** The data context of the component that has the keyboard focus (none focused: an empty context). */
  public org.jetbrains.concurrency.Promise<DataContext> getDataContextFromFocusAsync() {
    return org.jetbrains.concurrency.Promises.resolvedPromise(
      getDataContext(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()));
  }

  private final java.util.Map<DataContext, java.util.Map<com.intellij.openapi.util.Key<?>, Object>> mySavedData =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** Keeps a value with a data context for the time the context lives (what an action tells the handlers it calls). */
  public <T> void saveInDataContext(DataContext dataContext, com.intellij.openapi.util.Key<T> dataKey, T data) {
    if (dataContext == null) return;
    mySavedData.computeIfAbsent(dataContext, c -> new java.util.concurrent.ConcurrentHashMap<>()).put(dataKey, data);
  }

  /** The value kept with the data context under the key, if any. */
  @SuppressWarnings("unchecked")
  public <T> T loadFromDataContext(DataContext dataContext, com.intellij.openapi.util.Key<T> dataKey) {
    java.util.Map<com.intellij.openapi.util.Key<?>, Object> data = dataContext == null ? null : mySavedData.get(dataContext);
    return data == null ? null : (T)data.get(dataKey);
  }
}
