/*
 * Supplies the shared look of include-path entries: theme-dependent colors for included and
 * excluded paths, icons with localized tooltips, and the text shown for a path.
 */
package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor
import com.intellij.ui.icons.IconWrapperWithToolTip
import com.intellij.util.ui.StartupUiUtil
import com.jetbrains.php.PhpBundle
import java.nio.file.Path

internal val includeColor: JBColor = JBColor.lazy {
    // The theme is checked when the color is resolved, so dark themes get plain green and light
    // themes the darker shade.
    if (StartupUiUtil.isDarkTheme()) JBColor.GREEN
    else JBColor.GREEN.darker()
}

internal val excludeColor: JBColor = JBColor.lazy {
    if (StartupUiUtil.isDarkTheme()) JBColor.ORANGE
    else JBColor.ORANGE.darker()
}

/**
 * Tooltip text comes from a lambda, so the bundle message is read when the tooltip is needed.
 */
internal val excludeIconWithTooltip: IconWrapperWithToolTip =
    IconWrapperWithToolTip(AllIcons.Modules.ExcludeRoot) { PhpBundle.message("php.include.path.excluded.file.description") }
internal val includeIconWithTooltip: IconWrapperWithToolTip =
    IconWrapperWithToolTip(AllIcons.Toolwindows.ToolWindowProject) { PhpBundle.message("php.include.path.library.file.description") }

internal fun pathString(path: Path) = path.toString()
