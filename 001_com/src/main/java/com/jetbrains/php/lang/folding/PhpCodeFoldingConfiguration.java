/*
 * An application service holding one State object that the platform persists in editor.xml.
 * getState hands out that same object to be saved, loadState copies stored values into it, and
 * each getter and setter pair reads or writes one of its fields. Because the object is final and
 * filled in place, the folding builder and the settings page see the same values.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Which PHP regions are folded when a file is opened (the "PHP" section of the code folding settings). Imports are
 * folded by default, everything else is shown unfolded.
 */
@State(
  name = "PhpCodeFoldingConfiguration",
  storages = {@Storage("editor.xml")},
  category = SettingsCategory.CODE
)
public final class PhpCodeFoldingConfiguration implements PersistentStateComponent<PhpCodeFoldingConfiguration.State> {
  /** The stored values: public fields that XmlSerializerUtil reads and writes. */
  public static final class State {
    /**
     * The defaults hold until loadState copies stored values over them; field names are the keys
     * the values are stored under, so renaming one loses the saved choice.
     */
    public boolean COLLAPSE_CLASSES = false;
    public boolean COLLAPSE_IMPORTS = true;
    public boolean COLLAPSE_METHOD_BODY = false;
    public boolean COLLAPSE_FUNCTION_BODY = false;
    public boolean COLLAPSE_PHP_TAGS = false;
    public boolean COLLAPSE_HEREDOCS = false;
    public boolean COLLAPSE_ATTRIBUTE = false;
    public boolean COLLAPSE_ATTRIBUTE_LIST = false;
  }

  // Created once and never replaced: loadState fills this object in place, so getState always
  // returns the object that holds the current values.
  private final State myState = new State();

  // Looked up from the application rather than a project, so one instance serves every open
  // project.
  public static PhpCodeFoldingConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(PhpCodeFoldingConfiguration.class);
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Copies the fields of the loaded object into myState instead of keeping the passed object,
    // which keeps the final field valid.
    XmlSerializerUtil.copyBean(state, myState);
  }

  public boolean isCollapseClasses() {
    return myState.COLLAPSE_CLASSES;
  }

  // Each setter writes straight into the object getState returns, so a change is part of the state
  // the platform saves next.
  public void setCollapseClasses(boolean value) {
    myState.COLLAPSE_CLASSES = value;
  }

  public boolean isCollapseImports() {
    return myState.COLLAPSE_IMPORTS;
  }

  public void setCollapseImports(boolean value) {
    myState.COLLAPSE_IMPORTS = value;
  }

  public boolean isCollapseMethodBody() {
    return myState.COLLAPSE_METHOD_BODY;
  }

  public void setCollapseMethodBody(boolean value) {
    myState.COLLAPSE_METHOD_BODY = value;
  }

  public boolean isCollapseFunctionBody() {
    return myState.COLLAPSE_FUNCTION_BODY;
  }

  public void setCollapseFunctionBody(boolean value) {
    myState.COLLAPSE_FUNCTION_BODY = value;
  }

  public boolean isCollapsePhpTags() {
    return myState.COLLAPSE_PHP_TAGS;
  }

  public void setCollapsePhpTags(boolean value) {
    myState.COLLAPSE_PHP_TAGS = value;
  }

  public boolean isCollapseHereDocs() {
    return myState.COLLAPSE_HEREDOCS;
  }

  public void setCollapseHereDocs(boolean value) {
    myState.COLLAPSE_HEREDOCS = value;
  }

  public boolean isCollapseAttribute() {
    return myState.COLLAPSE_ATTRIBUTE;
  }

  public void setCollapseAttribute(boolean value) {
    myState.COLLAPSE_ATTRIBUTE = value;
  }

  public boolean isCollapseAttributeList() {
    return myState.COLLAPSE_ATTRIBUTE_LIST;
  }

  public void setCollapseAttributeList(boolean value) {
    myState.COLLAPSE_ATTRIBUTE_LIST = value;
  }
}
