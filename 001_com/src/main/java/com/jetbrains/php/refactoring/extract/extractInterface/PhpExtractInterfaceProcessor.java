/*
 * Extracts a PHP interface from a class. It builds the interface source from the chosen methods,
 * writes it to a new PHP file, and then rewrites the source class. performMainRefactoring runs the
 * steps in order: generateContent fills a shared StringBuilder with @method doc lines, the file is
 * created, and types used by the copied signatures and docs are imported into it. Next,
 * refactorSourceClass widens or removes the extracted members, and the class gets an implements or
 * extends clause. If reference replacement was requested, usages found by the lazily created
 * searcher are rewritten to the interface name, spelled as each scope allows.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.Consumer;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@ApiStatus.Internal
public final class PhpExtractInterfaceProcessor extends PhpBaseRefactoringProcessor {
  private static final Logger LOG = Logger.getInstance(PhpExtractInterfaceProcessor.class);

  /**
   * Writes the header of each interface method. A public method for which shouldAddVisibility
   * returns false gets no visibility keyword, only "static " when it is static. Every other method
   * gets an explicit public modifier that keeps its static state, because PHP interface methods
   * must be public.
   */
  private static final PhpFunctionCodeGenerator myFunctionDeclarationGenerator =
    new PhpFunctionCodeGenerator.PhpFunctionDeclarationGenerator() {
      @Override
      protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull Function function) {
        assert function instanceof Method;

        final PhpModifier modifier = ((Method)function).getModifier();

        if (modifier.isPublic() && !shouldAddVisibility((Method)function)) {
          if (modifier.isStatic()) {
            builder.append("static ");
          }
        }
        else {
          // Example: a protected static method falls into this branch and is written with
          // PUBLIC_IMPLEMENTED_STATIC, so its original access level never reaches the interface
          // text.
          final PhpModifier newModifier = modifier.isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
          builder.append(newModifier);
          builder.append(" ");
        }

        builder.append("function ");
      }
    };

  private final PhpClass myClass;
  private final String myInterfaceName;
  private final String myNamespaceName;
  private final boolean myReplaceClassReferences;
  private final PhpFileCreationInfo myFileConfiguration;
  /**
   * Sorted in place by the constructor. That order sets both the method order in the generated
   * interface and the order in which the source class is edited.
   */
  private final List<? extends PhpMemberInfo> myMemberInfos;
  /**
   * Chooses whether doc comments are left alone, copied into the interface, or moved out of the
   * source class.
   */
  private final PhpDocRefactoringType myPhpDocRefactoring;
  /**
   * Created on first use by getSearcher. The same instance then serves the usage search and the
   * later search scoped to the new file.
   */
  private PhpExtractInterfaceUsageSearcher mySearcher;

  @VisibleForTesting
  public PhpExtractInterfaceProcessor(@NotNull final Project project,
                                      @NotNull final PhpClass clazz,
                                      @NotNull final String interfaceName,
                                      @NotNull final String namespaceName,
                                      @NotNull final PhpFileCreationInfo fileConfiguration,
                                      @NotNull final List<? extends PhpMemberInfo> memberInfos,
                                      @NotNull final PhpDocRefactoringType phpDocRefactoring,
                                      final boolean replaceClassReferences) {
    super(project);
    myClass = clazz;
    myInterfaceName = interfaceName;
    myNamespaceName = namespaceName;
    myFileConfiguration = fileConfiguration;
    myMemberInfos = memberInfos;
    // Sorts the caller's own list by PhpMemberInfo's natural order, so the list must be
    // modifiable.
    Collections.sort(myMemberInfos);
    myPhpDocRefactoring = phpDocRefactoring;
    myReplaceClassReferences = replaceClassReferences;
  }

  private PhpExtractInterfaceUsageSearcher getSearcher() {
    if (mySearcher == null) {
      mySearcher = new PhpExtractInterfaceUsageSearcher(myProject, myClass);
    }

    return mySearcher;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // The usage view lists only the source class as the element being processed.
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PhpClass[]{myClass};
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpExtractInterfaceHandler.getRefactoringName();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return getSearcher().findUsages();
  }


  @Override
  protected void performMainRefactoring(final UsageInfo[] usages) {
    // Collects @method lines while the interface text is built. refactorSourceClass reads the same
    // builder later, so it has to be shared between the two steps.
    StringBuilder docMethods = new StringBuilder();
    final PsiElement content = generateContent(myNamespaceName, docMethods);
    final PsiFile file = PhpFileCreator.createPhpFileWithContent(myProject, myFileConfiguration.getBaseDirectory(),
                                                                 myFileConfiguration.getRelativePath(), content);
    // Stops before the source class is edited, so a failed file creation leaves the class
    // unchanged.
    if (file == null) {
      String targetDirectory = myFileConfiguration.getAbsolutePath();
      LOG.error(PhpBundle.message("refactoring.extract.interface.fail.to.create.file", targetDirectory));
      return;
    }

    final PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // Must run before refactorSourceClass, because that step can delete the methods and doc
    // comments whose type references are collected here.
    collectReferences(referenceResolver);

    // getFirstClassInFile falls back to the file's first child when no class is found. The assert
    // then requires that the generated text really parsed as a class.
    final PsiElement createdInterface = getFirstClassInFile((PhpFile)file);
    assert createdInterface instanceof PhpClass;

    refactorSourceClass(docMethods);
    // use statements go into the namespace or file scope that holds the new interface. If no such
    // scope is found, nothing is imported.
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(createdInterface);
    if (scopeHolder != null) {
      referenceResolver.importReferences(scopeHolder, createdInterface);
    }

    // The source class itself is pointed at the interface, using whatever spelling
    // addReferenceWithImport picks for the class's own scope.
    addReferenceWithImport(myInterfaceName, myNamespaceName, myClass, name -> addImplementClause(myProject, myClass, name));

    // Maps each file to the start offsets of replaced doc types, so that only those doc comments
    // get reformatted later.
    MultiMap<PsiFile, Integer> toReformat = MultiMap.create();
    if (myReplaceClassReferences) {
      for (UsageInfo usage : usages) {
        processUsage(usage, toReformat);
      }

      // the newly created interface file can contain usages of the class too
      final UsageInfo[] usagesInNewInterface = getSearcher().findUsages(new LocalSearchScope(file));
      for (UsageInfo usage : usagesInNewInterface) {
        // null means these replacements are not recorded for partial reformatting. The new file is
        // reformatted as a whole by reformat.
        processUsage(usage, null);
      }
      reformat(myProject, file, toReformat);
      optimizeImports(file);
    }

    reformat(myProject, file, toReformat);
    // The interface is looked up again, because the edits above may have replaced elements in the
    // file's tree.
    PhpCodeUtil.openRelatedFile(myProject, getFirstClassInFile((PhpFile)file));
  }

  @Override
  protected boolean forceOptimizeImports() {
    return true;
  }

  /**
   * Replaces one reference to the source class with the interface name. A usage with no reference
   * is skipped.
   */
  private void processUsage(@NotNull UsageInfo info,
                            @Nullable MultiMap<PsiFile, Integer> toReformat) {
    final PsiReference reference = info.getReference();
    if (reference == null) {
      return;
    }

    final PsiElement element = reference.getElement();
    addReferenceWithImport(myInterfaceName, myNamespaceName, element, fqn -> {
      if (element instanceof PhpDocPsiElement) {
        final TextRange range = reference.getRangeInElement();
        final String elementText = element.getText();
        // A doc reference may cover only part of its element, so the text after the reference
        // range is kept. Example: for doc text "Foo[]" with reference range 0..3, the tail is
        // "[]", and with fqn "Shape" the new doc type becomes "Shape[]".
        final String tail = elementText.length() > range.getEndOffset() ? elementText.substring(range.getEndOffset()) : "";

        final PhpDocType type = PhpPsiElementFactory.createPhpDocType(myProject, fqn + tail);
        final PsiElement newElement = element.replace(type);
        final PsiFile file = newElement.getContainingFile();
        if (toReformat != null) {
          // The offset is recorded so that reformat can later find the enclosing doc comment and
          // reformat just that range.
          toReformat.putValue(file, newElement.getTextRange().getStartOffset());
        }
      } else {
        final ClassReference ref = PhpPsiElementFactory.createClassReference(myProject, fqn);
        element.replace(ref);
      }
    });
  }

  /**
   * Gives the resolver each element whose text ends up in the interface: the class doc and method
   * docs when docs are copied, plus every parameter and every declared return type. The resolver
   * can then add matching use statements to the new file.
   */
  private void collectReferences(@NotNull PhpClassReferenceResolver referenceResolver) {
    if (copyPhpDoc()) {
      final PhpDocComment comment = myClass.getDocComment();
      if (comment != null) {
        referenceResolver.processElement(comment);
      }
    }

    for (PhpMemberInfo info : myMemberInfos) {
      final PhpClassMember member = info.getMember();
      assert member instanceof Method;

      if (copyPhpDoc()) {
        final PhpDocComment comment = member.getDocComment();
        if (comment != null) {
          referenceResolver.processElement(comment);
        }
      }

      final Method method = (Method)member;
      for (Parameter parameter : method.getParameters()) {
        referenceResolver.processElement(parameter, false);
      }

      final PsiElement returnType = method.getTypeDeclaration();
      if (returnType != null) {
        referenceResolver.processElement(returnType);
      }
    }
  }

  private void refactorSourceClass(StringBuilder docMethods) {
    final boolean moveComment = myPhpDocRefactoring == PhpDocRefactoringType.MOVE;
    for (PhpMemberInfo info : myMemberInfos) {
      final PhpClassMember member = info.getMember();
      assert member instanceof Method;

      final PhpModifier modifier = member.getModifier();

      // Classes that implement the interface must expose its methods as public. Example:
      // "protected static function foo" becomes "public static function foo", and its abstractness
      // and static state are kept.
      if (!modifier.isPublic()) {
        final PsiElement oldModifier = PhpPsiUtil.getChildByCondition(member, PhpModifierList.INSTANCEOF);
        if (oldModifier != null) {
          final PhpModifier newModifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, modifier.getAbstractness(), modifier.getState());
          // A throwaway class text is parsed only to obtain a MODIFIER_LIST element with the
          // wanted keywords, which is then swapped in for the old list.
          final PhpPsiElement newModifierElement = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpElementTypes.MODIFIER_LIST,
                                                                                             "class A {" + newModifier + " function foo() {}}");
          oldModifier.replace(newModifierElement);
        }
      }

      // When the source is an interface, methods it declares move to the new interface, which it
      // will extend. Inherited methods stay where they are.
      if (willDeleteMethod(member)) {
        deleteMethod(member);
      }
      else if (moveComment && !(member instanceof PhpDocMethod)) {
        deleteComment(member);
      }
    }

    if (moveComment) {
      if (!docMethods.isEmpty()) {
        replaceComment(myClass, docMethods);
      }
      else {
        deleteComment(myClass);
      }
    }
  }

  /**
   * True only when the source is an interface and the member is declared in it rather than
   * inherited.
   */
  private boolean willDeleteMethod(@NotNull PhpClassMember method) {
    return myClass.isInterface() && method.getContainingClass() == myClass;
  }

  /**
   * When the doc comment and the method share a parent, one range deletion removes both, together
   * with anything between them. Otherwise each is deleted from its own parent. A method without a
   * doc comment is deleted alone.
   */
  private static void deleteMethod(@NotNull PhpClassMember member) {
    PhpDocComment comment = member.getDocComment();
    final PsiElement parent = member.getParent();
    if (comment == null) {
      parent.deleteChildRange(member, member);
    }
    else {
      if (comment.getParent() == parent) {
        parent.deleteChildRange(comment, member);
      }
      else {
        parent.deleteChildRange(member, member);
        comment.getParent().deleteChildRange(comment, comment);
      }
    }
  }

  /**
   * Does nothing when the element has no doc comment.
   */
  public static void deleteComment(@NotNull PhpNamedElement element) {
    PhpDocComment comment = element.getDocComment();
    if (comment != null) {
      final PsiElement parent = comment.getParent();
      parent.deleteChildRange(comment, comment);
    }
  }

  private static void replaceComment(@NotNull PhpNamedElement element, StringBuilder docMethods) {
    final PhpDocComment comment = element.getDocComment();
    if (comment != null) {

      final PhpDocComment newComment = PhpPsiElementFactory.createFromText(element.getProject(), PhpDocComment.class, docMethods +
                                                                                                                     "\nclass A {}");
      if (newComment != null) {
        comment.replace(newComment);
      }
      else {
        final PsiElement parent = comment.getParent();
        parent.deleteChildRange(comment, comment);
      }
    }
  }

  /**
   * True for both COPY and MOVE.
   */
  private boolean copyPhpDoc() {
    return myPhpDocRefactoring != PhpDocRefactoringType.DO_NOTHING;
  }

  /**
   * Chooses how the interface should be written inside element's scope, trying these in order: an
   * existing import alias, the short name when the scope is in the same namespace, and the full
   * name when the short name cannot be imported. After that, it uses the short name plus a new use
   * statement if auto-import is on, and otherwise the full name. If no scope is found, the
   * consumer is never called, so no replacement happens.
   */
  public static void addReferenceWithImport(@NotNull String interfaceName,
                                            @NotNull String namespaceName,
                                            @NotNull PsiElement element,
                                            @NotNull Consumer<? super String> consumer) {
    final String interfaceFqn = PhpLangUtil.toFQN(namespaceName + "\\" + interfaceName);
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scopeHolder == null) {
      return;
    }

    final String alias = PhpCodeInsightUtil.findImportedName(scopeHolder, interfaceFqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
    if (alias != null) {
      consumer.consume(alias);
      return;
    }

    if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, interfaceFqn)) {
      consumer.consume(PhpLangUtil.toShortName(interfaceFqn));
      return;
    }

    final boolean isNameAvailable = PhpCodeInsightUtil.canImport(scopeHolder, interfaceFqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
    if (!isNameAvailable) {
      consumer.consume(interfaceFqn);
      return;
    }


    if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
      // Passes interfaceName as given rather than the short name derived from interfaceFqn.
      consumer.consume(interfaceName);
      PhpAliasImporter.insertUseStatement(interfaceFqn, scopeHolder);
    }
    else {
      consumer.consume(interfaceFqn);
    }
  }

  /**
   * Interfaces receive an extends clause and classes receive an implements clause. If the clause's
   * text is empty, a new clause is parsed from dummy class text and inserted. Otherwise the name
   * is added to the existing list.
   */
  public static void addImplementClause(@NotNull Project project,
                                        @NotNull PhpClass phpClass,
                                        @NotNull String interfaceName) {
    if (phpClass.isInterface()) {
      final ExtendsList extendsList = phpClass.getExtendsList();
      // The empty-text check relies on the tree holding an extends list element even when the
      // declaration has no extends clause.
      if (StringUtil.isEmpty(extendsList.getText())) {
        final String text = "class A extends " + interfaceName + " {}";
        final PhpPsiElement newExtendsList = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.EXTENDS_LIST, text);
        final PsiElement identifier = phpClass.getNameIdentifier();
        phpClass.addAfter(newExtendsList, identifier);
      }
      else {
        addToImplementList(project, phpClass, interfaceName, extendsList);
      }
    }
    else {
      final ImplementsList implementsList = phpClass.getImplementsList();
      if (StringUtil.isEmpty(implementsList.getText())) {
        final String text = "class A implements " + interfaceName + " {}";
        final PhpPsiElement newImplementsList = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.IMPLEMENTS_LIST, text);

        // In the dummy "class A implements X {}" this is the whitespace before the implements
        // clause, stepping back past an extends list if there is one. Copying the range from that
        // whitespace through the list keeps a space between the clause and what comes before it.
        final PsiElement whitespace = getAnchorBeforeImplList(newImplementsList);

        final ExtendsList extendsList = phpClass.getExtendsList();
        if (!StringUtil.isEmpty(extendsList.getText())) {
          phpClass.addRangeAfter(whitespace, newImplementsList, extendsList);
        }
        else {
          final PsiElement identifier = phpClass.getNameIdentifier();
          // A class with no name identifier uses the position of its existing empty implements
          // list as the anchor, skipping back over whitespace so the copied whitespace is not
          // doubled.
          if (identifier == null) {
            final PsiElement beforeElement = getAnchorBeforeImplList(implementsList);
            final PsiElement anchorPrevSibling = beforeElement instanceof PsiWhiteSpace ? beforeElement.getPrevSibling() : beforeElement;
            if (anchorPrevSibling != null) {
              phpClass.addRangeAfter(whitespace, newImplementsList, anchorPrevSibling);
            }
          }
          else {
            phpClass.addRangeAfter(whitespace, newImplementsList, identifier);
          }
        }
      }
      else {
        addToImplementList(project, phpClass, interfaceName, implementsList);
      }
    }
  }

  @Nullable
  private static PsiElement getAnchorBeforeImplList(PhpPsiElement newImplementsList) {
    PsiElement whitespace = newImplementsList.getPrevSibling();
    if (whitespace instanceof ExtendsList) {
      whitespace = whitespace.getPrevSibling();
    }
    return whitespace;
  }

  /**
   * Both inserts use list as the anchor. The comma is added second, so it lands between the list
   * and the new reference, which gives "implements A, Shape".
   */
  private static void addToImplementList(@NotNull Project project,
                                         @NotNull PhpClass phpClass,
                                         @NotNull String interfaceName,
                                         @NotNull PsiElement list) {
    final ClassReference classReference = PhpPsiElementFactory.createClassReference(project, interfaceName);
    phpClass.addAfter(classReference, list);

    final PsiElement comma = PhpPsiElementFactory.createComma(project);
    phpClass.addAfter(comma, list);
  }

  /**
   * First flushes postponed formatting and reformats the whole new file. Then, for each other file
   * with replaced doc types, it unblocks that file's document and reformats only the doc comments
   * that contain the recorded offsets. Offsets that fall outside any doc comment are skipped.
   */
  private static void reformat(@NotNull Project project,
                               @NotNull PsiFile file,
                               @NotNull MultiMap<PsiFile, Integer> toReformat) {
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(file);
    for (Map.Entry<PsiFile, Collection<Integer>> entry : toReformat.entrySet()) {
      final PsiFile containingFile = entry.getKey();
      final Document document = PsiDocumentManager.getInstance(project).getDocument(containingFile);
      if (document != null) {
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
        final List<TextRange> ranges = new ArrayList<>(entry.getValue().size());
        for (Integer offset : entry.getValue()) {
          final PsiElement elementAt = containingFile.findElementAt(offset);
          final PsiElement docComment = elementAt == null ? null : PhpPsiUtil.getParentOfClass(elementAt, PhpDocComment.class);
          if (docComment != null) {
            ranges.add(docComment.getTextRange());
          }
        }

        CodeStyleManager.getInstance(project).reformatText(containingFile, ranges);
      }
    }
  }

  /**
   * Returns the first class found, or the file's first child when there is none. The assert
   * requires that child to exist.
   */
  @NotNull
  private static PsiElement getFirstClassInFile(@NotNull PhpFile file) {
    final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(file);
    final PsiElement element = classes.isEmpty() ? file.getFirstChild() : classes.iterator().next();
    assert element != null;
    return element;
  }

  /**
   * With a non-empty namespace, the interface text is wrapped in a namespace declaration and
   * parsed as a NAMESPACE element. Otherwise it is parsed as a plain CLASS element.
   */
  @NotNull
  private PsiElement generateContent(@Nullable String namespaceName, StringBuilder docMethods) {
    final String interfaceText = generateInterfaceText(docMethods);
    if (StringUtil.isNotEmpty(namespaceName)) {
      final String namespaceText = "namespace " + namespaceName + ";\n\n" + interfaceText;
      final PhpPsiElement element =
        PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.NAMESPACE, namespaceText);
      assert element != null;
      return element;
    }

    final PhpPsiElement element = PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpStubElementTypes.CLASS, interfaceText);
    assert element != null;
    return element;
  }

  @NotNull
  private String generateInterfaceText(@NotNull StringBuilder docMethods) {
    final StringBuilder builder = new StringBuilder();

    if (copyPhpDoc()) {
      final PhpDocComment comment = myClass.getDocComment();
      if (comment != null) {
        builder.append("\n");
        builder.append(comment.getText());
        builder.append("\n");
      }
    }

    builder.append("interface ");
    builder.append(myInterfaceName);
    builder.append(" { ");


    for (PhpMemberInfo info : myMemberInfos) {
      final PhpClassMember member = info.getMember();

      // A method about to be deleted from a source interface keeps its doc comment in the new
      // interface, even in DO_NOTHING mode.
      if (copyPhpDoc() || willDeleteMethod(member)) {
        if (!(member instanceof PhpDocMethod)) {
          final PhpDocComment comment = member.getDocComment();
          if (comment != null) {
            builder.append("\n");
            final PhpDocReturnTag returnTag = comment.getReturnTag();
            PhpType newDocReturnType = null;
            if (returnTag != null) {
              PsiElement docType = PhpPsiUtil.getNextSiblingIgnoreWhitespace(returnTag.getFirstChild(), true);
              newDocReturnType = returnTag.getType();


              // In the source class, self and parent in @return mean that class and its
              // superclass, so they are replaced with explicit types. Example: "@return self" in
              // class Foo becomes Foo's type, and "@return parent" becomes the superclass FQN, but
              // only when the class has superclasses.
              if (docType != null && "parent".equalsIgnoreCase(docType.getText()) && !myClass.getSuperClasses().isEmpty()) {
                newDocReturnType = new PhpType().add(myClass.getSuperFQN());
              }

              if (docType != null && "self".equalsIgnoreCase(docType.getText())) {
                newDocReturnType = myClass.getType();
              }
            }

            builder.append(getTransformedDoc(comment, newDocReturnType));
            builder.append("\n");
          }
        }
      }

      assert member instanceof Method;

      if (member instanceof PhpDocMethod) {
        if (myPhpDocRefactoring == PhpDocRefactoringType.MOVE) {
          // The first @method line opens the doc block, and later lines are appended to it.
          if (docMethods.isEmpty()) {
            docMethods.append("\n/**");
          }
          // The parent of a PhpDocMethod is the whole @method tag, so the full tag text is copied.
          docMethods.append("\n* ").append(member.getParent().getText());
        }

        continue;
      }

      PhpReturnType returnType = ((Function)member).getTypeDeclaration();

      final String methodDeclaration = myFunctionDeclarationGenerator.generate((Function)member,
                                                                               returnType != null ? getTypeText(returnType) : null);
      builder.append(methodDeclaration);
      builder.append("; ");
    }

    // Closes the block only when an opening line was written.
    if (!docMethods.isEmpty()) {
      docMethods.append("\n*/\n");
    }

    if (myPhpDocRefactoring != PhpDocRefactoringType.MOVE) {
      builder.insert(0, docMethods);
    }

    builder.append("}");

    return builder.toString();
  }

  /**
   * Resolves a declared return type of self to the source class's type and parent to its
   * superclass FQN, or to null when there are no superclasses. Any other text is returned
   * unchanged.
   */
  private String getTypeText(@NotNull PsiElement returnType) {
    if ("self".equalsIgnoreCase(returnType.getText())) {
      return PhpDocUtil.getTypePresentation(returnType.getProject(), myClass.getType(), null);
    }

    if ("parent".equalsIgnoreCase(returnType.getText())) {
      String superClassFQN = myClass.getSuperClasses().isEmpty() ? null : myClass.getSuperFQN();
      return PhpDocUtil.getTypePresentation(returnType.getProject(), new PhpType().add(superClassFQN), null);
    }

    return returnType.getText();
  }

  private String getTransformedDoc(@NotNull PhpDocComment comment, @Nullable PhpType returnType) {
    final PhpDocReturnTag returnTag = comment.getReturnTag();

    String commentText = comment.getText();
    String newDocText = commentText;
    if (returnTag != null && returnType != null) {
      String updatedReturnPresentation = PhpDocUtil.getTypePresentation(comment.getProject(), returnType, null);
      newDocText = transformReturnTag(comment, returnTag, commentText, updatedReturnPresentation);
    }
    return newDocText;
  }

  @NotNull
  private String transformReturnTag(@NotNull PhpDocComment comment,
                                    PhpDocReturnTag returnTag,
                                    String commentText,
                                    String returnTypePresentation) {

    // Tag ranges are file offsets, so the comment's start offset is subtracted to index into
    // commentText. Example: a comment at 100 with a tag at 120..135 uses indices 20..35; the text
    // before 20 and from 35 on is kept, and the middle part is replaced or kept.
    int globalOffset = comment.getTextRange().getStartOffset();
    TextRange range = returnTag.getTextRange();
    String newDocText = commentText.substring(0, range.getStartOffset() - globalOffset);
    if (checkTag(returnTag)) {
      newDocText += "@return " + returnTypePresentation;
    }
    else {
      newDocText += commentText.substring(range.getStartOffset() - globalOffset, range.getEndOffset() - globalOffset);
    }
    newDocText += commentText.substring(range.getEndOffset() - globalOffset);
    return newDocText;
  }

  private boolean checkTag(PhpDocReturnTag returnTag) {
    PsiElement type = PhpPsiUtil.getNextSiblingIgnoreWhitespace(returnTag.getFirstChild(), true);
    return type != null &&
           ("self".equalsIgnoreCase(type.getText()) ||
            myInterfaceName.equalsIgnoreCase(type.getText()) ||
            "parent".equalsIgnoreCase(type.getText()));
  }

  @Override
  @NotNull
  protected String getCommandName() {
    return PhpExtractInterfaceHandler.getRefactoringName();
  }

  /**
   * DO_NOTHING neither copies nor removes docs, apart from docs of methods deleted from a source
   * interface. COPY copies them into the interface, and MOVE copies them and strips them from the
   * source.
   */
  public enum PhpDocRefactoringType {
    DO_NOTHING,
    COPY,
    MOVE
  }
}
