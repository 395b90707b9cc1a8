/*
 * Project-level settings for the PHP runtime: extension on/off flags, the default stubs path and
 * the document root. The settings live in a nested State bean, which the platform saves to and
 * loads from php.xml, and State replaces the whole bean on load. Extensions are stored only where
 * they differ from DEFAULT_EXTENSIONS and are merged back over those defaults when read. The
 * extension and stubs setters take a snapshot of the library roots before changing state and pass
 * it to firePhpRuntimeRootsChanged afterwards, so the snapshot must come first.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "PhpRuntimeConfiguration", storages = @Storage("php.xml"))
public final class PhpRuntimeConfiguration implements PersistentStateComponent<PhpRuntimeConfiguration.State>, Disposable {
  /**
   * Built-in extensions, each disabled unless a stored entry overrides it in getExtensions.
   */
  public static final Map<String, Boolean> DEFAULT_EXTENSIONS = ImmutableMap.<String, Boolean>builder()
    .put("aerospike", false)
    .put("ast", false)
    .put("blackfire", false)
    .put("com_dotnet", false)
    .put("couchbase_v2", false)
    .put("crypto", false)
    .put("ds", false)
    .put("eio", false)
    .put("event", false)
    .put("expect", false)
    .put("FFI", false)
    .put("leveldb", false)
    .put("libvirt-php", false)
    .put("lua", false)
    .put("LuaSandbox", false)
    .put("lzf", false)
    .put("mapscript", false)
    .put("msgpack", false)
    .put("meminfo", false)
    .put("mosquitto", false)
    .put("pam", false)
    .put("parallel", false)
    .put("Parle", false)
    .put("pcov", false)
    .put("phpdbg", false)
    .put("pq", false)
    .put("radius", false)
    .put("rdkafka", false)
    .put("rpminfo", false)
    .put("SaxonC", false)
    .put("simple_kafka_client",false)
    .put("simdjson", false)
    .put("solr", false)
    .put("stats", false)
    .put("stomp", false)
    .put("svm", false)
    .put("swoole", false)
    .put("sync", false)
    .put("uopz", false)
    .put("uploadprogress", false)
    .put("uuid", false)
    .put("uv", false)
    .put("winbinder", false)
    .put("xcache", false)
    .put("xdiff", false)
    .put("xxtea", false)
    .put("yaf", false)
    .put("yar", false)
    .put("ZendCache", false)
    .put("zookeeper", false)
    .put("zstd", false)
    .build();
  /**
   * Fixed set of extension names, matched exactly as written, so case matters (for example "FFI",
   * "Ev").
   */
  public static final Set<String> WHITE_LISTED_THIRD_PARTY_EXTENSIONS = ImmutableSet.<String>builder()
    .add("amqp")
    .add("blackfire")
    .add("decimal")
    .add("expect")
    .add("FFI")
    .add("phpdbg")
    .add("com_dotnet")
    .add("couchbase")
    .add("Ev")
    .add("fann")
    .add("ffmpeg")
    .add("gnupg")
    .add("grpc")
    .add("igbinary")
    .add("judy")
    .add("lua")
    .add("libsodium")
    .add("mapscript")
    .add("mosquitto")
    .add("mqseries")
    .add("newrelic")
    .add("pcov")
    .add("pq")
    .add("radius")
    .add("rar")
    .add("redis")
    .add("rrd")
    .add("suhosin")
    .add("stats")
    .add("uuid")
    .add("v8js")
    .add("winbinder")
    .add("win32service")
    .add("xcache")
    .add("xdebug")
    .add("zend")
    .add("ZendCache")
    .add("ZendDebugger")
    .add("ZendUtils")
    .add("zmq")
    .add("xxtea")
    .build();

  private final Project myProject;
  /**
   * Starts as an empty State so getters work before any load; loadState swaps in the deserialized
   * instance.
   */
  private State myState;

  @NotNull
  public static PhpRuntimeConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpRuntimeConfiguration.class);
  }

  public PhpRuntimeConfiguration(@NotNull Project project) {
    myState = new State();
    myProject = project;
  }

  @NotNull
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  @NotNull
  @Unmodifiable
  public Map<String, Boolean> getExtensions() {
    // Stored entries are laid over the defaults, so stored {"swoole": true} yields swoole=true
    // while every other default stays false.
    return ContainerUtil.union(DEFAULT_EXTENSIONS, getState().getExtensions());
  }

  @Override
  public void dispose() {

  }

  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    // Roots are read before the state changes so the change event can compare them with the new
    // roots.
    Set<VirtualFile> oldRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(myProject);
    Map<String, Boolean> userExtensions = getExtensionsWithoutDefault(extensions);
    getState().setExtensions(userExtensions);
    PhpRuntimeLibraryRootsProvider.firePhpRuntimeRootsChanged(myProject, oldRoots);
  }

  // Keeps only the entries whose state differs from the defaults
  public static Map<String, Boolean> getExtensionsWithoutDefault(@NotNull Map<String, Boolean> extensions) {
    // The diff holds only keys whose values differ, as (default value, new value), with null on
    // the side where the key is absent. Example: {"swoole": true} is kept; {"swoole": false}
    // equals its default and is dropped; {"redis": false} has no default and is kept; {"redis":
    // true} fails the second filter and is dropped; a default missing from the input has a null
    // second value and is dropped.
    Map<String, Couple<Boolean>> diff = ContainerUtil.diff(DEFAULT_EXTENSIONS, extensions);
    return StreamEx.of(diff.entrySet())
      .filter(entry -> entry.getValue().getSecond() != null)
      .filter(entry -> entry.getValue().getFirst() != null || !entry.getValue().getSecond())
      .toMap(Map.Entry::getKey, e -> e.getValue().getSecond());
  }

  @NotNull
  @NlsSafe
  public String getDefaultStubsPath() {
    // A stored null path reads back as an empty string.
    return StringUtil.notNullize(getState().getDefaultStubsPath());
  }

  public void setDefaultStubsPath(@NotNull String defaultStubsPath) {
    String previousDefaultStubsPath = getDefaultStubsPath();
    // An unchanged path is a no-op, so no listeners or roots events fire.
    if (!previousDefaultStubsPath.equals(defaultStubsPath)) {
      Set<VirtualFile> oldRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(myProject);
      // Gets the previous and new paths before the state is updated, then the state is set,
      // listeners are told synchronously, and the roots event fires last.
      PhpRuntimeLibraryRootsProvider.applyNewStubsPath(previousDefaultStubsPath, defaultStubsPath, myProject);
      getState().setDefaultStubsPath(defaultStubsPath);
      myProject.getMessageBus().<DefaultStubsPathListener>syncPublisher(DefaultStubsPathListener.TOPIC).pathChanged(
        previousDefaultStubsPath, defaultStubsPath);
      PhpRuntimeLibraryRootsProvider.firePhpRuntimeRootsChanged(myProject, oldRoots);
    }
  }

  @NotNull
  @NlsSafe
  public String getDocumentRootPath() {
    return StringUtil.notNullize(getState().getDocumentRootPath());
  }

  /**
   * Returns null for an empty path. In a non-default project, a relative path is joined to the
   * base directory and canonicalised, so "../web" under "/home/p" becomes "/home/web". Absolute
   * paths are returned unchanged, and so are relative paths when there is no base directory.
   */
  public String getResolvedDocumentRootPath() {
    String path = getDocumentRootPath();
    if (StringUtil.isEmpty(path)) return null;
    if (!myProject.isDefault() && !FileUtil.isAbsolute(path)) {
      final VirtualFile baseDir = myProject.getBaseDir();
      if (baseDir == null) return path;

      path = FileUtil.toSystemIndependentName(path);
      return FileUtil.toCanonicalPath(baseDir.getPath() + "/" + path);
    }
    return path;
  }

  public void setDocumentRootPath(@NotNull String documentRootPath) {
    String previousDocumentRoot = getDocumentRootPath();
    // Empty input is stored as null and reads back as "", so clearing an already empty root does
    // nothing.
    if (!previousDocumentRoot.equals(documentRootPath)) {
      getState().setDocumentRootPath(documentRootPath);
      // makeRootsChange must run inside a write action; an empty runnable with NO_RESCAN_NEEDED
      // only announces the change without triggering a rescan.
      ApplicationManager.getApplication().runWriteAction(() -> ProjectRootManagerEx.getInstanceEx(myProject)
        .makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.NO_RESCAN_NEEDED));
    }
  }


  public interface DefaultStubsPathListener {
    /**
     * BroadcastDirection.NONE keeps the message on the project bus where it is published, without
     * passing it to parent or child buses.
     */
    Topic<DefaultStubsPathListener> TOPIC = new Topic<>(DefaultStubsPathListener.class, Topic.BroadcastDirection.NONE);

    void pathChanged(String oldPath, String newPath);
  }

  /**
   * Serialised through its annotated getters: extensions become extension elements with name and
   * enabled attributes inside an extensions tag, and the two paths become attributes.
   */
  public static final class State {
    private Map<String, Boolean> myExtensions = new HashMap<>();
    private String myDefaultStubsPath;
    private String myDocumentRoot;

    @Tag("extensions")
    @MapAnnotation(surroundWithTag = false, surroundValueWithTag = false, surroundKeyWithTag = false,
      entryTagName = "extension", keyAttributeName = "name", valueAttributeName = "enabled")
    @NotNull
    public Map<String, Boolean> getExtensions() {
      return myExtensions;
    }

    public void setExtensions(@NotNull Map<String, Boolean> extensions) {
      // Stores the given map reference as is.
      myExtensions = extensions;
    }

    @Attribute("default_stubs_path")
    @Nullable
    public String getDefaultStubsPath() {
      return myDefaultStubsPath;
    }

    public void setDefaultStubsPath(@Nullable String value) {
      // Empty strings become null so the attribute is left out of the XML.
      myDefaultStubsPath = StringUtil.nullize(value);
    }

    @Attribute("document_root_path")
    @Nullable
    public String getDocumentRootPath() {
      return myDocumentRoot;
    }

    public void setDocumentRootPath(@Nullable String value) {
      myDocumentRoot = StringUtil.nullize(value);
    }
  }
}
