// Stand-in for the platform's PsiFileImpl: a PSI file whose tree is parsed from its view provider's text
// (with its language's parser definition) when first asked for.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;

import java.util.function.Function;
import javax.swing.Icon;

public abstract class PsiFileImpl extends PsiElementBase implements PsiFile, Cloneable {
  private final FileViewProvider myViewProvider;
  protected final PsiManager myManager;
  /** The file this one is a copy of (null for an original). */
  protected PsiFile myOriginalFile;
  private IElementType myElementType;
  private IElementType myContentElementType;
  private volatile FileElement myTreeElement;

  protected PsiFileImpl(IElementType elementType, IElementType contentElementType, FileViewProvider provider) {
    myViewProvider = provider;
    myManager = provider.getManager();
    myElementType = elementType;
    myContentElementType = contentElementType;
  }

  protected PsiFileImpl(FileViewProvider provider) {
    myViewProvider = provider;
    myManager = provider.getManager();
  }

  protected void init(IElementType elementType, IElementType contentElementType) {
    myElementType = elementType;
    myContentElementType = contentElementType;
  }

  /** The element type the file's content parses as. */
  public IElementType getContentElementType() {
    return myContentElementType;
  }

  public void setContentElementType(IElementType contentElementType) {
    myContentElementType = contentElementType;
  }

  /** A copy of this file standing on the given copy of its tree. */
  protected PsiFileImpl cloneImpl(FileElement treeElementClone) {
    try {
      PsiFileImpl clone = (PsiFileImpl)super.clone();
      clone.myTreeElement = treeElementClone;
      treeElementClone.setPsi(clone);
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public IElementType getElementType() {
    return myElementType;
  }

  @Override
  public Language getLanguage() {
    return myElementType != null ? myElementType.getLanguage() : myViewProvider.getBaseLanguage();
  }

  /** The root node, parsed on first request. */
  public FileElement getTreeElement() {
    FileElement tree = myTreeElement;
    if (tree != null) return tree;
    synchronized (this) {
      if (myTreeElement == null) myTreeElement = parse(myViewProvider.getContents());
      return myTreeElement;
    }
  }

  /** Whether the tree has been parsed yet. */
  public boolean isContentsLoaded() {
    return myTreeElement != null;
  }

  public FileElement calcTreeElement() {
    return getTreeElement();
  }

  /** Builds the tree again from a new text (the committed text of the file's document). */
  public synchronized void reparse(CharSequence text) {
    myTreeElement = parse(text);
    com.intellij.psi.util.PsiModificationTracker.getInstance(null).incModificationCount();
    subtreeChanged();
  }

  /** The file's tree: its root type parses the text (a file type with its language's parser definition). */
  private FileElement parse(CharSequence text) {
    IElementType rootType = myElementType;
    if (rootType == null) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
      if (definition == null) throw new IllegalStateException("No parser definition for " + getLanguage());
      rootType = definition.getFileNodeType();
    }
    // a code fragment's root (CODE_FRAGMENT) holds what its content element type parses
    IElementType contentType = rootType instanceof ILazyParseableElementTypeBase || myContentElementType == null ? rootType : myContentElementType;
    if (!(contentType instanceof ILazyParseableElementTypeBase)) throw new IllegalStateException(rootType + " cannot parse a file");
    FileElement fileElement = new FileElement(rootType, text);
    ASTNode child = ((ILazyParseableElementTypeBase)contentType).parseContents(new LazyParseableElement(contentType, text));
    while (child != null) {
      ASTNode next = child.getTreeNext();
      fileElement.rawAddChildren((TreeElement)child);
      child = next;
    }
    fileElement.setPsi(this);
    return fileElement;
  }


  /** Hands the file's green stub tree to the first function, or its tree to the second: files here always stand on their tree. */
  public <T> T withGreenStubTreeOrAst(Function<? super StubTree, ? extends T> stubTreeFunction,
                                      Function<? super FileElement, ? extends T> astFunction) {
    return astFunction.apply(getTreeElement());
  }

  /** Hands the file's green stub to the first function, or its tree to the second: files here always stand on their tree. */
  public <T> T withGreenStubOrAst(Function<? super com.intellij.psi.stubs.PsiFileStub<?>, ? extends T> stubFunction,
                                  Function<? super FileElement, ? extends T> astFunction) {
    return astFunction.apply(getTreeElement());
  }

  @Override
  public FileASTNode getNode() {
    return getTreeElement();
  }

  @Override
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public PsiManager getManager() {
    return myViewProvider.getManager();
  }

  @Override
  public Project getProject() {
    return getManager().getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.isPhysical() ? myViewProvider.getVirtualFile() : null;
  }

  @Override
  public String getName() {
    return myViewProvider.getVirtualFile().getName();
  }

  @Override
  public PsiElement setName(String name) {
    try {
      myViewProvider.getVirtualFile().rename(this, name);
    }
    catch (java.io.IOException e) {
      throw new com.intellij.util.IncorrectOperationException(e.getMessage());
    }
    return this;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public PsiDirectory getContainingDirectory() {
    VirtualFile file = getVirtualFile();
    return file == null ? null : getManager().findDirectory(file.getParent());
  }

  @Override
  public PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  public PsiElement[] getChildren() {
    return getTreeElement().getChildrenAsPsiElements(null);
  }

  @Override
  public long getModificationStamp() {
    return myViewProvider.getModificationStamp() + myTreeChanges;
  }

  @Override
  public PsiFile getOriginalFile() {
    return myOriginalFile != null ? myOriginalFile : this;
  }

  @Override
  public FileType getFileType() {
    return myViewProvider.getFileType();
  }

  @Override
  public PsiFile[] getPsiRoots() {
    return new PsiFile[]{this};
  }

  @Override
  public void subtreeChanged() {
    myTreeChanges++;
  }

  /** How often the tree changed: a change of the PSI changes the file's modification stamp (caches that depend on the file are dropped). */
  private long myTreeChanges;

  @Override
  public boolean isValid() {
    // Every file is valid in this stub, unlike the platform, where a file becomes invalid once its
    // view provider or virtual file does.
    return true;
  }

  @Override
  public boolean isPhysical() {
    return myViewProvider.isPhysical();
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  @Override
  public int getStartOffsetInParent() {
    return 0;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return getName();
      }

      @Override
      public Icon getIcon(boolean unused) {
        return null;
      }
    };
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
