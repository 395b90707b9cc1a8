/*
 * Builds a small panel holding a hyperlink that opens a settings page of a given configurable
 * type. On a click, it fetches the data context from the focused component asynchronously. If a
 * Settings dialog is present, it selects the existing configurable of that class there and calls
 * the optional consumer once selection is done. If no dialog is present but a project is, it
 * constructs a new configurable for the project, passes it to the consumer and then opens it in
 * its own editor.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.profile.codeInspection.ui.ProjectInspectionToolsConfigurable;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInspectionsUtil {
  public static <T extends Configurable> JPanel createPanelWithSettingsLink(@NotNull @NlsContexts.LinkLabel String linkText,
                                                                            @NotNull Class<T> configurableClass,
                                                                            @NotNull Function<? super Project, ? extends T> configurableConstructor) {
    // Same as the four-argument overload with no consumer, so the page is just opened.
    return createPanelWithSettingsLink(linkText, configurableClass, configurableConstructor, null);
  }

  public static <T extends Configurable> JPanel createPanelWithSettingsLink(@NotNull @NlsContexts.LinkLabel String linkText,
                                                                            @NotNull Class<T> configurableClass,
                                                                            @NotNull Function<? super Project, ? extends T> configurableConstructor,
                                                                            @Nullable Consumer<? super T> consumer) {
    HyperlinkLabel settingsLink = new HyperlinkLabel(linkText);
    settingsLink.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // If neither a Settings dialog nor a project is found in the focus context, the click does
        // nothing.
        DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(dataContext -> {
          Settings settings = Settings.KEY.getData(dataContext);
          if (settings != null) {
            T configurable = settings.find(configurableClass);
            // When the configurable is a ProjectInspectionToolsConfigurable, its UI is forced to be
            // created before selection so the consumer can work with live components.
            if (configurable instanceof ProjectInspectionToolsConfigurable) {
              // Forces the page's UI to be created before selection, so the consumer can work with
              // live components.
              settings.getConfigurableWithInitializedUiComponent(((ProjectInspectionToolsConfigurable)configurable).getId(), true);
            }
            // The consumer runs only after selection completes, so it sees the configurable
            // already shown.
            settings.select(configurable).doWhenDone(() -> {
              if (consumer != null) {
                consumer.accept(configurable);
              }
            });
          }
          else {
            Project project = CommonDataKeys.PROJECT.getData(dataContext);
            if (project != null) {
              // A fresh configurable is built on each click, and the consumer gets it before the
              // editor opens so it can preset its state.
              T configurable = configurableConstructor.apply(project);
              if (consumer != null) {
                consumer.accept(configurable);
              }
              PhpUiUtil.editConfigurable(project, configurable);
            }
          }
        });
      }
    });

    // The link sits in the NORTH slot of a BorderLayout, so it keeps its preferred height, with 5
    // pixels of empty space above it.
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setBorder(JBUI.Borders.emptyTop(5));
    panel.add(settingsLink, BorderLayout.NORTH);
    return panel;
  }
}
