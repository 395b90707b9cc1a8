package com.jetbrains.php.config.library;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.Attribute;

import java.net.URL;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A library root a plug-in declares: either a {@code path} in the plug-in's resources (a folder of stubs), or an
 * {@code implementationClass} that is a {@link PhpLibraryRootProvider}; {@code runtime} roots hold the PHP runtime's
 * extension modules.
 */
public final class PhpLibraryRoot {
  /**
   * Plug-ins declare their library roots under this extension point.
   */
  public static final ExtensionPointName<PhpLibraryRoot> EP_NAME = ExtensionPointName.create("com.jetbrains.php.libraryRoot");

  @Attribute("path") public String path;
  @Attribute("runtime") public boolean runtime;
  @Attribute("implementationClass") public String implementationClass;

  /**
   * Until setPluginDescriptor is called this is null, and resources and classes are loaded through
   * this class's own loader.
   */
  private PluginDescriptor myPluginDescriptor;
  private PhpLibraryRootProvider myProvider;

  public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
    myPluginDescriptor = pluginDescriptor;
  }

  private ClassLoader getLoader() {
    return myPluginDescriptor != null ? myPluginDescriptor.getPluginClassLoader() : PhpLibraryRoot.class.getClassLoader();
  }

  /** The folder the declared path names in the plug-in's resources, if it is there. */
  public @NotNull Stream<VirtualFile> getPathBasedLibraryRoots() {
    if (path == null) return Stream.empty();
    // ClassLoader.getResource takes names without a leading slash, so "/stubs" is looked up as
    // "stubs".
    URL url = getLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
    // The stream is empty when the resource is missing or has no virtual file.
    return url == null ? Stream.empty() : Stream.of(VfsUtil.findFileByURL(url)).filter(Objects::nonNull);
  }

  /** The declared provider (created once), or one giving the path-based roots, runtime as declared. */
  public synchronized @NotNull PhpLibraryRootProvider getProvider() {
    // The method is synchronized, so concurrent callers create and share one provider.
    if (myProvider == null) {
      if (implementationClass != null) {
        try {
          // The class must have a no-argument constructor and is loaded through the plug-in's
          // class loader.
          myProvider = (PhpLibraryRootProvider)Class.forName(implementationClass, true, getLoader()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
          // myProvider stays null after a failure, so the next call tries again.
          throw new IllegalStateException("Cannot create library root provider " + implementationClass, e);
        }
      }
      else {
        // This provider reads path and runtime on every call and ignores the project.
        myProvider = new PhpLibraryRootProvider() {
          @Override
          public @NotNull Stream<VirtualFile> getLibraryRoots(@NotNull Project project) {
            return getPathBasedLibraryRoots();
          }

          @Override
          public boolean isRuntime() {
            return runtime;
          }
        };
      }
    }
    return myProvider;
  }
}
