/*
 * Shows a dialog for creating a PHP test class for a target class, where the user picks a test
 * library, the target class, the file that defines it when several match, the test name,
 * namespace, directory and which public methods to cover. The constructor fills the library combo,
 * runs the base init and wires listeners. Each edit of the target text triggers an index lookup
 * that refills the file combo and the method table and regenerates the suggested name, namespace
 * and directory. Public "changed under focus" flags record which fields the user edited by hand,
 * and once the suggestion fields are edited, updateSuggestions stops overwriting them. The chosen
 * library is saved to project properties on OK and is read back as the default the next time.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ContentFolder;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformIcons;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.actions.PhpBaseNewClassDialog;
import com.jetbrains.php.actions.PhpNewFileDialog;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.ui.PhpMemberSelectionPanel;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpNamespaceCompositeProvider;
import com.jetbrains.php.roots.PhpNamespaceProvider;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewTestDialog extends PhpBaseNewClassDialog
{

	/**
	 * Project-level PropertiesComponent key for the last confirmed library name;
	 * getDefaultLibraryName reads it and saveDefaultLibraryName writes it.
	 */
	private static final String DEFAULT_LIBRARY_NAME_PROPERTY = PhpNewTestDialog.class.getName() + ".defaultLibrary";

	private JPanel myMainPanel;
	private EditorTextField myNameTextField;
	private EditorTextField myNamespaceTextField;
	private EditorTextField myTestTargetTextField;
	private JBLabel myNamespaceCompletionHintLabel;
	private JBLabel myTestTargetCompletionHintLabel;
	protected PhpPsrDirectoryComboBox myDirectoryCombobox;
	private JBLabel myEditDirectoryHintLabel;
	private JPanel myLibrariesComboWrapper;
	private JBLabel myLibrariesLabel;
	private JBLabel myLibrariesUpDownHint;
	private JPanel myMethodsTableWrapper;
	private ComboBox<String> myTestTargetFileCombo;
	private JPanel myTestTargetPanel;
	private JBCheckBox myShowInheritedMembersCheckBox;

	private final PhpMemberSelectionPanel myMethodsPanel;
	private final ComboBox<PhpTestCreateInfo> myLibrariesCombo;
	/**
	 * Stays false until the first lookup result is shown; until then, updateUi preselects the file
	 * the dialog was opened from in the file combo.
	 */
	private boolean myTestTargetTextChanged;
	@Nullable
	private final String mySelectedElementName;
	private boolean myLibraryChanged;
	/**
	 * Guards the one-time check of the method the dialog was opened on, so later reloads keep
	 * whatever the user checked or unchecked.
	 */
	private boolean myTestMethodSelectedOnInit;

	/**
	 * Each of these flags is set only when its field changes while it has focus, which separates
	 * user edits from programmatic updates.
	 */
	public boolean mySuggestionFieldsWasChangedUnderFocus;
	public boolean myTestTargetTextChangedUnderFocus;
	public boolean myMethodsTableWasChangedUnderFocus;
	public boolean myShowInheritedMembersChangedUnderFocus;

	public PhpNewTestDialog(@NotNull final Project project, @Nullable final PsiDirectory directory,
							@Nullable final PsiFile file, @Nullable PhpTestCreateInfo defaultTestCreateInfo,
							@Nullable PhpNamedElement selectedElement)
	{
		super(project, directory);
		// The member table starts empty and is filled by reloadMemberSelectionPanel once a target
		// class resolves.
		myMethodsPanel = new PhpMemberSelectionPanel(null, Collections.emptyList(), null);
		//noinspection unchecked
		myLibrariesCombo = new ComboBox<>(new DefaultComboBoxModel());

		// Runs before the listeners and deferred updates below, which call
		// getSelectedTestCreateInfo; the combo model selects the first item added, so any
		// non-empty library list leaves a selection.
		initTestLibraryCombo(project, defaultTestCreateInfo);
		init(myMainPanel, myNameTextField, null, myNamespaceCompletionHintLabel, null, myDirectoryCombobox,
				myEditDirectoryHintLabel);

		PhpCompletionUtil.installNamespaceCompletion(myNamespaceTextField, getNamespace(), getDisposable());
		Component component = myDirectoryCombobox.getComboBox().getEditor().getEditorComponent();
		// The directory listeners are attached only when the combo editor is a plain JTextField,
		// since the document listener needs its text document.
		if (component instanceof JTextField)
		{
			myDirectoryCombobox.getComboBox().addItemListener(e -> {
				// Selections made in code, without focus in the editor, must not regenerate the
				// other fields.
				if (!component.isFocusOwner())
				{
					return;
				}
				// Deferred; it leaves hand-edited suggestions alone and does nothing while the
				// target text resolves to no class.
				addUpdateRequest(() -> {
					if (mySuggestionFieldsWasChangedUnderFocus)
					{
						return;
					}
					if (getSelectedTargetClass(project) == null)
					{
						return;
					}
					updateTestNameAndNamespaces(project, myTestTargetTextField.getText());
				});
			});
			((JTextField) component).getDocument().addDocumentListener(new DocumentAdapter()
			{
				@Override
				protected void textChanged(@NotNull DocumentEvent e)
				{
					if (!component.isFocusOwner())
					{
						return;
					}
					// Typing a directory marks the suggestion fields as user-edited, which stops
					// updateSuggestions from changing them further.
					addUpdateRequest(() -> mySuggestionFieldsWasChangedUnderFocus = true);
				}
			});
		}

		myTestTargetTextField.addDocumentListener(new DocumentListener()
		{
			@Override
			public void documentChanged(@NotNull com.intellij.openapi.editor.event.DocumentEvent e)
			{
				addUpdateRequest(() -> {
					final String text = myTestTargetTextField.getText();
					// Empty text or text ending in a backslash is an unfinished name, so no lookup
					// is made; for example, "App\" is skipped and "App\User" is looked up.
					if (StringUtil.isEmpty(text) || StringUtil.endsWith(text, "\\"))
					{
						return;
					}
					// In unit test mode the lookup runs synchronously so that results are visible
					// right after the text changes.
					if (ApplicationManager.getApplication().isUnitTestMode())
					{
						updateUi(PhpIndex.getInstance(getProject()).getAnyByFQN(text));
						return;
					}
					// The index is queried in a non-blocking read action off the UI thread;
					// coalesceBy(this) merges overlapping submissions from this listener, and the
					// result is applied on the UI thread in the current modality.
					ReadAction.nonBlocking(() -> PhpIndex.getInstance(getProject()).getAnyByFQN(text))
							.finishOnUiThread(ModalityState.current(), classes -> updateUi(classes))
							.coalesceBy(this)
							.submit(AppExecutorUtil.getAppExecutorService());
				});
			}

			// Applies a lookup result by regenerating suggestions when any class matched, listing
			// each match's file, reloading the member table, and then ending the first-time file
			// preselection.
			private void updateUi(Collection<PhpClass> classes)
			{
				if (!classes.isEmpty())
				{
					final String testNamespace = getTargetClassNamespace();
					updateSuggestions(testNamespace);
				}
				// Refills the combo from scratch, so that for two classes named App\User in
				// different files it holds exactly those two paths.
				myTestTargetFileCombo.removeAllItems();
				for (PhpClass aClass : classes)
				{
					myTestTargetFileCombo.addItem(getFilePath(aClass.getContainingFile()));
				}
				if (!myTestTargetTextChanged && file != null)
				{
					myTestTargetFileCombo.setSelectedItem(getFilePath(file));
				}
				// The file choice only matters when the name is ambiguous, so the combo is enabled
				// only for two or more matches.
				myTestTargetFileCombo.setEnabled(classes.size() > 1);
				reloadMemberSelectionPanel(project, selectedElement);
				myTestTargetTextChanged = true;
			}
		});
		// Completion offers only classes that the currently selected library reports it can create
		// tests for.
		PhpCompletionUtil.installClassCompletion(myTestTargetTextField, null, getDisposable(),
				clazz -> getSelectedTestCreateInfo().canCreateTestFor(clazz));
		myTestTargetCompletionHintLabel.setText(PhpBundle
				.message("0.completion.shortcut", "class reference", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));

		// Deferred initial fill: setting the target text also fires the lookup listener above,
		// which resolves the class and loads its methods.
		addUpdateRequest(() -> {
			final PhpClass targetElement = getTargetClass(file, selectedElement);
			if (targetElement != null)
			{
				final String fqn = targetElement.getFQN();
				myTestTargetTextField.setText(PhpLangUtil.toName(fqn));
				updateTestName(targetElement.getName());
			}
			else
			{
				// With no target class, the test name is derived from an empty name and the caret
				// is put at the start of the name field.
				updateTestName("");
				Editor editor = myNameTextField.getEditor();
				if (editor != null)
				{
					editor.getCaretModel().moveToOffset(0);
				}
			}
		});

		// When the dialog is opened on a specific class or method, the target is fixed, so its
		// editing panel is hidden.
		myTestTargetPanel.setVisible(selectedElement == null);
		// Picking another file can mean another class, so the method list is rebuilt.
		myTestTargetFileCombo.addItemListener(e -> reloadMemberSelectionPanel(project, selectedElement));

		myMethodsTableWrapper.add(myMethodsPanel);
		myShowInheritedMembersCheckBox.addActionListener(e -> reloadMemberSelectionPanel(project, selectedElement));

		// Must be set before init() below, because the overridden init builds the dialog title
		// from it.
		mySelectedElementName = getElementName(selectedElement);
		initChangeDetectors();
		init();
	}

	@Override
	protected void initChangeDetectors()
	{
		super.initChangeDetectors();
		myTestTargetTextField.addDocumentListener(new DocumentListener()
		{
			@Override
			public void documentChanged(@NotNull com.intellij.openapi.editor.event.DocumentEvent event)
			{
				if (!myTestTargetTextField.isFocusOwner())
				{
					return;
				}
				myTestTargetTextChangedUnderFocus = true;
			}
		});
		myNamespaceTextField.addDocumentListener(new DocumentListener()
		{
			@Override
			public void documentChanged(@NotNull com.intellij.openapi.editor.event.DocumentEvent event)
			{
				if (!myNamespaceTextField.isFocusOwner())
				{
					return;
				}
				// Typing a namespace counts as editing the suggestion fields and queues a refresh
				// of the directory choices for the new namespace.
				myNamespaceTextChangedUnderFocus = true;
				mySuggestionFieldsWasChangedUnderFocus = true;
				addUpdateRequest(() -> myDirectoryCombobox.updateDirectories(getNamespace()), 10);
			}
		});
		myMethodsPanel.getTable().addMemberInfoChangeListener(e -> {
			// Only checkbox changes made while focus is inside the methods panel count as user
			// edits.
			if (!UIUtil.isFocusAncestor(myMethodsPanel))
			{
				return;
			}
			myMethodsTableWasChangedUnderFocus = true;
		});
		myShowInheritedMembersCheckBox.addItemListener(e -> {
			if (!myShowInheritedMembersCheckBox.isFocusOwner())
			{
				return;
			}
			myShowInheritedMembersChangedUnderFocus = true;
		});
	}

	public boolean isLibraryChanged()
	{
		return myLibraryChanged;
	}

	@Nullable
	private static String getElementName(@Nullable PhpNamedElement selectedElement)
	{
		if (selectedElement == null)
		{
			return null;
		}
		if (selectedElement instanceof Method)
		{
			final PhpClass containingClass = ((Method) selectedElement).getContainingClass();
			return containingClass != null ? containingClass.getName() : null;
		}
		return selectedElement.getName();
	}

	@Nullable
	private static PhpClass getTargetClass(@Nullable PsiFile file, @Nullable PsiElement selectedElement)
	{
		if (selectedElement instanceof PhpClass)
		{
			return (PhpClass) selectedElement;
		}
		if (selectedElement instanceof Method)
		{
			return ((Method) selectedElement).getContainingClass();
		}
		return PhpTestCreator.findClass(file);
	}

	/**
	 * Rebuilds the method list while keeping the check state: a member stays checked if it was
	 * checked before the reload, so toggling inherited members does not lose earlier choices.
	 */
	private void reloadMemberSelectionPanel(@NotNull Project project, @Nullable PhpNamedElement selectedMethod)
	{
		final Set<PhpClassMember> selectedMembers = getSelectedClassMembers();
		final List<PhpMemberInfo> classMembersInfos = getClassMembersInfo(project, isInheritedMembersOptionSelected());
		classMembersInfos.forEach(info -> info.setChecked(selectedMembers.contains(info.getMember())));
		checkMethodSelectedOnInit(selectedMethod, classMembersInfos);
		myMethodsPanel.getTable().setMemberInfos(classMembersInfos);
	}

	private void checkMethodSelectedOnInit(@Nullable PhpNamedElement methodSelectedOnInit,
										   @NotNull List<PhpMemberInfo> classMembersInfos)
	{
		if (myTestMethodSelectedOnInit)
		{
			return;
		}
		// A method the dialog was opened on stays pending until a reload lists it, so it is
		// checked on the first reload that includes it and never again.
		if (!(methodSelectedOnInit instanceof Method))
		{
			return;
		}
		final PhpMemberInfo memberInfoForInit =
				ContainerUtil.find(classMembersInfos, item -> item.getMember() == methodSelectedOnInit);
		if (memberInfoForInit == null)
		{
			return;
		}
		memberInfoForInit.setChecked(true);
		myTestMethodSelectedOnInit = true;
	}

	public boolean isInheritedMembersOptionSelected()
	{
		return myShowInheritedMembersCheckBox.isSelected();
	}

	@Nullable
	private String getDefaultLibraryName()
	{
		return PropertiesComponent.getInstance(myProject).getValue(DEFAULT_LIBRARY_NAME_PROPERTY);
	}

	private void initTestLibraryCombo(@NotNull Project project, @Nullable PhpTestCreateInfo defaultTestCreateInfo)
	{
		// An explicitly given default library wins over the name saved in project properties.
		String defaultLibraryName = defaultTestCreateInfo != null ? defaultTestCreateInfo.getName() : getDefaultLibraryName();
		for (PhpTestFrameworkType type : PhpTestFrameworkType.getTestFrameworkTypes())
		{
			for (PhpTestCreateInfo createInfo : type.getDescriptor().getTestCreateInfos())
			{
				myLibrariesCombo.addItem(createInfo);
				// Selects the item whose name matches; if several match, the last one added stays
				// selected, and if none match, the first item added stays selected.
				if (StringUtil.equals(createInfo.getName(), defaultLibraryName))
				{
					myLibrariesCombo.setSelectedItem(createInfo);
				}
			}
		}
		myLibrariesCombo.setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
			final PhpTestCreateInfo info = value;
			if (info != null)
			{
				label.setText(info.getName());
				label.setIcon(info.getIcon());
			}
		}));
		// A library change resets the directory combo to the starting directory and regenerates
		// the suggestions, since the namespace and name depend on the library.
		myLibrariesCombo.addItemListener(e -> {
			if (myDirectory != null)
			{
				myDirectoryCombobox.selectDirectory(myDirectory.getVirtualFile().getPath());
			}
			updateSuggestions(getTargetClassNamespace());
			// Records whether the final choice differs from the library that was the default when
			// the dialog opened.
			myLibraryChanged = !StringUtil.equals(getSelectedTestCreateInfo().getName(), defaultLibraryName);
		});
		registerLibrariesUpDownShortcut();
		myLibrariesComboWrapper.add(myLibrariesCombo);
		myLibrariesLabel.setLabelFor(myLibrariesCombo);
	}

	/**
	 * Lets the Up and Down arrow keys in the name field step through the library combo, and shows
	 * an arrows icon with a hint next to it.
	 */
	private void registerLibrariesUpDownShortcut()
	{
		myLibrariesUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
		myLibrariesUpDownHint.setToolTipText(PhpBundle.message("actions.new.test.class.dialog.arrows.libraries.hint"));
		KeyboardShortcut up = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
		KeyboardShortcut down = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);
		PhpNewFileDialog.getCbArrowAction(myLibrariesCombo).registerCustomShortcutSet(
				new CustomShortcutSet(up, down), myNameTextField
		);
	}

	/**
	 * Does nothing once the user has edited a suggestion field; otherwise it recomputes the
	 * directory choices for the namespace, based on the target class's directory or, failing that,
	 * the combo's base directory, and then recomputes the namespace and test name.
	 */
	protected void updateSuggestions(@NotNull String namespace)
	{
		if (mySuggestionFieldsWasChangedUnderFocus)
		{
			return;
		}
		myDirectoryCombobox.updateDirectories(namespace,
				ObjectUtils.notNull(getSelectedTargetDirectory(myProject), myDirectoryCombobox.getBaseDirectory()));
		updateTestNameAndNamespaces(myProject, myTestTargetTextField.getText());
	}

	@Override
	protected void updateNamespacesSuggestions(@NotNull List<String> namespaces)
	{
		// Only the first suggestion is used, and an empty list clears the field.
		final String namespace = namespaces.isEmpty() ? "" : ContainerUtil.getFirstItem(namespaces);
		myNamespaceTextField.setText(namespace);
	}

	protected void updateTestNameAndNamespaces(@NotNull Project project, @NotNull String testName)
	{
		updateNamespacesSuggestions(getTestNamespaces(project));
		updateTestName(testName);
	}

	/**
	 * The selected library turns the short target name into its default test name; for "App\User"
	 * it receives "User".
	 */
	private void updateTestName(@NotNull String testName)
	{
		myNameTextField.setText(getSelectedTestCreateInfo().getDefaultTestName(PhpLangUtil.toShortName(testName)));
	}

	@NotNull
	private List<String> getTestNamespaces(@NotNull Project project)
	{
		final PhpTestCreateInfo selectedTestCreateInfo = getSelectedTestCreateInfo();
		final List<String> suggestedNamespaces = myDirectory != null ?
				PhpNamespaceCompositeProvider.INSTANCE.suggestNamespaces(myDirectory) :
				PhpNamespaceProvider.GLOBAL_NAMESPACE;

		final String testDirectoryPath = myDirectoryCombobox.getSelectedPath();
		// A test directory equal to the project base gets the plain suggestions.
		if (FileUtil.pathsEqual(testDirectoryPath, project.getBasePath()))
		{
			return suggestedNamespaces;
		}
		final VirtualFile testDirectory = LocalFileSystem.getInstance().findFileByPath(testDirectoryPath);

		// A typed path that does not exist yet falls back to its nearest existing parent, and then
		// to the project base directory.
		final VirtualFile selectedExistingFile = ObjectUtils.coalesce(testDirectory, myDirectoryCombobox.getExistingParent(),
				project.getBaseDir());
		final SourceFolder testSourceFolder = getSourceFolder(project, selectedExistingFile);

		final VirtualFile selectedRoot = ProjectFileIndex.getInstance(project).getSourceRootForFile(selectedExistingFile);
		// Test namespaces are derived only inside a test source root; anywhere else the plain
		// suggestions are returned.
		if (selectedRoot == null || testSourceFolder == null || !testSourceFolder.isTestSource())
		{
			return suggestedNamespaces;
		}

		// Each suggestion gets the test folder's prefix added and is then passed to the library's
		// getTestNamespace; null results and duplicates are dropped.
		final List<String> namespaces = StreamEx.of(suggestedNamespaces)
				.map(namespace -> selectedTestCreateInfo.getTestNamespace(project, selectedRoot,
						getNamespaceWithTestPrefix(project, PhpDirectoryByPsrProvider.getFolderPrefix(testSourceFolder),
								myDirectory, namespace), namespace, testDirectoryPath))
				.nonNull()
				.distinct()
				.toList();
		return namespaces;
	}

	@Override
	protected boolean isFileNameAutoUpdate()
	{
		return false;
	}

	@Override
	protected void init()
	{
		super.init();
		setTitle(mySelectedElementName != null
				? PhpBundle.message("actions.new.test.class.dialog.title.named", mySelectedElementName)
				: PhpBundle.message("actions.new.test.class.dialog.title"));
	}

	@Nullable
	@Override
	protected String getDimensionServiceKey()
	{
		return "com.jetbrains.php.test.PhpNewTestDialog";
	}

	@Nullable
	@Override
	public JComponent getPreferredFocusedComponent()
	{
		// With a fixed target the test name is the field left to edit; otherwise focus goes to the
		// target field.
		return mySelectedElementName != null ? myNameTextField : myTestTargetTextField;
	}

	@NotNull
	public PhpTestCreateInfo getSelectedTestCreateInfo()
	{
		// Depends on the library combo having a selection, which holds once at least one library
		// was added.
		final Object result = myLibrariesCombo.getSelectedItem();
		assert result instanceof PhpTestCreateInfo;
		return (PhpTestCreateInfo) result;
	}

	@NotNull
	@Override
	public String getTemplateName()
	{
		return getSelectedTestCreateInfo().getTemplateName();
	}

	@NotNull
	@Override
	public String getNamespace()
	{
		return PhpLangUtil.toName(myNamespaceTextField.getText());
	}

	@NotNull
	@Override
	public String getFileName()
	{
		return getName();
	}

	@NotNull
	@Override
	public Properties getProperties(@NotNull PsiDirectory directory)
	{
		Properties properties = super.getProperties(directory);
		final String fqn = PhpLangUtil.toName(myTestTargetTextField.getText());
		final String testedName = PhpLangUtil.toShortName(fqn);
		if (StringUtil.isNotEmpty(testedName))
		{
			properties.setProperty("TESTED_NAME", testedName);
		}
		final String namespace = PhpLangUtil.getParentQualifiedName(fqn);

		if (!PhpLangUtil.isGlobalNamespaceName(namespace))
		{
			properties.setProperty("TESTED_NAMESPACE", namespace);
		}
		return properties;
	}

	protected void createUIComponents()
	{
		myNamespaceTextField = new EditorTextField("", getProject(), FileTypes.PLAIN_TEXT);
		myTestTargetTextField = new EditorTextField("", getProject(), FileTypes.PLAIN_TEXT);
		myDirectoryCombobox = new PhpPsrDirectoryComboBox(getProject(), getTestDirectoryProvider())
		{
			@Override
			public void init(@NotNull VirtualFile baseDir, @NotNull String namespace)
			{
				super.init(baseDir, namespace);

				final ProjectFileIndex index = ProjectRootManager.getInstance(myProject).getFileIndex();
				// Inside source content, only test source directories and the project base
				// directory are offered.
				if (index.isInSourceContent(baseDir))
				{
					setDirectoriesFilter(item -> {
						final VirtualFile file = item;
						return index.isInTestSourceContent(file)
								|| FileUtil.pathsEqual(file.getPath(), myProject.getBasePath());
					});
				}
				// Each init of the directory combo regenerates the suggestions for the current
				// namespace.
				updateSuggestions(getNamespace());
			}

			@Override
			protected void chooseFile(@NotNull VirtualFile file)
			{
				super.chooseFile(file);
				// Choosing a directory in the file chooser counts as a user edit of the directory,
				// but it still refreshes the namespace and name unless those were edited by hand.
				myDirectoryTextChangedUnderFocus = true;
				if (mySuggestionFieldsWasChangedUnderFocus)
				{
					return;
				}
				updateTestNameAndNamespaces(myProject, myTestTargetTextField.getText());
			}

			@NotNull
			@Override
			public VirtualFile getBaseDirectory()
			{
				// Prefers the nearest existing parent of the typed path over the default base
				// directory.
				return ObjectUtils.notNull(myDirectoryCombobox.getExistingParent(), super.getBaseDirectory());
			}
		};
	}

	@Nullable
	@Override
	protected String getHelpId()
	{
		return "reference.php.reference.testing.create.new.phpunit.test";
	}

	@Override
	protected void doOKAction()
	{
		// Saves the library before the base OK handling, so the next dialog starts with it.
		saveDefaultLibraryName();
		super.doOKAction();
	}

	private void saveDefaultLibraryName()
	{
		PropertiesComponent.getInstance(myProject).setValue(DEFAULT_LIBRARY_NAME_PROPERTY, getSelectedTestCreateInfo().getName());
	}

	@Nullable
	public PhpClass getSelectedTargetClass(@NotNull Project project)
	{
		final Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(PhpLangUtil.toFQN(myTestTargetTextField.getText()));
		if (classes.isEmpty())
		{
			return null;
		}
		else if (classes.size() == 1)
		{
			return ContainerUtil.getFirstItem(classes);
		}
		else
		{
			return ContainerUtil.find(classes, clazz -> StringUtil.equals(getFilePath(clazz.getContainingFile()),
					(String) myTestTargetFileCombo.getSelectedItem()));
		}
	}

	@Nullable
	public VirtualFile getSelectedTargetDirectory(@NotNull Project project)
	{
		// The directory containing the resolved target class's file, or null when the target does
		// not resolve.
		final PhpClass targetClass = getSelectedTargetClass(project);
		final VirtualFile targetFile = PsiUtilCore.getVirtualFile(targetClass);
		return targetFile != null ? targetFile.getParent() : null;
	}

	@NotNull
	public String getTargetClassNamespace()
	{
		// The namespace part of the target text, for example App\Model for App\Model\User.
		return PhpLangUtil.toName(PhpLangUtil.getParentQualifiedName(myTestTargetTextField.getText()));
	}

	@NotNull
	public String getTargetClassFqn()
	{
		return PhpLangUtil.toFQN(myTestTargetTextField.getText());
	}

	@NotNull
	@Nls
	private static String getFilePath(PsiFile file)
	{
		return file.getVirtualFile().getPresentableUrl();
	}

	@NotNull
	private List<PhpMemberInfo> getClassMembersInfo(@NotNull Project project, boolean includeInherited)
	{
		final PhpClass targetClass = getSelectedTargetClass(project);
		if (targetClass == null)
		{
			return Collections.emptyList();
		}
		return getPublicMethods(targetClass, includeInherited)
				.map(PhpMemberInfo::new)
				.sorted(ownMethodsFirst(targetClass.getContainingFile()).thenComparing(Function.identity()))
				.toList();
	}

	@NotNull
	private static Comparator<PhpMemberInfo> ownMethodsFirst(@NotNull PsiFile targetContainingFile)
	{
		return (o1, o2) -> {
			final PsiFile containingFile1 = o1.getMember().getContainingFile();
			final PsiFile containingFile2 = o2.getMember().getContainingFile();
			if (containingFile1 != containingFile2)
			{
				if (containingFile1 == targetContainingFile)
				{
					return -1;
				}
				if (containingFile2 == targetContainingFile)
				{
					return 1;
				}
			}
			return 0;
		};
	}

	@NotNull
	private static StreamEx<Method> getPublicMethods(@NotNull PhpClass targetClass, boolean includeInherited)
	{
		// Chooses getMethods when inherited members are shown and getOwnMethods otherwise, and
		// keeps only public methods in both cases.
		return (includeInherited ? StreamEx.of(targetClass.getMethods()) : StreamEx.of(targetClass.getOwnMethods()))
				.filter(method -> method.getAccess().isPublic());
	}

	@NotNull
	public Set<PhpClassMember> getSelectedClassMembers()
	{
		return StreamEx.of(myMethodsPanel.getTable().getSelectedMemberInfos())
				.map(MemberInfoBase::getMember)
				.toSet();
	}

	@NotNull
	protected PhpDirectoryByPsrProvider getTestDirectoryProvider()
	{
		return new PhpTestDirectoryByPsrProvider(myDirectory)
		{
			@NotNull
			@Override
			protected PhpTestCreateInfo getTestCreateInfo()
			{
				return getSelectedTestCreateInfo();
			}

			@Nullable
			@Override
			protected VirtualFile getTargetDirectory(@NotNull Project project)
			{
				return getSelectedTargetDirectory(project);
			}

			@Override
			protected String getClassNamespace()
			{
				return getTargetClassNamespace();
			}
		};
	}

	@NotNull
	public static StreamEx<SourceFolder> getSourceFolders(@NotNull Project project)
	{
		// Collects every source folder from every content entry of every module in the project.
		return StreamEx.of(ModuleManager.getInstance(project).getModules())
				.map(ModuleRootManager::getInstance)
				.flatArray(ModuleRootModel::getContentEntries)
				.flatArray(ContentEntry::getSourceFolders);
	}

	@NotNull
	public static Set<String> getExistedSourceRootPaths(@NotNull Project project)
	{
		// Keeps only source folders whose directory exists, and returns their paths as a set.
		return getSourceFolders(project)
				.map(ContentFolder::getFile)
				.nonNull()
				.map(VirtualFile::getPath)
				.toSet();
	}

	/**
	 * Returns namespace, which was built as the sum of the specified namespace and the test prefix.
	 * <p> For example, if input namespace is {@code App\Name} and test prefix is {@code Tests}, then output namespace
	 * will be {@code Tests\App\Name}.
	 *
	 * @param project       current project.
	 * @param toPrefix      prefix of the output namespace.
	 * @param fromDirectory selected class containing directory.
	 * @param namespace     input namespace.
	 * @return namespace, which was built as the sum of the specified namespace and the test prefix.
	 */
	@NotNull
	public static String getNamespaceWithTestPrefix(@NotNull Project project, @NotNull String toPrefix,
													@Nullable PsiDirectory fromDirectory, @NotNull String namespace)
	{
		final VirtualFile fromFile = fromDirectory != null ? fromDirectory.getVirtualFile() : null;
		// The condition groups as (prefix non-empty and already contained in the namespace) or no
		// source directory; either case returns the namespace unchanged, so the prefix is never
		// added twice.
		if (!toPrefix.isEmpty() && PhpDirectoryByPsrProvider.containsPrefix(toPrefix, namespace) || fromFile == null)
		{
			return namespace;
		}
		if (namespace.isEmpty())
		{
			// An empty namespace becomes just the prefix; for example, prefix Tests gives Tests.
			return toPrefix;
		}
		final SourceFolder fromSourceFolder = getSourceFolder(project, fromFile);
		if (fromSourceFolder == null)
		{
			// Outside any module source root, the prefix is simply put in front: Tests and
			// App\Name give Tests\App\Name.
			return PhpLangUtil.toName(PhpLangUtil.concat(toPrefix, namespace));
		}
		else
		{
			// Inside a source root, that root's own prefix is cut from the namespace first, so the
			// test prefix replaces it rather than being stacked on it.
			final String namespaceWithoutPrefix =
					PhpDirectoryByPsrProvider.cutPrefix(namespace, PhpDirectoryByPsrProvider.getFolderPrefix(fromSourceFolder));
			return PhpLangUtil.toName(PhpLangUtil.concat(toPrefix, namespaceWithoutPrefix));
		}
	}

	@Nullable
	public static SourceFolder getSourceFolder(@NotNull Project project, @NotNull VirtualFile file)
	{
		final VirtualFile fromSourceRoot = ProjectFileIndex.getInstance(project).getSourceRootForFile(file);
		return fromSourceRoot == null ? null : ProjectRootsUtil.getModuleSourceRoot(fromSourceRoot, project);
	}
}
