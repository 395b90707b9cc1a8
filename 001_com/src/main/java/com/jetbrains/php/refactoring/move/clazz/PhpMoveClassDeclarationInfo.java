package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.PhpNamespaceBraceConverter;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassDeclarationInfo extends PhpMoveClassUsageInfo {
  private static final Logger LOG = Logger.getInstance(PhpMoveClassDeclarationInfo.class);

  protected final @Nullable PsiDirectory myBaseDirectory;
  protected final @Nullable String myFilePath;

  public PhpMoveClassDeclarationInfo(@NotNull PsiElement element, @NotNull @NlsSafe String classFQN) {
    this(element, null, null, classFQN);
  }

  public PhpMoveClassDeclarationInfo(@NotNull PsiElement element,
                                     @Nullable String filePath,
                                     @Nullable PsiDirectory baseDirectory,
                                     @NotNull @NlsSafe String classFQN) {
    super(element, classFQN);
    myBaseDirectory = baseDirectory;
    myFilePath = filePath;
  }

  @Override
  public @Nullable PsiFile secondStepProcess(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz)
    throws IncorrectOperationException {
    // collect internal references for class before moving into another token (we lose old tokens on move)
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // Keyword parents are skipped so that only real class references are collected.
    referenceResolver.setProcessKwParent(false);
    referenceResolver.processElement(clazz);

    PsiElement scopeHolder = moveClass(project, newNamespaceName, clazz);
    if (scopeHolder != null) {
      PsiFile file = scopeHolder.getContainingFile();
      // The class is looked up by name in the resulting file because the original element is no
      // longer part of that file after the move.
      PhpClass newClass = getClassByName(file, clazz.getNameCS());
      if (newClass == null) {
        LOG.error("Can not find class '" + clazz.getNameCS() + "' to import internal references");
      }
      else if (!(scopeHolder instanceof PhpPsiElement)) {
        LOG.error("Can not find scope for class '" + clazz.getNameCS() + "' to import internal references");
      }
      else {
        // import internal references for moved class; context -- element that should be found inside 'context' is imported
        referenceResolver.importReferences((PhpPsiElement)scopeHolder, newClass);
      }

      // A target path is given only when the file must also be relocated; subdirectories are
      // created as needed from the path with separators normalised to "/".
      if (myBaseDirectory != null && myFilePath != null) {
        List<String> path = StringUtil.split(myFilePath.replace(File.separator, "/"), "/");
        PsiDirectory parentDir = PhpFileCreator.createDirectory(path, myBaseDirectory);
        MoveFilesOrDirectoriesUtil.doMoveFile(file, parentDir);

        // Indexing scheduled by the file move is finished before the file is looked up in its new
        // directory.
        DumbService.getInstance(project).completeJustSubmittedTasks();

        // After the move the old PsiFile reference may be invalid, so the file is fetched again
        // from the target directory.
        file = parentDir.findFile(file.getName());
        PhpCodeUtil.openRelatedFile(project, scopeHolder);
      }

      navigateToClassByName(file, clazz.getNameCS());
      return file;
    }

    return null;
  }

  /**
   * Moves given class into requested namespace if required OR just renames namespace (in this case <code>clazz</code>
   * can be any class inside this namespace).
   * @return scope holder for class (namespace of file) or null in case of error
   */
  protected abstract @Nullable PsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz);

  protected static void deleteClassWithPhpDoc(@NotNull PhpClass clazz) {
    final PsiElement parent = PsiTreeUtil.getStubOrPsiParent(clazz);
    assert parent != null;

    final PhpDocComment comment = clazz.getDocComment();
    final PsiElement commentParent = comment == null ? null : comment.getParent();

    // The doc comment may be parsed under a different parent than the class, for example in the
    // global namespace, so each must be deleted from its own parent; otherwise a single range from
    // comment to class removes both.
    if (comment != null && commentParent != parent) {
      // remove class
      parent.deleteChildRange(clazz, clazz);
      // remove the doc comment that lives under a different parent
      commentParent.deleteChildRange(comment, comment);
    }
    else {
      parent.deleteChildRange(comment == null ? clazz : comment, clazz);
    }
  }

  /**
   * Finds a PhpNamespace element in the specified file by a FQN namespace name. Note that a global namespace is unnamed.
   *
   * @param file a file to search in.
   * @param name a FQN name of the namespace.
   * @return found a PhpNamespace element or null.
   */
  public static @Nullable PhpNamespace getNamespaceByFqn(@NotNull PsiFile file, @NotNull String name) {
    // The name is normalised to a fully qualified form so that "A\B" and "\A\B" match the same
    // namespace.
    String fqn = PhpLangUtil.toFQN(name);

    List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
    for (PhpNamespace namespace : namespaces) {
      if (PhpLangUtil.equalsNamespaceNames(fqn, namespace.getFQN())) {
        return namespace;
      }
    }
    LOG.debug("Can not find created namespace in " + file.getVirtualFile().getPath());
    return null;
  }

  protected static void navigateToClassByName(@NotNull PsiFile file, @NotNull CharSequence className) {
    PhpClass clazz = getClassByName(file, className);
    if (clazz != null) {
      clazz.navigate(true);
    }
  }

  private static @Nullable PhpClass getClassByName(@NotNull PsiFile file, @NotNull CharSequence className) {
    if (file instanceof PhpFile) {
      // Class names are compared with PHP's case-insensitive rules.
      PhpClass clazz = PhpPsiUtil.findClass(((PhpFile)file), aClass -> PhpLangUtil.equalsClassNames(aClass.getNameCS(), className));
      if (clazz == null) {
        LOG.warn("Can not find class with specified name inside file: " + file.getName());
      }
      return clazz;
    }
    else {
      LOG.warn("Can not find class inside not php file: " + file.getName());
    }
    return null;
  }

  protected static @NotNull String createNamespaceContent(@NotNull String namespaceName, @NotNull PhpClass clazz,
                                                          boolean isBraced, boolean addSpaceAfterNamespace) {
    StringBuilder text = new StringBuilder();
    boolean globalNamespace = PhpLangUtil.isGlobalNamespaceName(namespaceName);

    // An unbraced global namespace needs no declaration at all; a braced global namespace is
    // written as "namespace {".
    if (!globalNamespace || isBraced) {
      text.append("namespace ").append(namespaceName);
      if (isBraced) {
        text.append(" {\n");
      } else {
        text.append(";\n");
      }
    }
    text.append("\n");

    PhpDocComment docComment = clazz.getDocComment();
    if (docComment != null) {
      text.append(docComment.getText()).append("\n");
    } else if (globalNamespace && !isBraced) {
      // in global namespace, some class doc-comment is not attached to class token
      // add phpdoc just to prevent attaching comment on an using of that class
      text.append("/** empty */\n");
    }
    text.append(clazz.getText());
    if (isBraced) {
      text.append("\n}");
    }
    if (addSpaceAfterNamespace) text.append("\n");
    return text.toString();
  }

  /**
   * Scans through PSI elements after the specified one (including it) and finds the first one before which
   * a namespace declaration can be inserted.
   *
   * @param clazz  a class.
   * @param anchor an anchor element to start scanning from.
   * @return found anchor to insert a namespace declaration or null if there is none.
   */
  private static @Nullable PhpPsiElement findAnchorToInsertNamespace(@NotNull PhpClass clazz, PhpPsiElement anchor) {
    // Returns null if no sibling from the anchor onwards accepts a namespace before it.
    while (anchor != null && !canInsertNamespaceBefore(anchor, clazz)) {
      anchor = anchor.getNextPsiSibling();
    }

    return anchor;
  }

  /**
   * Decides if the given element can be used as an anchor for the namespace statement.
   */
  public static boolean canInsertNamespaceBefore(PsiElement element, @Nullable PhpClass clazz) {
    // we should place namespace before doc comment; but if comment doesn't belong to a class (but to a file), we can place namespace after it
    if (element instanceof PhpDocComment && clazz != null && element != clazz.getDocComment()) {
      return false;
    }

    // must be placed after strict types declare
    if (element instanceof Declare && DeclareImpl.getStrictTypesDirective(((Declare)element)) != null) {
      return false;
    }
    return true;
  }

  // case 1: scope for namespace is a file
  public static class FileScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public FileScopeHolderUsage(@NotNull PsiElement element,
                                @Nullable String filePath,
                                @Nullable PsiDirectory baseDirectory,
                                @NotNull PhpClass clazz) {
      super(element, filePath, baseDirectory, clazz.getFQN());
    }

    @Override
    protected PsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      // Moving into the global namespace in a file with no namespace changes nothing; the file
      // itself is the scope.
      if (StringUtil.isEmpty(namespaceName)) {
        return clazz.getContainingFile();
      }

      PsiFile file = clazz.getContainingFile();

      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) {
        return null;
      }
      // Pending PSI changes must be flushed into the document before it is edited directly,
      // otherwise the document stays locked or the offsets below are stale.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

      // The namespace goes before the first top-level statement that allows it, so a file-level
      // doc comment or a strict_types declare stays above it.
      int startOffset = findOffsetForNamespace(file, clazz);
      if (startOffset == -1) {
        return null;
      }
      document.insertString(startOffset, "namespace " + namespaceName + ";\n");
      commitAndReformat(project, file, document);

      // The file had no namespace before the insertion, so the first namespace found is the one
      // just created.
      List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
      if (namespaces.isEmpty()) {
        LOG.debug("Can not find created namespace in " + file.getVirtualFile().getPath());
        return null;
      }
      return namespaces.get(0);
    }

    // offset of the first element of the file's first group statement before which a namespace can be inserted, or -1
    private static int findOffsetForNamespace(@NotNull PsiFile file, @NotNull PhpClass clazz) {
      // Only the first group statement of the file is scanned; without one there is nowhere to
      // anchor the declaration and the move fails.
      List<GroupStatement> groupStatements = PhpPsiUtil.getChildren(file, GroupStatement.INSTANCEOF);
      if (groupStatements.isEmpty()) {
        return -1;
      }

      PhpPsiElement anchor = findAnchorToInsertNamespace(clazz, groupStatements.get(0).getFirstPsiChild());
      return anchor == null ? -1 : anchor.getTextRange().getStartOffset();
    }
  }

  // case 2: we already have namespace scope & we need to rename namespace
  // or we already have namespace scope & we need to move class to namespace inside the same file
  public static class NamespaceScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public NamespaceScopeHolderUsage(@NotNull PhpNamespace namespace,
                                     @Nullable String filePath,
                                     @Nullable PsiDirectory baseDirectory,
                                     @NotNull PhpClass clazz) {
      super(namespace, filePath, baseDirectory, clazz.getFQN());
    }

    private @NotNull PhpNamespace getNamespaceElement() {
      PsiElement element = getElement();
      assert element instanceof PhpNamespace;
      return (PhpNamespace)element;
    }

    @Override
    protected PsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
      PhpNamespace namespace = getNamespaceElement();
      final PsiFile file = namespace.getContainingFile();

      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) {
        return null;
      }
      // Same as in the file-scope case: the document must be unblocked before direct string edits.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

      // renaming an unbraced namespace to the global one: delete the declaration, or brace all namespaces if there are several
      if (StringUtil.isEmpty(newNamespaceName) && !namespace.isBraced()) {
        // An unbraced namespace declaration can only be removed outright when it is the only one
        // in the file; with several, the code falling back to the global scope must be braced.
        boolean multipleNamespaces = PhpCodeInsightUtil.collectNamespaces(namespace.getContainingFile()).size() > 1;
        if (!multipleNamespaces) {
          return deleteNamespaceDeclaration(project, namespace, file, document);
        }

        // need to braced -- we already have namespace declaration in scope and don't create global namespace statement for workaround this
        String oldFqn = StringUtil.notNullize(namespace.getFQN());
        PhpNamespaceBraceConverter.braceAllInFile(project, file);
        PhpNamespace updatedNamespace = getNamespaceByFqn(file, oldFqn);
        if (updatedNamespace == null) {
          return null;
        }
        namespace = updatedNamespace;
      }

      PsiElement oldIdentifier = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.IDENTIFIER);
      PsiElement oldReference = PhpPsiUtil.getChildOfType(namespace, PhpElementTypes.NS_REFERENCE);
      // A namespace with no identifier is a braced global namespace ("namespace {"), so the new
      // name is inserted right after the keyword instead of replacing anything.
      if (oldIdentifier == null) {
        final PsiElement keywordNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
        if (keywordNamespace == null) {
          // can't find neither name nor keyword -- no more ideas, folks
          return null;
        }
        // we don't have a name? -- we are in braced global namespace; just insert it after the 'namespace' keyword
        int startOffset = keywordNamespace.getTextRange().getEndOffset();
        document.insertString(startOffset, " " + newNamespaceName);
        PsiDocumentManager.getInstance(project).commitDocument(document);
        return getNamespaceByFqn(file, newNamespaceName);
      }


      int startOffset = (oldReference == null ? oldIdentifier : oldReference).getTextRange().getStartOffset();
      int endOffset;

      // The replaced range runs from the start of the namespace reference (or identifier) to the
      // end of the last identifier, so "namespace A\B;" renamed to "C" gives "namespace C;".
      endOffset = oldIdentifier.getTextRange().getEndOffset();
      // When renaming to the global namespace, the whitespace after the old name is swallowed too,
      // so "namespace A {" becomes "namespace {" rather than "namespace  {".
      if (StringUtil.isEmpty(newNamespaceName) && oldIdentifier.getNextSibling() instanceof PsiWhiteSpace) {
        endOffset = oldIdentifier.getNextSibling().getTextRange().getEndOffset();
      }

      // Offsets come from the PSI tree while edits go to the document; if they disagree the
      // replacement would corrupt text, so the move is abandoned with an error.
      if (startOffset < 0 || endOffset > document.getTextLength() || endOffset < startOffset) {
        LOG.error("Invalid namespace identifier was found at [" + startOffset + ", " + endOffset + "]");
        return null;
      }
      document.replaceString(startOffset, endOffset, newNamespaceName);
      PsiDocumentManager.getInstance(project).commitDocument(document);
      return getNamespaceByFqn(file, newNamespaceName);
    }

    private static @Nullable PsiElement deleteNamespaceDeclaration(@NotNull Project project,
                                                                   PhpNamespace namespace,
                                                                   PsiFile file,
                                                                   Document document) {
      PsiElement keyword = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
      PsiElement semicolon = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.opSEMICOLON);
      if (keyword == null || semicolon == null) {
        return null;
      }
      int startOffset = keyword.getTextRange().getStartOffset();
      int endOffset = semicolon.getTextRange().getEndOffset();
      // Also removes the line break after "namespace X;" so the file does not keep an empty first
      // line, but never past the last character of the document.
      endOffset = expandEndOffset(document, endOffset);
      document.deleteString(startOffset, endOffset);
      PsiDocumentManager.getInstance(project).commitDocument(document);
      return file;
    }

    // if the offset is at a line end, extend it past the line separator (unless that reaches the end of the document)
    private static int expandEndOffset(@NotNull Document document, int endOffset) {
      int endLine = document.getLineNumber(endOffset);
      if (endOffset == document.getLineEndOffset(endLine)) {
        int separatorLength = document.getLineSeparatorLength(endLine);
        // The separator is included only if text still follows it, so a declaration ending the
        // document keeps its offset within the document length.
        if (document.getTextLength() > endOffset + separatorLength) {
          endOffset += separatorLength;
        }
      }
      return endOffset;
    }
  }

  // case 3: scope for namespace file is new empty file
  public static class NewFileScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public NewFileScopeHolderUsage(@NotNull PhpClass clazz, @NotNull PsiDirectory baseDirectory, @NotNull String filePath) {
      super(clazz, filePath, baseDirectory, clazz.getFQN());
    }

    @Override
    protected PsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      String content = createNamespaceContent(namespaceName, clazz, false, false);
      if (myBaseDirectory != null && myFilePath != null) {
        PsiFile file = PhpFileCreator.createPhpFile(project, myBaseDirectory, myFilePath, content);
        if (file == null) {
          LOG.error("Failed to create file for " + clazz.getPresentableFQN() + " class");
          return null;
        }

        // The class is deleted from its old file only after the new file was created successfully,
        // so a failed creation leaves the source untouched.
        deleteClassWithPhpDoc(clazz);
        PhpFile phpFile = (PhpFile)file;
        reformatFile(project, phpFile);

        PhpCodeUtil.openRelatedFile(project, getFirstClassInFile(phpFile));

        // For the global namespace no namespace statement was written, so the file is the scope
        // holder.
        if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
          // the file itself is the global namespace scope used to import internal class references
          return phpFile;
        }

        List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
        return namespaces.isEmpty() ? null : namespaces.get(0);
      }
      LOG.error("Can't create new file: invalid path to file");
      return null;
    }

    @Override
    public @Nullable PsiFile secondStepProcess(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz)
      throws IncorrectOperationException {
      // collect internal references for class before moving into another token (we lose old tokens on move)
      PhpClassReferenceResolver referenceCollector = new PhpClassReferenceResolver();
      referenceCollector.setProcessKwParent(false);
      referenceCollector.processElement(clazz);

      PsiElement scopeHolder = moveClass(project, newNamespaceName, clazz);
      if (scopeHolder != null) {
        PhpClass newClass = getClassByName(scopeHolder.getContainingFile(), clazz.getNameCS());
        if (newClass == null) {
          LOG.error("Can not find class '" + clazz.getNameCS() + "' to import internal references");
        }
        else if (!(scopeHolder instanceof PhpPsiElement)) {
          LOG.error("Can not find scope for class '" + clazz.getNameCS() + "' to import internal references");
        }
        else {
          // import references for moved class; context -- element that should be found inside 'context' is imported
          referenceCollector.importReferences((PhpPsiElement)scopeHolder, newClass);
        }

        // Only the global, unbraced case produces a file as scope holder, which is also where the
        // placeholder comment was inserted.
        if (scopeHolder instanceof PhpFile && clazz.getDocComment() == null) {
          // the original class had no doc comment: remove the one now attached to the moved class
          Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)scopeHolder);
          // A new file holds exactly the one moved class, so its doc comment is the placeholder.
          assert classes.size() == 1;

          PhpDocComment comment = classes.iterator().next().getDocComment();
          if (comment != null) {
            comment.delete();
          }
        }

        PsiFile file = scopeHolder.getContainingFile();
        navigateToClassByName(file, clazz.getNameCS());

        PhpCodeUtil.openRelatedFile(project, scopeHolder);
        return file;
      }

      return null;
    }

    private static @NotNull PsiElement getFirstClassInFile(@NotNull PhpFile file) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(file);
      // A file without classes falls back to its first child so there is always an element to
      // open.
      return classes.isEmpty() ? file.getFirstChild() : classes.iterator().next();
    }
  }
}
