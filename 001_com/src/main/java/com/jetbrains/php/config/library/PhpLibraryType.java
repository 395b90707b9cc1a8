/*
 * Declares the library type for libraries of kind "php", which carry no custom properties. It
 * offers no create action, no creation dialog, no properties editor and no icon, and it accepts
 * only modules where web features are available.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.DummyLibraryProperties;
import com.intellij.openapi.roots.libraries.LibraryType;
import com.intellij.openapi.roots.libraries.NewLibraryConfiguration;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.openapi.roots.libraries.ui.LibraryEditorComponent;
import com.intellij.openapi.roots.libraries.ui.LibraryPropertiesEditor;
import com.intellij.openapi.roots.ui.configuration.FacetsProvider;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLibraryType extends LibraryType<DummyLibraryProperties> {
  /**
   * A persistent kind with the id "php"; each library of this kind gets the shared
   * DummyLibraryProperties instance.
   */
  public static final PersistentLibraryKind<DummyLibraryProperties> LIBRARY_KIND = new PersistentLibraryKind<>("php") {
    @Override
    public @NotNull DummyLibraryProperties createDefaultProperties() {
      return DummyLibraryProperties.INSTANCE;
    }
  };

  private PhpLibraryType() {
    // Binds this type to LIBRARY_KIND, so libraries stored with kind "php" resolve to it.
    super(LIBRARY_KIND);
  }

  @Override
  public @Nullable String getCreateActionName() {
    // A null name gives this type no create-library action.
    return null;
  }

  @Override
  public @Nullable NewLibraryConfiguration createNewLibrary(@NotNull JComponent parentComponent, @Nullable VirtualFile contextDirectory,
                                                            @NotNull Project project) {
    // There is no new-library flow either: the null configuration means nothing gets created.
    return null;
  }

  @Override
  public @Nullable LibraryPropertiesEditor createPropertiesEditor(@NotNull LibraryEditorComponent<DummyLibraryProperties> editorComponent) {
    return null;
  }

  @Override
  public boolean isSuitableModule(@NotNull Module module, @NotNull FacetsProvider facetsProvider) {
    // Suitability depends only on the module and ignores facets: any module where web features are
    // available qualifies.
    return ModuleTypeWithWebFeatures.isAvailable(module);
  }

  @Override
  public @Nullable Icon getIcon(@Nullable DummyLibraryProperties properties) {
    return null;
  }
}
