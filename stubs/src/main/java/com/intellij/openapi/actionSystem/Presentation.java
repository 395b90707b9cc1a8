// Stand-in for the platform's Presentation: how an action shows in one place (here its text and whether it is enabled and visible).
package com.intellij.openapi.actionSystem;

public final class Presentation {
  private boolean enabled = true;
  private boolean visible = true;
  private String text;
  private String description;
  private javax.swing.Icon icon;
  private javax.swing.Icon hoveredIcon;
  private final java.util.Map<String, Object> clientProperties = new java.util.HashMap<>();

  public String getText() {
    return text;
  }

  public void setText(String text) {
    // Kept as given, while the platform takes mnemonic markers out of the text.
    this.text = text;
  }

  /** The text a supplier gives (a bundle message), read now. */
  public void setText(@org.jetbrains.annotations.NotNull java.util.function.Supplier<String> text) {
    this.text = text.get();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Object getClientProperty(String key) {
    return clientProperties.get(key);
  }

  public void putClientProperty(String key, Object value) {
    clientProperties.put(key, value);
  }

  public javax.swing.Icon getIcon() {
    return icon;
  }

  public void setIcon(javax.swing.Icon icon) {
    this.icon = icon;
  }

  /** The icon shown while the mouse is over the action's button (null: its icon). */
  public void setHoveredIcon(javax.swing.Icon hoveredIcon) {
    this.hoveredIcon = hoveredIcon;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabledAndVisible() {
    return enabled && visible;
  }

  public void setEnabledAndVisible(boolean enabledAndVisible) {
    enabled = enabledAndVisible;
    visible = enabledAndVisible;
  }
}
