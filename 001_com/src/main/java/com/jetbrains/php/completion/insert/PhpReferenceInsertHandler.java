/*
 * Completes a PHP named element after its lookup text is inserted: it may add a use statement,
 * prepend a namespace prefix, upper-case true/false/null, or add a space before a class body
 * brace. handleInsert drives this. It inspects the element at the insertion start offset, works
 * out whether the typed name already has a qualifier, and checks the auto-import settings through
 * getGlobalSymbolBehavior. It then calls insertImport and insertQualifier, commits the document,
 * and may hand off to tryToReplaceReferenceWithAlias. possiblyInsertThis is a separate helper that
 * puts "$this->" or "self::" before a completed member name.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Inserts references to named PHP elements, adding namespace qualifiers or use statements.
 */
public class PhpReferenceInsertHandler implements InsertHandler<LookupElement> {

  /**
   * The set compares case-insensitively, so "NULL", "Null" and "null" all match. Names in it are
   * never imported from the global space (shouldInsertImport) and never given a leading backslash
   * when they are functions or constants (handleInsert).
   */
  public static final Set<String> SPECIAL_REFERENCES = new TreeSet<>(String::compareToIgnoreCase);

  static {
    //Auto import can't be enabled for these attributes:
    SPECIAL_REFERENCES.addAll(PhpLangUtil.MAGIC_CONSTANT_NAMES);
    SPECIAL_REFERENCES.add("__COMPILER_HALT_OFFSET__");
    SPECIAL_REFERENCES.add("__halt_compiler");
    SPECIAL_REFERENCES.add("array");
    SPECIAL_REFERENCES.add("list");
    SPECIAL_REFERENCES.add("die");
    SPECIAL_REFERENCES.add("exit");
    SPECIAL_REFERENCES.add("empty");
    SPECIAL_REFERENCES.add("isset");
    SPECIAL_REFERENCES.add("unset");
    SPECIAL_REFERENCES.add("eval");
    SPECIAL_REFERENCES.add("true");
    SPECIAL_REFERENCES.add("false");
    SPECIAL_REFERENCES.add("null");
  }

  /**
   * One shared instance holds no state; the protected constructor lets subclasses override the
   * alias hook.
   */
  private static final PhpReferenceInsertHandler instance = new PhpReferenceInsertHandler();

  protected PhpReferenceInsertHandler() {
  }

  public static PhpReferenceInsertHandler getInstance() {
    return instance;
  }

  /**
   * Returns false when auto import is off for the scope that would hold the use statement.
   * Otherwise a namespaced element always qualifies. A global one qualifies only if its kind is
   * set to PREFER_IMPORT and its name is not special. Example: "\App\User" has parent "\App",
   * which is not global, so it returns true; "\strlen" depends on the function setting.
   */
  public static boolean shouldInsertImport(@NotNull PsiElement contextElement,
                                           @NotNull PhpNamedElement targetElement,
                                           @NotNull String elementFqn) {
    PhpPsiElement phpScope = PhpCodeInsightUtil.findScopeForUseOperator(contextElement);
    if (!PhpCodeInsightUtil.isAutoImportEnabled(phpScope)) {
      return false;
    }

    boolean elementBelongsToGlobalSpace = PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(elementFqn));

