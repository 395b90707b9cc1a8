// Stand-in for the platform's NotificationGroupManager: the notification groups the descriptors declare
// (com.intellij.notificationGroup, by id).
package com.intellij.notification;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.ide.plugins.PluginManagerCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  private final Map<String, NotificationGroup> myGroups = new ConcurrentHashMap<>();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  /** The declared group of this id, or null if no descriptor declares it. */
  public NotificationGroup getNotificationGroup(String groupId) {
    NotificationGroup group = myGroups.get(groupId);
    if (group != null) return group;
    for (Declaration declaration : PluginManagerCore.getExtensions("com.intellij.notificationGroup")) {
      if (groupId.equals(declaration.get("id"))) {
        return myGroups.computeIfAbsent(groupId, id -> new NotificationGroup(id, id));
      }
    }
    return null;
  }
}
