/*
 * Represents one PHP completion-list item. It wraps a named PHP element through a smart pointer,
 * or, for keyword and variable items, just a name, an index key and an optional type. Constructors
 * fix the FQN and the applicability flag. Rendering has two stages: a cheap renderElement that
 * uses whatever type is already cached, and an expensive renderer that resolves the type and
 * writes parameter lists into tailText, which later cheap renders reuse. handleInsert delegates to
 * the insert handler and can turn a typed '.' into "->". Equality combines the FQN, a kind key
 * derived lazily from the element's class, and the class-element flag.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  private static final Logger LOG = Logger.getInstance(PhpLookupElement.class);

  /**
   * Condition key that matches instances of this class.
   */
  static ClassConditionKey<PhpLookupElement> KEY = ClassConditionKey.create(PhpLookupElement.class);
  /**
   * When null, handleInsert does nothing, so neither the handler nor the arrow logic runs.
   */
  @Nullable public InsertHandler handler;
  /**
   * Overwritten by updatePresentation with the element's name; class elements append "class" to it
   * in getLookupString.
   */
  @NotNull public String lookupString = "";
  /**
   * Kind key compared by identity in equals and getLookupElementType; stays null until getId
   * derives it from the named element.
   */
  private ID myId;

  /**
   * Fully qualified name for FQN-addressable kinds, otherwise the lookup string; feeds equality
   * and the namespace suffix in tail text.
   */
  protected String myFQN;

  private final @NotNull Project myProject;
  /**
   * Mutable across renders: branches of doRender that do not assign it keep the previous value, so
   * a parameter list written by the expensive renderer still shows in later cheap renders.
   */
  @NotNull public String tailText = "";
  /**
   * Never reset once set, so an element rendered once as a built-in constant stays bold.
   */
  public boolean bold = false;
  protected Icon icon;
  /**
   * Null for keyword elements; getElement on it yields null once the element is invalidated.
   */
  private final @Nullable SmartPsiElementPointer<PhpNamedElement> myNamedElementPointer;
  // Set directly only when created without a PhpNamedElement (e.g. keyword elements);
  // otherwise resolved lazily from the named element
  private PhpType myPhpType;
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");
  private static final ID CLASS_CONSTANT_FAKE_KEY = ID.create("CLASS_CONSTANT_FAKE_KEY");
  private boolean myShouldUseClassAlias;
  /**
   * False makes doRender paint the item text red.
   */
  private boolean myIsApplicable = true;
  /**
   * True only for the "::class" variant, which keeps "Foo::class" distinct from "Foo" in equals
   * and makes it a class constant in getLookupElementType.
   */
  protected boolean myIsClassElement;

  /**
   * No element pointer, so getNamedElement is null, the type is exactly the one passed in, and
   * myFQN is the bare name.
   */
  @Deprecated
  public PhpLookupElement(final @NotNull String name,
                          final @NotNull StubIndexKey indexKey,
                          final @NotNull Icon ico,
                          final PhpType phpType,
                          final @NotNull Project project,
                          final InsertHandler handler) {
    lookupString = name;
    myFQN = name;
    icon = ico;
    myId = indexKey;
    myPhpType = phpType;
    myProject = project;

    this.handler = handler;
    myNamedElementPointer = null;
  }

  /**
   * Leaves icon and myPhpType unset; the type is later resolved from the element by getPhpType,
   * and the element may be null.
   */
  private PhpLookupElement(final @NotNull String name,
                           final @NotNull StubIndexKey indexKey,
                           final @NotNull Project project,
                           final InsertHandler handler,
                           final @Nullable PhpNamedElement element) {
    lookupString = name;
    myFQN = name;
    myId = indexKey;

    myProject = project;
    this.handler = handler;
    myNamedElementPointer = element != null ? SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(
      element) : null;
  }

  /**
   * The pointer must be created before updatePresentation, which reads the element back through it
   * and sets lookupString; the non-FQN branch below depends on that.
   */
  public PhpLookupElement(final @NotNull PhpNamedElement namedElement) {
    myProject = namedElement.getProject();
    myNamedElementPointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(namedElement);
    updatePresentation();

    // Only these kinds take their FQN; variables, fields, methods and parameters use the short
    // lookup string, so two such items with the same name and kind are equal.
    if (namedElement instanceof PhpClass
        || namedElement instanceof PhpNamespace
        || namedElement instanceof Function
        || (namedElement instanceof Field && ((Field)namedElement).isConstant())
        || namedElement instanceof Constant
        || namedElement instanceof PhpEnumCase) {
      myFQN = namedElement.getFQN();
    }
    else {
      myFQN = lookupString;
    }

    // Elements not available in the project's PHP version are kept but rendered red.
    myIsApplicable = PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion(namedElement);
  }

  /**
   * Requires a live element; an invalid-element failure is rethrown with the element and its name
   * attached.
   */
  private void updatePresentation() {
    final PhpNamedElement myNamedElement = getNamedElement();
    assert myNamedElement != null;
    try {
      updatePresentation(myNamedElement);
    }
    catch (PsiInvalidElementAccessException e) {
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + myNamedElement.getName(), e);
    }
  }

  /**
   * Hook called during construction; the class-element subclass overrides it to swap the icon.
   */
  protected void updatePresentation(PhpNamedElement myNamedElement) {
    icon = myNamedElement.getIcon();
    lookupString = myNamedElement.getName();
  }

  @Override
  public @NotNull Object getObject() {
    // Falls back to "" because the result must be non-null while the pointer may be absent or
    // stale.
    final PhpNamedElement myNamedElement = getNamedElement();
    return myNamedElement == null ? "" : myNamedElement;
  }

  @Override
  public @NotNull String getLookupString() {
    return lookupString;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    if (handler != null) {
      // A '.' completion char is turned into an arrow only when canInsertArrow allows it.
      boolean shouldInsertArrow = context.getCompletionChar() == '.' && canInsertArrow(context);
      final Template activeTemplate = TemplateManager.getInstance(myProject).getActiveTemplate(context.getEditor());
      // Detects the smart parameter template by its "params" key; the dot must then not be typed
      // into it.
      boolean smartParametersTemplateActive = activeTemplate != null && "params".equals(activeTemplate.getKey());
      if (smartParametersTemplateActive || shouldInsertArrow) {
        // avoid dot insertion on templates with variables
        // or if we want auto arrow insertion after completion of a value
        context.setAddCompletionChar(false);
      }

      handler.handleInsert(context, this);

      // The arrow is added only after the handler has finished, so it lands after whatever the
      // handler inserted.
      if (!smartParametersTemplateActive && shouldInsertArrow) {
        // auto arrow insertion after completion after value
        insertArrowAtTailOffset(context);
        // Reopens completion so members can be picked right after the new "->".
        AutoPopupController.getInstance(context.getProject()).scheduleAutoPopup(context.getEditor());
      }
    }
  }

  public void setShouldUseClassAlias(boolean shouldUseClassAlias) {
    myShouldUseClassAlias = shouldUseClassAlias;
  }

  public boolean shouldUseClassAlias() {
    return myShouldUseClassAlias;
  }

  public boolean isApplicable() {
    return myIsApplicable;
  }

  public void setNotApplicable() {
    myIsApplicable = false;
  }

  /**
   * Rejects the arrow when there is no element at the start offset, more than one caret, a use
   * list, a string literal, a self/parent/static keyword, or a value type that cannot have
   * members. Functions are allowed only when smart parameter completion will not take over the
   * parentheses, and classes only inside "new"; every other kind is allowed.
   */
  private boolean canInsertArrow(@NotNull InsertionContext context) {
    final PsiElement elementAt = context.getFile().findElementAt(context.getStartOffset());
    if (elementAt == null || context.getEditor().getCaretModel().getCaretCount() != 1 || PhpUseImpl.getUseList(elementAt) != null ||
        PhpPsiUtil.getParentOfClass(elementAt, false, StringLiteralExpression.class) != null ||
        "self".equals(lookupString) || "parent".equals(lookupString) || "static".equals(lookupString) ||
        hasPrimitiveOrArrayType(elementAt)) {
      return false;
    }

    final PsiElement targetElement = getPsiElement();
    if (targetElement instanceof Function) {
      return !shouldHandleParameters((Function)targetElement);
    }
    else if (targetElement instanceof PhpClass) {
      // only after 'new', and only if the constructor parameters are not handled by smart completion
      ClassReference classReference = PhpPsiUtil.getParentOfClass(elementAt, false, ClassReference.class);
      // For example, completing Foo in "new Foo" with a parameterless constructor returns true;
      // outside "new" it returns false.
      return classReference != null && PhpCompletionUtil.getUsageContext(classReference).isInNew() &&
        !shouldHandleParameters(((PhpClass)targetElement).getConstructor());
    }

    return true;
  }

  private boolean hasPrimitiveOrArrayType(@NotNull PsiElement elementAt) {
    final PhpNamedElement namedElement = getNamedElement();
    // Keyword elements have no named element, so the parent of the PSI at the caret supplies the
    // type instead.
    final PsiElement typedElement = (namedElement != null) ? namedElement : elementAt.getParent();
    PhpType type = typedElement instanceof PhpTypedElement ? ((PhpTypedElement)typedElement).getGlobalType().filterUnknown() : null;
    return isNotExtendablePrimitiveOrArrayType(type);
  }

  /**
   * Builds the "Foo::class" variant of a class item; returns this unchanged when the element is
   * gone.
   */
  public @NotNull PhpLookupElement createClassElement() {
    final PhpNamedElement element = getNamedElement();
    if (element == null) {
      return this;
    }

    final PhpLookupElement classElement = new PhpLookupElement(element) {
      @Override
      public @NotNull String getLookupString() {
        // Matching text becomes e.g. "Fooclass", so typing either "Foo" or "Fooc" finds the item.
        return super.getLookupString() + "class";
      }

      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        // Turns "Fooclass" into "Foo::class": with the item at offset 0 the tail is 8, so "::"
        // goes in at offset 3.
        context.getDocument().insertString(context.getTailOffset() - "class".length(),
                                           "::");
        // Commit so the reference handler works on PSI that already contains the "::".
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        super.handleInsert(context);
      }

      @Override
      protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
        super.doRender(presentation, myPhpType, deprecated);
        presentation.setItemText(presentation.getItemText() + "::class");
      }

      @Override
      protected void updatePresentation(PhpNamedElement myNamedElement) {
        super.updatePresentation(myNamedElement);
        // Shown with the constant icon, since "Foo::class" yields a constant string.
        icon = PhpIcons.CONSTANT;
      }
    };
    // Set after construction because the anonymous subclass cannot pass it in; the reference
    // handler replaces the one from the base constructor.
    classElement.myIsClassElement = true;
    classElement.handler = PhpReferenceInsertHandler.getInstance();

    return classElement;
  }

  /**
   * True only if every component type is a non-extendable primitive, an array or a plural type:
   * "int|string[]" gives true, "int|\Foo" gives false, and a null or empty type gives false.
   */
  private static boolean isNotExtendablePrimitiveOrArrayType(@Nullable PhpType type) {
    return type != null && !type.isEmpty() &&
           ContainerUtil.and(type.getTypes(),
                             t -> PhpType.isNotExtendablePrimitiveType(t) ||
                                  PhpType.isArray(t) ||
                                  PhpType.isPluralType(t));
  }

  private static boolean shouldHandleParameters(@Nullable Function function) {
    // A null function, such as a class without a constructor, yields false, which allows the
    // arrow.
    return function != null && function.getParameters().length > 0 &&
           PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion();
  }

  /**
   * Inserts an arrow after the completed element
   */
  private static void insertArrowAtTailOffset(@NotNull final InsertionContext context) {
    final Editor editor = context.getEditor();
    final ClassReference classReference = PhpPsiUtil
      .getParentOfClass(context.getFile().findElementAt(context.getStartOffset()), ClassReference.class);
    // Without support for "new" without parentheses, "new Foo()->" would not parse, so the whole
    // new-expression is wrapped first.
    if (classReference != null && !PhpLanguageFeature.NEW_WITHOUT_PARENTHESES.isSupported(context.getProject())) {
      // wrap constructor in parentheses to allow auto arrow when 'new' without parentheses is not supported
      wrapConstructorInParens(editor, classReference);
    }
    else {
      // Otherwise the arrow goes right after the completed text, skipping anything the handler
      // left the caret inside.
      editor.getCaretModel().moveToOffset(context.getTailOffset());
    }

    // The caret shift of 2 leaves the caret after "->", ready for member completion.
    EditorModificationUtil.insertStringAtCaret(editor, "->", true, 2);
  }

  /**
   * Wraps the new-expression in parentheses so that an arrow can follow it
   */
  private static void wrapConstructorInParens(@NotNull Editor editor, @NotNull ClassReference classReference) {
    // The class reference's parent is the new-expression; its whole range is selected so the
    // insertion below replaces it, e.g. "new Foo()" becomes "(new Foo())" with the caret after
    // ")".
    final PsiElement constructor = classReference.getParent();
    editor.getSelectionModel().setSelection(constructor.getTextRange().getStartOffset(), constructor.getTextRange().getEndOffset());
    EditorModificationUtil.insertStringAtCaret(editor, "(" + constructor.getText() + ")", true);
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    // Cheap path: uses the cached type, which stays null until getPhpType has run, and never
    // strikes the item out.
    doRender(presentation, myPhpType, false);
  }

  /**
   * Returns null when there is no live element. The renderer resolves the type, applies
   * deprecation and, for functions, stores the formatted parameters (plus the namespace for
   * non-methods) in tailText.
   */
  public @Nullable LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    final PhpNamedElement named = getNamedElement();
    if (named != null) {
      return new LookupElementRenderer<>() {
        @Override
        public void renderElement(final LookupElement element, final LookupElementPresentation presentation) {
          doRender(presentation, named);
          final PhpNamedElement namedElement = getNamedElement();
          if (namedElement instanceof Function function) {
            final StringBuilder builder = new StringBuilder();
            PhpPresentationUtil.formatParameters(builder, function.getParameters());
            if (!(function instanceof Method)) {
              builder.append(getNamespaceName(myFQN, function));
            }
            tailText = builder.toString();
            if (!tailText.isEmpty()) {
              presentation.setTailText(tailText, true);
            }
          }
        }
      };
    }
    return null;
  }

  protected void doRender(LookupElementPresentation presentation, PhpNamedElement named) {
    // Strike-through applies only to deprecated elements that are available in the current PHP
    // version; unavailable ones are shown red instead.
    doRender(presentation, getPhpType(),
             named.isDeprecated() &&
             PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion(named));
  }

  protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
    // Strips the helper namespace prefix from each type, e.g. "\___PHPSTORM_HELPERS\object"
    // becomes "\object".
    if (myPhpType != null) {
      // Avoid showing plugin helper namespace to user
      myPhpType = myPhpType.map(e -> StringUtil.trimStart(e, "\\___PHPSTORM_HELPERS"));
    }

    presentation.setItemText(getLookupString());

    @NotNull String typeText = "";
    final PhpNamedElement myNamedElement = getNamedElement();
    if (myNamedElement != null) {
      if (deprecated) {
        presentation.setStrikeout(true);
      }
      // Classes show no type, their bare name as item text, and their namespace as the tail.
      if (myNamedElement instanceof PhpClass) {
        typeText = "";
        tailText = getNamespaceName(myFQN, myNamedElement);
        presentation.setItemText(myNamedElement.getName());
      }
      else {
        typeText = myPhpType != null ? myPhpType.toStringRelativized("\\") : "";
        if (myNamedElement instanceof Constant) {
          // Constant tail is " = value" when a value presentation exists, followed by the
          // namespace suffix.
          final StringBuilder builder = new StringBuilder();
          final String value = ((Constant)myNamedElement).getValuePresentation();
          if (value != null) {
            builder.append(" = ").append(value);
          }
          builder.append(getNamespaceName(myFQN, myNamedElement));
          tailText = builder.toString();
        }
        else if (myNamedElement instanceof Field) {
          // Without a default value, the tail from a previous render is kept.
          final String value = ((Field)myNamedElement).getDefaultValuePresentation();
          if (value != null) {
            tailText = " = " + value;
          }

          if (myPhpType != null) {
            typeText = myPhpType.toStringRelativized("\\");
          }
        }
        else if (myNamedElement instanceof PhpEnumCase) {
          PhpEnumCase.PhpDefaultValueDescriptor descriptor = ((PhpEnumCase)myNamedElement).getDefaultValueDescriptor();
          if (descriptor != null) {
            tailText = " = " + ConstantImpl.getValuePresentation(descriptor.getValue());
          }
        }
      }
    }

    // Built-in constants, recognised by name, are bolded and skip the tail, type and icon
    // entirely.
    if (myNamedElement instanceof Constant && PhpLangUtil.isBuiltInConstant(myNamedElement.getName())) {
      bold = true;
    }
    else {
      // Covers items without a named element, such as keywords, whose type text comes only from
      // the passed type.
      if (typeText.isEmpty() && myPhpType != null) {
        typeText = myPhpType.toStringRelativized("\\");
      }

      if (!tailText.isEmpty()) {
        presentation.setTailText(tailText, true);
      }

      if (!StringUtil.isEmpty(typeText) &&
          !(myNamedElement instanceof PhpClass)) {
        presentation.setTypeText(typeText);
      }

      presentation.setIcon(icon);
    }

    if (bold) {
      presentation.setItemTextBold(true);
    }

    if (!myIsApplicable) {
      presentation.setItemTextForeground(JBColor.RED);
    }
  }

  private static String getNamespaceName(@Nullable String fqn, @NotNull PhpNamedElement namedElement) {
    final String namespaceName = fqn != null ? PhpLangUtil.getParentNamespaceFQN(fqn) : namedElement.getNamespaceName();
    // Strips the first and last characters of the parent namespace, so "\Foo\Bar\" becomes "
    // [Foo\Bar]", while a name of length two or less, such as the global namespace, gives "".
    return namespaceName.length() > 2 ? " [" + namespaceName.substring(1, namespaceName.length() - 1) + "]" : "";
  }

  /**
   * Null for items built without an element, or once the element has been invalidated.
   */
  public @Nullable PhpNamedElement getNamedElement() {
    return myNamedElementPointer != null ? myNamedElementPointer.getElement() : null;
  }

  public @Nullable PhpType getPhpType() {
    // The global type is computed once and cached; later changes to the element are not reflected.
    if (myPhpType == null) {
      PhpNamedElement namedElement = getNamedElement();
      if (namedElement != null) {
        myPhpType = namedElement.getGlobalType();
      }
    }

    return myPhpType;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpLookupElement)) return false;
    PhpLookupElement that = (PhpLookupElement)o;
    // The kind key is compared by identity; getId asserts a live element if the key is not yet
    // cached.
    return myFQN.equals(that.myFQN) && getId() == that.getId() && myIsClassElement == that.myIsClassElement;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFQN, getId(), myIsClassElement);
  }

  private ID getId() {
    if (myId != null) {
      return myId;
    }

    // Method is tested before Function so that methods get the method key; class constants and
    // enum cases share the fake class-constant key.
    PhpNamedElement myNamedElement = getNamedElement();
    if (myNamedElement instanceof Method) {
      myId = PhpMethodIndex.KEY;
    }
    else if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    }
    else if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    }
    else if (myNamedElement instanceof Field) {
      if (((Field)myNamedElement).isConstant()) {
        myId = CLASS_CONSTANT_FAKE_KEY;
      }
      else {
        myId = PhpFieldIndex.KEY;
      }
    }
    else if (myNamedElement instanceof Constant) {
      myId = PhpConstantIndex.KEY;
    }
    else if (myNamedElement instanceof PhpClass) {
      myId = PhpClassIndex.KEY;
    }
    else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY;
    }
    else if (myNamedElement instanceof PhpUse) {
      myId = PhpUseReferenceNameIndex.KEY;
    }
    else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }
    else if (myNamedElement instanceof PhpEnumCase) {
      myId = CLASS_CONSTANT_FAKE_KEY;
    }

    assert myNamedElement != null;
    // An unrecognised element kind fails the assertion, which reports the element's class name.
    assert myId != null : myNamedElement.getClass().getName();
    return myId;
  }

  @NotNull PhpLookupElementType getLookupElementType() {
    // Checked before the key, because the "::class" variant carries its class's key but must be
    // reported as a class constant.
    if (myIsClassElement) {
      return PhpLookupElementType.CLASS_CONSTANT;
    }

    ID id = getId();
    if (id == PhpMethodIndex.KEY) {
      return PhpLookupElementType.METHOD;
    }
    if (id == PhpFunctionIndex.KEY) {
      return PhpLookupElementType.FUNCTION;
    }
    if (id == PhpVariableIndex.KEY) {
      return PhpLookupElementType.VARIABLE;
    }
    if (id == CLASS_CONSTANT_FAKE_KEY) {
      return PhpLookupElementType.CLASS_CONSTANT;
    }
    if (id == PhpFieldIndex.KEY) {
      return PhpLookupElementType.FIELD;
    }
    if (id == PhpConstantIndex.KEY) {
      return PhpLookupElementType.CONSTANT;
    }
    if (id == PhpClassIndex.KEY) {
      return PhpLookupElementType.CLASS;
    }
    if (id == PARAM_FAKE_KEY) {
      return PhpLookupElementType.PARAMETER;
    }
    if (id == PhpUseReferenceNameIndex.KEY) {
      return PhpLookupElementType.USE;
    }
    if (id == PhpNamespaceIndex.KEY) {
      return PhpLookupElementType.NAMESPACE;
    }
    return PhpLookupElementType.PHP_OTHER;
  }

  public static PhpLookupElement createVariableElement(final @NotNull Project project, final @NotNull String name) {
    return new PhpLookupElement(name, PhpVariableIndex.KEY, project, PhpVariableInsertHandler.getInstance(),
                                ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getVariablesByName(name))) {
      @Override
      protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
        super.doRender(presentation, myPhpType, deprecated);
        // The private constructor never sets icon, so the variable icon is forced after the base
        // render.
        presentation.setIcon(PhpIcons.VARIABLE);
      }
    };
  }

  public static PhpLookupElement createKeywordLookupElement(final @NotNull String keyword,
                                                           final @NotNull StubIndexKey indexKey,
                                                           final @NotNull Icon ico,
                                                           final PhpType phpType,
                                                           final @NotNull Project project,
                                                           final InsertHandler handler) {
    // Thin wrapper over the deprecated constructor; the item has no element, and its type is
    // exactly phpType.
    return new PhpLookupElement(keyword, indexKey, ico, phpType, project, handler);
  }
}
