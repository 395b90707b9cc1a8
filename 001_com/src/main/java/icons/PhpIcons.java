/*
 * Holds the plugin's icons as static constants, all loaded eagerly when the class is first
 * initialized. Each icon is loaded through IconManager with this class's loader, a per-icon cache
 * key and flags passed through unchanged. Icons with two paths also supply a variant under
 * icons/expui, while the rest give a single path. Callers read the fields directly, and the class
 * is never instantiated.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpIcons {
  /**
   * Single-path loader for icons that have no expui variant; the cache key and flags go to
   * IconManager as given.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PhpIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * The parameter order differs from the IconManager call: expUIPath comes first here but is
   * passed second, after path, so callers list the expui file first.
   */
  private static @NotNull Icon load(@NotNull String expUIPath, @NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, PhpIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Every cache key is used as given, so adding an icon means supplying its own key and flags
   * alongside the resource path.
   */
  public static final @NotNull Icon Add_to_skip_list2 = load("icons/Add_to_skip_list2.svg", -1132525678, 2);
  public static final @NotNull Icon Attribute = load("icons/attribute.svg", 1171098578, 2);
  public static final @NotNull Icon AttributeClass = load("icons/attributeClass.svg", -529119906, 2);
  /**
   * Two-path entries name the expui file first and the classic file second, matching the overload
   * above.
   */
  public static final @NotNull Icon ClassReadOnly = load("icons/expui/classReadOnly.svg", "icons/classReadOnly.svg", 1670526079, 0);
  public static final @NotNull Icon Composer = load("icons/composer.svg", -247799533, 0);
  public static final @NotNull Icon Constructor = load("icons/constructor.svg", 1056950514, 1);
  public static final @NotNull Icon Debug_listen_off = load("icons/expui/debugListenOff.svg", "icons/debug_listen_off.svg", 1717660764, 2);
  public static final @NotNull Icon Debug_listen_on = load("icons/expui/debugListenOn.svg", "icons/debug_listen_on.svg", 891977228, 2);
  public static final @NotNull Icon Debug_show_addresses = load("icons/debug_show_addresses.svg", 1162944261, 0);
  public static final @NotNull Icon HttpRequestsFiletype = load("icons/expui/httpRequestsFiletype.svg", "icons/httpRequestsFiletype.svg", 2055774508, 2);
  public static final @NotNull Icon InterfaceAttribute = load("icons/InterfaceAttribute.svg", 1642816906, 7);
  public static final @NotNull Icon LocalHHVM_interpreter = load("icons/localHHVM_interpreter.svg", 1697135722, 0);
  public static final @NotNull Icon LocalPHP_interpreter = load("icons/localPHP_interpreter.svg", 842475324, 0);
  public static final @NotNull Icon Metadata = load("icons/expui/metadata@14x14.svg", "icons/metadata.svg", 1367612794, 2);
  public static final @NotNull Icon PhpFunction = load("icons/php-function.svg", 2013432329, 0);
  /**
   * The deprecated Php_icon below is the same instance as this field, not a separately loaded
   * icon.
   */
  public static final @NotNull Icon PhpIcon = load("icons/expui/php.svg", "icons/php-icon.svg", 1689423293, 0);
  /** @deprecated Use {@link #PhpIcon} instead. */ @Deprecated public static final @NotNull Icon Php_icon = PhpIcon;
  public static final @NotNull Icon PhpLocal = load("icons/expui/phpLocal.svg", "icons/php-local.svg", 232284546, 0);
  public static final @NotNull Icon PhpRemote = load("icons/expui/phpRemote.svg", "icons/php-remote.svg", 425344074, 2);
  public static final @NotNull Icon PhpProject = load("icons/phpProject.svg", 1091530908, 0);
  public static final @NotNull Icon PhpRuntime = load("icons/phpRuntime.svg", 1107616626, 0);
  public static final @NotNull Icon Phpunit = load("icons/expui/phpUnit.svg", "icons/phpunit.svg", 322181950, 0);
  public static final @NotNull Icon PropertyReadOnly = load("icons/expui/propertyReadOnly.svg", "icons/propertyReadOnly.svg", -951814025, 0);
  public static final @NotNull Icon Run_http_request = load("icons/expui/runHttpRequest.svg", "icons/run_http_request.svg", -1530886366, 0);
  public static final @NotNull Icon Run_remote_debug = load("icons/expui/runRemoteDebug.svg", "icons/run_remote_debug.svg", 153972234, 2);
  public static final @NotNull Icon Run_web_app = load("icons/expui/runWebApp.svg", "icons/run_web_app.svg", -579341442, 0);
  public static final @NotNull Icon RunParatest = load("icons/expui/runParatest.svg", "icons/runParatest.svg", 1617680901, 2);
  public static final @NotNull Icon SmartyFileIcon = load("icons/smartyFileIcon.svg", -688717073, 0);
  public static final @NotNull Icon TemplateParameter = load("icons/expui/templateParameter.svg", "icons/templateParameter.svg", -1676448782, 2);
  public static final @NotNull Icon Trait = load("icons/expui/trait.svg", "icons/trait.svg", -2076956738, 0);
  /**
   * The field names mix naming styles, and callers refer to them exactly as written, so renaming
   * one breaks its users.
   */
  public static final @NotNull Icon Xdebug_logo = load("icons/xdebug_logo.svg", -1201529993, 0);
}
