// Stand-in for the platform's XValueChildrenList: the named values (and groups) a node gets as children.
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList();

  private final List<String> myNames = new ArrayList<>();
  private final List<XValue> myValues = new ArrayList<>();
  private final List<XValueGroup> myBottomGroups = new ArrayList<>();

  public static XValueChildrenList bottomGroup(@NotNull XValueGroup group) {
    XValueChildrenList list = new XValueChildrenList();
    list.myBottomGroups.add(group);
    return list;
  }

  public void add(@NotNull String name, @NotNull XValue value) {
    myNames.add(name);
    myValues.add(value);
  }

  public void add(@NotNull XNamedValue value) {
    add(value.getName(), value);
  }

  public int size() {
    return myValues.size();
  }

  public String getName(int i) {
    return myNames.get(i);
  }

  public XValue getValue(int i) {
    return myValues.get(i);
  }

  public List<XValueGroup> getBottomGroups() {
    return myBottomGroups;
  }
}
