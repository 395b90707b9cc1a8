/*
 * Rows are built by the base class, which calls createRowItem for each parameter info and keeps
 * the type and default-value contexts. This subclass adds the project that is needed to create a
 * row's code fragments. The three columns read each row item's type fragment text, its
 * name-and-initializer preview and its call-site value.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ParameterTableModelBase;
import com.intellij.util.ui.ColumnInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;

/**
 * The parameter table of the change-signature dialog: a row a parameter, with its type, its name (and initializer) and
 * the value calls pass for it. The type and the call-site value are code fragments in the parameter list's context.
 */
public class PhpParameterTableModel extends ParameterTableModelBase<PhpParameterInfo, PhpParameterTableModelItem> {
  /**
   * Kept only so that createRowItem can create the row's two code fragments.
   */
  private final Project myProject;

  public PhpParameterTableModel(PsiElement parameterList, PsiElement defaultValueContext, @NotNull Project project) {
    // The columns appear in the order they are given here: type, name, then call-site value. The
    // row editor lays out its fields in the same order.
    super(parameterList, defaultValueContext,
          new ColumnInfo<PhpParameterTableModelItem, String>(PhpBundle.message("column.name.type")) {
            @Override
            public String valueOf(PhpParameterTableModelItem item) {
              return item.typeCodeFragment.getText();
            }
          },
          new ColumnInfo<PhpParameterTableModelItem, String>(PhpBundle.message("column.name.name")) {
            @Override
            public String valueOf(PhpParameterTableModelItem item) {
              return item.getParameterNamePartPreviewText();
            }
          },
          new ColumnInfo<PhpParameterTableModelItem, String>(PhpBundle.message("column.name.default.value")) {
            @Override
            public String valueOf(PhpParameterTableModelItem item) {
              return item.getDefaultValue();
            }
          });
    myProject = project;
  }

  @Override
  protected PhpParameterTableModelItem createRowItem(PhpParameterInfo parameterInfo) {
    // A null info comes in for a row the user adds. It becomes a fresh info built from
    // NEW_PARAMETER.
    if (parameterInfo == null) parameterInfo = new PhpParameterInfo(PhpParameterInfo.NEW_PARAMETER);
    // The name gives the fragment the PHP file type's default extension, so the fragment is
    // treated as PHP code.
    String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    // The type fragment is created in the type context, so class names in it resolve as they would
    // in the parameter list. A parameter with no call-site value gets an empty fragment instead of
    // a null text.
    return new PhpParameterTableModelItem(
      parameterInfo,
      PhpPsiElementFactory.createTypeCodeFragment(myProject, parameterInfo.getTypeText(), myTypeContext, true),
      new PhpParameterCodeFragment(myProject, name, parameterInfo.getDefaultValue() == null ? "" : parameterInfo.getDefaultValue(),
                                   myDefaultValueContext, true));
  }
}
