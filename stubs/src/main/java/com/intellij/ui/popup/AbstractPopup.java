// Stand-in for the platform's AbstractPopup: a popup is a Swing popup menu holding the content component; it shows
// at the place asked for (with no screen, nothing shows) and tells its listeners when it shows and when it closes.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbstractPopup implements JBPopup {
  private final JComponent myContent;
  private final JPopupMenu myMenu = new JPopupMenu();
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private boolean myDisposed;
  private boolean myOk;

  public AbstractPopup(JComponent content, String title) {
    myContent = content;
    if (title != null && !title.isEmpty()) myMenu.setBorder(BorderFactory.createTitledBorder(title));
    myMenu.add(content);
    myMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        myDisposed = true;
        LightweightWindowEvent event = new LightweightWindowEvent(AbstractPopup.this, myOk);
        for (JBPopupListener listener : myListeners) listener.onClosed(event);
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  public JComponent getContent() {
    return myContent;
  }

  private void showAt(Component owner, int x, int y) {
    if (myDisposed || GraphicsEnvironment.isHeadless() || owner == null || !owner.isShowing()) return;
    LightweightWindowEvent event = new LightweightWindowEvent(this);
    for (JBPopupListener listener : myListeners) listener.beforeShown(event);
    myMenu.show(owner, x, y);
  }

  @Override
  public void showInBestPositionFor(Editor editor) {
    // Shows the popup at the top-left corner of the editor's content component, whereas the
    // platform places it near the editor's caret.
    showAt(editor.getContentComponent(), 0, 0);
  }

  @Override
  public void showInBestPositionFor(DataContext dataContext) {
    Object editor = dataContext == null ? null : dataContext.getData("editor");
    if (editor instanceof Editor) showInBestPositionFor((Editor)editor);
    else showInFocusCenter();
  }

  @Override
  public void showInScreenCoordinates(Component owner, Point point) {
    if (owner == null || !owner.isShowing()) return;
    Point onOwner = new Point(point);
    javax.swing.SwingUtilities.convertPointFromScreen(onOwner, owner);
    showAt(owner, onOwner.x, onOwner.y);
  }

  @Override
  public void showUnderneathOf(Component component) {
    showAt(component, 0, component.getHeight());
  }

  @Override
  public void showInFocusCenter() {
    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // Puts the popup's top-left corner at the window's center, whereas the platform centers the
    // popup itself.
    if (window != null) showAt(window, window.getWidth() / 2, window.getHeight() / 2);
  }

  @Override
  public void show(RelativePoint point) {
    showAt(point.getComponent(), point.getPoint().x, point.getPoint().y);
  }

  @Override
  public void addListener(JBPopupListener listener) {
    myListeners.add(listener);
  }

  @Override
  public boolean isVisible() {
    return myMenu.isVisible();
  }

  /** Closes the popup after a choice (the listeners see an OK close). */
  public void closeOk() {
    myOk = true;
    cancel();
  }

  @Override
  public void cancel() {
    if (myMenu.isVisible()) myMenu.setVisible(false);
    myDisposed = true;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }
}
