// Stand-in for the platform's EditorActionManager: the handler of an editor action is its default one (Copy's for
// "EditorCopy", else one that does nothing) wrapped, in the descriptors' order, by each registered `editorActionHandler`
// for that action, each created around the handler before it.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.editor.actions.CopyAction;

import org.jetbrains.annotations.NotNull;

public final class EditorActionManager {
  private static final EditorActionManager INSTANCE = new EditorActionManager();

  public static EditorActionManager getInstance() {
    return INSTANCE;
  }

  @NotNull
  public EditorActionHandler getActionHandler(@NotNull String actionId) {
    // A new handler chain is built on each call; the platform's returns the action's one handler.
    EditorActionHandler handler = "EditorCopy".equals(actionId) ? new CopyAction.Handler() : new EditorActionHandler() {
    };
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.editorActionHandler")) {
      if (!actionId.equals(declaration.get("action"))) continue;
      try {
        handler = (EditorActionHandler)PluginManagerCore.declaredClass(declaration).getConstructor(EditorActionHandler.class).newInstance(handler);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create editor action handler " + declaration.attributes(), e);
      }
    }
    return handler;
  }
}
