/*
 * Provides a master-details editor for the configurations of one quality-tool type. It is built on
 * the named, cloneable items list editor. The constructor connects the editor to the type's
 * configuration manager: items are read from getConfigurations, saved through
 * markAndSetNewSettings, copied with clone, and edited in a form taken from the type's
 * configuration provider. Most of the editing behaviour depends on whether that provider exists:
 * the toolbar actions, the delete condition and the add flow all branch on it. Nodes are sorted by
 * the configurations' own ordering.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurableList<C extends QualityToolConfiguration> extends PhpNamedCloneableItemsListEditor<C> {

  /**
   * When both nodes hold configurations, they are ordered by QualityToolConfiguration.compareTo.
   * Otherwise their display names are compared naturally, so "tool2" sorts before "tool10".
   */
  private static final Comparator<MasterDetailsComponent.MyNode> COMPARATOR = (n1, n2) -> {
    Object o1 = n1.getConfigurable().getEditableObject();
    Object o2 = n2.getConfigurable().getEditableObject();

    if (o1 instanceof QualityToolConfiguration c1 && o2 instanceof QualityToolConfiguration c2) {
      return c1.compareTo(c2);
    }

    return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
  };

  private final Project myProject;

  public QualityToolConfigurableList(@NotNull Project project,
                                     @NotNull QualityToolType<C> qualityToolType,
                                     @Nullable String initialElement) {
    // The form factory prefers the provider's form. It falls back to the type's
    // createConfigurableForm when there is no provider or the provider returns null. Items are
    // copied through clone with an unchecked cast to C.
    super(new QualityToolConfigurationNamer<>(project), qualityToolType::createConfiguration, item -> (C)item.clone(),
          () -> qualityToolType.getConfigurationManager(project).getConfigurations(),
          settings -> qualityToolType.getConfigurationManager(project).markAndSetNewSettings(settings), settings -> {
            QualityToolConfigurationProvider<C> configurationProvider = qualityToolType.getConfigurationProvider();
            QualityToolConfigurableForm<C> configurationForm =
              configurationProvider != null ? configurationProvider.createConfigurationForm(project, settings) : null;
            return configurationForm != null ? configurationForm : qualityToolType.createConfigurableForm(project, settings);
          }, new PhpNamedCloneableItemsListEditor.DefaultItemModelHandler<>(), initialElement);
    myProject = project;
    setSubjectDisplayName(qualityToolType.getDisplayName());
  }

  @Override
  public String getHelpTopic() {
    return getQualityToolType().getHelpTopic();
  }

  @Nullable
  public String getLastSelectedItemId() {
    // myLastSelectedItem is inherited editor state, so this returns null until an item has been
    // selected.
    return myLastSelectedItem != null ? myLastSelectedItem.getId() : null;
  }

  @Override
  @NotNull
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    // Without a configuration provider the list shows no toolbar actions, so nothing can be added
    // or removed from the UI.
    return getQualityToolType().getConfigurationProvider() == null ? new ArrayList<>() : super.createActions(fromPopup);
  }

  @Override
  protected AnAction createDeleteAction() {
    // With a provider, delete is enabled only when the editable object of every selected node
    // passes canDelete, which here just means it is non-null.
    return getQualityToolType().getConfigurationProvider() == null ? super.createDeleteAction()
           : new MyDeleteQualityToolConfigurationAction(forAll(
             each -> canDelete((C)((MasterDetailsComponent.MyNode)each).getConfigurable().getEditableObject())));
  }

  private class MyDeleteQualityToolConfigurationAction extends MyDeleteAction {

    MyDeleteQualityToolConfigurationAction(@NotNull Predicate<Object[]> condition) {
      super(condition);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // The item is read before the super call, so this is the configuration being deleted.
      var configuration = getSelectedItem();
      super.actionPerformed(e);
      // After the superclass has handled the deletion, local and default-interpreter entries also
      // get the deletedFromTheList flag set on the configuration object.
      if (configuration != null && (configuration.isLocal() || configuration.isCreatedAsDefaultInterpreterConfiguration())) {
        configuration.setDeletedFromTheList(true);
      }
    }
  }

  @Override
  protected boolean canDelete(C item) {
    return item != null;
  }

  @Override
  protected boolean isCopyAvailable() {
    // Copying is turned off for every tool type.
    return false;
  }

  @Override
  @NotNull
  protected String suggestName(C item) {
    return item.getPresentableName(myProject);
  }

  @Override
  protected AnAction createAddAction() {
    return new AddAction() {

      @Override
      public void actionPerformed(@NotNull AnActionEvent event) {
        final QualityToolConfigurationProvider<C> provider = getQualityToolType().getConfigurationProvider();
        if (provider == null) {
          super.actionPerformed(event);
          return;
        }
        // The configurations currently held by the item forms are gathered and passed to the
        // provider. Forms that yield no configuration are skipped.
        List<C> allSettings = new ArrayList<>();
        getItemConfigurables().forEach(configurable ->
                                         ContainerUtil.addIfNotNull(allSettings, getConfiguration((QualityToolConfigurableForm<C>)configurable)));
        final C settings = provider.createNewInstance(myProject, allSettings);

        // A null result from the provider means nothing is added. A new instance has its deleted
        // flag cleared before onItemCreated receives it.
        if (settings != null) {
          settings.setDeletedFromTheList(false);
          onItemCreated(settings);
        }
      }
    };
  }

  @Override
  @NlsContexts.ConfigurableName
  public String getDisplayName() {
    return getQualityToolType().getDisplayName();
  }

  protected abstract QualityToolType<C> getQualityToolType();

  @Nullable
  protected C getConfiguration(@Nullable QualityToolConfigurableForm<C> configurable) {
    return configurable != null ? configurable.getConfiguration() : null;
  }

  protected Comparator<MasterDetailsComponent.MyNode> getNodeComparator() {
    return COMPARATOR;
  }

  /**
   * Each item is named by getPresentableName. Renaming is refused and setName ignores the new
   * name, so displayed names always come from the configuration itself.
   */
  private static class QualityToolConfigurationNamer<C extends QualityToolConfiguration> implements Namer<C> {
    private final Project myProject;

    QualityToolConfigurationNamer(Project project) {
      myProject = project;
    }

    @Override
    public String getName(C settings) {
      return settings.getPresentableName(myProject);
    }

    @Override
    public boolean canRename(C item) {
      return false;
    }

    @Override
    public void setName(C settings, String newName) {
    }
  }
}
