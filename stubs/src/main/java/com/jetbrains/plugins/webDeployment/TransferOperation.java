// Stand-in for the Deployment plug-in's TransferOperation: one step of a transfer on the server's files.
package com.jetbrains.plugins.webDeployment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;

public abstract class TransferOperation {
  public abstract void perform() throws FileSystemException;

  /** Writes the text (UTF-8) as the target's content, creating the file and its folders. */
  public static final class CreateRemoteFile extends TransferOperation {
    private final String myText;
    private final FileObject myTarget;

    public CreateRemoteFile(@NotNull String text, @NotNull FileObject target) {
      myText = text;
      myTarget = target;
    }

    @Override
    public void perform() throws FileSystemException {
      try (OutputStream out = myTarget.getContent().getOutputStream()) {
        out.write(myText.getBytes(StandardCharsets.UTF_8));
      }
      catch (java.io.IOException e) {
        throw new FileSystemException(e);
      }
    }
  }

  /** Deletes the file, or the folder with all it holds. */
  public static final class Delete extends TransferOperation {
    private final FileObject myFile;
    private final boolean myFolder;

    public Delete(@NotNull FileObject file, boolean folder, boolean silent) {
      myFile = file;
      myFolder = folder;
    }

    @Override
    public void perform() throws FileSystemException {
      if (myFolder) myFile.delete(Selectors.SELECT_ALL);
      else myFile.delete();
    }
  }
}
