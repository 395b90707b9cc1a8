// Stand-in for the platform's AnAction: something a user can do from a menu, toolbar or popup.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  private final String text;
  private javax.swing.KeyStroke shortcut;

  protected AnAction() {
    this(null);
  }

  protected AnAction(String text) {
    this.text = text;
  }

  protected AnAction(String text, String description, javax.swing.Icon icon) {
    // Description and icon are dropped; the platform keeps them.
    this(text);
  }

  protected AnAction(java.util.function.Supplier<String> text, java.util.function.Supplier<String> description, javax.swing.Icon icon) {
    this(text.get(), description.get(), icon);
  }

  /** How the action shows where no event tells otherwise: its text. */
  public final Presentation getTemplatePresentation() {
    // A new one each call, so changes to it are lost, unlike the platform.
    Presentation presentation = new Presentation();
    presentation.setText(text);
    return presentation;
  }

  /** Whether the action can run while the indexes are built. */
  public boolean isDumbAware() {
    return false;
  }

  public abstract void actionPerformed(AnActionEvent e);

  /** The text the action was made with. */
  public final String getTemplateText() {
    return text;
  }

  /** Updates how the action shows for the event; by default it stays as it is. */
  public void update(AnActionEvent e) {
  }

  /** The thread update runs on. */
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  protected void setShortcut(javax.swing.KeyStroke shortcut) {
    this.shortcut = shortcut;
  }

  /** The action's shortcuts: its key stroke, if it has one. */
  public ShortcutSet getShortcutSet() {
    return shortcut == null ? new CustomShortcutSet(new javax.swing.KeyStroke[0]) : new CustomShortcutSet(shortcut);
  }

  /** Runs this action when one of the set's key strokes is pressed in the component's window. */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, javax.swing.JComponent component) {
    for (javax.swing.KeyStroke stroke : shortcutSet.getKeyStrokes()) {
      component.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, this);
      component.getActionMap().put(this, new javax.swing.AbstractAction() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent event) {
          AnAction.this.actionPerformed(new AnActionEvent(null));
        }
      });
    }
  }

  /** Takes the other action's shortcut. */
  public final void copyShortcutFrom(AnAction sourceAction) {
    shortcut = sourceAction.shortcut;
  }
}
