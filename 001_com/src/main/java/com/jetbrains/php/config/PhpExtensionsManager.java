/*
 * Sorts PHP extensions into categories and priorities, and maps a PHP named element to an
 * extension name: the name of the runtime library root directory that contains the element's file.
 * Two static multimaps, filled once at class initialization, list extension names per category,
 * split by priority. A set copied from the high-priority map answers priority lookups. getPriority
 * and getUsageStatistics both start from getExtensionName, whose result is cached per element.
 * Usage statistics load lazily into a shared static map under the class lock. One private instance
 * is handed out through two accessors, each typed by one of the two interfaces it implements.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtensionsManager implements PhpExtensionStatisticsManager, PhpExtensionsHolder {

  /**
   * Private so that INSTANCE stays the only object; it holds no state of its own, since every
   * table it reads is static.
   */
  private PhpExtensionsManager() {
  }

  @Nullable
  @Override
  public Priority getPriority(@NotNull final PhpNamedElement namedElement) {
    // Null means the element's file lies under no runtime library root, or has no file at all;
    // that null is passed straight on to the caller.
    final String nsName = getExtensionName(namedElement);
    if (nsName == null) return null;
    // Any name missing from the high-priority set is LOW, even a root name listed nowhere. For
    // example, a root named "curl" gives HIGH, "zip" gives LOW, and an unlisted "foo" also gives
    // LOW.
    return HIGH_PRIORITY_EXTENSIONS_VALUES.contains(nsName) ? Priority.HIGH : Priority.LOW;
  }

  @Nullable
  @Override
  public PhpExtensionUsageStatistics getUsageStatistics(@NotNull PhpNamedElement namedElement) {
    // Uses the same name lookup as getPriority, so an element outside every runtime root yields
    // null before the statistics are ever loaded.
    final String nsName = getExtensionName(namedElement);
    if (nsName == null) return null;
    // The map lookup also yields null when the statistics hold no entry for this extension name.
    return getExtensionStatistics().get(nsName);
  }

  /**
   * Synchronized on the class, so concurrent first callers trigger only one load. Every later call
   * returns the same map without reloading it.
   */
  private static synchronized @NotNull Map<String, PhpExtensionUsageStatistics> getExtensionStatistics() {
    if (ourExtensionsStatistics == null) {
      ourExtensionsStatistics = PhpExtensionUsageStatistics.loadStatistics();
    }
    return ourExtensionsStatistics;
  }

  @Override
  @NotNull
  public Collection<String> getAllExtensionsNames(@NotNull ExtensionCategory category) {
    // Merges the high and low names for one category. For CORE that is 14 high and 2 low, 16 names
    // in all. OTHERS is never filled in either map, so it gives an empty result.
    return ContainerUtil.union(EXTENSIONS_HIGH_PRIORITY.get(category), EXTENSIONS_LOW_PRIORITY.get(category));
  }

  /**
   * Created before the maps below are initialized; this is harmless because the constructor
   * touches none of them.
   */
  private static final PhpExtensionsManager INSTANCE = new PhpExtensionsManager();

  /**
   * Returns the same object as getStatisticsManagerInstance, only seen through a different
   * interface.
   */
  public static PhpExtensionsHolder getHolderInstance() {
    return INSTANCE;
  }

  public static PhpExtensionStatisticsManager getStatisticsManagerInstance() {
    return INSTANCE;
  }

  /**
   * The map a name is put into decides its priority: names in this map give HIGH in getPriority,
   * and names in the low-priority map fall through to LOW.
   */
  private static final MultiMap<ExtensionCategory, String> EXTENSIONS_HIGH_PRIORITY = new MultiMap<>();
  private static final MultiMap<ExtensionCategory, String> EXTENSIONS_LOW_PRIORITY = new MultiMap<>();

  static {
    // Runs at class initialization after the two maps above exist, since static initializers run
    // in textual order. Moving this block above their declarations would fail.
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "Core");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "date");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "regex");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "filter");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "hash");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.CORE, "Phar");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "pcre");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "Reflection");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "session");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "SPL");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "standard");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "superglobals");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "tokenizer");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "meta");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.CORE, "fpm");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.CORE, "random");

    // Bundled extensions, split between the two maps exactly as for the core group.
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "apache");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "bcmath");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "calendar");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "ctype");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "dba");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "exif");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "fileinfo");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "ftp");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "gd");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "iconv");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "intl");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "json");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "mbstring");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "pcntl");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "PDO");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "posix");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "shmop");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "sysvmsg");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "sysvsem");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "sysvshm");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "sockets");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "sqlite3");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.BUNDLED, "xmlrpc");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.BUNDLED, "zlib");

    // Externally linked extensions. A name moves between priorities by switching which map its
    // putValue targets.
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "aerospike");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "bz2");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "curl");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "dom");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "enchant");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "gettext");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "gmp");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "imap");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "ldap");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "libxml");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "mcrypt");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "mssql");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "mysql");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "mysqli");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "oci8");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "odbc");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "Zend OPcache");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "openssl");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pdo_ibm");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pdo_mysql");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pdo_pgsql");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pdo_sqlite");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pgsql");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "pspell");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "readline");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "recode");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "SimpleXML");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "snmp");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "soap");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "sodium");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "sybase");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "tidy");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "wddx");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "xml");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "xmlreader");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "xmlwriter");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "xsl");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.EXTERNAL, "zip");

    // PECL extensions. This is the last group filled; nothing is ever put under OTHERS.
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "apcu");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "ast");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "ds");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "cubrid");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "crypto");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "decimal");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "eio");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "event");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "expect");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "gearman");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "geoip");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "gmagick");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "http");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "ibm_db2");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "imagick");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "inotify");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "interbase");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "libevent");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "leveldb");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "LuaSandbox");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "lzf");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "mailparse");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "memcache");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "memcached");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "ming");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "mongo");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "mongodb");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "mosquitto");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "msgpack");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "mysql_xdevapi");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "ncurses");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "oauth");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "pam");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "Parle");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "parallel");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "pcov");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "pdflib");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "pthreads");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "pq");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "radius");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "rdkafka");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "rpminfo");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "simple_kafka_client");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "SplType");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "SQLite");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "sqlsrv");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "ssh2");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "solr");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "stats");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "stomp");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "svm");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "svn");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "swoole");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "sync");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "uopz");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "uploadprogress");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "uuid");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "uv");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "winbinder");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "wincache");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "xhprof");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "yaml");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "yaf");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "yar");
    EXTENSIONS_HIGH_PRIORITY.putValue(ExtensionCategory.PECL, "zookeeper");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "zstd");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "xdiff");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "xxtea");
    EXTENSIONS_LOW_PRIORITY.putValue(ExtensionCategory.PECL, "simdjson");
  }

  /**
   * Must stay below the static block, because it copies the high map's values at that point;
   * placed earlier, it would be empty and every extension would rate LOW. The HashSet merges names
   * across categories and gives fast contains checks.
   */
  private static final Collection<String> HIGH_PRIORITY_EXTENSIONS_VALUES = new HashSet<>(EXTENSIONS_HIGH_PRIORITY.values());


  /**
   * Stays null until the first getExtensionStatistics call. It is read and written only inside
   * that synchronized method.
   */
  private static Map<String, PhpExtensionUsageStatistics> ourExtensionsStatistics;

  /**
   * Grouping key for both priority maps. Each constant carries a display label that is separate
   * from its enum constant name.
   */
  public enum ExtensionCategory {
    CORE("Core"),
    BUNDLED("Bundled"),
    EXTERNAL("External"),
    PECL("PECL"),
    OTHERS("Others");


    /**
     * Label returned by getName, for example "Core" for CORE and "PECL" for PECL.
     */
    private final String myName;

    ExtensionCategory(@NotNull String name) {
      myName = name;
    }

    public @NotNull String getName() {
      return myName;
    }
  }

  /**
   * Package-private helper that the priority and statistics lookups share. The null checks run
   * before the cache, so elements with no containing file, or a file with no virtual file, are
   * never cached.
   */
  static @Nullable String getExtensionName(final @NotNull PhpNamedElement namedElement) {
    PsiFile file = namedElement.getContainingFile();
    if (file == null) return null;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    // Read outside the lambda so that the cached computation does not go back to the element for
    // it.
    final Project project = namedElement.getProject();

    // Cached on the element itself. The stored name is recomputed only after one of the trackers
    // gathered below reports a change.
    return CachedValuesManager.getCachedValue(namedElement, () -> {
      // The current set of runtime library roots for this project. An element is named only if its
      // file sits under one of them.
      final Set<VirtualFile> roots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(project);
      // Picks the first root in the set's iteration that contains the file, skipping null entries.
      // The false argument lets a root equal to the file itself match as well.
      VirtualFile container = ContainerUtil.find(roots, root -> root != null && VfsUtilCore.isAncestor(root, virtualFile, false));
      // Each root serves as its own modification tracker, alongside global VFS structure changes.
      // So the cached name goes stale when a root changes or files are moved, created or deleted
      // anywhere.
      final Set<ModificationTracker> trackers = ContainerUtil.<ModificationTracker>union(
        roots, Collections.singleton(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS));

      // A file outside every root caches a null name. That null drives the null results of
      // getPriority and getUsageStatistics.
      String containerName = container != null ? container.getName() : null;
      // Hands the name, project and tracker array to createCacheResult, which builds the value
      // that CachedValuesManager stores and checks against those trackers.
      return PhpRuntimeLibraryRootsProvider.createCacheResult(containerName, project, trackers.toArray());
    });
  }
}
