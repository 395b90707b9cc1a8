package com.jetbrains.php.lang.findUsages;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * The serialization methods PHP calls without a call in the code: {@code serialize} and {@code unserialize} of a class
 * that implements the {@code Serializable} interface.
 */
public final class PhpSerializationMethodsReferenceSearcher {
  private static final String SERIALIZABLE = "\\Serializable";

  private PhpSerializationMethodsReferenceSearcher() {
  }

  /** Whether the method is serialize or unserialize of a class that implements Serializable, itself or through its supers. */
  public static boolean methodFromSerializableInterface(@NotNull Method method) {
    String name = method.getName();
    // PHP method names are case-insensitive, hence equalsIgnoreCase. Any other name is rejected
    // before the class hierarchy is walked.
    if (!name.equalsIgnoreCase("serialize") && !name.equalsIgnoreCase("unserialize")) return false;
    return implementsSerializable(method.getContainingClass(), new HashSet<>());
  }

  private static boolean implementsSerializable(PhpClass phpClass, Set<PhpClass> visited) {
    // The visited set stops the walk on a cycle and on an interface reached twice. A null class
    // (no containing class, no super) ends that branch with false.
    if (phpClass == null || !visited.add(phpClass)) return false;
    for (String fqn : phpClass.getInterfaceNames()) {
      // Compared case-insensitively, with the leading backslash, as PHP class names are.
      if (fqn.equalsIgnoreCase(SERIALIZABLE)) return true;
    }
    for (PhpClass anInterface : phpClass.getImplementedInterfaces()) {
      if (implementsSerializable(anInterface, visited)) return true;
    }
    return implementsSerializable(phpClass.getSuperClass(), visited);
  }
}
