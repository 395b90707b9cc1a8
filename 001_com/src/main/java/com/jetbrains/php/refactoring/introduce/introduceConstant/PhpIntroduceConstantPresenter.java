/*
 * Drives the introduce-constant dialog: the constructor gathers the constants already declared in
 * the refactoring scope (a class, a file or a namespace) and hands them to the base presenter's
 * handleDeclarations. initDisplay fills the display with name suggestions and options. validate
 * checks each entered name against PHP identifier rules, reserved keywords, occupied names and
 * same-named constants in parent classes or interfaces. handleOKAction checks that a chosen target
 * class is writable before delegating to the base class.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.google.common.base.MoreObjects;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceConstantPresenter
    extends PhpIntroduceBasePresenter<PhpIntroduceConstantDisplay, PhpIntroduceConstantSettings, PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings>>
    implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceConstantDisplay> {

  /**
   * Extra name put at the head of the suggestion list when non-null; like the two fields below, it
   * affects the display only if set before initDisplay runs.
   */
  private String mySuggestedName;
  private Access myAccess;
  private boolean myMoveToClassByDefault;

  public PhpIntroduceConstantPresenter(PhpIntroduceConstantDisplay display,
                                       PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings> refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    handleDeclarations(collectConstDeclarations(introduceContext));
  }

  /**
   * Class scope delegates to FieldImpl. File and namespace scopes walk the tree and keep only
   * constants declared directly in that scope.
   */
  public static Set<? extends PhpNamedElement> collectConstDeclarations(PhpIntroduceContext introduceContext) {
    final PsiElement scope = introduceContext.getScope();
    if (scope instanceof PhpClass) {
      return FieldImpl.collectClassConstDeclarations((PhpClass)scope);
    }
    else if (scope instanceof PhpFile) {
      final Set<Constant> constants = new HashSet<>();
      scope.accept(new PhpElementVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          // Descent stops at classes, namespaces and functions, so constants declared inside them
          // are not counted for a file scope.
          if (element instanceof PhpClass || element instanceof PhpNamespace || element instanceof Function) {
            return;
          }

          if (element instanceof Constant) {
            constants.add((Constant)element);
          }
          else {
            // Only non-constant elements are descended into; a found constant's children are not
            // visited.
            element.acceptChildren(this);
          }
        }
      });
      return constants;
    }
    else if (scope instanceof PhpNamespace) {
      final Set<Constant> constants = new HashSet<>();
      scope.accept(new PhpElementVisitor() {
        @Override
        public void visitPhpElement(PhpPsiElement element) {
          // Nested files, classes and functions end the walk here, so only the namespace's own
          // constants are collected.
          if (element instanceof PhpClass || element instanceof PhpFile || element instanceof Function) {
            return;
          }

          if (element instanceof Constant) {
            constants.add((Constant)element);
          }
          else {
            element.acceptChildren(this);
          }
        }
      });
      return constants;
    }
    // Any other scope fails the assertion when assertions are enabled; otherwise no declarations
    // are reported.
    assert false;
    return Collections.emptySet();
  }

  @Override
  public PhpIntroduceConstantDisplay getSettings() {
    return myDisplay;
  }

  @Override
  protected void initDisplay() {
    PsiElement scope = myIntroduceContext.getScope();
    // The const-syntax option is offered only in a file scope and only for a value that
    // PhpIntroduceConstantHandler accepts.
    boolean allowConstSyntax = scope instanceof PhpFile &&
                               PhpIntroduceConstantHandler.isAllowedConstantValue(myIntroduceContext.getLogicalElement());
    String[] names = new PhpIntroduceConstantNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames();
    // A caller-supplied name takes precedence over the provider's suggestions by being placed
    // first.
    if (mySuggestedName != null) {
      names = ArrayUtil.prepend(mySuggestedName, names);
    }
    myDisplay.setData(myIntroduceContext.getOccurrencesCount(), names, this, scope, allowConstSyntax, myAccess, myMoveToClassByDefault);
  }

  public void setSuggestedNames(String name) {
    mySuggestedName = name;
  }

  public void setAccess(Access access) {
    myAccess = access;
  }

  public void setMoveToClassByDefault(boolean moveToClassByDefault) {
    myMoveToClassByDefault = moveToClassByDefault;
  }

  @NotNull
  @Override
  public Pair<Boolean, @Nls String> validate(PhpIntroduceConstantDisplay display) {
    String name = display.getName();
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<>(false, PhpBundle.message("refactoring.extract.base.validator.not.valid.identifier", name));
    }
    if (PhpLangUtil.isPhpReservedKeyword(name)) {
      return new Pair<>(false, PhpBundle.message("refactoring.extract.base.validator.reserved.keyword", name));
    }
    // Names recorded as occupied produce a conflict message before any hierarchy check runs.
    if (myOccupiedNames.contains(name)) {
      return new Pair<>(true, PhpBundle.message("refactoring.extract.constant.conflict.already.exists", name));
    }

    final Pair<Boolean, String> constantInBaseClass = checkConstantInBaseClasses(display, name);
    return constantInBaseClass != null ? constantInBaseClass : EVERYTHING_IS_OK;
  }

  @Nullable
  private static Pair<Boolean, String> checkConstantInBaseClasses(PhpIntroduceConstantDisplay display, String name) {
    final PhpClass currentClass = ObjectUtils.tryCast(display.getScope(), PhpClass.class);
    if (currentClass == null) {
      return null;
    }
    final Ref<Boolean> baseConstantExists = new Ref<>(false);
    final Ref<Boolean> isBaseInterface = new Ref<>(false);
    final Ref<Boolean> baseConstantHasStricterAccess = new Ref<>(false);
    final Ref<String> baseClassName = new Ref<>();
    final Ref<Access> baseAccess = new Ref<>();
    // The callback returns false to stop the hierarchy walk and true to continue.
    PhpClassHierarchyUtils.processFields(currentClass, currentClass, (field, subClass, baseClass) -> {
          // Fields of the class itself are skipped; only inherited declarations are compared.
          if (subClass == currentClass) {
            return true;
          }
          if (field != null && field.isConstant() && field.getName().equals(name)) {
            Access access = field.getModifier().getAccess();
            // Private constants in parent classes do not clash and are skipped.
            if (access.isPrivate()) {
              return true;
            }
            // Only the first matching class is recorded; if it is an interface the walk stops at
            // once, because overriding an interface constant is reported regardless of access.
            if (!baseConstantExists.get()) {
              baseConstantExists.set(true);
              baseClassName.set(subClass.getName());
              if (subClass.isInterface()) {
                isBaseInterface.set(true);
                return false;
              }
            }

            // With no access chosen in the display, PUBLIC is used. The first match whose access
            // is weaker than that ends the walk and records its access for the message.
            if (access.isWeakerThan(MoreObjects.firstNonNull(display.getAccess(), Access.PUBLIC))) {
              baseConstantHasStricterAccess.set(true);
              baseAccess.set(access);
              return false;
            }
          }
          return true;
        }, false, false);

    if (!baseConstantExists.get()) {
      return null;
    }
    return new Pair<>(true, getMessage(name, baseConstantHasStricterAccess.get(), isBaseInterface.get(), baseClassName.get(), baseAccess.get()));
  }

  /**
   * Message priority: the interface case first, then the access mismatch, then a plain "already
   * exists in a parent" message naming the first class found.
   */
  @NotNull
  private static String getMessage(String constantName,
                                   Boolean baseConstantHasStricterAccess,
                                   Boolean isBaseInterface,
                                   String baseClassName,
                                   Access baseAccess) {
    if (isBaseInterface) {
      return PhpBundle.message("refactoring.extract.constant.conflict.cannot.override.interface.constant", constantName, baseClassName);
    }

    if (baseConstantHasStricterAccess) {
      return PhpBundle.message("refactoring.extract.constant.conflict.exists.in.subclass.with.weaker.access", constantName,
                               baseAccess.toString(), baseClassName);
    }

    return PhpBundle.message("refactoring.extract.constant.conflict.exists.in.subclass", baseClassName, constantName);
  }

  @Override
  public HandleReaction handleOKAction(PhpIntroduceConstantDisplay display) {
    // A target class is checked only when the display names one and the index resolves that name
    // to exactly one class; getOnlyItem yields null for zero or several matches.
    String targetClassFqn = display.getTargetClassFqn();
    if (targetClassFqn != null) {
      PhpClass targetClass = ContainerUtil.getOnlyItem(PhpIndex.getInstance(myIntroduceContext.getProject()).getAnyByFQN(targetClassFqn));
      // The true argument makes the read-only check report the problem itself. On failure the
      // method returns RETURN instead of delegating to the base handler.
      if (targetClass != null && !CommonRefactoringUtil
        .checkReadOnlyStatusRecursively(targetClass.getProject(), Collections.singleton(targetClass), true)) {
        return HandleReaction.RETURN;
      }
    }
    return super.handleOKAction(display);
  }
}
