/*
 * Turns a PHP path argument into per-segment file references and resolves them against a set of
 * context directories. The constructor normalizes the static part of the path, drops one trailing
 * slash and any leading protocol, and shifts the start offset past that protocol so segment ranges
 * still line up with the element text. computeDefaultContexts chooses where the first segment is
 * looked up: content roots, directories built from dynamic path parts, or the file's own directory
 * plus include roots. The inner PhpFileReference reads the enclosing set's myFromPhar flag and
 * argument. It swaps resolved .phar files for their phar-filesystem directory, rewrites element
 * text on rename or bind, and adds completion items from dynamic-path directories.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.FileReferenceWithExtendedCompletion;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileInfoManager;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceCompletion;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phar.PharFileSystem;
import com.jetbrains.php.phar.PharFileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileReferenceSet extends FileReferenceSet {
  /**
   * At most one of these prefixes can match a given string, since no prefix starts another, so the
   * unordered iteration of Set.of does not change which one is cut.
   */
  private static final Set<String> SUPPORTED_PROTOCOLS = Set.of("file://", "project://", "phar://");
  private final boolean myFromPhar;
  protected final PhpPsiElement argument;

  public PhpFileReferenceSet(@NotNull PsiElement element, @Nullable PhpPsiElement argument, @Nullable PsiReferenceProvider provider) {
    super(cutTrailingSlashOrPharPrefix(FileUtil.toSystemIndependentName(PhpFilePathUtils.getStaticPath(argument))), element,
          getOffset(element, argument),
          provider, element.getContainingFile().getViewProvider().getVirtualFile().isCaseSensitive());
    final String staticPath = PhpFilePathUtils.getStaticPath(argument);
    myFromPhar = staticPath.startsWith("phar://") || staticPath.contains(".phar");
    this.argument = argument;
  }

  private static int getOffset(PsiElement element, PhpPsiElement argument) {
    int offset = PhpFilePathUtils.getFilePathRelativeOffset(element.getTextOffset(), argument);
    String staticPath = PhpFilePathUtils.getStaticPath(argument);
    String protocol = ContainerUtil.find(SUPPORTED_PROTOCOLS, p -> staticPath.startsWith(p));
    if (protocol != null) {
      offset += protocol.length();
    }
    return offset;
  }

  @Override
  public PhpFileReference createFileReference(TextRange range, int index, String text) {
    return new PhpFileReference(this, range, index, text);
  }

  @Override
  @NotNull
  @NlsSafe
  public String getPathString() {
    // Returns the raw static path with any protocol, unlike the trimmed text the segments were
    // built from.
    return PhpFilePathUtils.getStaticPath(argument);
  }

  @Override
  public boolean couldBeConvertedTo(boolean relative) {
    // Relative/absolute conversion is never offered for PHP paths.
    return false;
  }

  @Override
  public boolean isAbsolutePathReference() {
    if (super.isAbsolutePathReference()) {
      return true;
    }
    String pathString = PhpFilePathUtils.getFileName(argument);
    return isAbsolutePathAllowFileProtocol(pathString);
  }

  public static boolean isAbsolutePathAllowFileProtocol(String pathString) {
    if (pathString == null) {
      return false;
    }

    pathString = StringUtil.trimStart(pathString, "file://");
    //noinspection SimplifiableIfStatement
    if (!pathString.isEmpty() && (pathString.charAt(0) == '/' || pathString.charAt(0) == '\\')) {
      return true;
    }

    return FileUtil.isAbsolute(pathString);
  }

  /**
   * Strips a trailing slash and the first matching supported protocol prefix.
   */
  private static String cutTrailingSlashOrPharPrefix(String path) {
    // Only a single trailing slash is removed before the protocol check.
    path = StringUtil.trimEnd(path, "/");
    for (String protocol : SUPPORTED_PROTOCOLS) {
      if (path.startsWith(protocol)) {
        return StringUtil.trimStart(path, protocol);
      }
    }
    return path;
  }

  @SuppressWarnings("SameParameterValue")
  public class PhpFileReference extends FileReference implements FileReferenceWithExtendedCompletion {

    public PhpFileReference(PhpFileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
      super(fileReferenceSet, range, index, text);
    }

    @Override
    @Nullable
    public String getText() {
      // The segment text is passed through computeFilePath with the element's node and text, then
      // normalized to forward slashes, and one trailing slash is dropped.
      final String path = PhpFilePathUtils.computeFilePath(super.getText(), super.getRangeInElement(), getElement().getNode(),
                                                           getElement().getText());
      final String text = FileUtil.toSystemIndependentName(path);
      return text.endsWith("/") ? text.substring(0, text.length() - "/".length()) : text;
    }

    @Override
    public @NotNull
    @Nls(capitalization = Nls.Capitalization.Sentence)
    String getUnresolvedMessagePattern() {
      return PhpBundle.message("file.0.does.not.exists", getCanonicalRepresentationText());
    }

    @Override
    public @InspectionMessage
    @Nullable
    String getCanonicalRepresentationText() {
      final String value = getCanonicalText();
      // Uses the same computeFilePath step as getText, so the unresolved-file message shows the
      // path as computed rather than the raw canonical text.
      return PhpFilePathUtils.computeFilePath(value, super.getRangeInElement(), getElement().getNode(), getElement().getText());
    }

    @NotNull
    @Override
    protected ResolveResult[] innerResolve(boolean caseSensitive, @NotNull PsiFile containingFile) {
      // The base results array is edited in place. Only entries that map to a phar directory are
      // replaced; all others keep their original target.
      final ResolveResult[] results = super.innerResolve(caseSensitive, containingFile);
      if (myFromPhar) {
        for (int i = 0; i < results.length; i++) {
          final ResolveResult result = results[i];
          final ResolveResult pharResult = getCorrespondingPharFileResult(result);
          if (pharResult != null) {
            results[i] = pharResult;
          }
        }
      }
      return results;
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
      // The new element is parsed from text of the same PSI class and replaces the old one. The
      // assert reports the text that failed to parse.
      String newText = replaceTextReference(newElementName);

      PsiElement newElement = PhpPsiElementFactory.createFirstFromText(getElement().getProject(), getElement().getClass(), newText);
      assert newElement != null : newText;

      return getElement().replace(newElement);
    }

    @NotNull
    private String replaceTextReference(@NotNull String newElementName) {
      String text = getElement().getText();
      // Splices the new name over this segment's range, e.g. "'a/old.php'" with range over old.php
      // and name "new.php" gives "'a/new.php'". The wrapper makes the text parse as a doc comment,
      // a doc @link, or a statement ending in ';'.
      String content =
        text.substring(0, getRangeInElement().getStartOffset()) + newElementName + text.substring(getRangeInElement().getEndOffset());

      if (getElement() instanceof PhpDocTag) {
        return "/** " + content + " \n **/";
      }
      else if (getElement() instanceof PhpDocRef) {
        return "/** @link " + content + " \n **/";
      }
      else {
        return content + ";";
      }
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      // Only the target's name is used, so binding renames the last segment in place rather than
      // computing a new path.
      return handleElementRename(((PsiNamedElement)element).getName());
    }

    @Override
    public void bindToExtendedElement(@NotNull PsiElement element) throws IncorrectOperationException {
      PsiFile file = ObjectUtils.tryCast(element, PsiFile.class);
      // Anything that is not a file is ignored.
      if (file == null) return;

      // If element is already resolved by this reference, no action is required
      if (ContainerUtil.exists(multiResolve(true), result -> file.equals(result.getElement()))) {
        return;
      }

      // Binding is only attempted when there is exactly one dynamic path to compute a relative
      // path from.
      final List<String> dynamicPaths = getDynamicPaths();
      if (dynamicPaths.size() != 1) {
        return;
      }

      final String dynamicPath = dynamicPaths.get(0);
      final String relativePath = FileUtil.getRelativePath(dynamicPath, file.getVirtualFile().getPath(), '/');
      if (relativePath == null) {
        return;
      }

      // Example: dynamic path "/app" and file "/app/lib/a.php" give "lib/a.php". If the character
      // before this segment is not '/', "/lib/a.php" is written so the concatenation still reads
      // "/app/lib/a.php".
      handleElementRename(isSlashSkipped(this, dynamicPath) ? "/" + relativePath : relativePath);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      FileReferenceCompletion completion = FileReferenceCompletion.getInstance();
      // Without the completion service there are no variants at all, not even the base ones.
      if (completion == null) {
        return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
      }
      Object[] baseVariants = completion.getFileReferenceCompletionVariants(this);

      PhpFileReferenceSet phpFileReferenceSet =
        ObjectUtils.tryCast(getFileReferenceSet(), PhpFileReferenceSet.class);
      if (phpFileReferenceSet == null || phpFileReferenceSet.getContainingFile() == null) {
        return baseVariants;
      }

      // Extra variants come only from dynamic paths lacking their separating slash. Each child of
      // the resolved directory becomes a lookup item whose insert handler supplies the missing
      // '/'.
      Stream<Object> additionalVariants = StreamEx.of(phpFileReferenceSet.getDynamicPaths())
          .filter(p -> isSlashSkipped(this, p))
          .map(p -> getDynamicPathDirectory(p, phpFileReferenceSet.getContainingFile()))
          .filter(Objects::nonNull)
          .flatMap(dir -> Arrays.stream(dir.getChildren()))
          .select(PsiFileSystemItem.class)
          .map(PhpFileReference::getLookupItem)
          .map(PhpFileReference::addInsertHandler);

      return Stream.concat(Arrays.stream(baseVariants), additionalVariants).toArray();
    }

    @Nullable
    private static Object getLookupItem(PsiFileSystemItem fsItem) {
      if (fsItem instanceof PsiDirectory) {
        Icon icon = fsItem.getIcon(Iconable.ICON_FLAG_VISIBILITY | Iconable.ICON_FLAG_READ_STATUS);
        return LookupElementBuilder.create(fsItem, fsItem.getName()).withIcon(icon);
      }
      else {
        return FileInfoManager.getFileLookupItem(fsItem);
      }
    }

    private static Object addInsertHandler(Object lookupElement) {
      // Items that are not LookupElementBuilder instances are returned without the slash handler.
      LookupElementBuilder builder = ObjectUtils.tryCast(lookupElement, LookupElementBuilder.class);
      if (builder == null) {
        return lookupElement;
      }

      return builder.withInsertHandler((context, item) -> {
        // After insertion the caret is moved back over the name, '/' is inserted before it, and
        // the caret is moved forward by the name's length again.
        context.getEditor().getCaretModel()
          .moveCaretRelatively(-item.getLookupString().length(), 0, false, false, false);
        PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), "/");
        context.getEditor().getCaretModel()
          .moveCaretRelatively(item.getLookupString().length(), 0, false, false, false);
      });
    }

    @Override
    public String toString() {
      // Debug form showing class name, computed text, range, and the raw substring of the element
      // text at that range.
      return getClass().getSimpleName() + " '" + getText() + "' " + getRangeInElement() + " = <" + getRangeInElement().substring(
        getElement().getText()) + ">";
    }
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    // The original file is used so that completion copies resolve against the real file's
    // location.
    final PsiFile containingFile = getElement().getContainingFile().getOriginalFile();
    if (!(containingFile instanceof PhpFile)) {
      return super.computeDefaultContexts();
    }
    // The raw argument text, not the cleaned path, decides when content roots are the only
    // contexts.
    if (argument.getText().startsWith("project://") || argument.getText().startsWith("/")) {
      return toFileSystemItems(ProjectRootManager.getInstance(containingFile.getProject()).getContentRoots());
    }
    final List<VirtualFile> files = new ArrayList<>();
    List<String> dynamicPaths = getDynamicPaths();
    String staticArgumentPath = PhpFilePathUtils.getStaticPath(argument);

    // The static path alone is also a context when there are no dynamic parts or when any of them
    // is blank.
    boolean shouldAddStaticPath =
      dynamicPaths.isEmpty() || ContainerUtil.exists(dynamicPaths, path -> StringUtil.isEmptyOrSpaces(path));
    for (String dynamicPath : dynamicPaths) {
      if (!StringUtil.isEmptyOrSpaces(dynamicPath)) {
        // A dynamic part without a trailing slash joins with the static text up to its first '/',
        // mirroring string concatenation. For example, "/app/lib" with "x/a.php" gives
        // "/app/libx", and "/app/lib" with "/a.php" stays "/app/lib". When the static text has no
        // '/', all of it is appended.
        if (!dynamicPath.endsWith("/")) {
          String continuation = StringUtil.substringBefore(staticArgumentPath, "/");
          dynamicPath += (continuation != null) ? continuation : staticArgumentPath;
        }

        // Relative dynamic paths are anchored at the containing directory. Without one, the base
        // contexts are returned. Any exception is rethrown as an Error naming the element and its
        // text.
        if (!isAbsolutePathReference()) {
          try {
            final PsiDirectory containingDirectory = containingFile.getContainingDirectory();
            if (containingDirectory == null) return super.computeDefaultContexts();
            final VirtualFile file = containingDirectory.getVirtualFile();
            dynamicPath = file.getPath() + "/" + dynamicPath;
          }
          catch (Exception e) {
            //noinspection ThrowInsideCatchBlockWhichIgnoresCaughtException
            throw new Error(e.getClass().getName() + ": " + e.getMessage() + " while processing element " + getElement() + " '" + getElement().getText() + "'", e);
          }
        }
        // Canonicalizing folds "." and ".." before the lookup, which uses the containing file's
        // file-system protocol.
        final String target = FileUtil.toCanonicalPath(dynamicPath);
        files.add(getVirtualFileByPath(containingFile, target));
      }
    }
    if (shouldAddStaticPath) {

      // Absolute paths are tried against every local root and the "/" root of the containing
      // file's file system.
      if (isAbsolutePathReference()) {
        ContainerUtil.addAll(files, ManagingFS.getInstance().getLocalRoots());
        ContainerUtil.addAll(files, containingFile.getVirtualFile().getFileSystem().findFileByPath("/"));
      }
      else {
        final VirtualFile virtualFile = containingFile.getVirtualFile();
        final VirtualFile vFile = virtualFile == null ? null : virtualFile.getParent();
        if (vFile != null) {
          files.add(vFile);
        }

        // Paths starting with ".." only use the file's parent; other relative paths also use the
        // include-path roots and the guessed project directory.
        if (!staticArgumentPath.startsWith("..")) {
          files.addAll(PhpIncludePathManager.getInstance(getElement().getProject()).getAllIncludedRoots());
          //Ensure that project root is always present
          files.add(ProjectUtil.guessProjectDir(containingFile.getProject()));
        }
      }
    }

    return toFileSystemItems(files);
  }

  @NotNull
  protected List<String> getDynamicPaths() {
    // Used by context computation, binding and completion, so overriding it changes all three.
    return PhpFilePathUtils.getDynamicPaths(argument);
  }

  private static VirtualFile getVirtualFileByPath(PsiFile containingFile, String target) {
    final String protocol = containingFile.getVirtualFile().getFileSystem().getProtocol();
    // Builds a URL such as "file" + "://" + "/app/lib" and returns null when nothing exists there.
    return VirtualFileManager.getInstance().findFileByUrl(protocol + "://" + target);
  }

  @Nullable
  public static PsiDirectory getDynamicPathDirectory(@Nullable String dynamicPath, @NotNull PsiFile containingFile) {
    if (dynamicPath == null) {
      return null;
    }

    PsiDirectory dir = containingFile.getContainingDirectory();
    String path = dynamicPath.startsWith("/") ? dynamicPath : dir.getVirtualFile().getPath() + "/" + dynamicPath;
    String canonicalPath = FileUtil.toCanonicalPath(path);

    VirtualFile file = getVirtualFileByPath(containingFile, canonicalPath);
    if (file == null) {
      return null;
    }

    return containingFile.getManager().findDirectory(file);
  }

  /**
   * Returns {@code true} if the {@code ref} does not start with slash, but slashes are mandatory for {@code dynamicPath}
   */
  public static boolean isSlashSkipped(@NotNull FileReference ref, @Nullable String dynamicPath) {
    // A dynamic path ending in '/' already supplies the separator.
    if (dynamicPath == null || dynamicPath.endsWith("/")) {
      return false;
    }

    PsiElement element = ref.getElement();
    int prevOffset = ref.getRangeInElement().getStartOffset() - 1;
    // A segment at offset 0 has no preceding character and gives false. For "'a.php'" with the
    // range starting at 1, the preceding "'" is not '/', so the result is true.
    return prevOffset >= 0 && element.getText().charAt(prevOffset) != '/';
  }

  @Nullable
  private static ResolveResult getCorrespondingPharFileResult(ResolveResult result) {
    final PsiElement element = result.getElement();
    if (!(element instanceof PsiFile)) return null;
    final VirtualFile vFile = ((PsiFile)element).getVirtualFile();
    if (vFile != null && PharFileType.isPhar(vFile)) {
      final VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(vFile.getPath());
      if (realPharFile == null) return null;
      final PsiDirectory dir = element.getManager().findDirectory(realPharFile);
      if (dir == null) return null;
      return new PsiElementResolveResult(dir);
    }

    return null;
  }
}
