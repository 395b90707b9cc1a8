// Stand-in for the platform's Settings: the open settings dialog as its pages see it (find a page by id, select one);
// a page finds it in its component's data context, and the plain settings dialog here offers none.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.ActionCallback;

public abstract class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("SettingsEditor");

  public abstract Configurable find(String id);

  /** The page of that class, or null. */
  public abstract <T extends Configurable> T find(Class<T> type);

  /** The page with that id, its component made first when asked to. */
  public abstract Configurable getConfigurableWithInitializedUiComponent(String configurableId, boolean initializeUiComponentIfNotYet);

  public abstract ActionCallback select(Configurable configurable);

  /** Selects the page and has it show what matches the text. */
  public abstract ActionCallback select(Configurable configurable, String text);
}
