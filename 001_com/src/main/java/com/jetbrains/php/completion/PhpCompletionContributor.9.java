package com.jetbrains.php.completion;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpDocTagInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTagNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public final class PhpCompletionContributor extends CompletionContributor implements DumbAware {
  private static final String[] functags;

  private static final String[] classtags;

  private static final String[] vartags;

  private static final String[] everywheretags;

  private static final String @NlsSafe [] phpunittags;
  private static final String[] traitSpecificDocTags;

  private static class PhpCatchVariableCompletionProvider extends CompletionProvider<CompletionParameters> {

    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      if (parent instanceof Variable) {
        // Each suggested name gets the "$" sigil, so a suggestion "e" becomes the lookup string
        // "$e".
        suggestNames(parent, position)
          .stream()
          .map(name -> "$" + name)
          .map(LookupElementBuilder::create)
          .forEach(result::addElement);
        // The first invocation offers only the suggested catch variable names; invoking again lets
        // other providers add their variants too.
        if (parameters.getInvocationCount() <= 1) {
          result.stopHere();
        }
      }
    }

  }

  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final ClassUsageContext usageContext =
        (parent instanceof ClassReference) ? PhpCompletionUtil.getUsageContext((ClassReference)parent) : new ClassUsageContext(false);
      final PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
      boolean inNamespace = parent instanceof PhpReference && isNamespace(position.getPrevSibling());
      final CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);

      // Subclasses are gathered from the index first, then the root type itself is added by FQN,
      // since processAllSubclasses walks only the descendants.
      PhpIndex.getInstance(position.getProject()).processAllSubclasses("\\Throwable",
                                                                       phpClass -> {
        addElement(parent, usageContext, index, inNamespace, wrappedResult, phpClass);
        return true;
      });

      //noinspection deprecation
      for (final PhpClass phpClass : index.getAnyByFQN("\\Throwable")) {
        addElement(parent, usageContext, index, inNamespace, wrappedResult, phpClass);
      }

      boolean smart = parameters.getCompletionType() == CompletionType.SMART;
      // On the first basic invocation, or in smart completion, only Throwable subclasses are shown
      // and other contributors are stopped; a second basic invocation falls through to the full
      // class list, which the advertisement points to.
      if (parameters.getInvocationCount() <= 1 || smart) {
        result.stopHere();
        if (!smart) {
          result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.all.classes", getCompletionActionShortcut()));
        }
      }
    }

    private static void addElement(final PsiElement parent,
                                   final ClassUsageContext usageContext,
                                   final PhpIndex index,
                                   final boolean inNamespace,
                                   final CompletionResultSetWrapper wrappedResult,
                                   PhpClass phpClass) {
      if (parent instanceof PhpReference && inNamespace) {
        // Inside a namespace-qualified reference, a class outside that namespace filters to an
        // empty collection, getFirstItem yields null, and the class is dropped below.
        phpClass = ContainerUtil.getFirstItem(index.filterByNamespace(Collections.singleton(phpClass),
                                                                      ((PhpReference)parent).getNamespaceName()));
      }

      final PhpLookupElement element = phpClass != null ? PhpVariantsUtil.getLookupItemForClass(phpClass, usageContext) : null;
      if (element != null) {
        wrappedResult.addElement(element);
      }
    }
  }

  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement gParent = parent.getParent();
      // A typed property or typed constant wraps the reference in a type declaration node, so one
      // extra step up reaches the CLASS_FIELDS or CLASS_CONSTANTS node checked below.
      if (gParent instanceof PhpTypeDeclaration) {
        gParent = gParent.getParent();
      }

      // A property type gets no namespace suggestions when the project's language level lacks
      // typed properties, or when the field is in an interface.
      if (PhpPsiUtil.isOfType(gParent, PhpElementTypes.CLASS_FIELDS) &&
          (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(position.getProject()) || isInInterface(position))) {
        return;
      }

      if (PhpPsiUtil.isOfType(gParent, PhpElementTypes.CLASS_CONSTANTS) && !PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(position.getProject())) {
        return;
      }

      if (parent instanceof MemberReference || parent instanceof PhpCallableMethod) {
        return;
      }

      if (parent instanceof PhpGoto) {
        return;
      }

      if (parent instanceof ClassReference && PhpCompletionUtil.getUsageContext((ClassReference)parent).isInClassUse()) {
        return;
      }

      // These positions take only variables, or sit in a trait use rule, so a namespace name
      // cannot appear there.
      if (isList(position) ||
          isForeachKeyOrValue(position) ||
          isIssetOrUnset(position) ||
          isClosureUse(position) ||
          isGlobal(position) ||
          PhpPsiUtil.getParentByCondition(position, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF) != null) {
        return;
      }

      // The root namespace comes from the kind of parent element; any other parent, or a doc
      // reference whose namespace cannot be found, yields no suggestions.
      String rootNamespaceName;
      if (parent instanceof PhpReference) {
        rootNamespaceName = ((PhpReference)parent).getNamespaceName();
      }
      else {
        if (parent instanceof PhpNamespace) {
          rootNamespaceName = ((PhpNamespace)parent).getParentNamespaceName();
        }
        else {
          if (parent instanceof PhpDocRef) {
            rootNamespaceName = getNamespace(position.getPrevSibling(), null);
            if (rootNamespaceName == null) {
              return;
            }
          }
          else {
            return;
          }
        }
      }


      PhpCompletionUtil.addSubNamespaces(position.getProject(), rootNamespaceName, result, PhpNamespaceInsertHandler.getInstance(),
                                         gParent instanceof PhpAttribute);

      // namespace keyword inserting
      if (!(parent instanceof PhpNamespace) &&
          !isNamespace(position.getPrevSibling()) &&
          PhpUseImpl.getUseList(position) == null &&
          PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null) {
        LookupElementBuilder lookupElement = LookupElementBuilder.create("namespace")
          .withTailText("(" + rootNamespaceName + ")", true)
          .withIcon(PhpIcons.NAMESPACE)
          .withBoldness(true)
          .withInsertHandler(PhpNamespaceInsertHandler.getInstance());
        result.addElement(lookupElement);
      }
    }
  }

  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static final Collection<String> DEPRECATED_DOC_TAGS = Set.of("@expectedException",
                                                                         "@expectedExceptionMessage",
                                                                         "@expectedExceptionCode",
                                                                         "@expectedExceptionMessageRegExp");

    private static boolean isSuitableForPhpDocVariable(PsiElement position) {
      if (position.getPrevSibling() == null) {
        PsiElement parent = position.getParent();
        if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocType)) {
          return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true), PhpDocTokenTypes.DOC_TAG_NAME) &&
                 !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(parent, true), PhpDocElementTypes.phpDocVariable);
        }
        else if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocTagValue)) {
          PhpPsiElement prevSibling = ((PhpPsiElement)parent).getPrevPsiSibling();
          if (prevSibling instanceof PhpDocType) {
            PsiElement gParent = parent.getParent();
            if (gParent instanceof PhpDocParamTag && ((PhpDocParamTag)gParent).getFirstPsiChild() == prevSibling) {
              return true;
            }
          }
        }
      }
      return false;
    }

    private static Collection<String> getApplicableDocTags(PhpPsiElement next, PsiElement originalPosition) {
      Collection<String> result = new ArrayList<>();
      if (next instanceof PhpClass klass) {
        Collections.addAll(result, classtags);
        if (PhpUnitUtil.isTestClass(klass, false)) {
          Collections.addAll(result, phpunittags);
        }
        if (klass.isTrait()) {
          Collections.addAll(result, traitSpecificDocTags);
        }
      }
      else if (next instanceof Function) {
        Collections.addAll(result, functags);
        if ((next instanceof Method) && PhpUnitUtil.isTestMethod((Method)next)) {
          Collections.addAll(result, phpunittags);
        }
      }
      else if (PhpInjectionUtil.getLargestStringLiteral(next) != null) {
        result.add("@lang");
      }
      else {
        Collections.addAll(result, vartags);
      }
      Collections.addAll(result, everywheretags);

      if (originalPosition != null) {
        final String originalPositionText = originalPosition.getText();
        PhpFlatCollectionIndexBase.processValues(
          PhpDocTagNameIndex.KEY,
          (file, customTags) -> {
            for (String customTag : customTags) {
              // Skips a custom tag equal to the text at the caret, case-insensitively, so the
              // half-typed word is not offered back as its own completion; values without a
              // leading "@" are ignored.
              if (!customTag.equalsIgnoreCase(originalPositionText) && customTag.startsWith("@")) {
                result.add(customTag);
              }
            }
            return true;
          },
          GlobalSearchScope.allScope(originalPosition.getProject())
        );
      }
      return result;
    }

    private static void addMissingParamDocTagElements(final @NotNull CompletionResultSet result,
                                                      PhpDocComment docComment,
                                                      Function next,
                                                      boolean at) {
      // Parameters already documented by an @param tag are skipped, so only missing ones are
      // offered.
      Set<String> actualDocParamNames = ContainerUtil.map2Set(docComment.getParamTags(), PhpDocParamTag::getVarName);
      Arrays.stream(next.getParameters())
        .map(Parameter::getName)
        .filter(paramName -> !actualDocParamNames.contains(paramName))
        .map(paramName -> new PhpParamDocTagLookupElement(paramName, at))
        .forEach(result::addElement);
    }

    private static final class PhpParamDocTagLookupElement extends LookupElement {
      private final String myName;
      private final boolean myAt;

      private PhpParamDocTagLookupElement(String name, boolean at) {
        myName = name;
        myAt = at;
      }

      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        // The inserted text is located by the start offset; without an enclosing @param tag or a
        // presentation for it, the inserted text is left unchanged.
        PhpDocParamTag paramTag = PhpPsiUtil.getParentOfClass(PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset()), PhpDocParamTag.class);
        if (paramTag == null) {
          return;
        }
        String paramPresentation = createDocParamPresentation(paramTag);
        if (paramPresentation == null) {
          return;
        }
        // The whole tag is rebuilt from the presentation and replaces the old tag, so the lookup's
        // plain "@param $name" is replaced by the full generated form.
        PhpDocTag docTagWithType = PhpPsiElementFactory.createPhpDocTag(context.getProject(), "@param " + paramPresentation);
        paramTag.replace(docTagWithType);
      }

      @Override
      public @NotNull String getLookupString() {
        // When myAt is true the typed "@" is already in the document, so the lookup string drops
        // it; the result is "param $name" versus "@param $name".
        return (myAt ? "@param".substring(1) : "@param") +
               " $" +
               myName;
      }
    }

    private static LookupElementBuilder createDocTagLookup(boolean at, final @NotNull String s) {
      // When "at" is true the caret already follows an "@", so the tag is looked up without it,
      // for example "@return" becomes "return".
      final String lookupString = at ? s.substring(1) : s;
      LookupElementBuilder builder = LookupElementBuilder.create(lookupString).withBoldness(true);
      // Tags in DEPRECATED_DOC_TAGS are still offered, but shown struck out.
      if (DEPRECATED_DOC_TAGS.contains(s)) {
        builder = builder.strikeout();
      }

      // "@inheritDoc" uses the insert handler variant without the space symbol; every other tag
      // uses the standard one.
      if ("@inheritDoc".equals(s)) {
        return builder.withInsertHandler(PhpDocTagInsertHandler.INSTANCE_WITHOUT_SPACE_SYMBOL);
      }

      return builder.withInsertHandler(PhpDocTagInsertHandler.INSTANCE);
    }
  }

  private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Labels are collected only within the visibility scope of the goto at the caret, so labels
      // from other scopes are never offered.
      PsiElement scope = PhpGotoImpl.getVisibilityScope(parameters.getPosition());
      scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
        @Override
        public void visitPhpGotoLabel(PhpGotoLabel label) {
          result.addElement(LookupElementBuilder.create(label));
        }
      });
    }
  }
}
