// Stand-in for the platform's icon set: each icon is the plain one the IconManager loads for its path.
package com.intellij.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class AllIcons {
  /**
   * Each icon is loaded with a cache key and flags of 0, unlike the platform's AllIcons, which
   * passes its own cache key for each icon (and flags where an icon needs them) to
   * loadRasterizedIcon.
   */
  private static Icon load(String path) {
    return IconManager.getInstance().loadRasterizedIcon(path, AllIcons.class.getClassLoader(), 0, 0);
  }

  public static final class General {
    public static final Icon Settings = load("general/settings.svg");
    public static final Icon GearPlain = load("general/gearPlain.svg");
    public static final Icon BalloonWarning12 = load("general/balloonWarning12.svg");
    public static final Icon Ellipsis = load("general/ellipsis.svg");
    public static final Icon InlineCopy = load("general/inlineCopy.svg");
    public static final Icon InlineCopyHover = load("general/inlineCopyHover.svg");
    public static final Icon BalloonError = load("general/balloonError.svg");
    public static final Icon BalloonInformation = load("general/balloonInformation.svg");
    public static final Icon BalloonWarning = load("general/balloonWarning.svg");
    public static final Icon InspectionsOK = load("general/inspectionsOK.svg");
    public static final Icon SuccessLogin = load("general/successLogin.svg");
    public static final Icon NotificationWarning = load("general/notificationWarning.svg");
    public static final Icon ArrowDown = load("general/arrowDown.svg");
    public static final Icon Add = load("general/add.svg");
    public static final Icon Remove = load("general/remove.svg");
    public static final Icon InheritedMethod = load("general/inheritedMethod.svg");
    public static final Icon OverridingMethod = load("general/overridingMethod.svg");
    public static final Icon ImplementingMethod = load("general/implementingMethod.svg");
  }

  public static final class Ide {
    public static final Icon External_link_arrow = load("ide/external_link_arrow.svg");
  }

  public static final class Actions {
    public static final Icon Pause = load("actions/pause.svg");
    public static final Icon Checked = load("actions/checked.svg");
    public static final Icon Refresh = load("actions/refresh.svg");
    public static final Icon StopWatch = load("actions/stopWatch.svg");
    public static final Icon Back = load("actions/back.svg");
    public static final Icon Cancel = load("actions/cancel.svg");
  }

  public static final class Debugger {
    public static final Icon Db_array = load("debugger/db_array.svg");
    public static final Icon Db_primitive = load("debugger/db_primitive.svg");
    public static final Icon Value = load("debugger/value.svg");
    public static final Icon Db_method_breakpoint = load("debugger/db_method_breakpoint.svg");
    public static final Icon Db_disabled_method_breakpoint = load("debugger/db_disabled_method_breakpoint.svg");
    public static final Icon Db_no_suspend_method_breakpoint = load("debugger/db_no_suspend_method_breakpoint.svg");
    public static final Icon Db_muted_method_breakpoint = load("debugger/db_muted_method_breakpoint.svg");
    public static final Icon Db_muted_disabled_method_breakpoint = load("debugger/db_muted_disabled_method_breakpoint.svg");
    public static final Icon Db_dep_method_breakpoint = load("debugger/db_dep_method_breakpoint.svg");
    public static final Icon Db_exception_breakpoint = load("debugger/db_exception_breakpoint.svg");
    public static final Icon Db_disabled_exception_breakpoint = load("debugger/db_disabled_exception_breakpoint.svg");
    public static final Icon WatchLastReturnValue = load("debugger/watchLastReturnValue.svg");
  }

  public static final class FileTypes {
    public static final Icon AddAny = load("fileTypes/addAny.svg");
    public static final Icon Xml = load("fileTypes/xml.svg");
  }

  public static final class Gutter {
    public static final Icon ImplementedMethod = load("gutter/implementedMethod.svg");
    public static final Icon ImplementingMethod = load("gutter/implementingMethod.svg");
    public static final Icon OverridenMethod = load("gutter/overridenMethod.svg");
    public static final Icon OverridingMethod = load("gutter/overridingMethod.svg");
    public static final Icon RecursiveMethod = load("gutter/recursiveMethod.svg");
  }

  public static final class Nodes {
    public static final Icon PpLibFolder = load("nodes/ppLibFolder.svg");
    public static final Icon UpLevel = load("nodes/upLevel.svg");
    public static final Icon Lambda = load("nodes/lambda.svg");
    public static final Icon AbstractException = load("nodes/abstractException.svg");
    public static final Icon AbstractMethod = load("nodes/abstractMethod.svg");
    public static final Icon Alias = load("nodes/alias.svg");
    public static final Icon Constant = load("nodes/constant.svg");
    public static final Icon Gvariable = load("nodes/gvariable.svg");
    public static final Icon IdeaProject = load("nodes/ideaProject.svg");
  }

  public static final class Process {
    public static final Icon Step_passive = load("process/step_passive.svg");
  }

  public static final class RunConfigurations {
    public static final Icon ShowIgnored = load("runConfigurations/showIgnored.svg");
    public static final class TestState {
      public static final Icon Run = load("runConfigurations/testState/run.svg");
      public static final Icon Run_run = load("runConfigurations/testState/run_run.svg");
      public static final Icon Green2 = load("runConfigurations/testState/green2.svg");
      public static final Icon Red2 = load("runConfigurations/testState/red2.svg");
    }

    public static final Icon TestMark = load("runConfigurations/testMark.svg");
    public static final Icon TestPassed = load("runConfigurations/testPassed.svg");
  }

  public static final class Modules {
    public static final Icon AddExcludedRoot = load("modules/addExcludedRoot.svg");
    public static final Icon ExcludeRoot = load("modules/excludeRoot.svg");
  }

  public static final class ToolbarDecorator {
    public static final Icon AddFolder = load("toolbarDecorator/addFolder.svg");
    public static final Icon Import = load("toolbarDecorator/import.svg");
  }

  public static final class Toolwindows {
    public static final Icon WebToolWindow = load("toolwindows/web.svg");
    public static final Icon ToolWindowProject = load("toolwindows/toolWindowProject.svg");
    public static final Icon ToolWindowRun = load("toolwindows/toolWindowRun.svg");
  }

  public static final class Language {
    public static final Icon Php = load("language/php.svg");
  }
}
