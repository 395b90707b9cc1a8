/*
 * Stores the configuration list of one quality-tool type and persists it as XML. getState nests
 * each serialized configuration inside an element named by getConfigurationRootName, under a
 * "root" element. loadState reads that format back through the type's provider and loadLocal, or
 * falls back to an older flat "option" format that yields a single local configuration. The other
 * methods add the local and default-interpreter configurations when they are missing. The list in
 * mySettings is handed out and replaced directly, so callers share it with this manager.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationBaseManager<C extends QualityToolConfiguration> implements PersistentStateComponent<Element> {

  private static final Logger LOG = Logger.getInstance(QualityToolConfigurationBaseManager.class);
  private static final String ROOT = "root";

  private List<C> mySettings = new ArrayList<>();

  public List<C> initLocalAndGetSettings() {
    // The local configuration is added only when no non-null local entry exists. The returned list
    // is the live internal one.
    if (!ContainerUtil.exists(mySettings, config -> config != null && config.isLocal())) {
      initLocalSettings();
    }
    return mySettings;
  }

  @Nullable
  public C getByDefaultInterpreterConfiguration() {
    return ContainerUtil.find(mySettings, config -> config.isCreatedAsDefaultInterpreterConfiguration());
  }

  /**
   * Returns null when the project has no default interpreter. Otherwise it returns a clone of that
   * interpreter's configuration with the default-interpreter flag set, so the interpreter's own
   * configuration stays unmarked.
   */
  public C getOrCreateByDefaultInterpreterConfiguration(QualityToolType<C> qualityToolType, Project project) {
    C config = getByDefaultInterpreterConfiguration();
    if (config != null) {
      return config;
    }

    PhpInterpreter defaultInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();

    if (defaultInterpreter == null) {
      return null;
    }

    config = qualityToolType.getConfigurationManager(project).getOrCreateConfigurationByInterpreter(defaultInterpreter, true);
    QualityToolConfiguration clone = config.clone();
    clone.setCreatedAsDefaultInterpreterConfiguration(true);
    return (C)clone;
  }

  public void initDefaultInterpreterConfiguration(QualityToolType<C> qualityToolType, Project project) {
    // This check keeps the list from holding two default-interpreter entries.
    if (ContainerUtil.exists(mySettings, config -> config != null && config.isCreatedAsDefaultInterpreterConfiguration())) {
      return;
    }
    C defaultInterpreter = getOrCreateByDefaultInterpreterConfiguration(qualityToolType, project);
    if (defaultInterpreter == null) {
      return;
    }
    mySettings.add(defaultInterpreter);
  }

  public List<C> getSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull List<C> settings) {
    // The caller's list is kept, not copied, so later add and clear calls change it too.
    mySettings = settings;
  }

  @NotNull
  protected C initLocalSettings() {
    final C local = getQualityToolType().createConfiguration();
    mySettings.add(local);
    return local;
  }

  @Override
  @Nullable
  public Element getState() {
    final Element root = new Element(ROOT);
    // An empty list is saved as a bare root element.
    if (mySettings.isEmpty()) {
      return root;
    }
    Element rootEl = null;
    for (C configurations : mySettings) {
      Element settingElement = XmlSerializer.serialize(configurations);
      if (settingElement != null) {
        // The configuration root element is created lazily. If every serialize call returns null,
        // the state is just the empty root.
        if (rootEl == null) {
          rootEl = new Element(getConfigurationRootName());
        }
        rootEl.addContent(settingElement);
      }
    }
    if (rootEl != null) {
      root.addContent(rootEl);
    }
    return root;
  }

  @Nullable
  private C load(@Nullable QualityToolConfigurationProvider<C> configurationProvider, @NotNull Element settingElement) {
    // Returns null when there is no provider or the provider cannot load an element with this
    // name.
    return configurationProvider != null && configurationProvider.canLoad(settingElement.getName())
             ? configurationProvider.load(settingElement) : null;
  }

  @NotNull
  protected abstract QualityToolType<C> getQualityToolType();

  @Override
  public void loadState(@NotNull Element element) {
    // The list is cleared in place before loading, so any list passed to setSettings is emptied as
    // well.
    mySettings.clear();
    final Element settings = element.getChild(getConfigurationRootName());

    // For the old format, only the option named by getOldStyleToolPathName and "timeoutMs" are
    // read. An empty path is ignored. A timeout that cannot be parsed logs a warning and the
    // configuration's initial timeout is kept.
    if (settings == null) {
      final C local = getQualityToolType().createConfiguration();
      // try to load old settings:
      final List<Element> options = element.getChildren("option");
      for (Element option : options) {
        final Attribute name = option.getAttribute("name");
        final Attribute value = option.getAttribute("value");
        if (name != null && value != null) {
          if (getOldStyleToolPathName().equals(name.getValue())) {
            final String valuePresentation = value.getValue();
            if (StringUtil.isNotEmpty(valuePresentation)) {
              local.setToolPath(valuePresentation);
            }
          }
          else if ("timeoutMs".equals(name.getValue())) {
            try {
              local.setTimeout(Integer.parseInt(value.getValue()));
            }
            catch (NumberFormatException e) {
              LOG.warn(getQualityToolType().getDisplayName() + " - Can not parse old-style local configuration: timeout");
            }
          }
        }
      }
      mySettings.add(local);
    }
    else {
      boolean localIsLoaded = false;
      QualityToolConfigurationProvider<C> configurationProvider = getQualityToolType().getConfigurationProvider();
      for (Element settingElement : settings.getChildren()) {
        C configuration = load(configurationProvider, settingElement);
        // Elements the provider rejects go to loadLocal until one of them loads. After that,
        // rejected elements are dropped. For example, with [provider item, unknown1, unknown2],
        // unknown1 becomes the local configuration and unknown2 is skipped.
        if (configuration == null && !localIsLoaded) {
          configuration = loadLocal(settingElement);
          localIsLoaded = configuration != null;
        }
        if (configuration != null) {
          mySettings.add(configuration);
        }
      }
    }
  }

  @NotNull
  protected abstract String getOldStyleToolPathName();

  @NotNull
  protected abstract String getConfigurationRootName();

  @Nullable
  protected abstract C loadLocal(Element element);
}
