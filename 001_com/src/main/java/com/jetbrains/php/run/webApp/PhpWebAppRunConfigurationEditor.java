/*
 * Edits a web run configuration through a panel with a server combo box, start URL field, HTTPS
 * checkbox, browser selector and a result-URL link. Any change to the server, the HTTPS flag or
 * the start URL recomputes the link, which is hidden when no server is selected or the selected
 * server fails its check. resetEditorFrom copies settings into the controls, and applyEditorTo
 * copies them back, trimming the start URL. applyEditorTo also stores whether the instructions row
 * is expanded in the project's debug configuration. Clicking the link opens the shown URL in the
 * selected browser.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.BrowserSelector;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogPanel;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.DocumentAdapter;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

public class PhpWebAppRunConfigurationEditor extends SettingsEditor<PhpWebAppRunConfiguration> {
    /**
     * The selector's component is embedded in the panel; its selection is read on apply and on
     * link clicks.
     */
    private final BrowserSelector myBrowserSelector = new BrowserSelector();
    private final Project myProject;
    private final PhpWebAppRunConfigurationPanel content;

    public PhpWebAppRunConfigurationEditor(@NotNull Project project) {
        myProject = project;
        content = new PhpWebAppRunConfigurationPanel(myBrowserSelector.getMainComponent(), this);
        // Ties the combo box's lifetime to this editor so it is disposed along with it.
        Disposer.register(this, content.myServerComboBox);
        // The expanded state comes from project-wide debug state, so it is shared by every web-app
        // configuration in the project.
        content.instructionsRow.setExpanded(PhpProjectDebugConfiguration.getInstance(project).getState().isShowPreConfigInWebPage());

        // All three input listeners route to updateResultUrl, so the preview follows every input
        // that affects the URL.
        content.myServerComboBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateResultUrl();
            }
        });
        content.myIsHTTPSCheckBox.addChangeListener(
          new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
              updateResultUrl();
            }
          }
        );
        content.myStartUrlTextField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull final DocumentEvent e) {
                updateResultUrl();
            }
        });
        content.myResultUrl.addHyperlinkListener(myHyperlinkListener);
    }

    @Override
    protected void resetEditorFrom(@NotNull final PhpWebAppRunConfiguration configuration) {
        final PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();

        content.myServerComboBox.reset(myProject, settings.getServerName());
        myBrowserSelector.setSelected(settings.getBrowser());
        content.myStartUrlTextField.setText(settings.getStartUrl());
        content.myIsHTTPSCheckBox.setSelected(settings.isHTTPS());
    }

    @Override
    protected void applyEditorTo(@NotNull final PhpWebAppRunConfiguration configuration) throws ConfigurationException {
        final PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();

        settings.setServerName(content.myServerComboBox.getSelectedServerName());
        // Only the saved value is trimmed; the preview in updateResultUrl uses the raw field text.
        settings.setStartUrl(content.myStartUrlTextField.getText().trim());
        settings.setBrowser(myBrowserSelector.getSelected());
        settings.setHTTPS(content.myIsHTTPSCheckBox.isSelected());

        // This writes project-level state, not a setting of the configuration being edited.
        PhpProjectDebugConfiguration.getInstance(myProject).getState().setShowPreConfigInWebPage(content.instructionsRow.getExpanded());
    }

    private void updateResultUrl() {
        final String startUrl = content.myStartUrlTextField.getText();

        PhpServer server = content.myServerComboBox.getSelectedServer();
        if (server != null) {
            try {
                // An incompletely configured server throws here, and the catch hides the link
                // instead of showing a URL built from bad host or port values.
                server.checkConfiguration(myProject);
                String host = server.getHost();
                content.myResultUrl.setVisible(true);
                content.myResultUrl.setText(PhpDebugUtil.createUrl(host, server.getPort(), (content.myIsHTTPSCheckBox.isSelected()) ? "https": "http", startUrl));
            }
            catch (RuntimeConfigurationException e) {
                content.myResultUrl.setVisible(false);
            }
        } else {
            content.myResultUrl.setVisible(false);
        }
    }

    @NotNull
    @Override
    protected JComponent createEditor() {
        return content.panel;
    }

    @Override
    protected void disposeEditor() {
        // Removes the listener added in the constructor.
        content.myResultUrl.removeHyperlinkListener(myHyperlinkListener);
    }

    final HyperlinkListener myHyperlinkListener = new HyperlinkListener() {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks act; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // Opens the URL text last set by updateResultUrl in the browser currently chosen
                // in the selector, even if not yet applied.
                BrowserLauncher.getInstance().browse(content.myResultUrl.getOriginalText(), myBrowserSelector.getSelected(), myProject);
            }
        }
    };
}
