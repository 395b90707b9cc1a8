/*
 * Provides the icons used across the PHP support as shared constants. Most are taken directly from
 * the platform icon manager, AllIcons or the icons.PhpIcons set. Composite icons are built as a
 * LayeredIcon, with a base icon at layer 0 and one or more marks (final, static, test) at the
 * higher layers. Static field initializers and the static block run in textual order, so the three
 * icons set at their declarations exist before the static block reads them. Inside the block,
 * Java's definite-assignment rules force each base icon to be assigned before any composite reads
 * it. withAttribute reads INTERFACE and the attribute icons only after class initialization has
 * finished.
 */
package com.jetbrains.php;

import com.intellij.icons.AllIcons;
import com.intellij.ui.IconManager;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.PlatformIcons;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpIcons {

  private PhpIcons() {
  }

  //file
  public static final Icon PHP_FILE = icons.PhpIcons.PhpIcon;

  //class
  public static final Icon CLASS = IconManager.getInstance().getPlatformIcon(PlatformIcons.Class);
  public static final Icon ALIAS = AllIcons.Nodes.Alias;
  /**
   * Created as an empty two-layer icon here; its layers (class at 0, final mark at 1) are filled
   * only in the static block below.
   */
  public static final Icon FINAL_CLASS = new LayeredIcon(2);
  public static final Icon READONLY_CLASS = icons.PhpIcons.ClassReadOnly;
  public static final Icon INTERFACE_ATTRIBUTE = icons.PhpIcons.InterfaceAttribute;
  public static final Icon CLASS_ATTRIBUTE = icons.PhpIcons.AttributeClass;
  public static final Icon STATIC_CLASS;
  public static final Icon EXCEPTION;
  public static final Icon FINAL_EXCEPTION;
  public static final Icon ABSTRACT_EXCEPTION;
  public static final Icon INTERFACE;
  public static final Icon TRAIT;

  //variable
  public static final Icon VARIABLE;
  public static final Icon PARAMETER;

  //method
  public static final Icon METHOD;
  /**
   * Deprecated alias that holds the same Icon object as METHOD, which is assigned from it in the
   * static block.
   */
  @Deprecated(forRemoval = true)
  public static final Icon METHOD_ICON;
  public static final Icon FUNCTION;
  public static final Icon STATIC_METHOD;
  public static final Icon ABSTRACT_METHOD;
  /**
   * Declared as LayeredIcon rather than Icon, so the static block can call setIcon on these three
   * fields without a cast, unlike the Icon-typed composites.
   */
  public static final LayeredIcon ABSTRACT_STATIC_METHOD;
  public static final LayeredIcon FINAL_METHOD;
  public static final LayeredIcon FINAL_STATIC_METHOD;

  //field
  public static final Icon FIELD;
  public static final Icon STATIC_FIELD;
  public static final Icon READONLY_FIELD;
  public static final Icon CONSTANT;
  public static final Icon FINAL_CONSTANT;

  //other
  public static final Icon NAMESPACE;
  public static final Icon PUBLIC;
  /**
   * Deprecated alias that holds the same Icon object as PUBLIC.
   */
  @Deprecated(forRemoval = true)
  public static final Icon PUBLIC_ICON;
  public static final Icon PROTECTED;
  public static final Icon PRIVATE;
  public static final Icon OVERRIDES;
  public static final Icon IMPLEMENTS;
  public static final Icon OVERRIDEN;
  public static final Icon IMPLEMENTED;
  public static final Icon CONSTRUCTOR;
  public static final Icon INCLUDE;

  public static final Icon PROJECT_ICON;
  public static final Icon WAITING;

  public static final Icon PHP_LOCAL;
  public static final Icon PHP_REMOTE;
  public static final Icon LISTEN_DEBUG_ON;
  public static final Icon LISTEN_DEBUG_OFF;
  public static final Icon PHP_REMOTE_DEBUG;
  public static final Icon RUN_WEB_APP;
  public static final Icon RUN_PARA_TEST;
  public static final Icon RUN_HTTP_REQUEST;
  public static final Icon XDEBUG_LOGO;
  public static final Icon PROFILER_SNAPSHOT_FILE_TYPE;

  public static final Icon PHPUNIT;

  public static final Icon VALIDATION_FAILED;
  public static final Icon VALIDATION_OK;

  public static final Icon SHOW_VALUES_ADDRESSES;
  public static final Icon SHOW_EMPTY_SUPERGLOBALS;

  public static final Icon ADD_TO_SKIP_LIST;

  public static final Icon PHPUNIT_TEST_MARK;

  public static final Icon PHP_CONTROL_FLOW_VIEWER;
  public static final Icon REFRESH;

  public static final Icon PHP_TEST_FILE;
  public static final Icon PHP_TEST_METHOD;

  public static final Icon PHP_TEST_CLASS;
  public static final Icon ABSTRACT_TEST_CLASS;
  public static final Icon FINAL_TEST_CLASS;
  public static final Icon TEMPLATE_PARAMETER;

  public static final Icon PHPUNIT_CONFIGURATION_FILE;

  /**
   * Returns the given icon unchanged when the class has no attribute looked up by the fully
   * qualified name "\\Attribute". Otherwise the icon is replaced: only the exact INTERFACE
   * instance maps to INTERFACE_ATTRIBUTE, because the check is by reference. Any other icon, such
   * as CLASS, FINAL_CLASS or TRAIT, maps to CLASS_ATTRIBUTE. For example, a class marked with
   * #[Attribute] and passed CLASS yields CLASS_ATTRIBUTE.
   */
  public static Icon withAttribute(@NotNull PhpClass phpClass, @NotNull Icon icon) {
    return phpClass.getAttributes("\\Attribute").isEmpty() ? icon
                                                           : icon == INTERFACE ? INTERFACE_ATTRIBUTE : CLASS_ATTRIBUTE;
  }

  static {
    //class
    ((LayeredIcon)FINAL_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon)FINAL_CLASS).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);


    // Same pattern as FINAL_CLASS: the plain class icon at layer 0 with the static mark stacked at
    // layer 1.
    STATIC_CLASS = new LayeredIcon(2);
    ((LayeredIcon)STATIC_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon)STATIC_CLASS).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);

    EXCEPTION = com.intellij.util.PlatformIcons.EXCEPTION_CLASS_ICON;
    // Created before its layers are set; the base layer reads EXCEPTION, which must already be
    // assigned on the line above.
    FINAL_EXCEPTION = new LayeredIcon(2);
    ABSTRACT_EXCEPTION = AllIcons.Nodes.AbstractException;
    ((LayeredIcon)FINAL_EXCEPTION).setIcon(EXCEPTION, 0);
    ((LayeredIcon)FINAL_EXCEPTION).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);

    INTERFACE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Interface);
    TRAIT = icons.PhpIcons.Trait;

    //variable
    VARIABLE = AllIcons.Nodes.Gvariable;
    PARAMETER = IconManager.getInstance().getPlatformIcon(PlatformIcons.Parameter);

    //method

    METHOD_ICON = IconManager.getInstance().getPlatformIcon(PlatformIcons.Method);
    // METHOD and METHOD_ICON end up as the same object, and METHOD_ICON has to be assigned first
    // because it is read here.
    METHOD = METHOD_ICON;
    FUNCTION = icons.PhpIcons.PhpFunction;
    // The plain method icon at layer 0 with the static mark at layer 1; the same construction is
    // used for FINAL_METHOD.
    STATIC_METHOD = new LayeredIcon(2);
    ((LayeredIcon)STATIC_METHOD).setIcon(METHOD_ICON, 0);
    ((LayeredIcon)STATIC_METHOD).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
    ABSTRACT_METHOD = AllIcons.Nodes.AbstractMethod;
    // Unlike STATIC_METHOD, its base layer is the abstract-method icon, so ABSTRACT_METHOD must be
    // assigned first.
    ABSTRACT_STATIC_METHOD = new LayeredIcon(2);
    ABSTRACT_STATIC_METHOD.setIcon(ABSTRACT_METHOD, 0);
    ABSTRACT_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
    FINAL_METHOD = new LayeredIcon(2);
    FINAL_METHOD.setIcon(METHOD_ICON, 0);
    FINAL_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
    // Three layers rather than two: the method icon at 0, the final mark at 1 and the static mark
    // at 2, so both marks are stacked on one base.
    FINAL_STATIC_METHOD = new LayeredIcon(3);
    FINAL_STATIC_METHOD.setIcon(METHOD_ICON, 0);
    FINAL_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
    FINAL_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 2);

    //field
    FIELD = IconManager.getInstance().getPlatformIcon(PlatformIcons.Property);
    // Created here, but its layers (FIELD at 0, static mark at 1) are set only after NAMESPACE is
    // assigned; FIELD is already set when they are.
    STATIC_FIELD = new LayeredIcon(2);
    READONLY_FIELD = icons.PhpIcons.PropertyReadOnly;
    CONSTANT = AllIcons.Nodes.Constant;
    // The constant icon at layer 0 with the final mark at layer 1, filled immediately after
    // creation.
    FINAL_CONSTANT = new LayeredIcon(2);
    ((LayeredIcon)FINAL_CONSTANT).setIcon(CONSTANT, 0);
    ((LayeredIcon)FINAL_CONSTANT).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
    NAMESPACE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Package);
    ((LayeredIcon)STATIC_FIELD).setIcon(FIELD, 0);
    ((LayeredIcon)STATIC_FIELD).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);

    //other
    PUBLIC = com.intellij.util.PlatformIcons.PUBLIC_ICON;
    // Keeps the deprecated alias pointing at the same object as PUBLIC.
    PUBLIC_ICON = PUBLIC;
    PROTECTED = IconManager.getInstance().getPlatformIcon(PlatformIcons.Protected);
    PRIVATE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Private);
    OVERRIDES = AllIcons.Gutter.OverridingMethod;
    IMPLEMENTS = AllIcons.Gutter.ImplementingMethod;
    OVERRIDEN = AllIcons.Gutter.OverridenMethod;
    IMPLEMENTED = AllIcons.Gutter.ImplementedMethod;
    CONSTRUCTOR = icons.PhpIcons.Constructor;

    INCLUDE = AllIcons.FileTypes.AddAny;
    PROJECT_ICON = AllIcons.Nodes.IdeaProject;
    WAITING = AllIcons.Process.Step_passive;

    PHP_LOCAL = icons.PhpIcons.PhpLocal;
    PHP_REMOTE = icons.PhpIcons.PhpRemote;
    LISTEN_DEBUG_ON = icons.PhpIcons.Debug_listen_on;
    LISTEN_DEBUG_OFF = icons.PhpIcons.Debug_listen_off;
    PHP_REMOTE_DEBUG = icons.PhpIcons.Run_remote_debug;
    RUN_WEB_APP = icons.PhpIcons.Run_web_app;
    RUN_PARA_TEST = icons.PhpIcons.RunParatest;
    RUN_HTTP_REQUEST = icons.PhpIcons.Run_http_request;
    XDEBUG_LOGO = icons.PhpIcons.Xdebug_logo;
    PROFILER_SNAPSHOT_FILE_TYPE = AllIcons.Actions.StopWatch;
    PHPUNIT = icons.PhpIcons.Phpunit;

    VALIDATION_FAILED = AllIcons.General.BalloonError;
    VALIDATION_OK = AllIcons.RunConfigurations.TestPassed;

    SHOW_VALUES_ADDRESSES = icons.PhpIcons.Debug_show_addresses;
    // Variables Panel
    SHOW_EMPTY_SUPERGLOBALS = AllIcons.Debugger.Db_array;

    ADD_TO_SKIP_LIST = icons.PhpIcons.Add_to_skip_list2;

    PHPUNIT_TEST_MARK = AllIcons.RunConfigurations.TestMark;

    // Reuses the PHP file icon, so this field and PHP_FILE refer to the same icon.
    PHP_CONTROL_FLOW_VIEWER = icons.PhpIcons.PhpIcon;

    REFRESH = AllIcons.Actions.Refresh;

    TEMPLATE_PARAMETER = icons.PhpIcons.TemplateParameter;

    // Built with a supplier of the layer array, holding the PHP file icon with the test mark over
    // it; both fields it reads are assigned above.
    PHP_TEST_FILE = LayeredIcon.layeredIcon(() -> new Icon[] {PHP_FILE, PHPUNIT_TEST_MARK});

    PHP_TEST_METHOD = LayeredIcon.layeredIcon(() -> new Icon[] {METHOD, PHPUNIT_TEST_MARK});

    PHP_TEST_CLASS = LayeredIcon.layeredIcon(() -> new Icon[] {CLASS, PHPUNIT_TEST_MARK});
    // Nests one layered icon inside another, placing the final mark over PHP_TEST_CLASS, which
    // must therefore be assigned on the previous line.
    FINAL_TEST_CLASS = LayeredIcon.layeredIcon(() -> new Icon[] {PHP_TEST_CLASS, IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark)});
    // Uses the platform abstract-class icon as its base rather than CLASS, with the test mark on
    // top.
    ABSTRACT_TEST_CLASS =
      LayeredIcon.layeredIcon(() -> new Icon[] {IconManager.getInstance().getPlatformIcon(PlatformIcons.AbstractClass), PHPUNIT_TEST_MARK});

    // The XML file-type icon with the test mark, used for PHPUnit configuration files.
    PHPUNIT_CONFIGURATION_FILE = LayeredIcon.layeredIcon(() -> new Icon[] {AllIcons.FileTypes.Xml, PHPUNIT_TEST_MARK});
  }
}
