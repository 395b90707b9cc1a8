// Stand-in for the platform's FileReference: one segment of a file path; "." and ".." and names resolve in
// the folders its set gives (the default contexts for the first segment, the previous segment's targets after).
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileReference implements PsiPolyVariantReference, com.intellij.codeInspection.LocalQuickFixProvider {
  private final FileReferenceSet myFileReferenceSet;
  private final TextRange myRange;
  private final int myIndex;
  private final String myText;

  public FileReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    myFileReferenceSet = fileReferenceSet;
    myRange = range;
    myIndex = index;
    myText = text;
  }

  public @NotNull FileReferenceSet getFileReferenceSet() {
    return myFileReferenceSet;
  }

  public int getIndex() {
    return myIndex;
  }

  public @Nullable String getText() {
    return myText;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myFileReferenceSet.getElement();
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  public @NotNull String getCanonicalText() {
    return myText;
  }

  public @Nullable String getCanonicalRepresentationText() {
    return getCanonicalText();
  }

  /** The name of the file or folder to make where the segment names nothing. */
  public @NotNull String getFileNameToCreate() {
    return getCanonicalText();
  }

  /** The fixes the helpers of the path's file give where the segment names nothing. */
  @Override
  public com.intellij.codeInspection.LocalQuickFix @Nullable [] getQuickFixes() {
    return com.intellij.codeInsight.daemon.quickFix.FileReferenceQuickFixProvider.registerQuickFix(this)
      .toArray(com.intellij.codeInspection.LocalQuickFix.EMPTY_ARRAY);
  }

  public @NotNull String getUnresolvedMessagePattern() {
    return "Cannot resolve file '" + getCanonicalText() + "'";
  }

  /** The folders this segment is looked for in. */
  public @NotNull Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) return myFileReferenceSet.getDefaultContexts();
    FileReference previous = myFileReferenceSet.getAllReferences()[myIndex - 1];
    List<PsiFileSystemItem> contexts = new ArrayList<>();
    for (ResolveResult result : previous.multiResolve(false)) {
      if (result.getElement() instanceof PsiFileSystemItem item) contexts.add(item);
    }
    return contexts;
  }

  /** The items the segment names in each context. */
  protected ResolveResult @NotNull [] innerResolve(boolean caseSensitive, @NotNull PsiFile containingFile) {
    String text = getText();
    List<ResolveResult> results = new ArrayList<>();
    if (text == null) return ResolveResult.EMPTY_ARRAY;
    PsiManager manager = containingFile.getManager();
    for (PsiFileSystemItem context : getContexts()) {
      VirtualFile folder = context.getVirtualFile();
      if (folder == null) continue;
      VirtualFile target;
      if (text.equals(".")) target = folder;
      else if (text.equals("..")) target = folder.getParent();
      else target = findChild(folder, text, caseSensitive);
      if (target == null) continue;
      PsiFileSystemItem item = target.isDirectory() ? manager.findDirectory(target) : manager.findFile(target);
      if (item != null) results.add(new PsiElementResolveResult(item));
    }
    return results.toArray(ResolveResult.EMPTY_ARRAY);
  }

  private static @Nullable VirtualFile findChild(@NotNull VirtualFile folder, @NotNull String name, boolean caseSensitive) {
    if (!folder.isDirectory()) return null;
    VirtualFile[] children = folder.getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (caseSensitive ? child.getName().equals(name) : child.getName().equalsIgnoreCase(name)) return child;
    }
    return null;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    PsiFile file = getElement().getContainingFile();
    return file == null ? ResolveResult.EMPTY_ARRAY : innerResolve(myFileReferenceSet.isCaseSensitive(), file);
  }

  @Override
  public @Nullable PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // the segment's text in the element is changed by the manipulator registered for the element's kind
    if (com.intellij.psi.ElementManipulators.getManipulator(getElement()) == null) {
      throw new IncorrectOperationException("A file path segment is renamed by its element");
    }
    return com.intellij.psi.ElementManipulators.handleContentChange(getElement(), getRangeInElement(), newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // This stub always throws, unlike the platform's FileReference, which rewrites the path so
    // that it points at the given file.
    throw new IncorrectOperationException("A file path segment is bound by its element");
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    for (ResolveResult result : multiResolve(false)) {
      if (element.getManager().areElementsEquivalent(result.getElement(), element)) return true;
    }
    return false;
  }

  @Override
  public boolean isSoft() {
    return myFileReferenceSet.isSoft();
  }

  /** The folders and files in this segment's contexts. */
  public Object @NotNull [] getVariants() {
    List<Object> variants = new ArrayList<>();
    for (PsiFileSystemItem context : getContexts()) {
      if (context instanceof PsiDirectory directory) {
        for (PsiElement child : directory.getChildren()) {
          if (child instanceof PsiFileSystemItem) variants.add(child);
        }
      }
    }
    return variants.toArray();
  }
}
