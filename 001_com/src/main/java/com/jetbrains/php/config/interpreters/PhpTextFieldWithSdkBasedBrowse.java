/*
 * Sets up a path text field's browse button according to the interpreter it belongs to. For remote
 * additional data the button is shown only when the remote interpreter manager reports that the
 * data produces SSH credentials, and then its action comes from that manager's remote browser. For
 * local or null data a standard local file chooser is attached with the requested file or folder
 * mode.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTextFieldWithSdkBasedBrowse extends TextFieldWithBrowseButton {
  private static final Logger LOG = Logger.getInstance(PhpTextFieldWithSdkBasedBrowse.class);

  public void init(@Nullable Project project,
                   @Nullable PhpSdkAdditionalData sdkAdditionalData,
                   @NotNull String title,
                   boolean chooseFileOnly,
                   boolean chooseFolderOnly) {
    final boolean browseButtonVisible;
    // A missing remote manager makes producesSshSdkCredentials false, which hides the button for
    // all remote data.
    if (sdkAdditionalData instanceof RemoteSdkAdditionalData) {
      browseButtonVisible = producesSshSdkCredentials(sdkAdditionalData);
    }
    else {
      browseButtonVisible = true;
    }

    getButton().setVisible(browseButtonVisible);
    if (sdkAdditionalData instanceof RemoteSdkAdditionalData) {
      if (producesSshSdkCredentials(sdkAdditionalData)) {
        try {
          final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
          if (manager != null) {
            addActionListener(manager.createRemoteBrowserAction(
              project, sdkAdditionalData, title, getTextField(), !chooseFileOnly && chooseFolderOnly
            ));
          }
        }
        catch (PhpInvalidSdkTypeException e) {
          // In this case no action listener is added, while the button stays visible from the
          // earlier setVisible call.
          LOG.warn("Can not create browse action for sdk");
        }
      }
    }
    else {
      // Only the first two flags are passed through; jar files, jar contents and multiple
      // selection are all off.
      final FileChooserDescriptor descriptor = new FileChooserDescriptor(chooseFileOnly, chooseFolderOnly, false, false, false, false);
      addBrowseFolderListener(project, descriptor);
    }
  }

  /**
   * Returns false when there is no remote interpreter manager.
   */
  private static boolean producesSshSdkCredentials(@NotNull PhpSdkAdditionalData sdkAdditionalData) {
    final PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
    return interpreterManager != null && interpreterManager.producesSshSdkCredentials(sdkAdditionalData);
  }
}