    return !elementBelongsToGlobalSpace ||
           (isAutoImportFromGlobalSpace(targetElement) && !SPECIAL_REFERENCES.contains(targetElement.getName()));
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    Object object = lookupElement.getObject();
    Project project = context.getProject();
    try {
      if (object instanceof PhpNamedElement && !(object instanceof PhpUse)) {
        PhpNamedElement namedElement = (PhpNamedElement)object;
        // A class member is written through its class, so the class FQN is used; requireNonNull
        // throws if the member has no containing class.
        String fqn = namedElement instanceof PhpClassMember
                     ? Objects.requireNonNull(((PhpClassMember)namedElement).getContainingClass()).getFQN()
                     : namedElement.getFQN();

        // This return skips the rest of the handler, including the alias step after the try; the
        // finally block still commits.
        if ("\\iterable".equals(fqn) && namedElement instanceof PhpClass) {
          return;
        }

        // The element is the token where the inserted text begins, and reference is its nearest
        // enclosing PhpReference, if any.
        PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
        PhpReference reference = PhpPsiUtil.getParentOfClass(element, false, PhpReference.class);

        boolean importSupported = true;
        boolean insertRootNs = true;
        boolean hasQualifier = false;

        if (reference != null) {
          importSupported = PhpCodeInsightUtil.isImportSupported(reference);

          // a namespace reference that spans a line break is not treated as a qualifier
          if (PhpCodeInsightUtil.hasQualifier(reference)) {
            if (element.getParent() instanceof PhpNamespaceReference && reference.getText().contains("\n")) {
              hasQualifier = false;
            }
            else {
              hasQualifier = true;
            }
          }
          else {
            // An unqualified reference inside a use list with a namespace prefix counts as
            // qualified, so no import or prefix is added to it.
            PhpUseList useList = PhpUseImpl.getUseList(reference);
            hasQualifier = useList != null && useList.getNamespaceReference() != null;
          }
        }
        else {
          // Outside a PHP reference, a PhpDoc reference whose first child is a namespace reference
          // counts as already qualified.
          PsiElement parent = element.getParent();
          hasQualifier = parent instanceof PhpDocRef && parent.getFirstChild() instanceof PhpNamespaceReference;
        }

        // Functions and constants get a leading backslash only under PREFER_FQN and only if the
        // lookup string is not special. They can be imported only when the project's language
        // level supports use function/const.
        if (object instanceof Function || object instanceof Constant) {
          insertRootNs = isPrependGlobalFunctionsAndConstants(namedElement) &&
                         !SPECIAL_REFERENCES.contains(lookupElement.getLookupString());
          importSupported = PhpLanguageFeature.USE_FUNCTION_AND_CONST.isSupported(project);
        }
        if (object instanceof Constant) {
          // This must run before insertQualifier. It rewrites name.length() characters starting at
          // the start offset, which holds the name only until a prefix is inserted there.
          adjustConstFormat(context, (Constant)object);
        }
        String qualifiedName = fqn;

        PsiElement elementParent = element.getParent();

        // Inside PhpDoc identifiers or method types, the full name is kept when the
        // PHPDOC_USE_FQCN style is set, or inside a PHPUnit tag for names outside the root
        // namespace; this bypasses import and shortening below.
        boolean phpDocUseFqcn =
          (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER) ||
           elementParent != null && PhpPsiUtil.isOfType(elementParent.getParent(), PhpDocElementTypes.phpDocMethodType) ||
           PhpCompletionContributor.isSuitableForPhpDocMethodType(elementParent)) &&
          (isPhpDocUseFqcn(context.getFile()) || PhpUnitUtil.isInPhpUnitTag(elementParent) && !isRootNamespace(qualifiedName));

        PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(element);
        // An expression code fragment cannot hold use statements, so importing is turned off.
        if (scopeForUseOperator instanceof PhpExpressionCodeFragment) {
          importSupported = false;
        }
        boolean hasNameConflicts = false;
        if (scopeForUseOperator != null && !phpDocUseFqcn) {
          // createQualifiedName gives how fqn must be written in this scope. Only a result that is
          // still fully qualified can lead to an import. Example: "\App\User" with no matching use
          // adds "use App\User;" and leaves the short name "User".
          qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn, reference, false, false);
          hasNameConflicts = PhpCodeInsightUtil.hasNameConflicts(scopeForUseOperator, namedElement);
          //do not add use statement and modify classname if actual name conflicts with import name:
          if (!hasNameConflicts &&
              PhpLangUtil.isFqn(qualifiedName) &&
              !hasQualifier &&
              importSupported &&
              shouldInsertImport(element, namedElement, fqn)) {
            insertImport(context, scopeForUseOperator, fqn, object);
            qualifiedName = PhpLangUtil.toShortName(fqn);
          }
        }
        // A name conflict forces the full prefix, even for a global function or constant
        // configured not to get a leading backslash.
        if (hasNameConflicts) {
          insertRootNs = true;
        }

        // A prefix is added only when none was typed. A root-namespace name such as "\strlen" gets
        // one only under insertRootNs or phpDocUseFqcn; "\App\User" gets "\App\" regardless.
        if (!hasQualifier && PhpCodeInsightUtil.hasQualifier(qualifiedName) && (insertRootNs || !isRootNamespace(qualifiedName) || phpDocUseFqcn)) {
          insertQualifier(context, qualifiedName);
        }

