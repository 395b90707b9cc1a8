// Stand-in for the platform's Notification: a message with a title and a type, in a notification group.
package com.intellij.notification;

public class Notification {
  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final java.util.List<com.intellij.openapi.actionSystem.AnAction> actions = new java.util.ArrayList<>();
  private NotificationListener listener;
  private boolean suggestionType;
  private volatile boolean expired;

  public Notification(String groupId, String title, String content, NotificationType type) {
    this.groupId = groupId;
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public Notification(String groupId, String content, NotificationType type) {
    this(groupId, "", content, type);
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public NotificationType getType() {
    return type;
  }

  public Notification addAction(com.intellij.openapi.actionSystem.AnAction action) {
    actions.add(action);
    return this;
  }

  public Notification addActions(java.util.Collection<? extends com.intellij.openapi.actionSystem.AnAction> actions) {
    this.actions.addAll(actions);
    return this;
  }

  public java.util.List<com.intellij.openapi.actionSystem.AnAction> getActions() {
    return actions;
  }

  public Notification setListener(NotificationListener listener) {
    this.listener = listener;
    return this;
  }

  public NotificationListener getListener() {
    return listener;
  }

  public Notification setSuggestionType(boolean suggestionType) {
    this.suggestionType = suggestionType;
    return this;
  }

  public boolean isSuggestionType() {
    return suggestionType;
  }

  /** The balloon that shows this notification: none, since the stand-in IDE shows no balloons. */
  public com.intellij.openapi.ui.popup.Balloon getBalloon() {
    return null;
  }

  public void expire() {
    expired = true;
  }

  public boolean isExpired() {
    return expired;
  }

  private String doNotAskId;

  /** Lets the user turn this kind of notification off (the choice kept under the id). */
  public Notification configureDoNotAskOption(String id, String displayName) {
    doNotAskId = id;
    return this;
  }

  /** False when the user turned this kind of notification off. */
  public boolean canShowFor(com.intellij.openapi.project.Project project) {
    return doNotAskId == null || !com.intellij.ide.util.PropertiesComponent.getInstance().getBoolean("Notification.DoNotAsk-" + doNotAskId);
  }

  public void notify(com.intellij.openapi.project.Project project) {
    Notifications.Bus.notify(this, project);
  }
}
