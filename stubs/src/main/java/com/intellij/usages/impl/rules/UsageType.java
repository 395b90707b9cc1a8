// Stand-in for the platform's UsageType: the kind of a usage that find-usages groups usages under (a call, an
// import, a read …), by its name.
package com.intellij.usages.impl.rules;

import java.util.function.Supplier;

public final class UsageType {
  /**
   * Each name is a fixed English string in this stub, while the platform's constants read theirs
   * from its message bundle, so there they follow the IDE's language.
   */
  public static final UsageType CLASS_INSTANCE_OF = new UsageType(() -> "Usage in instanceof");
  public static final UsageType CLASS_NEW_OPERATOR = new UsageType(() -> "New instance creation");
  public static final UsageType CLASS_CAST_TO = new UsageType(() -> "Usage in cast target type");
  public static final UsageType CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION = new UsageType(() -> "Usage in catch clause");
  public static final UsageType CLASS_STATIC_MEMBER_ACCESS = new UsageType(() -> "Usage in static member access");
  public static final UsageType DELEGATE_TO_SUPER = new UsageType(() -> "Delegate to super method");
  public static final UsageType DELEGATE_TO_ANOTHER_INSTANCE = new UsageType(() -> "Delegate to another instance method");
  public static final UsageType RECURSION = new UsageType(() -> "Recursion");
  public static final UsageType READ = new UsageType(() -> "Value read");
  public static final UsageType WRITE = new UsageType(() -> "Value write");
  public static final UsageType UNCLASSIFIED = new UsageType(() -> "Unclassified usage");

  private final Supplier<String> myName;

  public UsageType(Supplier<String> name) {
    myName = name;
  }

  public UsageType(String name) {
    this(() -> name);
  }

  public String toString() {
    return myName.get();
  }
}
