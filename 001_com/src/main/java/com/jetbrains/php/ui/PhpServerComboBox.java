package com.jetbrains.php.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A choice among the project's PHP servers, shown by name. Where no server may be chosen, an empty choice comes first.
 * The change listeners are told each time another server is chosen.
 */
public class PhpServerComboBox extends JPanel implements Disposable {
  private final DefaultComboBoxModel<PhpServer> myModel = new DefaultComboBoxModel<>();
  private final ComboBox<PhpServer> myComboBox = new ComboBox<>(myModel);
  /**
   * Copy-on-write, so a listener may add listeners or dispose the box while being notified, and
   * the loop still sees a fixed snapshot.
   */
  private final List<ChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private boolean myAllowNoServer;

  public PhpServerComboBox() {
    super(new BorderLayout());
    // Shows a server's name rather than its toString. The empty choice renders as empty text.
    myComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
        return super.getListCellRendererComponent(list, value instanceof PhpServer server ? server.getName() : "", index, selected,
                                                  focused);
      }
    });
    myComboBox.addItemListener(e -> {
      // Swing fires DESELECTED and then SELECTED when the choice moves, so listeners are told only
      // on SELECTED. The exception is a choice that becomes empty, which fires no SELECTED event.
      if (e.getStateChange() == ItemEvent.SELECTED || myModel.getSelectedItem() == null) {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : myListeners) listener.stateChanged(event);
      }
    });
    add(myComboBox, BorderLayout.CENTER);
  }

  /**
   * Takes effect on the next reset; the current list is left as it is.
   */
  public void setAllowNoServer(boolean allowNoServer) {
    myAllowNoServer = allowNoServer;
  }

  /** Lists the project's servers again, keeping the chosen one if it is still there. */
  public void reset(@NotNull Project project) {
    // The name is read before reset clears the model, which drops the selection.
    reset(project, getSelectedServerName());
  }

  /** Lists the project's servers and chooses the one of that name (the first one if none has it and none may be chosen). */
  public void reset(@NotNull Project project, @Nullable String serverName) {
    // Clearing also clears the selection, so listeners may be told more than once while the list
    // is rebuilt.
    myModel.removeAllElements();
    // The null entry stands for "no server" and always comes first.
    if (myAllowNoServer) myModel.addElement(null);
    PhpServer selected = null;
    for (PhpServer server : PhpServersWorkspaceStateComponent.getInstance(project).getServers()) {
      myModel.addElement(server);
      // Names are compared exactly, and a null name matches nothing. With duplicate names, the
      // last matching server wins.
      if (server.getName().equals(serverName)) selected = server;
    }
    // Falls back to the first entry only when an empty choice is not allowed. With no servers, the
    // selection stays null.
    if (selected == null && !myAllowNoServer && myModel.getSize() > 0) selected = myModel.getElementAt(0);
    myModel.setSelectedItem(selected);
  }

  public @Nullable PhpServer getSelectedServer() {
    // The cast holds because the model only ever contains servers and null.
    return (PhpServer)myModel.getSelectedItem();
  }

  public @Nullable String getSelectedServerName() {
    PhpServer server = getSelectedServer();
    return server == null ? null : server.getName();
  }

  public void addChangeListener(@NotNull ChangeListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void dispose() {
    myListeners.clear();
  }
}
