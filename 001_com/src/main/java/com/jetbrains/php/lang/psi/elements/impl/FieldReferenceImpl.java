/*
 * Implements the syntax-tree element for a PHP field reference such as `$obj->x`, `A::$x`,
 * `A::CONST` or `A::class`. It finds the name token among the last child's nodes and strips a
 * leading '$' from names. It resolves that name against a class's fields, constants and doc
 * properties through resolveMemberImpl, which other member references can also call statically.
 * When normal resolution finds nothing for a read, control-flow reachability supplies
 * DynamicallyDeclaredField fake elements wrapping the references that assign the field. Write
 * detection climbs out of array accesses and then checks assignments, increments, destructuring
 * and by-reference arguments.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpMemberResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.util.text.StringUtil.notNullize;
import static com.intellij.util.containers.ContainerUtil.all;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.filter;
import static com.intellij.util.containers.ContainerUtil.find;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.isPassByRefParameter;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.getAccessInstruction;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.DOLLAR;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.VARIABLE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsKEYWORDS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.INFIX_WRITE_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.POSTFIX_EXPRESSION;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl.getFieldReferencedFromPropertyHookCall;
import static com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl.findFieldsByName;

public class FieldReferenceImpl extends MemberReferenceImpl implements FieldReference {
  /**
   * Token kinds that getNameNode accepts as a name leaf; any other leaf token as last child gives
   * a null name node.
   */
  private static final TokenSet NAME_TOKEN_TYPES =
    TokenSet.orSet(TokenSet.create(VARIABLE, IDENTIFIER), tsKEYWORDS); // keywords cover the 'class' name of ::class

  public FieldReferenceImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  protected Collection<PhpMemberResolveResult> resolveGlobalDescriptors(Function<PhpExpression, PhpType> classReferenceTypeProvider) {
    // A normal resolution result always wins; the flow analysis below runs only when it found
    // nothing.
    @NotNull Collection<PhpMemberResolveResult> elements = super.resolveGlobalDescriptors(classReferenceTypeProvider);
    if (!elements.isEmpty()) return elements;

    PhpAccessFieldByVariableInstruction instruction = getAccessInstruction(this, PhpAccessFieldByVariableInstruction.class);
    PhpExpression classReference = getClassReference();
    // Only reads with a class reference and a control-flow access instruction are analysed; writes
    // and anything else fall through to the empty list.
    if (classReference != null && instruction != null && instruction.getAccess().isRead()) {
      Collection<DynamicallyDeclaredField> fakeElements = new ArrayList<>();
      // Both refs start out null, and processReachability fills them; comparing with Boolean.TRUE
      // treats null and FALSE alike, so fake results are returned only when some path is reported
      // as defining the field.
      Ref<Boolean> canBeDefined = new Ref<>();
      Ref<Boolean> canBeUndefined = new Ref<>();
      PhpUndefinedFieldInspection.processReachability(classReference, getName(), instruction, canBeDefined, canBeUndefined,
                                                      f -> fakeElements.add(new DynamicallyDeclaredField(f)));
      if (canBeDefined.get() == Boolean.TRUE) {
        return map(fakeElements, fakeElement -> new PhpMemberResolveResult(fakeElement, false));
      }
    }

    return Collections.emptyList();
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // `Foo::class` evaluates to the class name as text, so its type is string whatever the class
    // reference resolves to.
    return isClassNameLiteral(this) ? PhpType.STRING : super.resolveLocalType();
  }

  @NotNull
  @Override
  protected PhpType getResolvedElementType(PhpNamedElement resolvedElement) {
    PhpType type = super.getResolvedElementType(resolvedElement);
    // An empty type stays empty; otherwise, when the index helper reports a non-private field
    // whose type comes only from its default value, mixed is added, so `public $x = 1;` yields
    // int|mixed instead of plain int.
    if (!type.isEmpty() && PhpIndexImpl.isNonPrivateFieldWithTypeOnlyFromDefaultValue(resolvedElement)) {
      return PhpType.or(type, PhpType.MIXED);
    }
    return type;
  }

  public static boolean isClassNameLiteral(@NotNull MemberReference reference) {
    // True only when the name node is the `class` keyword token; a dynamic name has a null node
    // and so gives false.
    return PsiUtilCore.getElementType(reference.getNameNode()) == PhpTokenTypes.kwCLASS;
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpFieldReference(this);
  }

  @Override
  public ASTNode getNameNode() {
    PsiElement lastChild = getLastChild();

    if (lastChild instanceof Variable && (!isStatic() || lastChild.getPrevSibling().getNode().getElementType().equals(DOLLAR))) {
      // a variable as the last child means the field name is dynamic,
      // except for static access, where the variable is the name itself unless it follows a '$'
      return null;
    }
    else if (lastChild instanceof LeafPsiElement) {
      // A leaf is the name itself, as in the identifier of `$a->x`, the VARIABLE token of `A::$x`
      // or the `class` keyword.
      return NAME_TOKEN_TYPES.contains(lastChild.getNode().getElementType()) ? lastChild.getNode() : null;
    }
    else {
      // For a composite last child, the first direct child in the name token set wins, and a
      // variable is searched only when none exists.
      ASTNode node = lastChild.getNode();
      ASTNode out = node.findChildByType(NAME_TOKEN_TYPES);
      if (out != null) {
        return out;
      }
      else {
        // find variable inside field e.g. this->${$x}
        return TreeUtil.findChildBackward(node, PhpStubElementTypes.VARIABLE);
      }
    }
  }

  @Override
  public String getName() {
    // Static property names come back with their '$', as in `A::$count`; stripping it gives
    // `count`, the same form as `$obj->count`. Null and empty names pass through unchanged.
    String name = super.getName();
    return name != null && !name.isEmpty() && name.charAt(0) == '$' ? name.substring(1) : name;
  }

  @Override
  public CharSequence getNameCS() {
    CharSequence name = super.getNameCS();
    // Same stripping as getName, done on the CharSequence without building a String.
    return name != null && !name.isEmpty() && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
  }

  @Override
  public boolean isConstant() { // this doesn't check the static flag
    // Uses the unstripped name because the '$' is the signal: `A::FOO` has none and counts as a
    // constant, `A::$foo` does not; an empty name counts as a constant and a null name does not.
    CharSequence name = super.getNameCS();
    return name != null && (name.isEmpty() || name.charAt(0) != '$');
  }

  @NotNull
  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    return resolveMemberWithGenerics(klass, localOnly, null);
  }

  @NotNull
  @Override
  public Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass,
                                                        boolean localOnly,
                                                        @Nullable String genericInstantiationType) {
    // Passes dfaReachable as false, so lookups through this instance method always use that
    // setting.
    return resolveMemberImpl(this, klass, localOnly, false, genericInstantiationType);
  }

  public static Set<PhpNamedElement> resolveMemberImpl(MemberReference reference,
                                                       @NotNull PhpClass klass,
                                                       boolean localOnly,
                                                       boolean dfaReachable,
                                                       @Nullable String genericInstantiationType) {
    // Any reference type that is not dynamic counts as static here, so `::` access selects static
    // members.
    boolean isStatic = !reference.getReferenceType().isDynamic();

    boolean isPartFromPropertyHookCallViaParent = getFieldReferencedFromPropertyHookCall(reference) != null;
    // Constants are searched only for static access whose name lacks a '$' (or for class constant
    // references), and never when the reference is part of a property hook call.
    boolean lookForConstant = (reference instanceof ClassConstantReference || reference instanceof FieldReference && ((FieldReference)reference).isConstant()) &&
                              isStatic && !isPartFromPropertyHookCallViaParent;

    CharSequence name = reference.getNameCS();
    Collection<@Nullable Field> fields;
    // A non-local lookup goes through findFieldsByName with the generic instantiation; a local one
    // looks only at the class's own fields, where findOwnFieldByName may yield null, which is why
    // the collection allows null entries.
    if (!localOnly) {
      fields = findFieldsByName(klass, name, lookForConstant, dfaReachable, genericInstantiationType);
    }
    else {
      if (klass instanceof PhpClassImpl) fields = resolveFields(reference, (PhpClassImpl)klass, lookForConstant, name);
      else fields = Collections.singletonList(klass.findOwnFieldByName(name, lookForConstant));
    }
    // When a doc @property and a real field share the name, a `$this` access inside klass itself
    // drops the doc property, so it resolves to the real field.
    if (exists(fields, field -> field instanceof PhpDocProperty) && exists(fields, field -> !(field instanceof PhpDocProperty))) {
      PhpExpression classReference = reference.getClassReference();
      if (PhpLangUtil.isThisReference(classReference) && PhpClassImpl.getContainingClass(classReference) == klass) {
        // `class A { public $x; } class B extends A { /** @property string $x */ } $b = new B; $b->x;`
        fields = filter(fields, field -> !(field instanceof PhpDocProperty));
      }
    }
    // Nulls are dropped, and a field is kept only if its static flag matches the access kind, so
    // `$a->x` never resolves to `static $x`; hook-call parts skip this check.
    final Set<PhpNamedElement> finalFields = fields.stream()
      .filter(Objects::nonNull)
      .filter(f -> f.getModifier().isStatic() == isStatic || isPartFromPropertyHookCallViaParent)
      .collect(Collectors.toSet());
    // If static access matched nothing and every candidate is a doc property, those candidates are
    // returned unfiltered despite the static check; a list holding a null never takes this path
    // because null fails the instance test.
    return finalFields.isEmpty() && isStatic && all(fields, PhpDocProperty.class::isInstance) ? new HashSet<>(fields) : finalFields;
  }

  /**
   * Tries declared fields first, then for `$this->name` in a method of klass scans the constructor
   * (or the current method when there is no constructor) for assignments, and only otherwise falls
   * back to the dynamic field map.
   */
  static Collection<@Nullable Field> resolveFields(MemberReference reference, PhpClassImpl klass, boolean lookForConstant, CharSequence name) {
    Collection<Field> fields = PhpClassImpl.findOwnFieldsByName(name, lookForConstant, true, klass.getOwnDeclaredFieldMap());
    if (!fields.isEmpty()) {
      return fields;
    }
    if (reference instanceof FieldReference && PhpLangUtil.isThisReference(reference.getClassReference())) {
      Method method = PhpPsiUtil.getParentOfClass(reference, Method.class);
      PhpClass containingClass = method != null ? method.getContainingClass() : null;
      // Once this branch is taken its result is returned even when empty, so the dynamic field map
      // is not consulted for `$this` inside klass's own methods.
      if (containingClass == klass) {
        // collect fake elements for the fields assigned in the constructor, or else in the current method
        Method methodToAnalyse = ObjectUtils.notNull(containingClass.getOwnConstructor(), method);
        Collection<Field> res = new ArrayList<>();
        // Walks backwards from the method's exit point through its control flow; the callback
        // returns false at a name match and true otherwise to keep walking.
        processPredecessorsIgnoreInitialBackEdges(methodToAnalyse.getControlFlow().getExitPoint(), false,
                                                  new PhpClassImpl.PhpFieldAccessProcessor(klass) {
          @Override
          protected boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference) {
            String currentName = reference.getName();
            // Dynamic names give an empty or null name and are skipped; equalsFieldNames decides
            // the comparison.
            if (StringUtil.isNotEmpty(currentName) && PhpLangUtil.equalsFieldNames(currentName, name)) {
              PhpPsiElement anchor = instruction.getAnchor();
              if (anchor instanceof FieldReference) {
                // A fake element anchored at the assigning reference stands in for the undeclared
                // field.
                res.add(new PhpClassImpl.MyASTRenamableFakePsiElement(klass, (FieldReference)anchor));
              }
              return false;
            }
            return true;
          }
        });
        return res;
      }
    }
    return PhpClassImpl.findOwnFieldsByName(name, lookForConstant, true, klass.getOwnDynamicFieldMap());
  }

  @Override
  public PsiElement handleElementRename(@NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();

    // Nothing changes when the name node is null (a dynamic name) or the new name equals the
    // current one.
    if (nameNode != null && !name.equals(getName())) {
      // An identifier name, as in `$a->x`, is replaced by the name node of a generated
      // `$this->name` reference; any other name, as in `A::$x`, by that of a generated variable,
      // so each keeps its own token form.
      ASTNode node = nameNode.getElementType() == PhpTokenTypes.IDENTIFIER ?
                     PhpPsiElementFactory.createFieldReferenceUsingThis(getProject(), name).getNameNode() :
                     PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
      assert node != null;
      // Only the name token is swapped, so this same element is returned.
      nameNode.getTreeParent().replaceChild(nameNode, node);
    }

    return this;
  }

  @Override
  public boolean isWriteAccess() {
    return isWriteAccess(true);
  }

  /**
   * The global flag is passed only to the by-reference parameter check at the end.
   */
  public boolean isWriteAccess(boolean global) {
    PsiElement that = this;
    PsiElement parent = getParent();

    // For `$a->x[1][2] = 5` the walk stops at the outermost array access, which is then checked as
    // the assignment target, so writing into an element counts as writing the field.
    while (parent instanceof ArrayAccessExpression) {
      that = parent;
      parent = parent.getParent();
    }

    if (VariableImpl.inMultiAssignment(parent)) {
      return true;
    }

    if (parent instanceof AssignmentExpression) {
      // Only the left-hand side is a write; in `$y = $a->x` the field is on the right and this
      // returns false.
      return ((AssignmentExpression)parent).getVariable() == that;
    }

    // Prefix-write and postfix unary forms such as `++$a->x` and `$a->x--` modify the field in
    // place.
    if (parent instanceof UnaryExpression && (isOfType(parent, INFIX_WRITE_EXPRESSION) || isOfType(parent, POSTFIX_EXPRESSION))) {
      return true;
    }

    // Last case: the field is passed as an argument to a parameter taken by reference, such as
    // `sort($a->x)`.
    return isPassByRefParameter(that, global);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (!(element instanceof PhpClassMember)) {
      return false;
    }
    // Resolves with incomplete code excluded and keeps only results marked valid.
    List<PsiElement> resolvedElements = Arrays.stream(multiResolve(false))
      .filter(ResolveResult::isValidResult)
      .map(ResolveResult::getElement)
      .collect(Collectors.toList());
    if (find(resolvedElements, given -> element.equals(given)) != null) {
      return true;
    }
    // fake elements match when they share the same parent
    if (element instanceof PhpClassImpl.MyRenamableFakePsiElement) {
      // This parent comparison is used only when the target is such a fake element; other targets
      // were already compared with equals above.
      return StreamEx.of(resolvedElements).select(PhpClassImpl.MyRenamableFakePsiElement.class)
        .anyMatch(e -> e.getParent().equals(element.getParent()));
    }
    return false;
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.FIELD;
  }

  /**
   * Fake named element for a field that has no declaration but is assigned on some reachable path;
   * its parent is the wrapped reference's parent, and its name, FQN, namespace, type and sibling
   * navigation all come from that reference. The private constructor means only code in
   * FieldReferenceImpl creates it.
   */
  public static final class DynamicallyDeclaredField extends RenameableFakePsiElement implements PhpNamedElement {
    private final FieldReference myReference;

    private DynamicallyDeclaredField(FieldReference reference) {
      super(reference.getParent());
      myReference = reference;
    }

    @Nullable
    @Override
    public ASTNode getNameNode() {
      return myReference.getNameNode();
    }

    @NotNull
    @Override
    @NlsSafe
    public String getName() {
      // A dynamic name is null on the reference and becomes an empty string here.
      return notNullize(myReference.getName());
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
      return getName();
    }

    @Nullable
    @Override
    public PhpDocComment getDocComment() {
      // There is no doc comment, and processDocs below never calls the processor.
      return null;
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
    }

    @Nullable
    public String getTypeName() {
      // Label text comes from the message bundle, not from the field.
      return PhpBundle.message("dynamically.declared.field");
    }

    @Override
    public Icon getIcon() {
      return PhpIcons.FIELD;
    }

    @Override
    @NotNull
    @NlsSafe
    public String getFQN() {
      return notNullize(myReference.getFQN());
    }

    @NotNull
    @Override
    @NlsSafe
    public String getNamespaceName() {
      return myReference.getNamespaceName();
    }

    @Override
    public boolean isDeprecated() {
      return false;
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @Nullable
    @Override
    public PsiElement getNameIdentifier() {
      ASTNode node = myReference.getNameNode();
      return node != null ? node.getPsi() : null;
    }

    @NotNull
    @Override
    public PhpType getType() {
      // The type is whatever is inferred for the wrapped reference.
      return myReference.getType();
    }

    @Nullable
    @Override
    public PhpPsiElement getFirstPsiChild() {
      return myReference.getFirstPsiChild();
    }

    @Nullable
    @Override
    public PhpPsiElement getNextPsiSibling() {
      return myReference.getNextPsiSibling();
    }

    @Nullable
    @Override
    public PhpPsiElement getPrevPsiSibling() {
      return myReference.getPrevPsiSibling();
    }

    @Override
    public int getTextOffset() {
      PsiElement identifier = getNameIdentifier();
      // Navigation lands on the name token when one exists, and otherwise on the reference's own
      // offset.
      return identifier != null ? identifier.getTextRange().getStartOffset() : myReference.getTextOffset();
    }

    @Nullable
    public String getLocationString() {
      // Shows the presentable path of the file that contains the wrapped reference's parent.
      return PhpPresentationUtil.getPresentablePathForFile(getContainingFile().getVirtualFile(), getProject());
    }
  }
}
