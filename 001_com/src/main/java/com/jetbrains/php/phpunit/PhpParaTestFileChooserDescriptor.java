/*
 * File chooser for one file only: no folders, jars or multiple selection. A file is accepted only
 * when the base rules accept it and it is named exactly paratest_for_phpstorm.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public class PhpParaTestFileChooserDescriptor extends FileChooserDescriptor {
    public PhpParaTestFileChooserDescriptor() {
        super(true, false, false, false, false, false);
    }

    @Override
    public boolean isFileSelectable(@Nullable VirtualFile file) {
        return super.isFileSelectable(file) && file.getName().equals("paratest_for_phpstorm");
    }
}
