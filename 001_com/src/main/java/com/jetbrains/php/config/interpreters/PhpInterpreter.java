/*
 * Represents a PHP interpreter as an SDK entry. It holds its own id, name, home path,
 * project-level flag and auto flag, and passes the custom ini path, debugger settings and
 * configuration options through to a PhpSdkAdditionalData object. The interpreter id is copied
 * into that data object whenever the id or the data object is set, so the two stay the same. clone
 * builds a separate instance with the same id, and instances are ordered by name.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.remote.RemoteSdkAdditionalData;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreter extends ProjectJdkImpl implements Comparable<PhpInterpreter> {
  private String myId;
  private String myName;

  private PhpSdkAdditionalData myData;

  private       boolean myIsProjectLevel;
  private @Nullable String  myHomePath;

  private       boolean myAuto;

  /**
   * myId is assigned before setPhpSdkAdditionalData so the new data object receives this id.
   */
  public PhpInterpreter() {
    super("", PhpSdkType.getInstance());

    myId = getNextId();
    myName = "";
    myHomePath = "";

    setPhpSdkAdditionalData(new PhpSdkAdditionalData());
  }

  /**
   * Same setup as the public constructor, but it also sets the auto flag.
   */
  PhpInterpreter(boolean auto) {
    super("", PhpSdkType.getInstance());

    myId = getNextId();
    myName = "";
    myHomePath = "";

    setPhpSdkAdditionalData(new PhpSdkAdditionalData());

    myAuto = auto;
  }

  public String getCustomIni() {
    return this.getPhpSdkAdditionalData().getCustomIniPath();
  }

  public void setCustomIni(@Nullable String customIni) {
    this.getPhpSdkAdditionalData().setCustomIniPath(customIni);
  }

  public boolean isAuto() {
    return this.myAuto;
  }

  public void setAuto(boolean auto) {
    this.myAuto = auto;
  }

  @NlsSafe
  @NotNull
  public static String getNextId()
  {
    // A random UUID string, so each interpreter built through the constructors starts with a
    // distinct id.
    return UUID.randomUUID().toString();
  }

  @NlsSafe
  @NotNull
  public String getId() {
    // If the id has been cleared, for example by setId(null), a fresh one is generated through
    // setId so the data object gets it too.
    if(this.myId == null) {
      this.setId(getNextId());
    }
    return this.myId;
  }

  public void setId(String id) {
    this.myId = id;
    // Keeps the additional data's interpreter id the same as this field.
    this.getPhpSdkAdditionalData().setInterpreterId(this.myId);
  }

  @NlsSafe
  public @NotNull String getName() {
    return this.myName;
  }

  public void setName(@NotNull String name) {
    this.myName = name;
  }

  public boolean isProjectLevel() {
    return this.myIsProjectLevel;
  }

  public void setIsProjectLevel(boolean isProjectLevel) {
    this.myIsProjectLevel = isProjectLevel;
  }

  @Override
  @Nullable
  public String getHomePath() {
    return this.myHomePath;
  }

  public void setHomePath(String path) {
    this.myHomePath = path;
  }

  @NotNull
  public PhpSdkAdditionalData getPhpSdkAdditionalData()
  {
    return this.myData;
  }

  public void setPhpSdkAdditionalData(@NotNull PhpSdkAdditionalData data) {
    this.myData = data;
    // getId may create a new id at this point if myId is null.
    this.myData.setInterpreterId(getId());
  }

  @NlsSafe
  public @Nullable
  String getPathToPhpExecutable() {
    // The data object gets the home path as a fallback. If it returns null or an empty string, the
    // home path itself is returned, so an empty executable path yields the home path.
    final String fallback = getHomePath();
    final String exe = getPhpSdkAdditionalData().getPathToExecutable(fallback);

    return exe != null && !exe.isEmpty() ? exe : fallback;
  }

  @Nullable
  @NlsSafe
  public String getDebuggerId() {
    return this.getPhpSdkAdditionalData().getDebuggerId();
  }

  public void setDebuggerId(String debuggerId) {
    this.getPhpSdkAdditionalData().setDebuggerId(debuggerId);
  }

  @Nullable
  @NlsSafe
  public String getDebuggerExtension() {
    return this.getPhpSdkAdditionalData().getDebuggerExtension();
  }

  public void setDebuggerExtension(@Nullable String debuggerExtension) {
    this.getPhpSdkAdditionalData().setDebuggerExtension(debuggerExtension);
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    return this.getPhpSdkAdditionalData().getConfigurationOptions();
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    this.getPhpSdkAdditionalData().setConfigurationOptions(configurationOptions);
  }

  public boolean isRemote() {
    // Remote exactly when the data object is a RemoteSdkAdditionalData instance.
    return getPhpSdkAdditionalData() instanceof RemoteSdkAdditionalData;
  }

  @SuppressWarnings("CloneDoesntCallSuperClone")
  @NotNull
  @Override
  public PhpInterpreter clone() {
    // A new instance is built rather than calling super.clone. It first gets its own random id,
    // which setId then overwrites with this id.
    PhpInterpreter value = new PhpInterpreter();

    value.setId(this.getId());
    value.setAuto(this.isAuto());
    value.setIsProjectLevel(this.isProjectLevel());
    value.setName(this.getName());
    value.setHomePath(this.getHomePath());
    // setPhpSdkAdditionalData stamps the copied data with the id already set on the clone.
    value.setPhpSdkAdditionalData(this.getPhpSdkAdditionalData().copy());

    return value;
  }

  @Override
  public int compareTo(@NotNull PhpInterpreter o) {
    // Plain case-sensitive String ordering by name, so "PHP 8" sorts before "php 7" because
    // uppercase letters come first.
    return this.getName().compareTo(o.getName());
  }
}
