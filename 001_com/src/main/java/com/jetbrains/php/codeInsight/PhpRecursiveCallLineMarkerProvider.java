/*
 * Puts a gutter icon on recursive calls in PHP code, and does so only in the slow marker pass
 * because it needs reference resolution. For each leaf element, collectSlowLineMarkers checks one
 * of two shapes. The first is the name of a function or method call that resolves to its own
 * enclosing function, checked by isRecursiveMethodCall and isRecursionPossible. The second is the
 * name of a variable called as a function, where that variable is assigned a closure that imports
 * the same name through its use list, checked by isRecursiveClosure. The enclosing statement of
 * each hit is remembered, so a statement gets at most one marker.
 */
package com.jetbrains.php.codeInsight;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRecursiveCallLineMarkerProvider extends LineMarkerProviderDescriptor {
  @Override
  public @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    // The fast pass never produces a marker; every marker comes from collectSlowLineMarkers.
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    // Statements that already have a marker, so f($n - 1) + f($n - 2) shows one icon, not two.
    final Set<Statement> visitedStatements = new HashSet<>();
    for (PsiElement element : elements) {
      // Resolution below can be slow, so cancellation is checked before each element.
      ProgressManager.checkCanceled();

      PsiElement parent = element.getParent();
      Statement parentStatement = null;
      if (parent instanceof FunctionReference) {
        // Only the call's name token counts, so arguments and receivers never trigger a marker;
        // the statement search stops at a Function boundary.
        if (((FunctionReference)parent).getNameNode() == element && isRecursiveMethodCall((FunctionReference)parent)) {
          parentStatement = PhpPsiUtil.getParentByCondition(parent, Statement.INSTANCEOF, Function.INSTANCEOF);
        }
      }

      // Second shape: a call through a variable such as $f(...), where the element is the
      // variable's name node.
      if (parent instanceof Variable && parent.getParent() instanceof FunctionReference) {
        if (((Variable)parent).getNameNode() == element) {
          // Nearest enclosing Function, searched no further than an assignment expression.
          Function closure = PhpPsiUtil.getParentByCondition(parent, Function.INSTANCEOF, AssignmentExpression.INSTANCEOF);
          if (isRecursiveClosure(closure, (Variable)parent)) {
            // Here the statement search stops at an AssignmentExpression rather than a Function.
            parentStatement =
              PhpPsiUtil.getParentByCondition(parent, Statement.INSTANCEOF, AssignmentExpression.INSTANCEOF);
          }
        }
      }

      // Either branch may have set parentStatement; the set keeps it to one marker per statement.
      if (parentStatement != null && !visitedStatements.contains(parentStatement)) {
        visitedStatements.add(parentStatement);
        // The marker is anchored on the leaf name element, not on the whole call.
        result.add(new PhpRecursiveMethodCallMarkerInfo(element));
      }
    }
  }

  /**
   * For $f = function() use (&$f) { $f(); }, the assignment target $f matches the called $f, and
   * then the use list is searched for a $f that passes isReadReference.
   */
  public static boolean isRecursiveClosure(Function closure, @NotNull Variable parent) {
    if (closure == null || (!closure.isClosure())) return false;
    // The assignment search stops at a Statement, so the closure must sit inside an assignment
    // within the same statement.
    AssignmentExpression parentAssignmentExpression =
      PhpPsiUtil.getParentByCondition(closure, AssignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    if (parentAssignmentExpression == null) return false;
    // A target that is not a plain Variable yields false.
    Variable targetVar = ObjectUtils.tryCast(parentAssignmentExpression.getVariable(), Variable.class);
    if (targetVar == null) return false;
    if (!PhpLangUtil.equalsVariableNames(parent.getName(), targetVar.getName())) return false;
    // PHP closures see outer variables only through the use list, so the called name must also be
    // imported there.
    Collection<Variable> variablesFromUseList = PhpPsiUtil.getUsedVariables(closure);
    return variablesFromUseList.stream()
      .filter(v -> PhpLangUtil.equalsVariableNames(parent.getName(), v.getName()))
      .anyMatch(PhpWorkaroundUtil::isReadReference);
  }

  /**
   * Requires the call's name to equal the enclosing function's name and then confirms it by local
   * resolution; an equal name alone is not enough.
   */
  public static boolean isRecursiveMethodCall(@NotNull FunctionReference functionReference) {
    String referenceName = functionReference.getName();
    // A call without a name cannot be matched to the enclosing function.
    if (StringUtil.isEmpty(referenceName)) {
      return false;
    }
    // A method call must go through a receiver that can mean the current class; $obj->foo() inside
    // foo is rejected before any resolution.
    if ((functionReference instanceof MethodReference)) {
      if (!isRecursionPossible((MethodReference)functionReference)) {
        return false;
      }
    }

    // Nearest enclosing function, without crossing a namespace.
    Function function = PhpPsiUtil.getParentByCondition(functionReference, Function.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (function != null && PhpLangUtil.equalsFunctionNames(referenceName, function.getName())) {
      // The locally resolved targets must include the enclosing function itself.
      return functionReference.resolveLocal().contains(function);
    }
    return false;
  }

  /**
   * Accepts $this->m(), self::m(), static::m(), and ClassName::m() when ClassName equals the
   * enclosing class and the reference is static. Inside class A, A::m() passes while parent::m()
   * does not.
   */
  private static boolean isRecursionPossible(@NotNull MethodReference methodReference) {
    PhpExpression classReferenceExpression = methodReference.getClassReference();
    if (classReferenceExpression instanceof Variable) {
      if ("this".equals(classReferenceExpression.getName())) {
        return true;
      }
    }
    else if (classReferenceExpression instanceof ClassReference) {
      String classReferenceName = classReferenceExpression.getName();
      if ("self".equals(classReferenceName) || "static".equals(classReferenceName)) {
        return true;
      }

      // A receiver named by a class name counts only when the reference type is static.
      if (methodReference.getReferenceType() == PhpModifier.State.STATIC) {
        PhpClass phpClass = PhpPsiUtil.getParentByCondition(methodReference, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        if (phpClass != null && PhpLangUtil.equalsClassNames(classReferenceName, phpClass.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public @NotNull String getName() {
    // Display name for this provider in the gutter icon settings.
    return PhpBundle.message("recursive.call");
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.Gutter.RecursiveMethod;
  }

  @VisibleForTesting
  public static final class PhpRecursiveMethodCallMarkerInfo extends LineMarkerInfo<PsiElement> {

    private PhpRecursiveMethodCallMarkerInfo(@NotNull PsiElement functionReference) {
      super(functionReference, functionReference.getTextRange(),
            AllIcons.Gutter.RecursiveMethod,
            reference -> PhpBundle.message("recursive.call"), null, GutterIconRenderer.Alignment.RIGHT);
    }

    @Override
    public GutterIconRenderer createGutterRenderer() {
      // The renderer returns no click action, so clicking the icon does nothing.
      return new LineMarkerGutterIconRenderer<>(this) {
        @Override
        public AnAction getClickAction() {
          return null;
        }
      };
    }
  }
}
