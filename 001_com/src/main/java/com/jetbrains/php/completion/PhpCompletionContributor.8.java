package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpDocVariableInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.attributes.PhpClassCantBeUsedAsAttributeInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpInapplicableAttributeTargetDeclarationInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  private static final Collection<String> possibleInlineDocTags;

  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {

    private static boolean shouldAddElement(@NotNull PsiElement position, @NotNull ClassUsageContext context, @Nullable PhpClass aClass) {
      if (aClass == null) {
        return false;
      }
      // The enclosing class, if any, decides constructor visibility for "new" and whether an
      // extends list belongs to an interface.
      PhpClass current = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
      // Inside an attribute only classes marked as attributes qualify, and when the attribute list
      // has a known owner the attribute's declared targets must allow that owner.
      if (context.isInAttribute()) {
        List<PhpAttribute> rootAttributes = PhpClassCantBeUsedAsAttributeInspection.rootAttributes(aClass).collect(Collectors.toList());
        if (rootAttributes.isEmpty()) {
          return false;
        }
        PsiElement attributeList = PhpPsiUtil.getParentOfClass(position, PhpAttributesList.class);
        return attributeList == null ||
               PhpInapplicableAttributeTargetDeclarationInspection.getInapplicableDeclarationName(attributeList.getParent(), rootAttributes) == null;
      }
      if (context.isInInstanceof()) {
        return PhpCompletionContributor.shouldAddClass(aClass, context, current) ||
               shouldAddInterface(aClass, context, position) ||
               PhpCompletionContributor.shouldAddEnum(aClass, context);
      }
      if (context.isInExtends()) {
        // An interface may extend only interfaces, so the final check is skipped here;
        // shouldAddClass still decides whether a class is shown.
        if (current != null && current.isInterface()) {
          return shouldAddInterface(aClass, context, position) || PhpCompletionContributor.shouldAddClass(aClass, context, current);
        }
        // A final class can never be a parent, so it is dropped before any other check.
        return !aClass.isFinal() &&
               (PhpCompletionContributor.shouldAddClass(aClass, context, current) || shouldAddInterface(aClass, context, position));
      }
      if (context.isInImplements()) {
        return shouldAddInterface(aClass, context, position) || PhpCompletionContributor.shouldAddClass(aClass, context, current);
      }
      if (context.isInNew()) {
        Method constructor = aClass.getConstructor();
        // A class without a declared constructor can always be instantiated; otherwise the
        // constructor must be reachable from the enclosing class.
        return (constructor == null || PhpAnnotatorVisitor.constructorAccessibleInContext(constructor, current)) &&
               PhpCompletionContributor.shouldAddClass(aClass, context, current);
      }
      // A use statement inside a class body imports traits, so nothing else is offered there.
      if (context.isInClassUse()) {
        return aClass.isTrait();
      }
      // With no specific context every kind is allowed, but traits are left out of type
      // declarations because they cannot serve as a type.
      return PhpCompletionContributor.shouldAddClass(aClass, context, current) ||
             shouldAddInterface(aClass, context, position) ||
             PhpCompletionContributor.shouldAddEnum(aClass, context) ||
             !context.isInTypeDeclaration() && aClass.isTrait();
    }

    @NotNull
    private static PhpLookupElement createLookupElement(@NotNull ClassUsageContext context, @NotNull PhpUse use) {
      PhpLookupElement lookupElement = new PhpLookupElement(use);
      // Only a use that resolves to a class gets the class insert handler; a namespace import gets
      // the namespace handler instead.
      if (PhpUseImpl.resolvesToClass(use)) {
        lookupElement.handler = PhpVariantsUtil.getInsertHandlerForClassContext(context);
      }
      else {
        lookupElement.handler = PhpNamespaceInsertHandler.getInstance();
      }
      return lookupElement;
    }

    @Nullable
    private static PhpClass getClass(@Nullable PhpUse phpUse) {
      if (phpUse != null) {
        PhpReference reference = phpUse.getTargetReference();
        // Any class among the global resolve results is taken; null means no class was found, and
        // shouldAddElement then rejects it.
        return reference != null
               ? (PhpClass)reference.resolveGlobal(false).stream().filter(PhpClass.class::isInstance).findAny().orElse(null)
               : null;
      }
      return null;
    }

    private static boolean shouldAddInterface(@NotNull PhpClass anInterface, @NotNull ClassUsageContext context, @NotNull PsiElement position) {
      if (!anInterface.isInterface()) {
        return false;
      }
      if (context.isInImplements()) {
        // The caret sits under an ImplementsList whose parent is the class being declared, so an
        // interface it already implements is not offered twice.
        PhpClass aClass = (PhpClass)position.getParent().getParent();
        if (containsReferenceToInterface(aClass.getImplementsList().getReferenceElements(), anInterface)) {
          return false;
        }
      }
      else if (context.isInExtends()) {
        // In an extends list the grandparent is the declaring interface; it must not extend itself
        // or repeat an interface it already lists.
        PhpClass extendingInterface = (PhpClass)position.getParent().getParent();
        if (PhpLangUtil.equalsClassNames(extendingInterface.getFQN(), anInterface.getFQN()) ||
            containsReferenceToInterface(extendingInterface.getExtendsList().getReferenceElements(), anInterface)) {
          return false;
        }
      }
      // "iterable" is a pseudo-type: it cannot be extended, implemented, imported or used statically
      if (!isNotIterable(anInterface) &&
          (context.isInExtends() || context.isStatic() || context.isInImplements() || position.getParent() instanceof PhpUse)) {
        return false;
      }
      return true;
    }

    private static boolean containsReferenceToInterface(@NotNull Collection<ClassReference> classReferences, @NotNull PhpClass anInterface) {
      String interfaceFQN = anInterface.getFQN();
      return ContainerUtil.exists(classReferences, classReference -> PhpLangUtil.equalsClassNames(classReference.getFQN(), interfaceFQN));
    }

    private static void addLookupElement(@NotNull PhpClass aClass,
                                         @NotNull ClassUsageContext context,
                                         @NotNull PsiElement position,
                                         @NotNull CompletionResultSetWrapper result) {
      // A null lookup item means the class gives no variant in this context, so nothing is added.
      PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItemForClass(aClass, context);
      if (lookupElement == null) {
        return;
      }
      // A mismatched parent kind is still shown but marked not applicable, not hidden.
      if (!canBeReferencedAsSuperClass(aClass, position)) {
        lookupElement.setNotApplicable();
      }
      result.addElement(lookupElement);
    }

    private static boolean canBeReferencedAsSuperClass(@NotNull PhpClass aClass, @NotNull PsiElement position) {
      PsiElement parent = position.getParent();
      // Only interfaces fit an implements list.
      if (parent instanceof ImplementsList) {
        return aClass.isInterface();
      }
      if (parent instanceof ExtendsList) {
        PsiElement classDeclaration = parent.getParent();
        if (classDeclaration instanceof PhpClass) {
          // Interfaces extend interfaces and classes extend classes, so the kinds must match;
          // example: a class in an interface's extends list gets false.
          return ((PhpClass)classDeclaration).isInterface() == aClass.isInterface();
        }
      }
      return true;
    }

    private static boolean isNotIterable(@NotNull PhpClass anInterface) {
      return !PhpLangUtil.equalsClassNames(anInterface.getFQN(), "\\iterable");
    }

    private static LookupElement getBindingKeyword(@NotNull String keyword,
                                                   @NotNull ClassUsageContext context,
                                                   @NotNull Project project,
                                                   @Nullable @NlsSafe String fqn) {
      PhpType type = new PhpType().add(fqn);
      // After "new" the keyword gets the constructor insert handler, elsewhere the static access
      // handler.
      InsertHandler handler = context.isInNew() ? PhpClassConstructorInsertHandler.getInstance() : PhpClassStaticInsertHandler.getInstance();
      PhpLookupElement element = PhpLookupElement.createKeywordLookupElement(keyword, PhpClassIndex.KEY, PhpIcons.STATIC_CLASS, type, project, handler);
      element.bold = true;
      return element;
    }
  }

  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final Collection<String> DEPRECATED_DOC_TAGS =
      Set.of("@expectedException", "@expectedExceptionMessage", "@expectedExceptionCode", "@expectedExceptionMessageRegExp");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
      // The original element is used so the checks below look at the file as the user typed it,
      // not the completion copy.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(position, PhpDocComment.class);
      PhpDocTag docTag = PhpPsiUtil.getParentOfClass(position, PhpDocTag.class);
      if (docComment == null) {
        return;
      }
      // The element after the doc comment is what it documents; a group statement is unwrapped to
      // its first child.
      PhpPsiElement next = docComment.getNextPsiSibling();
      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }
      // Tag names are completed only when the caret sits directly in the comment or in a tag name;
      // all other positions complete tag values.
      if (!(parent instanceof PhpDocComment) && !(parent instanceof PhpDocTag)) {
        if (!(parent instanceof PhpDocVariable) && !isSuitableForPhpDocVariable(position)) {
          // PHPUnit tags are left out here, so class members or classes are not offered in their
          // values.
          if (!PhpUnitUtil.isPhpUnitTag(docTag) && PhpCompletionContributor.afterPhpDocRefAndStaticModifier(position, parent)) {
            result.addAllElements(PhpCompletionContributor.collectMembersOfClassByDocRef(parameters, result, position, parent, true));
          }
          else if (docTag != null && !PhpUnitUtil.isPhpUnitTag(docTag)) {
            PhpCompletionContributor.addClassesAndFunctions(parameters, context, result);
            // Only @see may refer to a constant, so constants are added just for that tag.
            if ("@see".equals(docTag.getName())) {
              CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
              PhpCompletionContributor.addConstantVariants(position.getProject(),
                                                           PhpCompletionContributor.getNamespace(position.getPrevSibling(), parent),
                                                           wrappedResult, parameters, false);
            }
          }
        }
        else {
          // The result may be swapped for a patched one before variable names are added.
          result = PhpCompletionContributor.patchResultIfNeeded(result);
          if (next instanceof Function) {
            // suggest parameters that have no doc tag yet
            for (Parameter p : ((Function)next).getParameters()) {
              // Parameters that already have a doc tag are not offered again.
              if (p.getDocTag() == null) {
                PhpLookupElement item = PhpVariantsUtil.getLookupItem(p, null);
                item.handler = PhpDocVariableInsertHandler.getInstance();
                result.addElement(item);
              }
            }
          }
          else if (next != null) {
            Collection<LookupElement> elements = new SmartList<>();
            // collect variables of the documented element, with bounded traversal
            next.accept(new PhpElementVisitor() {
              // Counts visited elements so that large bodies are not walked in full.
              int visited;

              @Override
              public void visitElement(@NotNull PsiElement element) {
                visited++;
                if (PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE)) {
                  PsiElement variableParent = element.getParent();
                  // Only variables whose parent is a named element can be turned into a lookup
                  // item; other variable tokens are skipped.
                  if (variableParent instanceof PhpNamedElement) {
                    PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItem((PhpNamedElement)variableParent, null);
                    lookupElement.handler = PhpVariableInsertHandler.getInstance();
                    elements.add(lookupElement);
                  }
                }
              }

              @Override
              public void visitPhpElement(PhpPsiElement element) {
                // Descent stops after 100 visited elements or 10 found variables and never enters
                // nested group statements, which keeps completion fast on long functions.
                if (visited < 100 && elements.size() < 10 && !(element instanceof GroupStatement)) {
                  element.acceptChildren(this);
                }
              }
            });
            result.addAllElements(elements);
          }
        }
      }
      else {
        addDocTagLookupElements(result, parent, docComment, next, position, parameters.getOriginalPosition());
      }
    }

    private static void addDocTagLookupElements(@NotNull CompletionResultSet result,
                                                PsiElement parent,
                                                PhpDocComment docComment,
                                                PhpPsiElement next,
                                                PsiElement position,
                                                @Nullable PsiElement originalPosition) {
      Collection<String> applicableTags = getApplicableDocTags(next, originalPosition);
      PhpDocTag docTag = PhpPsiUtil.getParentOfClass(position, PhpDocTag.class);
      // A tag that follows an opening brace is an inline tag, and only tags from
      // possibleInlineDocTags may appear there.
      boolean startOfInlineDocTag = docTag != null &&
                                    PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docTag, true), PhpDocTokenTypes.DOC_LBRACE);
      // When the caret is inside a tag the "@" has already been typed, so the lookup is built with
      // that in mind.
      boolean at = parent instanceof PhpDocTag;
      for (String applicableTag : applicableTags) {
        if (startOfInlineDocTag && !PhpCompletionContributor.possibleInlineDocTags.contains(applicableTag)) {
          continue;
        }
        result.addElement(createDocTagLookup(at, applicableTag));
      }
      // Missing @param tags are offered only for functions, and inside an inline tag only if
      // @param is allowed inline.
      if (next instanceof Function && (!startOfInlineDocTag || PhpCompletionContributor.possibleInlineDocTags.contains("@param"))) {
        addMissingParamDocTagElements(result, docComment, (Function)next, at);
      }
    }
  }
}
