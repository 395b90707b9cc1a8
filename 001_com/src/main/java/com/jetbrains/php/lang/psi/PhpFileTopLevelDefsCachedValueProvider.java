/*
 * Builds a case-insensitive index from names to the top-level named elements of one PHP file:
 * namespaces, imports, non-anonymous classes, plain functions, variables and constants. compute
 * takes every element from the green stub tree when one is available. Otherwise it walks the AST
 * and prunes any subtree that cannot hold a top-level definition. Both paths send each element to
 * mapEntity, which decides the key. The result is cached against the file, so any change to the
 * file discards it.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

class PhpFileTopLevelDefsCachedValueProvider implements CachedValueProvider<MultiMap<String, PhpNamedElement>> {
  /**
   * Source file whose definitions are indexed; it is also the cache dependency passed to
   * Result.create.
   */
  final PhpFileImpl file;

  PhpFileTopLevelDefsCachedValueProvider(PhpFileImpl file) {this.file = file;}

  @Override
  public Result<MultiMap<String, PhpNamedElement>> compute() {
    // Case-insensitive keys, so "Foo" and "foo" land under one key; the MultiMap keeps both
    // elements instead of overwriting.
    MultiMap<String, PhpNamedElement> map = new MultiMap<>(CollectionFactory.createCaseInsensitiveStringMap());
    // The first lambda runs when a green stub tree exists and the second runs on the AST
    // otherwise; both fill the same map.
    file.withGreenStubTreeOrAst(stubTree -> {
      // The stub list holds only stubbed elements, so no pruning is needed here; mapEntity ignores
      // the kinds it does not index.
      stubTree.getPlainList().forEach(e -> mapEntity(map, e.getPsi()));
      return null;
    }, astTree -> {
      file.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          // Each element is offered to mapEntity before the decision whether to descend, so a
          // class or function is still recorded even though its body is skipped.
          mapEntity(map, element);
          // Bodies of classes, functions and doc comments hold no file-level definitions.
          if (element instanceof PhpClass || element instanceof PhpDocComment || element instanceof Function) {
            return;
          }
          // Expressions are skipped unless they wrap a define call, e.g. "@define('X', 1)" or
          // "defined('X') or define('X', 1)".
          if (element instanceof PhpExpression && !isDefine(element)) {
            return;
          }
          // For a statement like "$a = 1;", only the assigned variable is fed back through this
          // visitor, so the right-hand side is never searched.
          if (element instanceof Statement) {
            PhpPsiElement firstPsiChild = ((Statement)element).getFirstPsiChild();
            if (firstPsiChild instanceof AssignmentExpression) {
              PhpPsiElement variable = ((AssignmentExpression)firstPsiChild).getVariable();
              if (variable != null) {
                visitElement(variable);
              }
              return;
            }
            else if (!(element instanceof GroupStatement) && !(element instanceof ControlStatement) && !(element instanceof PhpSwitch) &&
                     !(element instanceof Else) &&
                     !(firstPsiChild instanceof Constant) &&
                     !PhpPsiUtil.isOfType(firstPsiChild, PhpElementTypes.SILENCE_EXPRESSION) &&
                     !PhpPsiUtil.isOfType(firstPsiChild, PhpElementTypes.LOGICAL_EXPRESSION) &&
                     !PhpPsiUtil.isOfType(firstPsiChild, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION)) {
              // Any statement not in the allowed list above is not descended into; blocks, control
              // statements, switch, else and constant or define-wrapping statements are.
              return;
            }
          }
          super.visitElement(element);
        }

        // True only for a silence expression whose first child is a define, or a logical
        // expression whose right operand is a define.
        private static boolean isDefine(PsiElement element) {
          return
            (PhpPsiUtil.isOfType(element, PhpElementTypes.SILENCE_EXPRESSION) && ((PhpExpression)element).getFirstPsiChild() instanceof PhpDefine) ||
            (PhpPsiUtil.isOfType(element, PhpElementTypes.LOGICAL_EXPRESSION) && ((BinaryExpression)element).getRightOperand() instanceof PhpDefine) ||
            (PhpPsiUtil.isOfType(element, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION) && ((BinaryExpression)element).getRightOperand() instanceof PhpDefine);
        }
      });
      return null;
    });
    // Ties the cached map to the file so it is recomputed after the file changes.
    return Result.create(map, file);
  }

  /**
   * Chooses the key per element kind. An import is keyed by its namespace name joined directly to
   * its alias, or to its own name when no alias exists. Methods, closures and anonymous classes
   * are not indexed. Other element kinds are ignored.
   */
  final void mapEntity(MultiMap<String, PhpNamedElement> map, PsiElement element) {
    if (element instanceof PhpNamespace) {
      map.putValue(((PhpNamespace)element).getName(), (PhpNamespace)element);
    }
    else if (element instanceof PhpUse) {
      String name = ((PhpUse)element).getAliasName();
      if (name == null) name = ((PhpUse)element).getName();
      map.putValue(((PhpUse)element).getNamespaceName() + name, (PhpUse)element);
    }
    else if (element instanceof PhpClass && !((PhpClass)element).isAnonymous()) {
      map.putValue(((PhpClass)element).getFQN(), (PhpClass)element);
    }
    else if (element instanceof Function && !(element instanceof Method) && !((Function)element).isClosure()) {
      map.putValue(((Function)element).getFQN(), (Function)element);
    }
    else if (element instanceof Variable) {
      map.putValue(((Variable)element).getName(), (Variable)element);
    }
    else if (element instanceof Constant) {
      map.putValue(((Constant)element).getFQN(), (Constant)element);
    }
  }
}
