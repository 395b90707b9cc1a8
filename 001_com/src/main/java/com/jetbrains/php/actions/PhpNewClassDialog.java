/*
 * Shows a modal form for creating a new PHP class, interface, trait, enum or custom-template file.
 * It also supplies the resulting choices to file-creation code through the data-provider getters.
 * The constructor builds the widgets in setupUI, hands them to the base dialog, and then runs
 * init(). init() fills the extension and template combos, installs superclass completion and the
 * interface table, and registers listeners that keep the file name, template choice and superclass
 * controls in step. On OK, the form may ask for extra template attributes, stores the last
 * extension and default custom template, and then lets the base class finish. Validation adds
 * superclass and interface checks on top of the base checks.
 */
package com.jetbrains.php.actions;

import com.intellij.DynamicBundle;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.AttributesDefaults;
import com.intellij.ide.fileTemplates.ui.CreateFromTemplateDialog;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.actions.statistics.PhpNewClassUsageLogger;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.templates.PhpFileTemplateUtil;
import com.jetbrains.php.templates.PhpTemplatesSettings;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassDialog extends PhpBaseNewClassDialog implements PhpNewClassDataProvider {
  /**
   * Key in the project's PropertiesComponent that holds the name of the custom template saved with
   * the "use as default" checkbox; an absent value means no default.
   */
  private static final String LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY = PhpNewClassDialog.class.getName() + ".lastSelectedCustomTemplate";
  private JPanel myMainPanel;

  public EditorTextField myNameTextField;
  public PhpNamespaceComboBox myNamespaceCombobox;
  public EditorTextField myFileNameTextField;
  public JComboBox<Object> myTemplateComboBox;
  protected JComboBox<String> myExtensionComboBox;
  private JLabel myTemplateUpDownHint;
  private JLabel myExtensionUpDownHint;
  private JBLabel myNamespaceCompletionHintLabel;
  protected PhpPsrDirectoryComboBox myDirectoryCombobox;
  private JBLabel myEditDirectoryHintLabel;
  private JBCheckBox myUseTemplateNextTimeCheckBox;
  private EditorTextField mySuperFqnTextField;
  private JBLabel mySuperFqnCompletionHintLabel;
  private JPanel myInterfaceFqnsToImplementPanel;
  /**
   * One row per interface FQN, in the order the user arranged them; it is created after setupUI
   * but before init(), because init() decorates it and reads its model.
   */
  private final TableView<Ref<String>> myInterfaceFqnsToImplementTable;

  /**
   * These flags become true only when the user edits the control while it has focus, so
   * programmatic changes such as the name-driven template guess leave them false; the interface
   * table flag is the exception and is set on any model change.
   */
  public boolean myTemplateTypeChangedUnderFocus;
  public boolean myExtensionTypeChangedUnderFocus;
  public boolean mySuperFqnTextChangedUnderFocus;
  public boolean myInterfaceFqnsToImplementTableChangedUnderFocus;
  /**
   * Starts empty and is replaced only when the template-attributes dialog in doOKAction is
   * confirmed; getProperties merges these values over the base properties.
   */
  private Properties myCustomProperties;

  /**
   * The order matters: setupUI creates every widget that the base init(...) receives, and init()
   * later uses the table created just before it.
   */
  public PhpNewClassDialog(@NotNull Project project, @Nullable PsiDirectory directory) {
    super(project, directory);
    setupUI();

    myInterfaceFqnsToImplementTable = new TableView<>();
    myCustomProperties = new Properties();
    init(myMainPanel, myNameTextField, myNamespaceCombobox, myNamespaceCompletionHintLabel, myFileNameTextField, myDirectoryCombobox,
         myEditDirectoryHintLabel);
    init();
  }

  @Override
  public String getClassName() {
    return myNameTextField.getText();
  }

  @Override
  public String getNamespaceName() {
    return getNamespace();
  }

  @Override
  @Nullable
  public String getSuperFqn() {
    // Only a plain class can take a superclass, so other creation types return null even if the
    // text field still holds text from an earlier selection.
    if (!canOverrideSuperClass(getSelectedClassCreationType())) {
      return null;
    }

    String superFqn = mySuperFqnTextField.getText();
    // Empty text means no superclass; any other text is normalized by PhpLangUtil.toFQN before it
    // is returned.
    return StringUtil.isNotEmpty(superFqn) ? PhpLangUtil.toFQN(superFqn) : null;
  }

  public static boolean canOverrideSuperClass(@NotNull ClassCreationType classCreationType) {
    return ClassCreationType.CLASS.equals(classCreationType);
  }

  @Override
  @NotNull
  public Collection<String> getInterfaceFqnsToImplement() {
    // Traits and custom-template types get an empty list; otherwise the table rows are returned in
    // their visible order.
    return canImplementInterface(getSelectedClassCreationType()) ? getOrderedClassFqns(myInterfaceFqnsToImplementTable)
                                                                 : Collections.<String>emptyList();
  }

  @NotNull
  private static Collection<String> getOrderedClassFqns(@NotNull TableView<Ref<String>> table) {
    // Each row's Ref is unwrapped in order, so a row holding null yields a null entry.
    final List<String> fqns =
      ContainerUtil.map(table.getListTableModel().getItems(), ref -> ref.get());

    return fqns;
  }

  /**
   * Classes and enums implement interfaces, and interfaces extend them; in every one of these
   * cases the same table supplies the FQNs.
   */
  public static boolean canImplementInterface(@NotNull ClassCreationType classCreationType) {
    return ClassCreationType.CLASS.equals(classCreationType) ||
           ClassCreationType.INTERFACE.equals(classCreationType) ||
           ClassCreationType.ENUM.equals(classCreationType);
  }

  @Override
  protected void init() {
    // Assumes at least one registered extension: the last used extension is reselected when it is
    // still registered, and index 0 is used otherwise.
    setTitle(PhpBundle.message("actions.new.php.class.dialog.title"));

    String[] registeredExtensions = PhpFileTemplateUtil.getRegisteredPhpFileExtensions();
    myExtensionComboBox.setModel(new DefaultComboBoxModel<>(registeredExtensions));
    int indexOfLast = ArrayUtil.indexOf(registeredExtensions, PhpTemplatesSettings.getInstance(getProject()).NEW_PHP_CLASS_LAST_EXTENSION);
    if (indexOfLast > -1) {
      myExtensionComboBox.setSelectedIndex(indexOfLast);
    }
    else {
      myExtensionComboBox.setSelectedIndex(0);
    }

    myTemplateUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myTemplateUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.template.tooltip"));
    myExtensionUpDownHint.setIcon(PlatformIcons.UP_DOWN_ARROWS);
    myExtensionUpDownHint.setToolTipText(PhpBundle.message("actions.new.php.base.arrows.extension.tooltip"));

    // Separator items render as a TitledSeparator; only ClassCreationType values reach the default
    // path, so the casts in customize hold for every item it is called with.
    myTemplateComboBox.setRenderer(new SimpleListCellRenderer<Object>() {
      private final Component mySeparator = new TitledSeparator();

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return value instanceof ClassCreationType ? super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                                                  : mySeparator;
      }

      @Override
      public void customize(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        setText(((ClassCreationType)value).getName());
        setIcon(((ClassCreationType)value).getIcon());
      }
    });
    // Speed search matches ClassCreationType elements by name; the separator item added for custom
    // templates has no text and is never matched.
    ComboboxSpeedSearch speedSearch = new ComboboxSpeedSearch(myTemplateComboBox, null) {
      @Override
      protected String getElementText(Object o) {
        return o instanceof ClassCreationType ? ((ClassCreationType)o).getName() : null;
      }
    };
    speedSearch.setupListeners();
    // Up and Down, pressed in the name field, drive the template combo through the arrow action,
    // so the user can change the template without leaving the name field; the hint icon sits
    // beside that field.
    final KeyboardShortcut shortcutUp = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), null);
    final KeyboardShortcut shortcutDown = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), null);

    AnAction prevChooserAction = PhpNewFileDialog.getCbArrowAction(myTemplateComboBox);
    prevChooserAction.registerCustomShortcutSet(new CustomShortcutSet(shortcutUp, shortcutDown), myNameTextField);

    // Bundled types keep the BUNDLED order; the trait and enum entries, matched by template name,
    // are added only when the project's language level supports them.
    for (ClassCreationType bundled : ClassCreationType.BUNDLED) {
      if (StringUtil.equals(bundled.getTemplateName(), "PHP Trait")) {
        if (PhpLanguageFeature.TRAITS.isSupported(myProject)) {
          myTemplateComboBox.addItem(bundled);
        }
      }
      else if (StringUtil.equals(bundled.getTemplateName(), "PHP Enum")) {
        if (PhpLanguageFeature.ENUM_CLASSES.isSupported(myProject)) {
          myTemplateComboBox.addItem(bundled);
        }
      }
      else {
        myTemplateComboBox.addItem(bundled);
      }
    }

    // Custom templates must be added before the listener below is registered, so that building the
    // list, including the saved default being preselected, does not run updateSuperClassesPanel
    // repeatedly.
    addCustomPhpTemplatesToCombo();
    myTemplateComboBox.addItemListener(e -> updateSuperClassesPanel());
    // The checkbox starts visible and checked only when a saved default custom template exists;
    // the separator-skipping listener then shows it only while a custom template is selected.
    boolean defaultCustomTemplateExists = getDefaultCustomTemplateName() != null;
    myUseTemplateNextTimeCheckBox.setVisible(defaultCustomTemplateExists);
    myUseTemplateNextTimeCheckBox.setSelected(defaultCustomTemplateExists);


    // The same Up/Down shortcut set, bound to the file name field, cycles the extension combo.
    AnAction prevChooserExtensionAction = PhpNewFileDialog.getCbArrowAction(myExtensionComboBox);
    prevChooserExtensionAction.registerCustomShortcutSet(new CustomShortcutSet(shortcutUp, shortcutDown), myFileNameTextField);

    // Superclass completion offers only non-final classes that are outside the helper namespace
    // named in the filter.
    PhpCompletionUtil.installClassCompletion(mySuperFqnTextField, StringUtil.EMPTY, getDisposable(), element -> {
      PhpClass phpClass = element;
      return !phpClass.isFinal() && !PhpCompletionUtil.hasNamespace(phpClass, "\\___PHPSTORM_HELPERS");
    });
    mySuperFqnCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "class", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));
    // The interface table's add action is filtered to interfaces only, and the decorated panel
    // fills the placeholder panel that setupUI created.
    ToolbarDecorator interfacesDecorator =
      PhpProjectConfigurableForm.initClassesTable(myProject, myInterfaceFqnsToImplementTable, element -> element.isInterface());
    interfacesDecorator.setAddActionName(PhpBundle.message("actions.new.php.class.dialog.label.superinterfaces.add.interface"));
    myInterfaceFqnsToImplementPanel.add(interfacesDecorator.createPanel(), BorderLayout.CENTER);

    // Brings the enabled state of the superclass controls into line with the initial selection
    // before the change detectors start listening; super.init() runs last, once every widget is
    // configured.
    updateSuperClassesPanel();
    initChangeDetectors();

    super.init();
  }

  @Override
  protected void initChangeDetectors() {
    super.initChangeDetectors();

    // The focus check separates user picks from programmatic selection, such as setData or the
    // suffix-based guess in the name listener.
    myTemplateComboBox.addItemListener(e -> {
      if (!myTemplateComboBox.isFocusOwner()) return;
      myTemplateTypeChangedUnderFocus = true;
    });

    myExtensionComboBox.addItemListener(e -> {
      if (!myExtensionComboBox.isFocusOwner()) return;
      myExtensionTypeChangedUnderFocus = true;
    });

    mySuperFqnTextField.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        if (!mySuperFqnTextField.isFocusOwner()) return;
        mySuperFqnTextChangedUnderFocus = true;
      }
    });

    // No focus check here: any row added, removed or edited, including the row appended by the
    // five-argument setData, sets the flag.
    myInterfaceFqnsToImplementTable.getListTableModel().addTableModelListener(e -> {
      myInterfaceFqnsToImplementTableChangedUnderFocus = true;
    });

    myNameTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent e) {
        // Runs through the base class's update queue rather than inline. It copies the name into
        // the file name and, while the template combo is enabled, guesses the type from the
        // suffix, checked in the order Interface, Class, Trait, Enum. For example, "UserInterface"
        // selects INTERFACE, and "Foo" keeps the current selection. Selecting a type missing from
        // the non-editable combo, such as TRAIT when traits are unsupported, leaves the selection
        // unchanged.
        addUpdateRequest(() -> {
          myFileNameTextField.setText(getName());
          if (myTemplateComboBox.isEnabled()) {
            if (getName().endsWith("Interface")) {
              myTemplateComboBox.setSelectedItem(ClassCreationType.INTERFACE);
            }
            else if (getName().endsWith("Class")) {
              myTemplateComboBox.setSelectedItem(ClassCreationType.CLASS);
            }
            else if (getName().endsWith("Trait")) {
              myTemplateComboBox.setSelectedItem(ClassCreationType.TRAIT);
            }
            else if (getName().endsWith("Enum")) {
              myTemplateComboBox.setSelectedItem(ClassCreationType.ENUM);
            }
          }
        }, 10);
      }
    });
  }

  private void updateSuperClassesPanel() {
    // The separator can be selected briefly, before the skip listener moves past it; returning
    // early avoids the cast in getSelectedClassCreationType.
    if (!(myTemplateComboBox.getSelectedItem() instanceof ClassCreationType)) return;

    // In dumb mode canInheritSuperClasses is false, which disables both the superclass field and
    // the interface table whatever the type is.
    boolean canInheritSuperClasses = canInheritSuperClasses();
    ClassCreationType selectedClassCreationType = getSelectedClassCreationType();

    mySuperFqnTextField.setEnabled(canInheritSuperClasses && canOverrideSuperClass(selectedClassCreationType));
    myInterfaceFqnsToImplementTable.setEnabled(canInheritSuperClasses && canImplementInterface(selectedClassCreationType));

    updateInterfacesFqnsToImplementTableTitles();
  }

  private void updateInterfacesFqnsToImplementTableTitles() {
    // An interface "extends" its parents, while classes and enums "implement" theirs, so the
    // empty-table hint text follows the selected type.
    String tableEmptyText = canExtendInterface(getSelectedClassCreationType())
                            ? PhpBundle.message("actions.new.php.class.dialog.label.superinterfaces.to.extend.empty")
                            : PhpBundle.message("actions.new.php.class.dialog.label.superinterfaces.to.implement.empty");
    myInterfaceFqnsToImplementTable.getEmptyText().setText(tableEmptyText);
  }

  private static boolean canExtendInterface(@NotNull ClassCreationType classCreationType) {
    return ClassCreationType.INTERFACE.equals(classCreationType);
  }

  private void addCustomPhpTemplatesToCombo() {
    // Any template whose extension is exactly "php" counts as custom here; when there are none, no
    // separator or skip listener is added.
    List<FileTemplate> customPhpTemplates = ContainerUtil.filter(
      FileTemplateManager.getInstance(myProject).getAllTemplates(),
      fileTemplate -> StringUtil.equals(fileTemplate.getExtension(), "php")
    );

    if (customPhpTemplates.isEmpty()) return;
    // Insert separator between bundled and custom templates
    myTemplateComboBox.addItem(new JSeparator(SwingConstants.HORIZONTAL));
    String defaultCustomTemplateName = getDefaultCustomTemplateName();
    for (FileTemplate customPhpTemplate : customPhpTemplates) {
      // A custom entry uses the template name both as its display name and as its template name,
      // which is what saveDefaultLibraryName later stores and compares.
      ClassCreationType customTemplateItem = new ClassCreationType(customPhpTemplate.getName(), PhpIcons.PHP_FILE, customPhpTemplate.getName());
      myTemplateComboBox.addItem(customTemplateItem);
      // When several templates share the saved name, the last one in the list stays selected; a
      // null saved name matches none of them.
      if (StringUtil.equals(customTemplateItem.getTemplateName(), defaultCustomTemplateName)) {
        myTemplateComboBox.setSelectedItem(customTemplateItem);
      }
    }

    myTemplateComboBox.addItemListener(new ItemListener() {
      // Starts at the index selected once the custom templates are added, so the first move is
      // measured from the preselected entry.
      private int myLastSelectedIndex = myTemplateComboBox.getSelectedIndex();

      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          int selectedIndex = myTemplateComboBox.getSelectedIndex();
          if (!(myTemplateComboBox.getSelectedItem() instanceof ClassCreationType)) {
            // Skip over the separator in the direction of navigation
            int newIndex = myLastSelectedIndex < selectedIndex
                           ? Math.min(selectedIndex + 1, myTemplateComboBox.getItemCount() - 1)
                           : Math.max(selectedIndex - 1, 0);
            myTemplateComboBox.setSelectedIndex(newIndex);
          }
          else {
            myLastSelectedIndex = selectedIndex;
            // The "use as default" checkbox makes sense only for custom templates, so it is hidden
            // whenever a bundled type is selected.
            myUseTemplateNextTimeCheckBox.setVisible(!ClassCreationType.BUNDLED.contains(getSelectedClassCreationType()));
          }
        }
      }
    });
  }

  @Override
  public boolean canInheritSuperClasses() {
    // In dumb mode the PHP index cannot be queried, so inheritance is reported as unavailable;
    // this disables the controls and skips the superclass validation in doValidate.
    if (DumbService.isDumb(myProject)) return false;
    ClassCreationType selectedClassCreationType = getSelectedClassCreationType();
    return canOverrideSuperClass(selectedClassCreationType) || canImplementInterface(selectedClassCreationType);
  }

  @Override
  public boolean shouldImplementAbstractMethods() {
    ClassCreationType selectedClassCreationType = getSelectedClassCreationType();
    // Classes and enums get stubs for abstract methods; interfaces, traits and custom types do
    // not.
    return canOverrideSuperClass(selectedClassCreationType) || ClassCreationType.ENUM.equals(selectedClassCreationType);
  }

  @Nullable
  private String getDefaultCustomTemplateName() {
    return PropertiesComponent.getInstance(myProject).getValue(LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY);
  }

  @Override
  protected String getDimensionServiceKey() {
    return "NewPhpClassDialog";
  }

  @Override
  protected void doOKAction() {
    // The template-attributes dialog is always built, but it is shown only when its content holds
    // a text field, meaning the template asks for attributes beyond the ignored ones. Cancelling
    // it aborts the whole OK and leaves this dialog open. Otherwise it is closed with the cancel
    // code so it is disposed of without being shown.
    CreateFromTemplateDialog fillCustomPropertiesDialog = createFillCustomPropertiesDialog();
    if (UIUtil.findComponentOfType(fillCustomPropertiesDialog.getContentPanel(), JTextField.class) != null) {
      if (!fillCustomPropertiesDialog.showAndGet()) return;
      myCustomProperties = fillCustomPropertiesDialog.getEnteredProperties();
    }
    else {
      fillCustomPropertiesDialog.close(DialogWrapper.CANCEL_EXIT_CODE);
    }

    // The extension and default template are persisted before super.doOKAction, and logging runs
    // after it, so the logger sees the final state of this dialog.
    PhpTemplatesSettings.getInstance(myProject).NEW_PHP_CLASS_LAST_EXTENSION = getExtension();
    saveDefaultLibraryName();

    super.doOKAction();
    PhpNewClassUsageLogger.logNewClass(myProject, this);
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    ValidationInfo validationInfo = super.doValidate();
    // Extra checks run only when the base validation passes and inheritance is possible. The
    // superclass is checked before the interfaces, and only the first failure is reported.
    if (validationInfo == null && canInheritSuperClasses()) {
      validationInfo = validateSuperFqn();
      return validationInfo == null ? validateInterfaceFqnsToImplement() : validationInfo;
    }

    return validationInfo;
  }

  @Nullable
  private ValidationInfo validateSuperFqn() {
    String superFqn = getSuperFqn();
    // Leaving the superclass empty is valid; a given name must resolve through validateClass and
    // must also have a non-final definition in the index.
    if (StringUtil.isEmpty(superFqn)) return null;

    ValidationInfo validationInfo = validateClassFqn(myProject, superFqn, mySuperFqnTextField);
    if (validationInfo == null && !isOverridableClass(myProject, superFqn)) {
      return new ValidationInfo(PhpBundle.message("validation.class.cannot.be.overridden", PhpLangUtil.toPresentableFQN(superFqn)),
                                mySuperFqnTextField);
    }

    return validationInfo;
  }

  @Nullable
  private ValidationInfo validateInterfaceFqnsToImplement() {
    // Interfaces are checked in table order, and the first failure is reported against the whole
    // table panel, since individual rows are not components.
    for (String implementable : getInterfaceFqnsToImplement()) {
      ValidationInfo validationInfo = validateClassFqn(myProject, implementable, myInterfaceFqnsToImplementPanel);
      if (validationInfo != null) return validationInfo;

      if (!isImplementableInterface(myProject, implementable)) {
        String message = PhpBundle.message("validation.interface.cannot.be.overridden", PhpLangUtil.toPresentableFQN(implementable));
        return new ValidationInfo(message, myInterfaceFqnsToImplementPanel);
      }
    }

    return null;
  }

  @Nullable
  private static ValidationInfo validateClassFqn(@NotNull Project project,
                                                 @NotNull String fqn,
                                                 @NotNull JComponent component) {
    // Splits the FQN into its short name and parent namespace so the base class's
    // name-and-namespace check can be reused; the same component is passed for both component
    // parameters.
    String shortName = PhpLangUtil.toShortName(fqn);
    String namespaceName = PhpLangUtil.toName(PhpLangUtil.getParentQualifiedName(fqn));
    return validateClass(project, shortName, namespaceName, component, component);
  }

  public static boolean isOverridableClass(@NotNull Project project, @Nullable String superFqn) {
    // True when at least one indexed class with this FQN is non-final; no match at all gives
    // false.
    return ContainerUtil.exists(
      PhpIndex.getInstance(project).getClassesByFQN(superFqn),
      Conditions.not(phpClass -> phpClass.isFinal())
    );
  }

  public static boolean isImplementableInterface(@NotNull Project project, @Nullable String interfaceFqn) {
    // True when the index holds at least one interface with this FQN.
    return !PhpIndex.getInstance(project).getInterfacesByFQN(interfaceFqn).isEmpty();
  }

  private void saveDefaultLibraryName() {
    ClassCreationType selectedClassCreationType = getSelectedClassCreationType();
    // Stores the template name only for a custom template with the checkbox checked; otherwise
    // null is stored, so choosing a bundled type or unchecking the box forgets the default.
    String lastSavedDefaultCustomTemplateName = !ClassCreationType.BUNDLED.contains(selectedClassCreationType) &&
                                                myUseTemplateNextTimeCheckBox.isSelected()
                                                ? selectedClassCreationType.getTemplateName()
                                                : null;

    PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_CUSTOM_TEMPLATE_NAME_PROPERTY, lastSavedDefaultCustomTemplateName);
  }

  @NotNull
  private CreateFromTemplateDialog createFillCustomPropertiesDialog() {
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(myProject);
    // Looks up the selected type's template by name and fixes the class name in the attribute
    // defaults, so the attributes dialog cannot change it.
    FileTemplate template = fileTemplateManager.getInternalTemplate(getTemplateName());
    AttributesDefaults attributesDefaults = new AttributesDefaults(getClassName()).withFixedName(true);
    // doOKAction is overridden to close with the OK code, so confirming only collects the entered
    // properties through getEnteredProperties and creates no file itself.
    return new CreateFromTemplateDialog(myProject, getBaseDirectory(), template, attributesDefaults, getIgnoredProperties()) {
      @Override
      protected void doOKAction() {
        close(OK_EXIT_CODE);
      }
    };
  }

  @NotNull
  private Properties getIgnoredProperties() {
    // Lists properties the attributes dialog must not prompt for, because this dialog or the
    // defaults already supply them; CARET and BACKED_TYPE are included with empty values so they
    // are excluded as well.
    Properties properties = new Properties();
    properties.setProperty("NAME", getClassName());
    properties.setProperty("NAMESPACE", getNamespaceName());
    properties.setProperty("FILE_NAME", getFileName());
    properties.setProperty("CARET", "");
    properties.setProperty("BACKED_TYPE", "");

    PhpFileTemplateUtil.fillDefaultProperties(FileTemplateManager.getInstance(myProject), properties, getBaseDirectory());
    return properties;
  }

  @Override
  @NotNull
  public String getTemplateName() {
    return getSelectedClassCreationType().getTemplateName();
  }

  @NotNull
  public ClassCreationType getSelectedClassCreationType() {
    // The cast and the assert rely on the skip listener keeping the selection off the separator,
    // which is not a ClassCreationType.
    ClassCreationType selectedItem = ((ClassCreationType)myTemplateComboBox.getSelectedItem());
    assert selectedItem != null;
    return selectedItem;
  }

  @Override
  @NotNull
  public String getExtension() {
    // The extension model holds only the String array set in init, so the cast holds.
    return (String)myExtensionComboBox.getSelectedItem();
  }

  public boolean hasCustomProperties() {
    // True only after the attributes dialog was shown, confirmed and returned at least one
    // property.
    return !myCustomProperties.isEmpty();
  }

  /**
   * Called first from setupUI, because these components need the project or the disposable and
   * must exist before the layout code adds them.
   */
  private void createUIComponents() {
    myNamespaceCombobox = new PhpNamespaceComboBox(getProject(), "", getDisposable());
    myDirectoryCombobox = new PhpPsrDirectoryComboBox(getProject(), PhpDirectoryByPsrProvider.getSourceRootProvide()) {
      @Override
      protected void chooseFile(@NotNull VirtualFile file) {
        // Choosing a directory through the chooser counts as a user edit, so the base class's
        // directory-change flag is set here as well.
        super.chooseFile(file);
        myDirectoryTextChangedUnderFocus = true;
      }
    };

    mySuperFqnTextField = new EditorTextField("", getProject(), FileTypes.PLAIN_TEXT);
  }

  @Override
  public void setData(String className, ClassCreationType classCreationType, String filename, String namespace) {
    myNameTextField.setText(className);
    myFileNameTextField.setText(filename);
    myNamespaceCombobox.getEditorTextField().setText(namespace);
    myTemplateComboBox.setSelectedItem(classCreationType);
    updateSuperClassesPanel();
  }

  public void setData(String className, ClassCreationType classCreationType, String filename, String namespace, String firstInterfaceFqn) {
    setData(className, classCreationType, filename,  namespace);
    // Appends the given FQN as a row after any rows already in the table.
    myInterfaceFqnsToImplementTable.getListTableModel().addRow(Ref.create(firstInterfaceFqn));
  }

  @Override
  @NotNull
  public Properties getProperties(@NotNull PsiDirectory directory) {
    Properties properties = super.getProperties(directory);
    // Custom attribute values overwrite base properties with the same key.
    myCustomProperties.stringPropertyNames().forEach(customProperty -> {
      properties.setProperty(customProperty, myCustomProperties.getProperty(customProperty));
    });

    return properties;
  }

  private void setupUI() {
    createUIComponents();
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Builds the layout: a three-row main grid holds the class panel, the superclass panel and a
    // spacer that takes the spare vertical room.
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel classPanel = new JPanel();
    // The class panel has nine rows: name, namespace, namespace hint, file name, directory,
    // directory hint, template, default-template checkbox, extension. Column 2 holds the Up/Down
    // hint icons beside the fields that own those shortcuts.
    classPanel.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    classPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(classPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, true));
    classPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.border.title.class"), 0, 0, null, null));
    final JComboBox templateComboBox = new JComboBox();
    myTemplateComboBox = templateComboBox;
    classPanel.add(templateComboBox, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
    final JComboBox extensionComboBox = new JComboBox();
    myExtensionComboBox = extensionComboBox;
    classPanel.add(extensionComboBox, new GridConstraints(8, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
    final JLabel classNameLabel = new JLabel();
    loadLabelText(classNameLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.class.name"));
    classPanel.add(classNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel fileNameLabel = new JLabel();
    loadLabelText(fileNameLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.base.dialog.label.file.name"));
    classPanel.add(fileNameLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel templateLabel = new JLabel();
    loadLabelText(templateLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.template"));
    classPanel.add(templateLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel extensionLabel = new JLabel();
    loadLabelText(extensionLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.base.dialog.label.extension"));
    classPanel.add(extensionLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel templateUpDownHint = new JLabel();
    myTemplateUpDownHint = templateUpDownHint;
    templateUpDownHint.setText("");
    classPanel.add(templateUpDownHint, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel extensionUpDownHint = new JLabel();
    myExtensionUpDownHint = extensionUpDownHint;
    extensionUpDownHint.setText("");
    classPanel.add(extensionUpDownHint, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final EditorTextField nameTextField = new EditorTextField();
    myNameTextField = nameTextField;
    classPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel namespaceLabel = new JBLabel();
    loadLabelText(namespaceLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.namespace"));
    classPanel.add(namespaceLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    classPanel.add(myNamespaceCombobox, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final EditorTextField fileNameTextField = new EditorTextField();
    myFileNameTextField = fileNameTextField;
    classPanel.add(fileNameTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel namespaceCompletionHintLabel = new JBLabel();
    myNamespaceCompletionHintLabel = namespaceCompletionHintLabel;
    namespaceCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    classPanel.add(namespaceCompletionHintLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel directoryLabel = new JBLabel();
    loadLabelText(directoryLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.directory"));
    classPanel.add(directoryLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    classPanel.add(myDirectoryCombobox, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel editDirectoryHintLabel = new JBLabel();
    myEditDirectoryHintLabel = editDirectoryHintLabel;
    editDirectoryHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    classPanel.add(editDirectoryHintLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBCheckBox useTemplateNextTimeCheckBox = new JBCheckBox();
    myUseTemplateNextTimeCheckBox = useTemplateNextTimeCheckBox;
    loadButtonText(useTemplateNextTimeCheckBox, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("checkbox.use.as.a.default.template"));
    classPanel.add(useTemplateNextTimeCheckBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer = new Spacer();
    mainPanel.add(spacer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel superClassesPanel = new JPanel();
    // The superclass panel stacks the superclass field, its completion hint and the interface
    // table, which has a preferred height of 80.
    superClassesPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    superClassesPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(superClassesPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, true));
    superClassesPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.superclasses.container"), 0, 0, null, null));
    final JLabel superFqnLabel = new JLabel();
    loadLabelText(superFqnLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.superclasses.super.fqn"));
    superClassesPanel.add(superFqnLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(98, 16), null));
    superClassesPanel.add(mySuperFqnTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JBLabel superFqnCompletionHintLabel = new JBLabel();
    mySuperFqnCompletionHintLabel = superFqnCompletionHintLabel;
    superFqnCompletionHintLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    superClassesPanel.add(superFqnCompletionHintLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel superInterfacesLabel = new JLabel();
    loadLabelText(superInterfacesLabel, DynamicBundle.getBundle("messages/PhpBundle", PhpNewClassDialog.class).getString("actions.new.php.class.dialog.label.superinterfaces.to.implement"));
    superClassesPanel.add(superInterfacesLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(98, 16), null));
    final JPanel interfaceFqnsToImplementPanel = new JPanel();
    myInterfaceFqnsToImplementPanel = interfaceFqnsToImplementPanel;
    interfaceFqnsToImplementPanel.setLayout(new BorderLayout(0, 0));
    superClassesPanel.add(interfaceFqnsToImplementPanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 80), null));
    // Links each label to its combo so the label's mnemonic moves focus to that combo.
    templateLabel.setLabelFor(templateComboBox);
    extensionLabel.setLabelFor(extensionComboBox);
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * An ampersand marks the next character as the mnemonic, only the first counts, and a doubled
   * ampersand yields a literal one. For example, "&Name" shows "Name" with mnemonic 'N' at index
   * 0, and "A&&B" shows "A&B" with no mnemonic. A trailing lone ampersand is dropped.
   */
  private void loadLabelText(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Parses ampersand markers the same way as loadLabelText, but applies the result to a button's
   * mnemonic.
   */
  private void loadButtonText(final AbstractButton button, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