        // keep a space before the class body brace when the code style asks for it
        if (reference instanceof ClassReference) {
          PsiElement parent = reference.getParent();
          if ((parent instanceof ExtendsList || parent instanceof ImplementsList) &&
              PhpPsiUtil.isOfType(PhpPsiUtil.getNextSibling(parent, ImplementsList.class::isInstance), PhpTokenTypes.chLBRACE) &&
              CodeStyle.getLanguageSettings(context.getFile(), PhpLanguage.INSTANCE).SPACE_BEFORE_CLASS_LBRACE) {
            PhpInsertHandlerUtil.insertStringAtCaret(context, " ");
          }
        }
      }
    }
    finally {
      // Committing on every path keeps the PSI in step with the edits above, so the alias step can
      // read the tree at the start offset.
      PsiDocumentManager.getInstance(project).commitDocument(context.getDocument());
    }
    if (shouldTryToReplaceReferenceWithAliasAfterInsertion()) {
      tryToReplaceReferenceWithAlias(context, lookupElement, true);
    }
  }

  /**
   * Subclasses return false to skip alias replacement after insertion.
   */
  protected boolean shouldTryToReplaceReferenceWithAliasAfterInsertion() {
    return true;
  }

  protected void tryToReplaceReferenceWithAlias(@NotNull InsertionContext context,
                                                @NotNull LookupElement lookupElement,
                                                boolean runRename) {
    // Only PhpLookupElement items flagged shouldUseClassAlias are rewritten. The search for a
    // reference stops at the enclosing statement.
    if (lookupElement instanceof PhpLookupElement phpLookup && phpLookup.shouldUseClassAlias()) {
      int offset = context.getStartOffset();
      PhpReference reference =
        (PhpReference)PhpPsiUtil.getParentByCondition(context.getFile().findElementAt(offset), false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);
      if (reference != null) {
        PsiElement parent = reference.getParent();
        if (parent instanceof PhpUse) {
          if (((PhpUse)parent).isTraitImport()) {
            // do not replace with alias in trait use
            return;
          }
        }
        CaretModel model = context.getEditor().getCaretModel();
        // The marker spans from the start offset to the caret, so its end follows the text after
        // the replacement changes its length. Without rename, the caret is moved there.
        RangeMarker marker = context.getEditor().getDocument().createRangeMarker(offset, model.getOffset());
        try {
          PhpReplaceWithAliasIntention.replaceWithAlias(context.getProject(), context.getEditor(), reference, runRename);
          if (!runRename) {
            model.moveToOffset(marker.getEndOffset());
          }
        }
        finally {
          marker.dispose();
        }
      }
    }
  }

  private static boolean isPrependGlobalFunctionsAndConstants(PhpNamedElement element) {
    return getGlobalSymbolBehavior(element) == PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN;
  }

  private static boolean isAutoImportFromGlobalSpace(PhpNamedElement element) {
    return getGlobalSymbolBehavior(element) == PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_IMPORT;
  }

  /**
   * Each of class, function and constant has its own setting. Any other element gets
   * PREFER_FALLBACK, so both predicates above return false for it.
   */
  private static PhpAutoImportConfiguration.GlobalSymbolBehavior getGlobalSymbolBehavior(PhpNamedElement element) {
    PhpAutoImportConfiguration.State config = PhpAutoImportConfiguration.getInstance().getState();
    if (element instanceof PhpClass) {
      return config.getGlobalClassBehavior();
    }
    if (element instanceof Function) {
      return config.getGlobalFunctionBehavior();
    }
    if (element instanceof Constant) {
      return config.getGlobalConstantBehavior();
    }
    return PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FALLBACK;
  }

  /**
   * Only true, false and null are affected, each by its own style flag. Example: "null" with
   * UPPER_CASE_NULL_CONST becomes "NULL" over the same four characters.
   */
  private static void adjustConstFormat(@NotNull InsertionContext context, @NotNull Constant constant) {
    PhpCodeStyleSettings phpSettings = CodeStyle.getCustomSettings(context.getFile(), PhpCodeStyleSettings.class);
    @NonNls String name = constant.getName();
    if ((("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) &&
         phpSettings.UPPER_CASE_BOOLEAN_CONST) ||
        ("null".equalsIgnoreCase(name) && phpSettings.UPPER_CASE_NULL_CONST)) {
      int startOffset = context.getStartOffset();
      int endOffset = context.getStartOffset() + name.length();
      context.getDocument().replaceString(startOffset, endOffset, StringUtil.toUpperCase(name));
    }
  }

  private static boolean isPhpDocUseFqcn(@NotNull PsiFile file) {
    return CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class).PHPDOC_USE_FQCN;
  }

  /**
   * Example: "\strlen" has its only backslash at index 0, so it is true. "\App\User" has first
   * index 0 and last 4, so it is false. "strlen" is not an FQN, so it is false.
   */
  public static boolean isRootNamespace(@NotNull String qualifiedName) {
    // one slash, the first one:
    return PhpLangUtil.isFqn(qualifiedName) && qualifiedName.lastIndexOf('\\') == qualifiedName.indexOf('\\');
  }

  private static void insertImport(@NotNull InsertionContext context,
                                   @NotNull PhpPsiElement scopeForUseOperator,
                                   @NotNull String fqn,
                                   @NotNull Object object) {
    Project project = context.getProject();
    // The commit lets the use statement be built on current PSI. The unblock afterwards lets later
    // plain document edits, such as insertQualifier, proceed.
    PsiDocumentManager.getInstance(project).commitDocument(context.getDocument());

    // The keyword is "function" for functions, "const" for constants, and null for classes and
    // everything else, which yields a plain use.
    String keyword = object instanceof Function
                     ? "function"
                     : object instanceof Constant
                       ? "const"
                       : null;
    PhpAliasImporter.insertUseStatementWithKeyword(keyword, fqn, null, scopeForUseOperator);

    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(context.getDocument());
  }

  /**
   * Inserts the parent part plus a backslash at the start offset, in front of the typed short
   * name. Example: "\App\Models\User" inserts "\App\Models\" before "User".
   */
  public static void insertQualifier(@NotNull InsertionContext context, @NotNull String qualifier) {
    StringBuilder textToInsertBuilder = new StringBuilder();
    String parentNamespace = PhpLangUtil.getParentQualifiedName(qualifier);
    textToInsertBuilder.append(parentNamespace);
    textToInsertBuilder.append("\\");
    context.getDocument().insertString(context.getStartOffset(), textToInsertBuilder);
  }

  /**
   * The caret sits at the end of the lookup string, so startOffset is where the name begins.
   * Nothing happens if the name, or the token just before it, already belongs to a member
   * reference.
   */
  protected static void possiblyInsertThis(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    Editor editor = context.getEditor();
    int length = lookupElement.getLookupString().length();
    int startOffset = editor.getCaretModel().getOffset() - length;
    PsiFile file = context.getFile();
    if (isMemberReference(file.findElementAt(startOffset)) || isMemberReference(file.findElementAt(startOffset - 1))) return;

    // The caret moves back to the name's start so the prefix lands before it. Every exit path
    // after this moves it forward by the same length again.
    PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, -length);
    PhpClassMember classMember = ObjectUtils.tryCast(lookupElement.getObject(), PhpClassMember.class);

    if (classMember == null) {
      PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, length);
      return;
    }
    if (classMember.getModifier().isStatic()) {
      // Static non-constant fields get "self::$". Other static members, such as methods or class
      // constants, get "self::".
      PhpInsertHandlerUtil.insertStringAtCaret(editor, classMember instanceof Field && !((Field)classMember).isConstant()
                                                       ? "self::$"
                                                       : "self::");
    }
    else {
      PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), startOffset);
      // If the text at the start already begins with "$", only "this->" is added, so the dollar
      // sign is not doubled.
      PhpInsertHandlerUtil.insertStringAtCaret(editor, element.getText().startsWith("$") ? "this->" : "$this->");
    }
    PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, length);
  }

  /**
   * Returns true for a null or invalid element or one outside a PHP file, which makes
   * possiblyInsertThis do nothing. Otherwise it returns true when the identifier is the name node
   * of its parent or grandparent member reference or callable method. It also returns true when
   * the parent is a class member declaration or a PhpDoc reference.
   */
  private static boolean isMemberReference(PsiElement element) {
    if (element != null && element.isValid() && element.getContainingFile() instanceof PhpFile) {
      ASTNode currentIdentifier = element.getNode();
      element = element.getParent();
      return (element instanceof MemberReference || element instanceof PhpCallableMethod) && ((PhpReference)element).getNameNode() == currentIdentifier ||
             element instanceof PhpClassMember ||
             element.getParent() instanceof MemberReference && ((MemberReference)element.getParent()).getNameNode() == currentIdentifier ||
             element instanceof PhpDocRef;
    }
    return true;
  }
}
