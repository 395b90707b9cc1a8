package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A field the method reads through $this, which making it static can turn into a parameter of the same name: the
 * field, the references to it in the method, and whether the user chose to pass it.
 */
public class PhpMakeStaticParameterInfo extends PhpParameterInfo {
  public String name;
  public Field field;
  public final List<FieldReference> fieldReferences = new ArrayList<>();
  /**
   * Written by the dialog on OK, and read when the chosen fields are collected.
   */
  public boolean passAsParameter;

  public PhpMakeStaticParameterInfo(int oldIndex, String name, boolean passAsParameter) {
    super(oldIndex, name);
    this.name = name;
    this.passAsParameter = passAsParameter;
  }

  @Override
  public boolean equals(Object o) {
    // Equal by name alone, whatever the index or choice; name must not be null here or in
    // hashCode.
    return o instanceof PhpMakeStaticParameterInfo info && name.equals(info.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
