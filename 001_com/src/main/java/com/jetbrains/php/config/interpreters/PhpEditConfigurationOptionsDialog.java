/*
 * Shows a list of PHP configuration options as an editable two-column table of names and values,
 * with a toolbar that can add new rows. Each showDialog method builds the dialog around a project
 * or a parent component, shows it through PhpUiUtil.show, and returns it so the caller can read
 * getConfigurationOptions. Edits are written straight into the option objects held as table rows.
 * Construction order matters: the table is built first, then the decorated panel that wraps it,
 * and only then init(), which asks createCenterPanel for the finished panel.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ElementProducer;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public final class PhpEditConfigurationOptionsDialog extends DialogWrapper {
  private final @NotNull JComponent                               myMainPanel                 ;
  private final @NotNull TableView<PhpConfigurationOptionData>    myConfigurationOptionsTable;

  /**
   * The table must exist before createMainPanel runs because that method wraps
   * myConfigurationOptionsTable, and init() comes last so createCenterPanel never returns an unset
   * field.
   */
  private PhpEditConfigurationOptionsDialog(@NotNull Project project, @NotNull ArrayList<PhpConfigurationOptionData> configurationOptions) {
    super(project, true);
    this.myConfigurationOptionsTable = createConfigurationTable(configurationOptions);
    this.myMainPanel = createMainPanel();

    setTitle(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.dialog.caption"));

    init();
  }

  /**
   * Same build sequence as the project-based constructor, but the dialog is parented to a Swing
   * component instead.
   */
  private PhpEditConfigurationOptionsDialog(
          @NotNull JComponent parent,
          @NotNull ArrayList<PhpConfigurationOptionData> configurationOptions) {
    super(parent, true);
    this.myConfigurationOptionsTable = createConfigurationTable(configurationOptions);
    this.myMainPanel = createMainPanel();

    setTitle(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.dialog.caption"));

    init();
  }

  @NotNull
  private JPanel createMainPanel() {
    // The decorator's add action uses this producer; canCreateElement returning true keeps adding
    // enabled, and each added row starts as a default PhpConfigurationOptionData.
    return ToolbarDecorator.createDecorator(this.myConfigurationOptionsTable, new ElementProducer<PhpConfigurationOptionData>() {
      @Override
      public boolean canCreateElement()  {
        return true;
      }

      @Override
      public PhpConfigurationOptionData createElement() {
        return new PhpConfigurationOptionData();
      }
    }).createPanel();
  }

  @NotNull
  private static TableView<PhpConfigurationOptionData> createConfigurationTable(@NotNull ArrayList<PhpConfigurationOptionData> configurationOptions) {
    // The model has exactly two columns, name and value, and both report every cell as editable.
    TableView<PhpConfigurationOptionData> configurationTable = new TableView<PhpConfigurationOptionData>(  new ListTableModel<PhpConfigurationOptionData>(
                  new ColumnInfo<PhpConfigurationOptionData, String>(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.name")) {
                    @Override
                    public String valueOf(PhpConfigurationOptionData configurationOption) {
                      return configurationOption.getName();
                    }

                    @Override
                    public boolean isCellEditable(PhpConfigurationOptionData configurationOption) {
                      return true;
                    }

                    @Override
                    public void setValue(PhpConfigurationOptionData configurationOption, String value) {
                      // Skips the setter when the committed text equals the current name, so
                      // opening and closing an editor without changes leaves the option untouched.
                      if(value.equals(valueOf(configurationOption))) {
                        return;
                      }

                      configurationOption.setName(value);
                    }
                  },
                  new ColumnInfo<PhpConfigurationOptionData, String>(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.value")) {
                    @Override
                    public String valueOf(PhpConfigurationOptionData configurationOption) {
                      return configurationOption.getValue();
                    }

                    @Override
                    public boolean isCellEditable(PhpConfigurationOptionData configurationOption) {
                      return true;
                    }

                    @Override
                    public void setValue(PhpConfigurationOptionData configurationOption, String value) {
                      // As with the name column, an unchanged value is not written back.
                      if(value.equals(valueOf(configurationOption))) {
                        return;
                      }

                      configurationOption.setValue(value);
                    }
          }
         )
       );

    final String emptyText = PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.empty.text");
    // Matches the row height to a text field's preferred height so the in-place cell editor fits
    // inside a row.
    configurationTable.setRowHeight(new JTextField().getPreferredSize().height);
    // Shown in place of rows when the option list is empty.
    configurationTable.getEmptyText().setText(emptyText);
    // The caller's option objects become the table rows, so setName and setValue in the columns
    // above modify those same objects.
    configurationTable.getListTableModel().setItems(configurationOptions);

    return configurationTable;
  }

  @NotNull
  public static PhpEditConfigurationOptionsDialog showDialog(@NotNull final Project project, @NotNull ArrayList<PhpConfigurationOptionData> options) {
    PhpEditConfigurationOptionsDialog editor = new PhpEditConfigurationOptionsDialog(project, options);
    PhpUiUtil.show(editor);

    return editor;
  }

  @NotNull
  public static PhpEditConfigurationOptionsDialog showDialog(@NotNull JComponent parent, @NotNull ArrayList<PhpConfigurationOptionData> options) {
    PhpEditConfigurationOptionsDialog editor = new PhpEditConfigurationOptionsDialog(parent, options);
    PhpUiUtil.show(editor);

    return editor;
  }

  @Override
  protected JComponent createCenterPanel() {
    return this.myMainPanel;
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    // Returns the rows currently in the table model, including rows added through the toolbar.
    return this.myConfigurationOptionsTable.getItems();
  }
}
