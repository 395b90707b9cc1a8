/*
 * Shows a project's quality tool configurations in a combo box with a browse button that opens an
 * editor for the configuration list. Each reset collects the configurations through getItems,
 * sorts them, rebuilds the model with the selected entry first, replaces the browse button's
 * listener and notifies change listeners. Any action on the inner combo box, including selections
 * made by the code itself, is passed on to registered ChangeListeners as a ChangeEvent. With a
 * non-null project, workspace configuration updates make the tool's configuration manager refresh
 * from the interpreters.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolConfigurationComboBox<C extends QualityToolConfiguration> extends ComboboxWithBrowseButton {
  protected final Project myProject;
  private final QualityToolType<C> myQualityToolType;
  /**
   * Holds the listener that the last reset attached to the browse button, so the next reset can
   * detach it; it stays null until the first reset.
   */
  private ActionListener myButtonActionListener = null;
  /**
   * Listeners are added with this component as their parent disposable, so they are dropped when
   * the component is disposed.
   */
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);

  public QualityToolConfigurationComboBox(@Nullable Project project, @NotNull QualityToolType<C> qualityToolType) {
    super(new ComboBox());
    myProject = project;
    myQualityToolType = qualityToolType;
    if (project != null) {
      // Without a project nothing is subscribed, and interpreter changes are not passed to the
      // configuration manager.
      myProject.getMessageBus().connect().subscribe(PhpProjectWorkspaceConfiguration.TOPIC,
        () -> myQualityToolType.getConfigurationManager(myProject).onInterpretersUpdate());
    }

    getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not configuration items render as an empty cell.
        if (value instanceof QualityToolConfigurationItem) {
          ((QualityToolConfigurationItem) value).render(this);
        }
      }
    });
    // The programmatic setSelectedItem in setModel also fires this action, so rebuilding the model
    // notifies change listeners as well.
    getComboBox().addActionListener(e -> fireChanged());
    // Sets the width to 200 pixels and keeps the preferred height computed before this call.
    setPreferredSize(new Dimension(200, (int) this.getPreferredSize().getHeight()));
  }

  /**
   * Display entry that pairs a configuration id with its label, an optional description and text
   * attributes.
   */
  protected static class QualityToolConfigurationItem {
    private final String myId;
    private final @NlsContexts.Label String myName;
    private final @Nullable @Nls String myDescription;
    private final SimpleTextAttributes myAttributes;

    protected QualityToolConfigurationItem(@NotNull String id, @NotNull @NlsContexts.Label String name,
                                           @Nullable @NlsContexts.Label String description, @NotNull SimpleTextAttributes attributes) {
      myId = id;
      myName = name;
      myDescription = description;
      myAttributes = attributes;
    }

    protected QualityToolConfigurationItem(@NotNull String id, @NotNull @NlsContexts.Label String name, @NlsContexts.Label String description) {
      this(id, name, description, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public @NotNull String getId() {
      return myId;
    }

    public @NotNull String getName() {
      return myName;
    }

    /**
     * For example, name "PHP 8" with description "local" renders as "PHP 8 [local]", with the
     * bracketed part in gray. An empty or null description leaves only the name and a trailing
     * space.
     */
    public void render(@NotNull SimpleColoredComponent wrapper) {
      wrapper.append(myName, myAttributes);
      wrapper.append(" ");
      if (StringUtil.isNotEmpty(myDescription)) {
        wrapper.append("[" + myDescription + "]", SimpleTextAttributes.GRAY_ATTRIBUTES);
      }
    }
  }

  public void addChangeListener(final ChangeListener listener) {
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  public @Nullable String getSelectedItemId() {
    QualityToolConfigurationItem selectedItem = getSelectedItem();
    return selectedItem == null ? null : selectedItem.getId();
  }

  public @Nullable QualityToolConfigurationItem getSelectedItem() {
    return ObjectUtils.tryCast(getComboBox().getSelectedItem(), QualityToolConfigurationItem.class);
  }

  /**
   * Rebuilds the list and keeps the current selection by passing its id, or null when nothing is
   * selected.
   */
  public void reset(@NotNull Project project) {
    String selectedItemId = getSelectedItemId();
    reset(project, selectedItemId);
  }

  public void reset(@NotNull Project project, @Nullable String selectedItemId) {
    List<C> configurations = getItems();
    Collections.sort(configurations);
    setModel(configurations, selectedItemId);

    // Removing the old listener first keeps one listener on the button, so one click opens one
    // editor.
    if (myButtonActionListener != null) {
      getButton().removeActionListener(myButtonActionListener);
    }
    myButtonActionListener = createBrowserAction(project);
    getButton().addActionListener(myButtonActionListener);

    fireChanged();
  }

  /**
   * The selection is read when the button is clicked, not when the action is created. The editor
   * opens with the selected entry's name preselected.
   */
  protected @NotNull ActionListener createBrowserAction(@NotNull Project project) {
    return (e) -> {
      final QualityToolConfigurationItem selectedItem1 = getSelectedItem();
      QualityToolConfigurableList<C> configurableList =
        new QualityToolConfigurableList<C>(project, myQualityToolType, selectedItem1 == null ? null : selectedItem1.getName()) {
          @Override
          protected QualityToolType<C> getQualityToolType() {
            return QualityToolConfigurationComboBox.this.myQualityToolType;
          }
      };
      editConfigurableList(configurableList, selectedItem1);
    };
  }

  /**
   * The selected entry always comes first, followed by the other configurations in the order of
   * items.
   */
  public void setModel(@NotNull List<C> items, @Nullable String selectedItemId) {
    LinkedList<QualityToolConfigurationItem> myItems = new LinkedList<>();

    if (selectedItemId == null) {
      // The default item's presentable name serves as the lookup key here. If no configuration id
      // equals it, getSelectedItem falls back to the default item.
      selectedItemId = getDefaultItem().getPresentableName(myProject);
    }
    QualityToolConfigurationItem selectedItem = getSelectedItem(items, selectedItemId);
    myItems.addFirst(selectedItem);

    for (C item: items) {
      // This skips the configuration already placed first, so it is not listed twice.
      if (!item.getId().equals(selectedItemId)) {
        myItems.add(new QualityToolConfigurationItem(item.getId(), item.getPresentableName(myProject), item.getDescription(myProject)));
      }
    }

    getComboBox().setModel(new CollectionComboBoxModel(myItems, selectedItem));
    getComboBox().setSelectedItem(selectedItem);
  }

  /**
   * Resolves the selected entry in this order: the by-default-interpreter id, then an id match in
   * configurations, then the default item. A result is always returned.
   */
  private @NotNull QualityToolConfigurationItem getSelectedItem(@NotNull List<C> configurations, @Nullable String selectedId) {
    if (QualityToolProjectConfiguration.isByDefaultInterpreter(selectedId)) {
      C configuration = myQualityToolType.getConfigurationManager(myProject).getOrCreateByDefaultInterpreterConfiguration();
      if (configuration == null) {
        // Keeps the special id with a localized label and an empty description when no
        // default-interpreter configuration can be obtained.
        return new QualityToolConfigurationItem(selectedId, PhpBundle.message("quality.tools.label.by.default.project.interpreter"), "");
      }
      return new QualityToolConfigurationItem(selectedId, configuration.getPresentableName(myProject), configuration.getDescription(myProject));
    }

    if (selectedId != null) {
      for (C configuration: configurations) {
        if (selectedId.equals(configuration.getId())) {
          return new QualityToolConfigurationItem(configuration.getId(), configuration.getPresentableName(myProject), configuration.getDescription(myProject));
        }
      }
    }

    C defaultItem = getDefaultItem();
    return new QualityToolConfigurationItem(defaultItem.getId(), defaultItem.getPresentableName(myProject), defaultItem.getDescription(myProject));
  }

  protected void editConfigurableList(QualityToolConfigurableList configurableList, QualityToolConfigurationItem item) {
    // When the editor is confirmed, a by-default-interpreter selection is kept, and otherwise the
    // list's last selected id is used. When it is cancelled, the current selection is kept. Both
    // paths rebuild the model through reset.
    if (PhpUiUtil.editConfigurable(myProject, configurableList)) {
      final String oldSelectedId = item == null ? null : item.getId();
      final String newSelectedId =
        QualityToolProjectConfiguration.isByDefaultInterpreter(oldSelectedId) ? oldSelectedId : configurableList.getLastSelectedItemId();
      reset(myProject, newSelectedId);
    }
    else {
      reset(myProject);
    }
  }

  /**
   * Returns the manager's settings list, extended with interpreter-based configurations.
   */
  protected @NotNull List<C> getItems() {
    List<C> settings = myQualityToolType.getConfigurationManager(myProject).getAllSettings();
    C defaultInterpreter = myQualityToolType.getConfigurationManager(myProject).getOrCreateByDefaultInterpreterConfiguration();
    // Add a configuration for each interpreter that has none yet; the default interpreter's one also updates the tool path
    ContainerUtil.filter(PhpInterpretersManagerImpl.getInstance(myProject).getInterpreters(), i -> i != null).forEach(i -> {
      // For the default interpreter, a configuration is always fetched or created and added. Its
      // tool path is copied to the by-default-interpreter configuration.
      if (defaultInterpreter != null && i.getId().equals(defaultInterpreter.getInterpreterId())) {
        C configuration = myQualityToolType.getConfigurationManager(myProject).getOrCreateConfigurationByInterpreter(i, true);
        defaultInterpreter.setToolPath(configuration.getToolPath());
        settings.add(configuration);
      }
      else if (!ContainerUtil.exists(settings, t -> StringUtil.equals(t.getInterpreterId(), i.getId()))) {
        if (myQualityToolType.getConfigurationProvider() != null) {
          C configuration = myQualityToolType.getConfigurationManager(myProject).getOrCreateConfigurationByInterpreter(i, true);
          settings.add(configuration);
        }
      }
    });
    return settings;
  }

  /**
   * Prefers the by-default-interpreter configuration and falls back to the local settings when it
   * is null.
   */
  protected C getDefaultItem() {
    C defaultInterpreter = myQualityToolType.getConfigurationManager(myProject).getOrCreateByDefaultInterpreterConfiguration();
    if (defaultInterpreter != null) return defaultInterpreter;
    return myQualityToolType.getConfigurationManager(myProject).getOrCreateLocalSettings();
  }
}
