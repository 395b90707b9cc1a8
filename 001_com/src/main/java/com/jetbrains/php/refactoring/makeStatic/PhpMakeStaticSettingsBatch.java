/*
 * Carries make-static settings that are given in code instead of a dialog. The builder fixes
 * whether the object is passed, whether fields are passed, and the object name. The method and the
 * preprocessed data stay mutable and are filled in afterwards through setMethod and setData. The
 * default methods of PhpMakeStaticSettings read from that data, so it should be set before the
 * settings are used.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.Method;

/** Make-static settings given in code (no dialog), built with MakeStaticSettingsBuilder. */
public class PhpMakeStaticSettingsBatch implements PhpMakeStaticSettings {
  private final boolean myPassedByObject;
  private final boolean myPassedByFields;
  private final String myObjectName;
  /**
   * Stays null until setMethod is called.
   */
  private Method myMethod;
  /**
   * Starts as empty data: no fields, no instance calls, and the object not needed.
   */
  private PhpMethodPreprocessedData myData = new PhpMethodPreprocessedData();

  private PhpMakeStaticSettingsBatch(boolean passedByObject, boolean passedByFields, String objectName) {
    myPassedByObject = passedByObject;
    myPassedByFields = passedByFields;
    myObjectName = objectName;
  }

  @Override
  public Method getMethod() {
    return myMethod;
  }

  public void setMethod(Method method) {
    myMethod = method;
  }

  @Override
  public PhpMethodPreprocessedData getData() {
    return myData;
  }

  /**
   * Replaces the empty default. Field selection then follows each info's passAsParameter flag.
   */
  public void setData(PhpMethodPreprocessedData data) {
    myData = data;
  }

  @Override
  public boolean isPassedByObject() {
    return myPassedByObject;
  }

  @Override
  public boolean isPassedByFields() {
    return myPassedByFields;
  }

  @Override
  public String getObjectName() {
    return myObjectName;
  }

  public static class MakeStaticSettingsBuilder {
    private boolean myPassedByObject;
    private boolean myPassedByFields;
    private String myObjectName;

    public MakeStaticSettingsBuilder setPassedByObject(boolean passedByObject) {
      myPassedByObject = passedByObject;
      return this;
    }

    public MakeStaticSettingsBuilder setPassedByFields(boolean passedByFields) {
      myPassedByFields = passedByFields;
      return this;
    }

    public MakeStaticSettingsBuilder setObjectName(String objectName) {
      myObjectName = objectName;
      return this;
    }

    /**
     * Any option that was never set builds as false, and the object name as null.
     */
    public PhpMakeStaticSettingsBatch build() {
      return new PhpMakeStaticSettingsBatch(myPassedByObject, myPassedByFields, myObjectName);
    }
  }
}
