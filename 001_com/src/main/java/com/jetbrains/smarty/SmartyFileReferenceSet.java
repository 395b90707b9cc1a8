package com.jetbrains.smarty;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.lang.SmartyIncludeTag;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyFileReferenceSet extends FileReferenceSet {
    private final SmartyIncludeTag myIncludeElement;

    public SmartyFileReferenceSet(@NotNull SmartyIncludeTag element, @Nullable PsiReferenceProvider provider) {
        // The range offset is the tag's text offset relative to its own start, so reference ranges
        // fall inside the element.
        super(UriUtil.trimLeadingSlashes(FileUtil.toSystemIndependentName(element.getFileName())), element, element.getTextOffset() - element.getTextRange().getStartOffset(), provider, true);
        myIncludeElement = element;
    }

    @Override
    @NotNull
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
        if (isAbsolutePathReference()) {
            return toFileSystemItems(ManagingFS.getInstance().getLocalRoots());
        }
        // The original file is used so that a non-physical copy still resolves against the real
        // file's directory.
        final VirtualFile file = getElement().getContainingFile().getOriginalFile().getVirtualFile();
        final VirtualFile parent = file == null ? null : file.getParent();
        // When there is no virtual file or no parent, there are no contexts, so relative
        // references resolve to nothing.
        if (parent == null) return ContainerUtil.emptyList();
        return toFileSystemItems(parent);
    }

    @Override
    public boolean isAbsolutePathReference() {
        if (super.isAbsolutePathReference()) return true;
        // The raw file name is checked because the base class only sees the trimmed text, where
        // "/a.tpl" has become "a.tpl".
        String pathString = myIncludeElement.getFileName();
        return isAbsolutePathAllowFileProtocol(pathString);
    }

    public static boolean isAbsolutePathAllowFileProtocol(@Nullable String pathString) {
        if (pathString == null) return false;
        pathString = StringUtil.trimStart(pathString, "file://");
        if (!pathString.isEmpty() && (pathString.charAt(0) == '/' || pathString.charAt(0) == '\\')) return true;
        return FileUtil.isAbsolute(pathString);
    }
}
