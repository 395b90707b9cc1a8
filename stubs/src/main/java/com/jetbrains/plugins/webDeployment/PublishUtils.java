// Stand-in for the Deployment plug-in's PublishUtils: error texts, a server connection test and URL checks, over commons-vfs.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.Deployable;
import java.net.URI;
import java.net.URISyntaxException;
import javax.swing.JComponent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PublishUtils {
  private PublishUtils() {
  }

  /** The throwable's message (its class name when it has none); with full, the messages of its causes follow. */
  @NotNull
  public static String getMessage(@NotNull Throwable throwable, boolean full) {
    StringBuilder text = new StringBuilder();
    for (Throwable t = throwable; t != null; t = full && t.getCause() != t ? t.getCause() : null) {
      if (text.length() > 0) text.append(": ");
      text.append(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }
    return text.toString();
  }

  /** Opens the deployable's root folder; throws when it cannot be reached or is not there. */
  public static void testConnection(@NotNull Deployable deployable, @Nullable JComponent parent, @NotNull String title, boolean showSuccess)
    throws FileSystemException {
    FileObject root = VFS.getManager().resolveFile(deployable.getRootUrl());
    if (!root.exists()) {
      throw new FileSystemException("Root folder " + root.getName().getFriendlyURI() + " does not exist");
    }
  }

  /** Null when the text is an absolute URL with a scheme, else what is wrong with it. */
  @Nullable
  public static String validateUrl(@NotNull String url) {
    try {
      URI uri = new URI(url.trim());
      return uri.getScheme() == null || uri.getHost() == null && !"file".equals(uri.getScheme()) ? "Not an absolute URL: " + url : null;
    }
    catch (URISyntaxException e) {
      return e.getMessage();
    }
  }
}
