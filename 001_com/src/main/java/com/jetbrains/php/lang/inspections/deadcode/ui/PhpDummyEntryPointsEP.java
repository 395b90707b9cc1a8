/*
 * Supplies a stub inspection extension for the entry points toolbar button: the constructor fills
 * in the presentation class, the display name and empty class and short names, and binds a plugin
 * descriptor, while instantiateTool hands out the placeholder tool.
 */
package com.jetbrains.php.lang.inspections.deadcode.ui;

import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.extensions.DefaultPluginDescriptor;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A stub extension point to display the Entry Points toolbar button, backed by the "fake" PhpDummyEntryPointsTool.
 */
public final class PhpDummyEntryPointsEP extends InspectionEP {
  public PhpDummyEntryPointsEP() {
    presentation = PhpEntryPointsPresentation.class.getName();
    displayName = getUnusedSymbolEntryPoints();
    // These stay empty because instantiateTool below creates the tool directly rather than through
    // a class name.
    implementationClass = "";
    shortName = "";

    // When the class was loaded by a plugin-aware loader its own plugin descriptor is reused;
    // otherwise a default descriptor with id "php" and this same loader is built.
    ClassLoader classLoader = PhpDummyEntryPointsEP.class.getClassLoader();
    setPluginDescriptor(classLoader instanceof PluginAwareClassLoader
                        ? ((PluginAwareClassLoader)classLoader).getPluginDescriptor()
                        : (PluginDescriptor)new DefaultPluginDescriptor(PluginId.getId("php"), classLoader));
  }

  @Override
  public @NotNull InspectionProfileEntry instantiateTool() {
    return new PhpDummyEntryPointsTool();
  }

  @Nls
  public static String getUnusedSymbolEntryPoints() {
    // The display name comes from the shared analysis bundle key rather than a PHP-specific one.
    return AnalysisBundle.message("inspection.dead.code.entry.points.display.name");
  }
}
