// Stand-in for the platform's ActionManager: the actions the loaded descriptors register, created once each by id.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.util.HashMap;
import java.util.Map;

@Service(Service.Level.APP)
public final class ActionManager {
  private final Map<String, AnAction> actions = new HashMap<>();

  public static ActionManager getInstance() {
    return ApplicationManager.getApplication().getService(ActionManager.class);
  }

  /**
   * Performs the action with no data context of its own (e.g. from a promotion, not from a menu): it is updated first
   * and performed only when that leaves it enabled. Here it always runs now, whatever [now] asks.
   */
  public void tryToExecute(AnAction action, java.awt.event.InputEvent inputEvent, java.awt.Component contextComponent,
                           String place, boolean now) {
    AnActionEvent event = new AnActionEvent(null);
    action.update(event);
    if (event.getPresentation().isEnabled()) action.actionPerformed(event);
  }

  /** The id the action was made under, or null for an action that was not made from a registration. */
  public synchronized String getId(AnAction action) {
    for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
      if (entry.getValue() == action) return entry.getKey();
    }
    return null;
  }

  /** A toolbar of the group's actions: one button each, which performs its action when pressed. */
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    javax.swing.JToolBar toolBar = new javax.swing.JToolBar(horizontal ? javax.swing.SwingConstants.HORIZONTAL : javax.swing.SwingConstants.VERTICAL);
    toolBar.setFloatable(false);
    // A group other than DefaultActionGroup gives no buttons; the platform asks the group's
    // getChildren instead.
    AnAction[] actions = group instanceof DefaultActionGroup defaultGroup ? defaultGroup.getChildActionsOrStubs() : new AnAction[0];
    for (AnAction action : actions) {
      // Buttons keep the template text and are never updated or hidden, unlike the platform's
      // toolbar.
      javax.swing.JButton button = new javax.swing.JButton(action.getTemplateText());
      button.addActionListener(event -> {
        // The target component is ignored and the event has no project, unlike the platform's
        // toolbar.
        AnActionEvent actionEvent = new AnActionEvent(null);
        action.update(actionEvent);
        if (actionEvent.getPresentation().isEnabled()) action.actionPerformed(actionEvent);
      });
      toolBar.add(button);
    }
    return new ActionToolbar() {
      private javax.swing.JComponent myTarget;

      @Override
      public javax.swing.JComponent getComponent() {
        return toolBar;
      }

      @Override
      public void setTargetComponent(javax.swing.JComponent component) {
        myTarget = component;
      }
    };
  }

  /** A popup menu of the group's actions: one item each, which performs its action in the context of the component it shows on. */
  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
    AnAction[] actions = group instanceof DefaultActionGroup defaultGroup ? defaultGroup.getChildActionsOrStubs() : new AnAction[0];
    for (AnAction action : actions) {
      javax.swing.JMenuItem item = new javax.swing.JMenuItem(action.getTemplateText());
      item.addActionListener(event -> {
        DataContext context = com.intellij.ide.DataManager.getInstance().getDataContext(menu.getInvoker());
        AnActionEvent actionEvent = AnActionEvent.createEvent(context, null, place, ActionUiKind.NONE, null);
        action.update(actionEvent);
        if (actionEvent.getPresentation().isEnabled()) action.actionPerformed(actionEvent);
      });
      menu.add(item);
    }
    return () -> menu;
  }

  /** The action registered under this id, or null when no descriptor registers one. */
  public synchronized AnAction getAction(String id) {
    AnAction created = actions.get(id);
    if (created != null) return created;
    for (IdeaPluginDescriptorImpl plugin : PluginManagerCore.getLoadedPlugins()) {
      for (IdeaPluginDescriptorImpl.Declaration action : plugin.getActions()) {
        if (id.equals(action.get("id")) && action.get("class") != null) {
          try {
            created = (AnAction)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(PluginManagerCore.declaredClass(action));
          }
          catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load action " + id, e);
          }
          actions.put(id, created);
          // a group holds the actions declared inside it
          if (created instanceof DefaultActionGroup group) {
            org.w3c.dom.NodeList children = action.element().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
              if (children.item(i) instanceof org.w3c.dom.Element child && child.hasAttribute("id")) {
                AnAction member = getAction(child.getAttribute("id"));
                if (member != null) group.add(member);
              }
            }
          }
          return created;
        }
      }
    }
    return null;
  }
}
