package com.jetbrains.php.composer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;
import com.jetbrains.php.composer.execution.UnknownComposerExecution;
import com.jetbrains.php.composer.execution.phar.ComposerPharForm;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerExecutionForm implements Disposable {

  public static final int VALIDATION_DELAY_MILLIS = 500;

  private JPanel myMainPanel;
  private JPanel myRadioButtonPanel;
  private JPanel mySettingsPanel;

  private final boolean isVisible;
  private final boolean isShowDownloadOption;
  private final Map<JBRadioButton, ComposerExecutionProvider.Form> myFormMap = new HashMap<>();
  private final Alarm myValidationAlarm;
  private final List<Runnable> myListeners = ContainerUtil.createConcurrentList(new ArrayList<>());

  public ComposerExecutionForm(@NotNull Project project, @Nullable final Runnable validationListener, boolean visible,
                               boolean showDownloadOption, boolean isFromProjectGenerator, @NotNull Disposable disposable) {
    this.isVisible = visible;
    this.isShowDownloadOption = showDownloadOption;

    if (!this.isVisible) {
      this.myMainPanel.setVisible(false);
      this.myValidationAlarm = null;
      return;
    }

    Disposer.register(disposable, this);
    myValidationAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);

    mySettingsPanel.setLayout(new ResizingCardLayout());

    final List<ComposerExecutionProvider> uiProviderList = ComposerExecutionProvider.getProviders();
    ButtonGroup buttonGroup = new ButtonGroup();
    for (final ComposerExecutionProvider provider : uiProviderList) {
      if (isFromProjectGenerator && "ComposerRemoteInterpreterExecutionProvider".equals(provider.getClass().getSimpleName())) {
        continue;
      }
      final @Nls String name = provider.getPresentableName();
      JBRadioButton typeButton = new JBRadioButton(name);
      buttonGroup.add(typeButton);
      myRadioButtonPanel.add(typeButton);
      ComposerExecutionProvider.Form form = provider.createForm(project, disposable);
      myFormMap.put(typeButton, form);
      JComponent formComponent = form.getComponent();
      mySettingsPanel.add(formComponent, name);

      typeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          CardLayout layout = (CardLayout) mySettingsPanel.getLayout();
          layout.show(mySettingsPanel, name);
        }
      });

      if (!isShowDownloadOption && form instanceof ComposerPharForm) {
        ((ComposerPharForm) form).hideDownload();
      }
    }

    if (null != validationListener) {
      addDataListener(validationListener);
    }
  }

  private void initValidation() {
    if (!isVisible) {
      return;
    }

    myValidationAlarm.cancelAllRequests();
    if (myListeners.isEmpty()) {
      return;
    }

    Runnable validateRequest = () -> {
      if (myListeners.isEmpty()) {
        return;
      }
      for (Runnable listener : myListeners) {
        listener.run();
      }
      initValidation();
    };
    myValidationAlarm.addRequest(validateRequest, VALIDATION_DELAY_MILLIS);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void addDataListener(@NotNull Runnable listener) {
    if (!isVisible) {
      return;
    }

    myListeners.add(listener);
    initValidation();
  }

  public boolean isModified(ComposerDataService service) {
    if (!isVisible) {
      return false;
    }

    ComposerExecution execution = service.getComposerExecution();
    ComposerExecutionProvider.Form form = getSelectedForm();
    return form.isModified(execution);
  }

  @NotNull
  private ComposerExecutionProvider.Form getSelectedForm() {
    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      if (entry.getKey().isSelected()) {
        return entry.getValue();
      }
    }
    return ContainerUtil.getFirstItem(myFormMap.entrySet()).getValue();
  }

  public void apply(ComposerDataService service) {
    if (!isVisible) {
      return;
    }

    ComposerExecutionProvider.Form form = getSelectedForm();
    form.apply();
    service.setComposerExecution(form.getExecution());
  }

  @NotNull
  public ComposerExecution getExecution() {
    return getSelectedForm().getExecution();
  }

  public void reset(ComposerDataService service) {
    if (!isVisible) {
      return;
    }

    reset(service.getComposerExecution());
  }

  private void reset(final ComposerExecution execution) {
    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      boolean selected = entry.getValue().reset(execution);
      if (selected) {
        entry.getKey().setSelected(true);
        CardLayout layout = (CardLayout) mySettingsPanel.getLayout();
        layout.show(mySettingsPanel, entry.getKey().getText());
      }
    }
  }

  public void resetOrGuessDefaults(final ComposerDataService service) {
    if (!isVisible) {
      return;
    }

    ComposerExecution execution = service.getComposerExecution();
    if (ComposerExecution.DEFAULT.equals(execution) || execution instanceof UnknownComposerExecution) {
      String path = ComposerPathForm.validateExecutableFromPath("composer");
      if (null == path) {
        reset(ComposerExecution.createDefaultExecutableExecution());
        return;
      }

      if (isShowDownloadOption) {
        reset(ComposerExecution.createDefaultPharExecution());
        ((ComposerPharForm) getSelectedForm()).selectDownload();
        return;
      }
    }
    reset(service);
  }

  @Nullable
  public ValidationInfo validate() {
    if (!isVisible) {
      return null;
    }

    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      if (entry.getKey().isSelected()) {
        return entry.getValue().validate();
      }
    }
    return null;
  }

  public boolean isDownloadPhar() {
    ComposerExecutionProvider.Form form = getSelectedForm();
    return form instanceof ComposerPharForm && ((ComposerPharForm) form).isDownloadPhar();
  }

  @Override
  public void dispose() {
    myListeners.clear();
    myValidationAlarm.cancelAllRequests();
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myRadioButtonPanel = new JPanel();
    myRadioButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    myMainPanel.add(myRadioButtonPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
      null, null, null));
    mySettingsPanel = new JPanel();
    mySettingsPanel.setLayout(new CardLayout(0, 0));
    myMainPanel.add(mySettingsPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
      null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // Card layout sized by the visible card only, not by the largest card
  private static final class ResizingCardLayout extends CardLayout {
    @Override
    public Dimension preferredLayoutSize(Container parent) {
      synchronized (parent.getTreeLock()) {
        Insets insets = parent.getInsets();
        int ncomponents = parent.getComponentCount();
        int w = 0;
        int h = 0;

        for (int i = 0; i < ncomponents; i++) {
          Component comp = parent.getComponent(i);
          if (comp.isVisible()) {
            Dimension d = comp.getPreferredSize();
            if (d.width > w) {
              w = d.width;
            }
            if (d.height > h) {
              h = d.height;
            }
          }
        }
        return new Dimension(insets.left + insets.right + w + getHgap() * 2,
                             insets.top + insets.bottom + h + getVgap() * 2);
      }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      synchronized (parent.getTreeLock()) {
        Insets insets = parent.getInsets();
        int ncomponents = parent.getComponentCount();
        int w = 0;
        int h = 0;

        for (int i = 0; i < ncomponents; i++) {
          Component comp = parent.getComponent(i);
          if (comp.isVisible()) {
            Dimension d = comp.getMinimumSize();
            if (d.width > w) {
              w = d.width;
            }
            if (d.height > h) {
              h = d.height;
            }
          }
        }
        return new Dimension(insets.left + insets.right + w + getHgap() * 2,
                             insets.top + insets.bottom + h + getVgap() * 2);
      }
    }
  }
}
