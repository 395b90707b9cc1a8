package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.ArrayList;
import java.util.List;

/**
 * How a method is made static: whether the object is passed as a parameter (and its name), whether the fields it reads
 * are passed as parameters (and which), for the method and what its body needs.
 */
public interface PhpMakeStaticSettings {
  Method getMethod();

  PhpMethodPreprocessedData getData();

  boolean isPassedByObject();

  boolean isPassedByFields();

  String getObjectName();

  default boolean isObjectNeeded() {
    return getData().isObjectIsNeeded();
  }

  /** The instance calls in the body. */
  default List<MemberReference> getCalls() {
    return getData().getMemberReferences();
  }

  /** The fields chosen to become parameters. */
  default List<PhpMakeStaticParameterInfo> getSelectedParameterInfos() {
    List<PhpMakeStaticParameterInfo> selected = new ArrayList<>();
    // A new list on each call, in the data's order, and empty when nothing is chosen. It does not
    // check isPassedByFields.
    for (PhpMakeStaticParameterInfo info : getData().getParameterInfo()) {
      if (info.passAsParameter) selected.add(info);
    }
    return selected;
  }
}
