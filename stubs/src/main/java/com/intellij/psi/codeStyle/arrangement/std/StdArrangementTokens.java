// Stand-in for the platform's StdArrangementTokens: the standard entry types, orders and groupings of the arrangement.
package com.intellij.psi.codeStyle.arrangement.std;

public final class StdArrangementTokens {
  private StdArrangementTokens() {
  }

  public static final class EntryType {
    public static final ArrangementSettingsToken METHOD = new ArrangementSettingsToken("METHOD");
    public static final ArrangementSettingsToken FIELD = new ArrangementSettingsToken("FIELD");
    public static final ArrangementSettingsToken CLASS = new ArrangementSettingsToken("CLASS");

    private EntryType() {
    }
  }

  public static final class Order {
    public static final ArrangementSettingsToken KEEP = new ArrangementSettingsToken("KEEP");
    public static final ArrangementSettingsToken BY_NAME = new ArrangementSettingsToken("BY_NAME");
    public static final ArrangementSettingsToken DEPTH_FIRST = new ArrangementSettingsToken("DEPTH_FIRST");
    public static final ArrangementSettingsToken BREADTH_FIRST = new ArrangementSettingsToken("BREADTH_FIRST");

    private Order() {
    }
  }

  public static final class Grouping {
    public static final ArrangementSettingsToken GETTERS_AND_SETTERS = new ArrangementSettingsToken("GETTERS_AND_SETTERS");
    public static final ArrangementSettingsToken OVERRIDDEN_METHODS = new ArrangementSettingsToken("OVERRIDDEN_METHODS");
    public static final ArrangementSettingsToken DEPENDENT_METHODS = new ArrangementSettingsToken("DEPENDENT_METHODS");

    private Grouping() {
    }
  }
}
