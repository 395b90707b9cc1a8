/*
 * Edits a Composer script run configuration through three inputs: a path to composer.json, a
 * script chosen from the scripts that file declares, and extra command-line parameters. Any change
 * to the path text rebuilds the script list from the file at that path, so the list follows the
 * current path. resetEditorFrom loads saved settings into the controls and reselects the saved
 * script. applyEditorTo writes the path text, the selected script and the parameters back into the
 * configuration's settings. createEditor returns the panel that holds these controls.
 */
package com.jetbrains.php.composer.run;

import com.intellij.DynamicBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerUtils;

import java.awt.Insets;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerScriptRunConfigurationEditor extends SettingsEditor<ComposerScriptRunConfiguration> {
    private TextFieldWithBrowseButton myComposerJsonPathField;
    private JPanel myMainPanel;
    private RawCommandLineEditor myCommandLineParametersEditor;
    private ComboBox<String> myScriptComboBox;

    public ComposerScriptRunConfigurationEditor(@NotNull Project project) {
        // The chooser picks one file and excludes jars; title and description ask for the
        // composer.json path.
        FileChooserDescriptor folderDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                .withTitle(PhpBundle.message("framework.composer.path.dialog.path.to.composer.json"))
                .withDescription(PhpBundle.message("framework.composer.path.dialog.specify.composer.json"));

        // The browse button opens the chooser, and TEXT_FIELD_WHOLE_TEXT replaces the field's
        // whole text with the chosen path rather than inserting it.
        myComposerJsonPathField.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(myComposerJsonPathField, project,
                folderDescriptor,
                TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
            @Override
            protected @Nullable VirtualFile getInitialFile() {
                // When the field is empty, start the chooser at the project's composer.json if one is found
                String composerJsonPath = myComposerJsonPathField.getText();
                if (StringUtil.isEmpty(composerJsonPath)) {
                    @Nullable VirtualFile composerJson = ComposerUtils.findFileInProject(project, "composer.json");
                    if (composerJson != null) {
                        return composerJson;
                    }
                }

                // When the field has text, or no composer.json is found in the project, the
                // default start location is used.
                return super.getInitialFile();
            }
        });

        // Every edit to the path refills the script list, whether typed or set by the chooser;
        // passing null as the item to select means no script is reselected here.
        myComposerJsonPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                updateScriptsComboBox(myComposerJsonPathField.getText(), null);
            }
        });
    }

    /**
     * Rebuilds the combo box from the scripts of the composer.json at the given path and, when a
     * name is passed, selects it only if that file still declares it.
     */
    private void updateScriptsComboBox(@Nullable String pathToComposerJson, @Nullable @NlsSafe String itemToSelect) {
        // Clearing first means scripts from an earlier path never linger, even when the new path
        // is blank or points to no file.
        myScriptComboBox.removeAllItems();
        if (StringUtil.isEmptyOrSpaces(pathToComposerJson)) {
            return;
        }

        // The true flag lets the virtual file system refresh, so a file created outside the IDE
        // can still be found; a missing file leaves the list empty.
        @Nullable VirtualFile composerJson = VfsUtil.findFileByIoFile(new File(pathToComposerJson), true);
        if (composerJson == null) {
            return;
        }

        List<String> scripts = ComposerConfigUtils.getScripts(composerJson);
        scripts.forEach((@NlsSafe String script) -> {
            myScriptComboBox.addItem(script);
        });

        // With null nothing is selected explicitly; otherwise an unknown name clears the
        // selection, e.g. a saved "test" against a file that only declares "build" leaves no
        // script selected.
        if (itemToSelect != null) {
            boolean isKnownScript = scripts.contains(itemToSelect);
            myScriptComboBox.setSelectedItem(isKnownScript ? itemToSelect : null);
        }
    }

    @Override
    protected void resetEditorFrom(@NotNull ComposerScriptRunConfiguration configuration) {
        ComposerScriptRunConfigurationSettings settings = configuration.getSettings();
        String pathToComposerJson = settings.getPathToComposerJson();
        if (pathToComposerJson != null) {
            // Setting the text fires the document listener, which refills the list with no
            // selection; the call on the next line refills it again and selects the saved script.
            myComposerJsonPathField.setText(pathToComposerJson);
            updateScriptsComboBox(pathToComposerJson, settings.getScript());
        }
        myCommandLineParametersEditor.setText(settings.getCommandLineParameters());
    }

    @Override
    protected void applyEditorTo(@NotNull ComposerScriptRunConfiguration configuration) throws
                                                                                        ConfigurationException {
        ComposerScriptRunConfigurationSettings settings = configuration.getSettings();
        settings.setPathToComposerJson(myComposerJsonPathField.getText());
        // The cast yields null when nothing is selected, so a null script can be stored.
        settings.setScript((String) myScriptComboBox.getSelectedItem());
        settings.setCommandLineParameters(myCommandLineParametersEditor.getText());
    }

    @Override
    protected @NotNull JComponent createEditor() {
        return myMainPanel;
    }
}
