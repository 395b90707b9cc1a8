/*
 * Keeps the last read phpinfo for each interpreter name in a concurrent map, saved as one
 * interpreter element per entry. updateAnGetWholeInfo finds the interpreter by name through the
 * project's interpreters manager and asks the subclass through canUpdateInfo whether this cache
 * owns it. It then reads phpinfo and stores only the persisted part; updateAnGet returns just that
 * part. getState and loadState turn the map into XML and back.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import kotlin.Pair;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A phpinfo cache of one level (the application's or a project's), stored as an element per interpreter. It reads
 * the phpinfo only of the interpreters of its level.
 */
public abstract class PhpInterpretersPhpInfoCacheBase implements PhpInterpretersPhpInfoCache, PersistentStateComponent<Element> {
  /**
   * Each entry is saved as an interpreter element: its name attribute is the interpreter's name
   * and its first child is the serialized PhpInfo.
   */
  private static final String INTERPRETER = "interpreter";
  private static final String NAME = "name";

  /**
   * A ConcurrentHashMap rejects null keys and values, which is why setPhpInfo removes the entry
   * for a null phpinfo and getPhpInfo checks for a null name first.
   */
  private final Map<String, PhpInfo> myCache = new ConcurrentHashMap<>();

  /** Whether this cache keeps the interpreter's phpinfo. */
  protected abstract boolean canUpdateInfo(@NotNull PhpInterpreter interpreter);

  @Override
  public @NotNull Map<String, PhpInfo> getPhpInfoCache() {
    // Returns a copy, so callers can neither change the cache through it nor see changes made
    // while they iterate.
    return new HashMap<>(myCache);
  }

  @Override
  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    if (phpInfo == null) myCache.remove(interpreterName);
    else myCache.put(interpreterName, phpInfo);
  }

  @Override
  public @Nullable PhpInfo getPhpInfo(@Nullable String interpreterName) {
    return interpreterName == null ? null : myCache.get(interpreterName);
  }

  public void removePhpInfo(@NotNull String interpreterName) {
    myCache.remove(interpreterName);
  }

  @Override
  public @Nullable PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    Pair<PhpInfo, PhpNonPersistedInfo> info = updateAnGetWholeInfo(project, interpreterName, parentComponent);
    return info == null ? null : info.getFirst();
  }

  @Override
  public @Nullable Pair<PhpInfo, PhpNonPersistedInfo> updateAnGetWholeInfo(@NotNull Project project,
                                                                          @Nullable String interpreterName,
                                                                          @Nullable JComponent parentComponent) {
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    // An unknown name, or an interpreter of another level, gives null without running anything,
    // and the cache is left as it was.
    if (interpreter == null || !canUpdateInfo(interpreter)) return null;
    Pair<PhpInfo, PhpNonPersistedInfo> info = PhpInfoUtil.getWholePhpInfo(project, interpreter, parentComponent);
    // Only a successful read replaces the entry; a null result keeps the old phpinfo. The
    // non-persisted part is returned to the caller but never stored.
    if (info != null) setPhpInfo(interpreter.getName(), info.getFirst());
    return info;
  }

  @Override
  public void clear() {
    myCache.clear();
  }

  @Override
  public Element getState() {
    // Iterating the concurrent map is safe during writes, but entries changed meanwhile may or may
    // not be included.
    Element state = new Element("state");
    for (Map.Entry<String, PhpInfo> entry : myCache.entrySet()) {
      Element interpreter = new Element(INTERPRETER).setAttribute(NAME, entry.getKey());
      interpreter.addContent(XmlSerializer.serialize(entry.getValue()));
      state.addContent(interpreter);
    }
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Clears first so that entries missing from the loaded state do not survive a reload.
    myCache.clear();
    for (Element interpreter : state.getChildren(INTERPRETER)) {
      String name = interpreter.getAttributeValue(NAME);
      // Skips elements with no name or no children; when an element has several children, only the
      // first is read.
      if (name == null || interpreter.getChildren().isEmpty()) continue;
      myCache.put(name, XmlSerializer.deserialize(interpreter.getChildren().get(0), PhpInfo.class));
    }
  }
}
