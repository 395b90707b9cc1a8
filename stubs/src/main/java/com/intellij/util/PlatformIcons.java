// Stand-in for the platform's PlatformIcons constants: icons the platform names for common things.
package com.intellij.util;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public interface PlatformIcons {
  Icon EXCEPTION_CLASS_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/exceptionClass.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon PUBLIC_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/c_public.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon ANONYMOUS_CLASS_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/anonymousClass.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon UP_DOWN_ARROWS = IconManager.getInstance().loadRasterizedIcon("ide/upDown.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon FOLDER_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/folder.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon MODULES_SOURCE_FOLDERS_ICON = IconManager.getInstance().loadRasterizedIcon("modules/sourceRoot.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon MODULES_TEST_SOURCE_FOLDER = IconManager.getInstance().loadRasterizedIcon("modules/testRoot.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon ENUM_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/enum.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon COPY_ICON = IconManager.getInstance().loadRasterizedIcon("actions/copy.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon XML_TAG_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/tag.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon WARNING_INTRODUCTION_ICON = IconManager.getInstance().loadRasterizedIcon("general/warning.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon EXCLUDED_FROM_COMPILE_ICON = IconManager.getInstance().loadRasterizedIcon("nodes/excludedFromCompile.svg", PlatformIcons.class.getClassLoader(), 0, 0);
  Icon SYNCHRONIZE_ICON = IconManager.getInstance().loadRasterizedIcon("actions/refresh.svg", PlatformIcons.class.getClassLoader(), 0, 0);
}
