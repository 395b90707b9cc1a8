/*
 * A Swing panel where the user picks a target PHP namespace and a matching target directory,
 * stacked in a grid bag layout. The constructor normalizes the given namespace and builds the
 * namespace combo box. It then builds the directory combo box, seeded from the given file or
 * directory and filled with candidate directories for the current namespace. Each change to the
 * namespace text schedules a delayed directory refresh on an Alarm. Disposal cancels pending
 * requests and sets a flag that stops later ones. Callers read the chosen namespace and directory
 * and can ask for validation of the namespace.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrNamespacePanel extends JPanel implements Disposable {
    /**
     * Debounces directory refreshes: addUpdateRequest cancels earlier requests, so only the latest
     * one runs.
     */
    private final Alarm myAlarm = new Alarm();
    private final String myInitialNamespace;

    protected JComponent myNamespacePanel;
    protected JComponent myDirectoryPanel;

    protected PhpNamespaceComboBox myNamespaceField;
    protected PhpPsrDirectoryComboBox myDirectoryField;

    private DocumentListener myTargetDirectoryListener;

    /**
     * Set by the child disposable registered in the constructor and checked on the event thread,
     * so updates queued before disposal don't reach the alarm afterwards.
     */
    private boolean myDisposed;
    private final Project myProject;

    public PhpPsrNamespacePanel(@NotNull Project project,
                                @NotNull String namespace,
                                @NotNull PsiFileSystemItem fileOrDir,
                                @NotNull JBInsets insets
    ) {
        myProject = project;
        setLayout(new GridBagLayout());

        GridBagConstraints gbConstraints = new GridBagConstraints();

        // Each added component takes a whole row because gridwidth is REMAINDER; gridy is bumped
        // between adds to place the directory panel below the namespace panel.
        gbConstraints.insets = insets;
        gbConstraints.weighty = 1;
        gbConstraints.weightx = 1;
        gbConstraints.gridy = 0;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.WEST;

        // This child is disposed together with the panel; it cancels pending alarm requests and
        // marks the panel disposed.
        Disposer.register(this, new Disposable() {
            @Override
            public void dispose() {
                myAlarm.cancelAllRequests();
                myDisposed = true;
            }
        });

        // Any trailing backslash is dropped from the presentable form, so "App\Models\" becomes
        // "App\Models".
        myInitialNamespace = StringUtil.trimEnd(PhpLangUtil.toPresentableFQN(namespace), "\\");

        // Must run before the directory panel is created, because createDirectoryPanel reads
        // myNamespaceField through getNamespaceName and attaches a listener to its editor.
        myNamespacePanel = createNamespacePanel(project, myInitialNamespace);
        add(myNamespacePanel, gbConstraints);
        gbConstraints.gridy++;

        myDirectoryPanel = createDirectoryPanel(project, fileOrDir);
        add(myDirectoryPanel, gbConstraints);

        // Subclass hook, called only after both panels exist; the base version does nothing.
        customizePanel();
    }

    @Nls
    @NotNull
    public String getNamespaceLabelText() {
        return PhpBundle.message("refactoring.common.ui.target.namespace.label");
    }

    public PhpNamespaceComboBox getNamespaceField() {
        return myNamespaceField;
    }

    public void customizePanel() { }

    @NotNull
    private JComponent createNamespacePanel(@NotNull Project project, @NotNull String namespace) {
        myNamespaceField = new PhpNamespaceComboBox(project, namespace, this);
        myNamespaceField.setEditable(true);

        JPanel subPanel = new JPanel(new BorderLayout());

        JBLabel label = new JBLabel(getNamespaceLabelText());
        label.setLabelFor(myNamespaceField);
        subPanel.add(label, BorderLayout.NORTH);
        subPanel.add(myNamespaceField, BorderLayout.CENTER);

        // Mini hint showing the keyboard shortcut bound to code completion for the namespace
        // field.
        JBLabel editKeyLabel = new JBLabel(PhpBundle.message("0.completion.shortcut", "namespace",
                PhpUiUtil.getShortcutTextByActionName(IdeActions.ACTION_CODE_COMPLETION)));
        editKeyLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
        subPanel.add(editKeyLabel, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.CENTER);

        return panel;
    }

    @NotNull
    protected JComponent createDirectoryPanel(@NotNull Project project, @NotNull PsiFileSystemItem fileOrDir) {
        // A file is mapped to its containing directory; the assert requires one, so a file with no
        // parent directory fails here when assertions are enabled.
        PsiDirectory directory = fileOrDir instanceof PsiDirectory ? (PsiDirectory)fileOrDir : ((PsiFile)fileOrDir).getContainingDirectory();
        assert directory != null;

        myDirectoryField = new PhpPsrDirectoryComboBox(project);
        myDirectoryField.init(directory.getVirtualFile(), myInitialNamespace);
        // Initial fill uses the namespace text as it stands, before any listener is attached.
        myDirectoryField.updateDirectories(getNamespaceName());

        myTargetDirectoryListener = new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent e) {
                // The refresh is not done directly but handed to addUpdateRequest, so a burst of
                // keystrokes yields one refresh 100 ms after the last change.
                addUpdateRequest(() -> myDirectoryField.updateDirectories(getNamespaceName()));
            }
        };

        myNamespaceField.getEditorTextField().addDocumentListener(myTargetDirectoryListener);

        JPanel subPanel = new JPanel(new BorderLayout());

        JLabel label = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.label"));
        label.setLabelFor(myDirectoryField);
        subPanel.add(label, BorderLayout.NORTH);
        subPanel.add(myDirectoryField, BorderLayout.CENTER);

        JBLabel completionLabel = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.edit"),
                UIUtil.ComponentStyle.MINI);
        subPanel.add(completionLabel, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.CENTER);
        return panel;
    }

    private void addUpdateRequest(@NotNull final Runnable runnable) {
        // Rescheduled on the event dispatch thread, where the disposed flag is checked before
        // touching the alarm; cancel-then-add leaves only the newest runnable pending.
        SwingUtilities.invokeLater(() -> {
            if (myDisposed) {
                return;
            }

            myAlarm.cancelAllRequests();
            myAlarm.addRequest(runnable, 100);
        });
    }

    @NotNull
    public String getNamespaceName() {
        return PhpLangUtil.toName(myNamespaceField.getSelectedNamespace());
    }

    @NotNull
    public String getSelectedDirectory() {
        return myDirectoryField.getSelectedPath();
    }

    public JComponent getPreferredFocusedComponent() {
        // Assumes the combo box editor component is a JComponent; the cast fails otherwise.
        return (JComponent)myNamespaceField.getEditor().getEditorComponent();
    }

    @Override
    public void dispose() {
        // The listener is only set when the base createDirectoryPanel ran, so a subclass that
        // overrides it without calling super leaves it null.
        if (myTargetDirectoryListener != null) {
            myNamespaceField.getEditorTextField().removeDocumentListener(myTargetDirectoryListener);
        }
        myNamespaceField.removeDocumentListeners();
    }

    @Nullable
    public ValidationInfo getValidationInfo() {
        String namespaceName = getNamespaceName();
        // An empty name passes unchecked; a non-empty one is checked against the project's current
        // PHP language level, and an invalid one yields a message anchored to the namespace field,
        // otherwise null.
        if (StringUtil.isNotEmpty(namespaceName) &&
                !PhpNameUtil.isValidNamespaceFullName(namespaceName, PhpLanguageLevel.current(myProject))) {
            String message = PhpBundle.message("refactoring.common.validation.namespace.name", namespaceName);
            return new ValidationInfo(message, getNamespaceField());
        }
        return null;
    }
}
