package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private static final @NotNull TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  private final AnnotationHolder holder;

  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();


  private void checkCorrectReturnGeneratorType(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    final PsiElement returnType = function.getTypeDeclaration();
    if (returnType == null || returnType.getTextLength() == 0) return;

    final PhpType declaredType = function.getDeclaredType().global(function.getProject());
    if (!PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) &&
        !PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType)) {
      final String type = declaredType.toStringRelativized(function.getNamespaceName());
      createErrorAnnotation(holder, returnType, PhpBundle.message(
        "inspection.message.generators.may.only.declare.return.type.generator.iterator.or.traversable.or.iterable.permitted", type));
    }
  }

  public static boolean allowedPlaceForStrictTypesDeclareStatement(PsiElement place) {
    // The declare must be the first non-statement sibling after the opening tag of its parent; a
    // shebang line before the tag is stepped over first.
    PsiElement phpOpeningTag = place.getParent().getFirstChild();
    if (isShebang(phpOpeningTag)) {
      phpOpeningTag = phpOpeningTag.getNextSibling();
    }
    final PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    // Returns false when the first child, after any shebang, is not a PHP opening tag, even if the
    // place matches.
    return PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) && place == declare;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    if (element instanceof PhpDocComment) {
      PhpClass clazz = ObjectUtils.tryCast(((PhpDocComment)element).getOwner(), PhpClass.class);
      if (clazz == null) return;

      markDuplicateMethods(clazz, true);
      markDuplicateFields(clazz, true);
    }
  }

  /**
   * Reports a method whose lower-cased name was already seen in the class hierarchy walk. With
   * docMethods true only doc-comment methods are reported, otherwise only real ones, since the
   * equality check below compares the flag with the method kind.
   */
  private void markDuplicateMethods(final PhpClass clazz, final boolean docMethods) {
    final var dynamicMethodNames = new HashSet<String>();
    final var staticMethodNames = new HashSet<String>();
    final var dynamicDocMethodNames = new HashMap<String, Set<String>>();
    final var staticDocMethodNames = new HashMap<String, Set<String>>();
    PhpClassHierarchyUtils.processMethods(clazz, clazz, (m, subClass, baseClass) -> {
      final Method clazzMethod = (Method)m;
      // PHP method names are case-insensitive, so names are compared lower-cased; an empty name is
      // neither reported nor recorded.
      final String name = StringUtil.toLowerCase(clazzMethod.getName());
      if (!StringUtil.isEmpty(name)) {
        Collection<String> methods = clazzMethod.isStatic() ? staticMethodNames : dynamicMethodNames;
        Map<String, Set<String>> phpDocMethods = clazzMethod.isStatic() ? staticDocMethodNames : dynamicDocMethodNames;

        final Collection<String> alreadyProcessedDocMethodsToCheck;

        // Doc methods are grouped by the tag name they come from, so a doc method only clashes
        // with earlier doc methods of the same tag and the same static kind.
        alreadyProcessedDocMethodsToCheck = getAlreadyProcessedDocMethodsToCheck(clazzMethod,
                                                                                 docMethods,
                                                                                 dynamicDocMethodNames,
                                                                                 staticDocMethodNames);

        // a doc method is checked against methods of the same kind and its own tag, a real method against every name seen so far
        final Collection<String> alreadyProcessedMethodsToCheck;
        if (docMethods && (clazzMethod instanceof PhpDocMethod)) {
          alreadyProcessedMethodsToCheck = ContainerUtil.union(methods, alreadyProcessedDocMethodsToCheck);
        }
        else {
          alreadyProcessedMethodsToCheck =
            ContainerUtil.union(ContainerUtil.union(staticMethodNames, dynamicMethodNames), alreadyProcessedDocMethodsToCheck);
        }

        if (docMethods == (clazzMethod instanceof PhpDocMethod) &&
            alreadyProcessedMethodsToCheck.contains(name)) {
          createErrorAnnotation(holder, clazzMethod.getNameIdentifier(), PhpBundle.message("method.with.same.name.already.defined.in.this.class"));
        }

        if (docMethods && clazzMethod instanceof PhpDocMethod docMethod) {
          
          // A doc method outside any tag in its doc comment is skipped entirely and never
          // recorded.
          final PhpDocTag tag = (PhpDocTag)PhpPsiUtil.getParentByCondition(docMethod, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
          
          if (tag == null) return true;
          
          // Doc method names are kept per tag name and never added to the real-method sets, so a
          // real method is checked against them only through the union built earlier.
          phpDocMethods.computeIfAbsent(tag.getName(), k -> new HashSet<>());
          phpDocMethods.get(tag.getName()).add(name);
        }
        else {
          methods.add(name);
        }
      }

      return true;
    }, true, false);
  }

  /**
   * Returns the doc method names a method must not repeat: for a doc method only those of its own
   * tag and static kind, otherwise every doc name of any tag and kind. The result is not to be
   * modified.
   */
  private static @Unmodifiable Collection<String> getAlreadyProcessedDocMethodsToCheck(@NotNull Method method,
                                                                                       boolean docMethods,
                                                                                       Map<String, Set<String>> dynamicDocMethods,
                                                                                       Map<String, Set<String>> staticDocMethods) {
    final Collection<String> alreadyProcessedDocMethodsToCheck;
    if (docMethods && (method instanceof PhpDocMethod)) {
      final PhpDocTag tag = (PhpDocTag)PhpPsiUtil.getParentByCondition(method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);

      // A doc method with no enclosing tag has no earlier names to clash with.
      if (tag == null) return Collections.emptyList();

      if (method.isStatic()) {
        alreadyProcessedDocMethodsToCheck = staticDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
      else {
        alreadyProcessedDocMethodsToCheck = dynamicDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
    }
    else {
      alreadyProcessedDocMethodsToCheck = ContainerUtil.union(staticDocMethods.values().stream().flatMap(StreamEx::of).toList(),
                                                              dynamicDocMethods.values().stream().flatMap(StreamEx::of).toList());
    }
    return alreadyProcessedDocMethodsToCheck;
  }

  public static boolean isShebang(@NotNull PsiElement element) {
    // In the PHP tree the shebang is only an opaque HTML element, so the token at the same offset
    // is looked up in the file's HTML tree instead.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }
    // A shebang is a leading data-characters token starting with "#!" that is followed, after its
    // line break, by PHP outer content.
    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) && element.getText().startsWith("#!")) {
      PsiElement next = element.getNextSibling();
      while (next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS)) {
        if (next instanceof PsiWhiteSpace) {
          final String text = next.getText();
          int lineBreakPos = text.indexOf('\n');
          if (lineBreakPos != -1) {
            // A whitespace run ending exactly in the line break is consumed so the next token
            // checked is the one after the shebang line; a break in the middle leaves it in place.
            if (lineBreakPos == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
        next = next.getNextSibling();
      }
      // When the shebang token is the last child of its parent, the search continues with the
      // parent's next sibling.
      if (next == null) {
        next = element.getParent().getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }

  /**
   * In unit test mode the annotation carries the attribute key's external name as its message so
   * tests can see it; otherwise it is silent and only colors the range.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    // A null node means there is nothing to highlight, so no annotation is made.
    if (node == null) {
      return;
    }
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
        .range(node.getTextRange())
        .textAttributes(textAttributeKey)
        .create();
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    checkMatchArgumentIsHandled(matchExpression);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    PhpExpression enumCaseExpression = enumCase.getExpression();
    if (enumCaseExpression != null) {
      if (!PhpCodeValidationUtil.checkStaticAllowedExpression(enumCaseExpression, ALLOWED_ENUM_CASES_EXPRESSIONS)) {
        createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.case.value.must.be.constant"));
      }
      else {
        // Below PHP 8.2 an enum case value may not refer to enum cases; from 8.2 these references
        // are not reported here.
        if (!PhpLanguageLevel.current(enumCase.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
          highlightEnumCaseReferences(enumCaseExpression);
        }

        PhpType expressionType = enumCaseExpression.getGlobalType();
        // A value that passed the constant check can still have a type that is neither int nor
        // string, which a backed enum rejects.
        if (!isExpressionTypeIsSuitableForBackedEnum(expressionType)) {
          createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.backing.type.must.be.int.or.string.0.given", expressionType));
        }
      }
    }

    // One quick fix instance is shared by every extra identifier reported for this case.
    PhpSplitIdentifiersToEnumCasesQuickFix fix = new PhpSplitIdentifiersToEnumCasesQuickFix(enumCase);
    processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> createErrorAnnotation(holder, identifier,
                                                                                          PhpBundle.message(
                                                                                            "multiple.enum.identifiers.should.be.stated.in.different.cases"),
                                                                                          fix));
  }

  private void highlightEnumCaseReferences(PhpExpression enumCaseExpression) {
    for (ClassConstantReference reference : PhpPsiUtil.findChildrenNonStrict(enumCaseExpression, ClassConstantReference.class)) {
      Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);
      // Only references whose every resolved target is an enum case are reported; unresolved or
      // mixed targets are left alone.
      if (!resolvedMembers.isEmpty() &&
          ContainerUtil.all(resolvedMembers, PhpEnumCase.class::isInstance)) {
        createErrorAnnotation(holder, reference, PhpBundle.message("enum.value.cannot.referer.to.enum.cases"));
      }
    }
  }

  private static void processRedundantEnumCaseNameIdentifiers(PhpEnumCase enumCase, Consumer<? super PsiElement> consumer) {
    PsiElement identifier = enumCase.getNameIdentifier();
    // Every identifier after the first name identifier is redundant; each is passed to the
    // consumer in order until none remain.
    while (identifier != null && (identifier = PhpPsiUtil.getNextSiblingByCondition(identifier,
                                                                                    e -> PhpPsiUtil.isOfType(e,
                                                                                                             PhpTokenTypes.IDENTIFIER)))
                                 != null) {
      consumer.accept(identifier);
    }
  }

  private void checkMatchArgumentIsHandled(@NotNull PhpMatchExpression matchExpression) {
    PhpExpression argument = matchExpression.getArgument();
    // A match with a default arm handles every value, and a missing argument gives nothing to
    // check.
    if (argument == null || matchExpression.getDefaultMatchArm() != null) return;

    Project project = matchExpression.getProject();

    final PhpType argumentType = argument.getGlobalType();
    // Empty, mixed or partly unknown argument types cannot be proven unhandled, so no error is
    // raised.
    if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) {
      return;
    }

    PhpType cumulativeConditionsType = new PhpType();
    // The types of all arm conditions are merged; the argument must fit within this union, e.g. an
    // int|string argument with only int conditions is reported.
    for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
      cumulativeConditionsType.add(condition.getType());
    }

    if (!PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, cumulativeConditionsType.global(project))) {
      createErrorAnnotation(holder, argument, PhpBundle.message("annotator.unhandled.match.argument"),
                            new PhpAddDefaultMatchArmQuickFix(argument));
    }
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    for (PsiElement parameter : attribute.getParameters()) {
      // Argument unpacking is allowed in attribute parameters even though it is not a constant
      // value.
      if (!PhpCodeValidationUtil.isAllowedAsConstantValue(parameter) && !PhpPsiUtil.isArgumentUnpacking(parameter)) {
        createErrorAnnotation(holder, parameter, PhpBundle.message("constant.expression.contains.invalid.operations"));
      }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(globalStatement.getProject()).getLanguageLevel();
    // From PHP 7.1 on, declaring $this global is reported; the name is matched ignoring case.
    if (languageLevel.isAtLeast(PhpLanguageLevel.PHP710)) {
      Variable thisVariable =
        ContainerUtil.find(globalStatement.getVariables(), variable -> "this".equalsIgnoreCase(variable.getName()));
      if (thisVariable != null) {
        createErrorAnnotation(holder, thisVariable, PhpBundle.message("global.this.is.deprecated"));
      }
    }
  }

  private static void removeBrackets(@NotNull ClassReference classReference) {
    PsiElement sibling;
    // Deletes every bracket token directly after the class reference, one at a time, re-reading
    // the next sibling after each delete.
    while (PhpPsiUtil.isOfType(sibling = classReference.getNextSibling(), PhpTokenTypes.tsBRACKETS)) {
      sibling.delete();
    }
  }

  private static void replaceMultiAssignmentElement(@NotNull Project project,
                                                    @NotNull PsiElement element,
                                                    PsiElement lParen,
                                                    PsiElement rParen,
                                                    String format) {
    // Without both parentheses there is no element text range to copy, so nothing is replaced.
    if (lParen == null || rParen == null) {
      return;
    }
    // Takes the text strictly between the parentheses, e.g. "a, b" from "(a, b)", and wraps it
    // with the given format.
    String elementsText = element.getText().substring(lParen.getTextRangeInParent().getEndOffset(),
                                                      rParen.getTextRangeInParent().getStartOffset());
    String arrayText = String.format(format, elementsText);
    // The formatted text is parsed as a list assignment only to obtain a PSI node; its first PSI
    // child replaces the element.
    MultiassignmentExpression multiAssignment = PhpPsiElementFactory.createPhpPsiFromText(project, MultiassignmentExpression.class,
                                                                                          String.format("list(%s) = $a;", arrayText));
    element.replace(multiAssignment.getFirstPsiChild());
  }
}
