// Stand-in for the platform's BuiltInWebBrowserUrlProvider: the URL on the built-in web server under which a project file
// of the provider's language is opened in a browser (registered under com.intellij.webBrowserUrlProvider).
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.BuiltInServerManager;

public abstract class BuiltInWebBrowserUrlProvider {
  public static final ExtensionPointName<BuiltInWebBrowserUrlProvider> EP_NAME = ExtensionPointName.create("com.intellij.webBrowserUrlProvider");

  /** Whether the file is one this provider opens on the built-in web server. */
  public abstract boolean isFileOfMyLanguage(@NotNull PsiFile psiFile);

  /** The file's URL on the built-in web server (/project name/path in the project); null for another language's file or one outside the project. */
  public @Nullable Url getUrl(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    Project project = psiFile.getProject();
    VirtualFile root = project.getBasePath() == null ? null : file == null ? null : file.getFileSystem().findFileByPath(project.getBasePath());
    String path = root == null ? null : VfsUtilCore.getRelativePath(file, root, '/');
    if (path == null || !isFileOfMyLanguage(psiFile)) return null;
    try {
      URI uri = new URI("http", null, "localhost", BuiltInServerManager.getInstance().getPort(), "/" + project.getName() + "/" + path, null, null);
      return Urls.parseEncoded(uri.toASCIIString());
    }
    catch (URISyntaxException e) {
      return null;
    }
  }
}
