/*
 * Holds one debugger entry so the XML serializer can write and read it: the serializer uses the
 * no-arg constructor and setters, and other code can use the three-argument constructor. The
 * constructor and the setter both copy the given extension list into a new ArrayList, so a null
 * list becomes an empty one and later changes to the caller's list do not reach this object.
 * equals and hashCode cover the name, the version and the extension list.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A debugger extension an interpreter's phpinfo lists: its name (such as "xdebug"), version and the extension files
 * that load it.
 */
@Tag("debugger")
public class PhpDebuggerInfo {
  private String myDebugger;
  private String myVersion;
  /**
   * Starts empty, and no path assigns null to it, so getDebugExtensions never returns null.
   */
  private List<String> myDebugExtensions = new ArrayList<>();

  public PhpDebuggerInfo() {
  }

  public PhpDebuggerInfo(String debugger, String version, @Nullable List<String> debugExtensions) {
    myDebugger = debugger;
    myVersion = version;
    if (debugExtensions != null) myDebugExtensions = new ArrayList<>(debugExtensions);
  }

  @Attribute("name")
  public String getDebugger() {
    return myDebugger;
  }

  public void setDebugger(String debugger) {
    myDebugger = debugger;
  }

  @Attribute("version")
  public String getDebuggerVersion() {
    return myVersion;
  }

  public void setDebuggerVersion(String version) {
    myVersion = version;
  }

  @XCollection(propertyElementName = "debug_extensions", elementName = "extension", valueAttributeName = "path")
  public @NotNull List<String> getDebugExtensions() {
    // Returns the live list, so adding to it changes this object and its equality with others.
    return myDebugExtensions;
  }

  public void setDebugExtensions(@Nullable List<String> debugExtensions) {
    myDebugExtensions = debugExtensions == null ? new ArrayList<>() : new ArrayList<>(debugExtensions);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpDebuggerInfo other && Objects.equals(myDebugger, other.myDebugger) &&
           Objects.equals(myVersion, other.myVersion) && myDebugExtensions.equals(other.myDebugExtensions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDebugger, myVersion, myDebugExtensions);
  }

  @Override
  public String toString() {
    // Without a version only the name is shown, for example "xdebug". With one, both are shown,
    // for example "xdebug 3.2.0".
    return myVersion == null ? String.valueOf(myDebugger) : myDebugger + " " + myVersion;
  }
}
