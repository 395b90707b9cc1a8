package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The member infos of the classes a refactoring works with: one info per own field, constant and method of a class, in
 * source order, made once per class so that choices made on them stay.
 */
public class PhpMemberInfoStorage {
  private final PhpClass myClass;
  private final Map<PhpClass, List<PhpMemberInfo>> myInfos = new HashMap<>();

  public PhpMemberInfoStorage(@NotNull PhpClass aClass) {
    myClass = aClass;
  }

  public @NotNull PhpClass getPhpClass() {
    return myClass;
  }

  public @NotNull List<PhpMemberInfo> getClassMemberInfos(@NotNull PhpClass aClass) {
    // Built once per class, so later calls return the same info objects with the choices made on
    // them.
    return myInfos.computeIfAbsent(aClass, c -> {
      List<PhpMemberInfo> infos = new ArrayList<>();
      for (Field field : c.getOwnFields()) infos.add(new PhpMemberInfo(field));
      for (Method method : c.getOwnMethods()) infos.add(new PhpMemberInfo(method));
      // A null comparator sorts by PhpMemberInfo's natural order.
      infos.sort(null);
      return infos;
    });
  }
}
