/*
 * Reads the init packet's attributes in one deserialize call. The IDE key and file URI are never
 * null afterwards, because missing attributes become empty strings. The engine and language
 * versions stay null when missing, and the language version comes from an Xdebug-specific
 * attribute read through DbgpUtil.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The &lt;init&gt; packet the engine sends first on a new connection: its IDE key, the script's URI and
 * the engine's version.
 */
public class InitNotification extends DbgpInputMessage {
  private String mySessionId;
  private String myFileUri;
  private String myEngineVersion;
  private String myLanguageVersion;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    // notNullize turns a missing attribute into an empty string, so the NotNull getters hold.
    mySessionId = StringUtil.notNullize(packet.getAttributeValue(DbgpUtil.ATTR_IDEKEY));
    myFileUri = StringUtil.notNullize(packet.getAttributeValue("fileuri"));
    Element engine = packet.getChild("engine", DbgpUtil.DBGP_NAMESPACE);
    // The version comes from the engine child element and is null when that child is absent.
    myEngineVersion = engine != null ? engine.getAttributeValue("version") : null;
    myLanguageVersion = DbgpUtil.getXdebugAttribute("language_version", packet);
    return this;
  }

  @NotNull
  public String getSessionId() {
    return mySessionId;
  }

  @NotNull
  public String getFileUri() {
    return myFileUri;
  }

  @Nullable
  public String getEngineVersion() {
    return myEngineVersion;
  }

  @Nullable
  public String getLanguageVersion() {
    return myLanguageVersion;
  }

  @Override
  public String toString() {
    // The language version is left out of this text.
    return "idekey=" + mySessionId + ", fileuri=" + myFileUri + ", engine=" + myEngineVersion;
  }
}
