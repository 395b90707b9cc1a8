/*
 * Static helpers for building the PHP reference graph of a code inspection. They attach ref
 * elements to their module and enclosing scope owners, resolve PHP references into a stream of
 * target elements, and map PSI elements to ref elements. getReferenceEx is the hub for the last
 * step: it uses the platform reference for elements in the analysis scope and a cached PHP ref
 * element for library and other out-of-scope elements. Type declarations, PHPUnit doc tags,
 * parameter lists and function body flags all reach their targets through getReferenceEx or
 * PhpRefManager.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefEntityImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.light.LightElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.PhpReferenceScopeExtension;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefUtil {
  @NotNull static final String CLOSURE_SIGNATURE = PhpTypeSignatureKey.CLASS.sign("\\Closure");
  /**
   * Matches a whole identifier whose first character is a letter, underscore or byte 0x80-0xff,
   * and whose later characters may also be digits.
   */
  @NotNull static final Pattern CLASS_NAME_PATTERN = Pattern.compile("^[a-zA-Z_\\x80-\\xff][a-zA-Z0-9_\\x80-\\xff]*$");
  @NotNull static final Set<String> MAGIC_REFERENCES = ContainerUtil.newHashSet("__construct", "__invoke", "var_dump", "clone",
                                                                                "var_export", "serialize", "unserialize");
  @NotNull static final Set<String> CORE_REFERENCES = ContainerUtil.newHashSet("count", "get_object_vars");
  @NotNull private static final TokenSet PHP_DOC_REFERENCE_HOLDERS = TokenSet.create(PhpDocElementTypes.phpDocType,
                                                                                     PhpDocElementTypes.phpDocRef,
                                                                                     PhpDocElementTypes.phpDocTagValue);

  /**
   * PhpIsset and PhpUnset also appear in CORE_CONTEXTS, so both conditions match those nodes.
   */
  @NotNull static final Condition<PsiElement> MAGIC_CONTEXTS = psi -> psi instanceof PhpEchoStatement
                                                                      || psi instanceof PhpPrintExpression
                                                                      || psi instanceof PhpIsset
                                                                      || psi instanceof PhpUnset
                                                                      || PhpPsiUtil.isOfType(psi, PhpElementTypes.CLONE_EXPRESSION);

  @NotNull static final Condition<PsiElement> CORE_CONTEXTS = psi -> psi instanceof ForeachStatement
                                                                    || psi instanceof ArrayAccessExpression
                                                                    || psi instanceof PhpIsset
                                                                    || psi instanceof PhpUnset
                                                                    || psi instanceof PhpEmpty;

  static final Logger LOG = Logger.getInstance(PhpRefUtil.class);

  private PhpRefUtil() {}

  /**
   * StreamEx.of keeps array order, so the consumer sees the elements in the order given.
   */
  public static <T> void runOnCollection(@NotNull Consumer<? super T> consumer, T @NotNull ... refElements) {
    StreamEx.of(refElements).forEach(consumer::consume);
  }

  public static <T> void runOnCollection(@NotNull Consumer<? super T> consumer, @NotNull Collection<T> refElements) {
    refElements.forEach(consumer::consume);
  }

  /**
   * The same ref element is added to two owners, its module first and then its enclosing scope.
   */
  public static <T extends PhpRefElement> void attachRefToOuter(@NotNull RefManager refManager,
                                                                @NotNull PhpPsiElement phpPsiElement,
                                                                @NotNull T refElement) {
    attachRefToModule(refManager, refElement, phpPsiElement);

    attachRefToOuterScope(refManager, refElement, phpPsiElement);
  }

  public static <T extends PhpRefElement> void attachRefToOuterScope(@NotNull RefManager refManager,
                                                                     @NotNull T refElement,
                                                                     @NotNull PhpPsiElement phpPsiElement) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(phpPsiElement);

    // A namespace scope maps to the namespace entity kept by PhpRefManager. Any other scope holder
    // goes through getReferenceEx, which requires refManager to be a RefManagerImpl or the cast
    // fails.
    if (scopeHolder instanceof PhpNamespace) {
      PhpRefManager phpRefManager = PhpRefManager.getInstance(refManager);

      attachRefToOwner(refElement, phpRefManager.getNamespace((PhpNamespace)scopeHolder));
    }
    else {
      attachRefToOwner(refElement, getReferenceEx(scopeHolder, (RefManagerImpl)refManager));
    }
  }

  public static <T extends PhpRefElement> void attachRefToModule(@NotNull RefManager refManager,
                                                                 @NotNull T refElement,
                                                                 @NotNull PhpPsiElement phpPsiElement) {
    attachRefToOwner(refElement, refManager.getRefModule(ModuleUtilCore.findModuleForPsiElement(phpPsiElement.getContainingFile())));
  }

  /**
   * A null owner, or one that is not a RefEntityImpl, is ignored, so a missing module or scope
   * drops the attachment silently.
   */
  private static void attachRefToOwner(@NotNull RefElement refElement, @Nullable RefEntity owner) {
    if (owner instanceof RefEntityImpl) {
      ((RefEntityImpl)owner).add(refElement);
    }
  }

  public static void attachTypeToDeclaration(@NotNull PhpType phpTypeLocal,
                                             @NotNull PhpPsiElement function,
                                             @NotNull PhpRefElementImpl refFunction) {
    Project project = function.getProject();
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    RefManagerImpl refManager = refFunction.getRefManager();

    // Types are made global first, so local names become fully qualified. For example, "\Foo|int"
    // skips int, and every element the index returns for \Foo, which may be several, gets a
    // reference from refFunction.
    for (String type : phpTypeLocal.global(project).getTypes()) {
      if (!PhpType.isPrimitiveType(type)) {
        for (PhpNamedElement reference : phpIndex.getAnyByFQN(type)) {
          RefElement refElement = getReferenceEx(reference, refManager);

          // Index hits that map to no PHP ref element, for example those getReferenceEx returns
          // null for, are skipped.
          if (refElement instanceof PhpRefElement) {
            refFunction.addReference(refElement, reference, function, true, true, null);
          }
        }
      }
    }
  }

  @NotNull
  public static StreamEx<PsiElement> resolveReferenceToList(@NotNull PsiPolyVariantReference phpReference) {
    // A null from getReferenceToResolve yields an empty stream. nonNull drops unresolved results
    // and a null target class.
    return StreamEx.ofNullable(getReferenceToResolve(phpReference)).flatMap(PhpRefUtil::resolve).nonNull();
  }

  private static StreamEx<PsiElement> resolve(PsiPolyVariantReference ref) {
    StreamEx<PsiElement> result = StreamEx.of(ref.multiResolve(false)).map(ResolveResult::getElement);
    // For class references that should resolve to a constructor, the class from getTargetClass is
    // appended after the multiResolve results, so the class is reached as well.
    if (ref instanceof ClassReference && ClassReferenceImpl.shouldResolveToConstructor((PhpReference)ref)) {
      return result.append(PhpTargetElementEvaluator.getTargetClass((ClassReference)ref));
    }
    return result;
  }

  @Nullable
  private static PsiPolyVariantReference getReferenceToResolve(@NotNull PsiPolyVariantReference phpReference) {
    if (phpReference instanceof ClassConstantReference) {
      ClassConstantReference classConstantReference = (ClassConstantReference)phpReference;

      // "Foo::class" is resolved through its class part Foo instead of as a constant. A ::class
      // whose class part is not a ClassReference, or any other class constant, falls through and
      // resolves as itself.
      if (PhpLangUtil.equalsClassNames("class", classConstantReference.getName())) {
        PhpExpression phpExpression = classConstantReference.getClassReference();

        if (phpExpression instanceof ClassReference) {
          return (ClassReference)phpExpression;
        }
      }
    }
    else if (phpReference instanceof ConstantReference &&
             PhpLangUtil.isBuiltInConstant((ConstantReference)phpReference)) {
      // Built-in constants resolve to nothing, so no references to them are recorded.
      return null;
    }

    return phpReference;
  }

  public static void addReferencesTo(@NotNull PhpPsiElement fromElement,
                                     @NotNull RefElement fromRefElement,
                                     @NotNull PsiElement element) {
    // fromRefElement must be a PhpRefEntity, or this cast throws. The same object is passed to the
    // visitor both as RefElement and as PhpRefEntity.
    PhpRefEntity fromRefElementImpl = (PhpRefEntity)fromRefElement;

    element.accept(new PhpAddReferencesVisitor(fromRefElement, fromElement, fromRefElementImpl));
  }

  @Nullable
  public static PhpRefClass getContainingRefClass(@Nullable RefElement refElement) {
    // A class is its own containing class, and a member reports its owner. Any other element, or
    // null, gives null.
    if (refElement instanceof PhpRefClass) {
      return (PhpRefClass)refElement;
    }
    if (refElement instanceof PhpRefClassMember) {
      return ((PhpRefClassMember)refElement).getOwnerClass();
    }

    return null;
  }

  public static PhpRefParameter @NotNull [] initializeParameterList(@NotNull PhpRefFunction refFunction, @NotNull Function function) {
    PhpRefManager phpRefManager = PhpRefManager.getInstance(refFunction.getRefManager());

    Parameter[] parameters = function.getParameters();

    // Ref parameters are created in declaration order with their index. For example, f($a, $b)
    // gives entries at 0 and 1. A function without parameters returns the shared empty array.
    if (parameters.length > 0) {
      PhpRefParameter[] refParameters = new PhpRefParameter[parameters.length];

      for (int i = 0; i < refParameters.length; ++i) {
        refParameters[i] = phpRefManager.createRefParameter(parameters[i], i, refFunction);
      }

      return refParameters;
    }

    return PhpRefParameter.EMPTY_ARRAY;
  }

  /*
   * Uses the platform reference for valid elements in scope; for library or out-of-scope
   * elements a PHP ref element is created on demand and cached.
   */
  @Nullable
  public static RefElement getReferenceEx(@Nullable PsiElement elem, @NotNull RefManagerImpl refManager) {
    // The flag is true for null, invalid and light elements, and for non-directory elements that
    // neither the scope nor an extension claims. Valid directories always take the platform path.
    final boolean isFromClasspath = ReadAction.compute(() -> {
      if (elem == null || !elem.isValid()) {
        return true;
      }

      if (elem instanceof LightElement) { //skip temporal elements e.g. LightParameter
        return true;
      }

      return !(elem instanceof PsiDirectory) && (!mightHavePhpReferences(elem, refManager));
    });

    if (!isFromClasspath) {
      // In-scope elements use the platform reference table and create the entry if it is missing.
      return refManager.getReference(elem, true);
    }

    // Null elements, and flagged elements that are still in scope but not library code, such as
    // invalid or light ones, get no ref element. Elements outside both the scope and library
    // sources continue to the PHP path below.
    if (elem == null || (!belongsToPhpLibraryScope(elem) && mightHavePhpReferences(elem, refManager))) {
      return null;
    }

    final PhpRefManager extension = PhpRefManager.getInstance(refManager);
    // The factory builds the element through the PhpRefManager extension under a read action and
    // yields null if the result is not a PhpRefElementImpl. The second lambda marks whether the
    // file belongs to a built-in library and then initializes the element.
    return refManager.getFromRefTableOrCache(elem, () -> ReadAction.compute(() -> (PhpRefElementImpl)ObjectUtils.tryCast(extension.createRefElement(elem),
                                                                                                                         PhpRefElementImpl.class)),
                                             element -> {
                                               final PsiFile containingFile = ReadAction.compute(() -> elem.getContainingFile());
                                               element.setFromCommon(PhpRefScopeUtil.isByBuiltInLibrary(containingFile.getVirtualFile()));
                                               element.initializeIfNeeded();
                                             });
  }

  /**
   * An element qualifies if it is in the analysis scope or if any registered
   * PhpReferenceScopeExtension claims it.
   */
  private static boolean mightHavePhpReferences(@NotNull PsiElement elem, @NotNull RefManagerImpl refManager) {
    if (refManager.belongsToScope(elem)) {
      return true;
    }
    return ContainerUtil.exists(PhpReferenceScopeExtension.EP_NAME.getExtensions(), extension -> extension.mightHavePhpReferences(elem));
  }

  static void traversePhpUnitDocTagsForReferences(@NotNull PhpRefElementImpl refElement, @NotNull PhpNamedElement declaration) {
    final PhpDocComment docComment = declaration.getDocComment();
    // Doc comments of any other implementation are ignored.
    if (docComment instanceof PhpDocCommentImpl) {

      final RefManagerImpl refManager = refElement.getRefManager();
      final Collection<PhpDocTag> docTags = ((PhpDocCommentImpl)docComment).getDocTagByClass(PhpDocTag.class);
      // Reference holders found inside PHPUnit tags are streamed first and all tags are appended
      // after them. References from both are resolved, and each named target that maps to a PHP
      // ref element is recorded as a doc reference.
      StreamEx.of(docTags)
        .filter(PhpUnitUtil::isInPhpUnitTag)
        .map(tag -> PhpPsiUtil.getChildOfType(tag, PHP_DOC_REFERENCE_HOLDERS))
        .select(PhpDocPsiElement.class)
        .append(docTags)
        .flatMap(tag -> StreamEx.of(tag.getReferences()))
        .map(PsiReference::resolve)
        .select(PhpNamedElement.class)
        .map(resolvedElement -> PhpRefUtil.getReferenceEx(resolvedElement, refManager))
        .select(PhpRefElement.class)
        .forEach(reference -> refElement.addPhpDocReference(reference));
    }
  }

  private static boolean belongsToPhpLibraryScope(@NotNull PsiElement psiElement) {
    final PsiFile containingFile = ReadAction.compute(() -> psiElement.getContainingFile());

    // Elements without a containing file, or whose file has no virtual file, are never treated as
    // library code.
    if (containingFile == null) {
      return false;
    }

    final VirtualFile virtualFile = ReadAction.compute(() -> containingFile.getVirtualFile());

    if (virtualFile == null) {
      return false;
    }

    return ReadAction.compute(() -> PhpRefUtil.isInLibrarySource(psiElement, virtualFile));
  }

  public static boolean isInLibrarySource(@NotNull PsiElement psiElement, VirtualFile virtualFile) {
    // True for library sources known to the file index, and for files under the PHP runtime stub
    // roots.
    return FileIndexFacade.getInstance(psiElement.getProject()).isInLibrarySource(virtualFile) ||
           PhpRuntimeLibraryRootsProvider.isInStubRoots(psiElement.getProject(), virtualFile);
  }

  static void buildFunctorReferences(@NotNull PhpRefFunction refFunction, @NotNull Function function) {
    // The body is taken as the first PhpPsiElement child that is not the parameter list.
    final PsiElement body = PhpPsiUtil.getChildByCondition(function, element -> element instanceof PhpPsiElement && !(element instanceof ParameterList));

    // Only a GroupStatement body sets the body flags. It is marked empty when it has no PSI
    // children, and any other shape sets neither flag.
    if (body instanceof GroupStatement) {
      refFunction.setHasBody();

      if (body.getChildren().length == 0) {
        refFunction.setEmptyBody();
      }
    }

    // The closure flag does not depend on the body checks above.
    if (function.isClosure()) {
      refFunction.setClosure();
    }
  }
}
