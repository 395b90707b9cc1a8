/*
 * Edits the project's list of PHP test framework configurations in a settings tree. The superclass
 * is given callbacks that load the available configurations from PhpTestFrameworkSettingsManager,
 * store edited lists back, and build an editor form by asking the registered factories in turn.
 * Adding goes through a popup of all factories, and the chosen one comes back to
 * AddFrameworkConfigurationAction.addConfiguration. When settings are applied, beforeApply turns
 * off Composer sync for auto-configured frameworks whose local executable path is gone, and
 * onApply refreshes version caches and tells each framework type whether it is still in use.
 * validate can reject duplicate names within one framework and interpreter.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.BaseExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.IconUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTestFrameworksConfigurable extends PhpNamedCloneableItemsListEditor<PhpTestFrameworkConfiguration>
  implements SearchableConfigurable, Configurable.WithEpDependencies {
  public static final String ID = "php.test.frameworks.configurable";
  private static final String DEFAULT_HELP_TOPIC = "reference.settings.php.test.frameworks";
  /**
   * Shared empty list returned by createActions when no factories exist, so the editor then offers
   * no toolbar actions at all.
   */
  private static final ArrayList<AnAction> NO_ACTIONS = new ArrayList<>();
  /**
   * Configuration to select after reset. It is matched by equals against the loaded items, so
   * nothing is selected if no item is equal.
   */
  @Nullable private final PhpTestFrameworkConfiguration myInitialItem;
  final @NotNull Project myProject;

  /**
   * When both nodes edit test framework configurations, the project-aware comparison decides the
   * order. Otherwise display names are compared naturally, so "config2" sorts before "config10".
   */
  private final Comparator<MyNode> COMPARATOR = new Comparator<>() {
    @Override
    public int compare(MyNode n1, MyNode n2) {
      Object o1 = n1.getConfigurable().getEditableObject();
      Object o2 = n2.getConfigurable().getEditableObject();
      if (o1 instanceof PhpTestFrameworkConfiguration && o2 instanceof PhpTestFrameworkConfiguration) {
        return PhpTestFrameworkConfiguration.compareTo(myProject, (PhpTestFrameworkConfiguration)o1, (PhpTestFrameworkConfiguration)o2);
      }

      return StringUtil.naturalCompare(n1.getDisplayName(), n2.getDisplayName());
    }
  };

  /**
   * Opens the editor without preselecting any item.
   */
  public PhpTestFrameworksConfigurable(@NotNull final Project project) {
    this(project, null);
  }

  public PhpTestFrameworksConfigurable(@NotNull final Project project, @Nullable PhpTestFrameworkConfiguration initialItem) {
    // Names always come from the configuration itself and renaming is refused, so setName is
    // deliberately empty.
    super(new Namer<>() {
            @Override
            public String getName(PhpTestFrameworkConfiguration item) {
              return item.getPresentableName(project);
            }

            @Override
            public boolean canRename(PhpTestFrameworkConfiguration item) {
              return false;
            }

            @Override
            public void setName(PhpTestFrameworkConfiguration item, String newName) {

            }
          },
          PhpTestFrameworkConfigurationIml::new,
          PhpTestFrameworkConfiguration::copy,
          () -> ContainerUtil.filter(PhpTestFrameworkSettingsManager.getInstance(project).getAllConfigurations(),
                                     PhpTestFrameworkConfiguration::isAvailable),
          items -> PhpTestFrameworkSettingsManager.getInstance(project).setAllConfigurations(items),
          item -> {
            // The form is built by the first factory that both accepts the item and returns a
            // non-null form; later factories are not asked.
            final List<PhpTestFrameworkConfigurationFactory> types = getFactories();
            assert !types.isEmpty();

            final UnnamedConfigurable form = types.stream()
              .filter(f -> f.accepts(item))
              .map(f -> f.createForm(project, item))
              .filter(Objects::nonNull)
              .findFirst()
              .orElse(null);

            // An item that no factory can edit aborts form creation with an exception naming its
            // framework type and class.
            if (form == null) {
              throw new PhpInvalidTestFrameworkException("Cannot create form for framework '" + item.getFrameworkType() + "', '" + item.getClass() + "'");
            }
            return form;
          },
          new DefaultItemModelHandler<PhpTestFrameworkConfiguration>(),
          null,
          false);
    // The callbacks above use the constructor's project parameter because this field is only
    // assigned after super returns.
    myProject = project;
    setSubjectDisplayName(PhpBundle.message("configurable.PhpTestFrameworksConfigurable.display.name"));
    setShowIcons(true);
    initTree();

    // Setting the flag before the call makes reInitWholePanelIfNeeded rebuild the panel now that
    // the tree is initialised.
    myToReInitWholePanel = true;
    reInitWholePanelIfNeeded();
    myInitialItem = initialItem;
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  @NotNull
  protected ArrayList<AnAction> createActions(final boolean fromPopup) {
    // Without any registered factory nothing could be created, so every toolbar action is dropped,
    // not just add.
    final List<PhpTestFrameworkConfigurationFactory> types = getFactories();
    if (types.isEmpty()) {
      return NO_ACTIONS;
    }

    return super.createActions(fromPopup);
  }

  @Override
  protected boolean isCopyAvailable() {
    // Copying is disabled, so new configurations only come from factories.
    return false;
  }

  @Override
  protected @NotNull String suggestName(PhpTestFrameworkConfiguration item) {
    return item.getPresentableName(myProject);
  }

  @Override
  protected AnAction createAddAction() {
    return new AddFrameworkConfigurationAction();
  }

  /**
   * Add button that shows every factory in a popup; the popup step calls addConfiguration with the
   * chosen factory.
   */
  final class AddFrameworkConfigurationAction extends AnAction {
    AddFrameworkConfigurationAction() {
      super(PhpBundle.message("action.AnActionButton.text.new.framework.configuration"), null, IconUtil.getAddIcon());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      final List<PhpTestFrameworkConfigurationFactory> factories = getFactories();
      if (factories.isEmpty()) {
        return;
      }

      // a separator is shown above the first factory of every framework type but the first one
      final Set<String> separatorsAbove = new HashSet<>();
      final PhpTestFrameworkType[] frameworkTypes = PhpTestFrameworkType.getTestFrameworkTypes();
      for (int i = 1; i < frameworkTypes.length; i++) {
        final PhpTestFrameworkConfigurationFactory first = ContainerUtil.getFirstItem(frameworkTypes[i].getFactories());
        if (first != null) {
          // Presentable names are the keys, matching how PhpTestFrameworkFactoryPopupStep looks up
          // separators.
          separatorsAbove.add(first.getPresentableName());
        }
      }

      JBPopupFactory.getInstance()
        .createListPopup(new PhpTestFrameworkFactoryPopupStep(this, PhpBundle.message("ui.popup.title.add.configuration"), factories,
                                                              separatorsAbove))
        .showInBestPositionFor(e.getDataContext());
    }

    void addConfiguration(@NotNull PhpTestFrameworkConfigurationFactory factory) {
      // The factory receives the current items and may return null, in which case nothing is added
      // to the tree.
      final PhpTestFrameworkConfiguration configuration = factory.createNewInstance(myProject, getItems());
      if (configuration != null) {
        onItemCreated(configuration);
      }
    }
  }

  @Override
  public void reset() {
    // After the items are reloaded, the first item equal to the initial one is selected, so an
    // editor opened for a given configuration focuses it.
    super.reset();
    if (myInitialItem != null) {
      getItems().stream().filter(item -> item.equals(myInitialItem)).findFirst().ifPresent(this::selectNodeInTree);
    }
  }

  @Override
  protected void beforeApply() {
    // Collects the non-empty executable paths of local configurations as currently typed in the
    // forms, not as stored in the saved items.
    Set<String> newLocalExecutablePaths = StreamEx.of(getItemConfigurables())
      .select(PhpTestFrameworkConfigurableForm.class)
      .filter(it -> it.getConfiguration().isLocal())
      .map(it -> it.getExecutablePath())
      .filter(it -> StringUtil.isNotEmpty(it))
      .toSet();

    // Frameworks whose auto-configured Composer setup is no longer matched by one of these paths
    // get Composer-driven test framework sync turned off.
    PhpTestFrameworksAutoConfigurableCheckerKt
      .getRemovedAutoConfigurable(myProject, newLocalExecutablePaths)
      .forEach(composerConfig -> ComposerDataService.getInstance(myProject)
        .setIsTestFrameworkSyncEnabled(composerConfig.getFrameworkType(), false)
      );
  }

  @Override
  protected void onApply() {
    // Types that still have at least one configuration. Their cached versions are cleared first,
    // and then forms that detected a version store it again. Reversing these steps would wipe the
    // freshly detected versions.
    final Set<PhpTestFrameworkType> types = collectEnabledFrameworks();
    types.forEach(type -> PhpTestFrameworkVersionCache.clearCache(myProject, type));
    getItemConfigurables().forEach(c -> {
      if (c instanceof PhpTestFrameworkConfigurableForm) {
        final String version = ((PhpTestFrameworkConfigurableForm)c).getLastDetectedVersion();
        if (StringUtil.isNotEmpty(version)) {
          PhpTestFrameworkVersionCache.setCache(myProject, ((PhpTestFrameworkConfigurableForm)c).getConfiguration(), version);
        }
      }
    });
    // Every registered framework type is notified, with false for a type left without any
    // configuration.
    for (PhpTestFrameworkType type : PhpTestFrameworkType.EP_NAME.getExtensionList()) {
      type.onEnable(myProject, types.contains(type));
    }
  }

  @Override
  protected void validate() throws ConfigurationException {
    super.validate();
    // The duplicate-name check only runs while this registry flag is on.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      Map<Pair<PhpTestFrameworkType, String>, List<PhpTestFrameworkConfigurableForm>> forms = groupByFrameworkAndInterpreter(
        getItemConfigurables());
      List<String> conflicts = new ArrayList<>();
      for (Map.Entry<Pair<PhpTestFrameworkType, String>, List<PhpTestFrameworkConfigurableForm>> entry : forms.entrySet()) {
        // Example: three forms for framework F on interpreter A named x, x and y give names [x, x,
        // y]. x counts 2, so "x(F)" is recorded once thanks to distinct, and y, counting 1, is not
        // recorded.
        List<String> names = ContainerUtil.map(entry.getValue(), form -> StringUtil.notNullize(form.getConfiguration().getPresentableName(myProject)));
        entry.getValue()
          .stream()
          .map(f -> f.getConfiguration().getPresentableName(myProject))
          .filter(name -> ContainerUtil.count(names, n -> n.equals(name)) > 1)
          .distinct()
          .forEach(n -> conflicts.add(n + "(" + entry.getKey().first.getDisplayName() + ")"));
      }

      // The tree is refreshed before a possible exception so that the displayed names stay
      // current.
      myTree.updateUI();

      // All conflicts are reported together, joined by commas into a single message.
      if (!conflicts.isEmpty()) {
        throw new ConfigurationException(
          PhpBundle.message("dialog.message.unable.to.create.configurations.with.same.executable.path", StringUtil.join(conflicts, ",")));
      }
    }
  }

  /**
   * Forms are grouped by framework type and interpreter id. Configurations that don't depend on an
   * interpreter keep the empty id, so they share one group per framework type. Configurables that
   * are not PhpTestFrameworkConfigurableForm are skipped.
   */
  private static Map<Pair<PhpTestFrameworkType, String>, List<PhpTestFrameworkConfigurableForm>> groupByFrameworkAndInterpreter(@NotNull List<UnnamedConfigurable> items) {
    return StreamEx.of(items)
      .select(PhpTestFrameworkConfigurableForm.class)
      .groupingBy(f -> {
        String interpreterId = "";
        PhpTestFrameworkConfiguration configuration = f.getConfiguration();
        if (configuration instanceof PhpSdkDependentConfiguration sdkDependentConfiguration) {
          interpreterId = sdkDependentConfiguration.getInterpreterId();
        }
        return new Pair<>(f.getConfiguration().getFrameworkType(), interpreterId);
      });
  }

  private @NotNull Set<PhpTestFrameworkType> collectEnabledFrameworks() {
    // A type counts as enabled if any current item has it; repeated types collapse into one set
    // entry.
    return getItems().stream().map(config -> config.getFrameworkType()).collect(Collectors.toSet());
  }

  @Override
  public @NotNull Collection<BaseExtensionPointName<?>> getDependencies() {
    // Declares the extension points whose changes require this configurable to be rebuilt.
    return Arrays.asList(PhpTestFrameworkType.EP_NAME, PhpTestFrameworkOldConfigHolder.EP_NAME);
  }

  /**
   * Concatenates the factories of all framework types in type order. This order is used both by
   * the add popup and by the form lookup in the constructor.
   */
  static @NotNull List<PhpTestFrameworkConfigurationFactory> getFactories() {
    PhpTestFrameworkType[] types = PhpTestFrameworkType.getTestFrameworkTypes();
    if (types.length == 0) {
      return ContainerUtil.emptyList();
    }

    List<PhpTestFrameworkConfigurationFactory> result = new ArrayList<>();
    for (PhpTestFrameworkType type : types) {
      result.addAll(type.getFactories());
    }
    return result;
  }

  /**
   * True when the factory accepts any item; an empty list always gives false.
   */
  static boolean hasConfig(@NotNull PhpTestFrameworkConfigurationFactory factory, @NotNull List<PhpTestFrameworkConfiguration> items) {
    return !items.isEmpty() && items.stream().anyMatch(config -> factory.accepts(config));
  }

  @Override
  protected Comparator<MyNode> getNodeComparator() {
    return COMPARATOR;
  }

  @Override
  public @Nls
  String getDisplayName() {
    return PhpBundle.message("configurable.PhpTestFrameworksConfigurable.display.name");
  }

  @Override
  public String getHelpTopic() {
    final String topic = super.getHelpTopic();
    // Falls back to the fixed topic when the superclass returns null or an empty string.
    return StringUtil.isNotEmpty(topic) ? topic : DEFAULT_HELP_TOPIC;
  }

  /**
   * Returns a deferred action that opens this editor with one configuration preselected. The
   * configuration for the given interpreter is looked up first. If the framework has no local
   * configuration and a Composer config exists for it, the item produced by updateSettings is
   * preselected instead and the looked-up one is ignored.
   */
  @NotNull
  public static Runnable createFix(@NotNull Project project,
                                   @NotNull PhpTestFrameworkType frameworkType,
                                   @Nullable PhpInterpreter interpreter) {
    return () -> {
      PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project)
        .getConfigByInterpreter(frameworkType, interpreter, null);
      if (PhpTestFrameworkSettingsManager.getInstance(project).getLocalConfig(frameworkType) == null) {
        PhpTestFrameworkComposerConfig composerConfig = PhpTestFrameworkComposerConfig.getTestFrameworkComposerConfig(frameworkType);
        if (composerConfig != null) {
          VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
          PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project,
                                                                               composerConfig.updateSettings(project, null, false, mainConfig)));
          return;
        }
      }
      PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project, config));
    };
  }
}
