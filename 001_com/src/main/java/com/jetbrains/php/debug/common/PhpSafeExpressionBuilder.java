/*
 * Turns a user-typed PHP expression into text that the debugger can evaluate at an optional source
 * position. build() finds the namespace or use-scope at that position and collects its imports.
 * With safe evaluation on, it parses the imports plus the expression and walks them with the
 * visitor. The visitor gathers guard conditions (isset, class_exists, is_callable) and notes
 * whether any call occurs, and generate turns the expression into a ternary that yields
 * IDE_EVAL_ERR when a guard fails. The result is wrapped in an escaped eval("...") when forced,
 * when imports or a namespace apply, or when a call may throw. Setters return the builder and take
 * effect only if called before build.
 */
package com.jetbrains.php.debug.common;

import com.intellij.lang.ASTNode;
import com.intellij.lang.FileASTNode;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSafeExpressionBuilder {
  private static final Logger LOG = Logger.getInstance(PhpSafeExpressionBuilder.class);
  /**
   * Marker string that the guarded ternary produces when any guard condition is false.
   */
  public static final String IDE_EVAL_ERR = "IDE_EVAL_ERR";
  private final Project myProject;
  private final String myExpression;
  /**
   * Defaults: no guards, no forced eval, a return statement added when wrapping, and no context,
   * which means no imports.
   */
  private boolean mySafeEvaluation = false;
  private boolean myAlwaysWrapInEval = false;
  private boolean myAddReturnStatement = true;
  private XSourcePosition myContext = null;

  /**
   * This code transform user expression into code which safely evaluate it.
   * When {@link PhpSafeExpressionBuilder#setAlwaysWrapInEval} is set to {@code true}, the expression has some imports or may throw an exception, the result is wrapped in 'eval' call.
   */
  public PhpSafeExpressionBuilder(@NotNull Project project, @NotNull String expression) {
    myProject = project;
    myExpression = expression;
  }

  @NotNull
  public PhpSafeExpressionBuilder setSafeEvaluation(boolean safeEvaluation) {
    mySafeEvaluation = safeEvaluation;
    return this;
  }

  @NotNull
  public PhpSafeExpressionBuilder setAlwaysWrapInEval(boolean alwaysWrapInEval) {
    myAlwaysWrapInEval = alwaysWrapInEval;
    return this;
  }

  @NotNull
  public PhpSafeExpressionBuilder setAddReturnStatement(boolean addReturnStatement) {
    myAddReturnStatement = addReturnStatement;
    return this;
  }

  @NotNull
  public PhpSafeExpressionBuilder setContext(@Nullable XSourcePosition context) {
    myContext = context;
    return this;
  }

  @NotNull
  public String build() {
    // A null context or an unresolvable file gives no scope, so the import list is empty and the
    // namespace name is empty.
    final PhpPsiElement scope = findScope(myProject, myContext);
    final List<PhpUseList> imports = scope != null ? PhpCodeInsightUtil.collectImports(scope) : Collections.emptyList();
    String namespaceName = scope instanceof PhpNamespace
                           ? PhpLangUtil.toName(((PhpNamespace)scope).getFQN())
                           : "";

    // The visitor exists only for safe evaluation; without it generate is skipped and
    // canThrowException stays false.
    PhpSafeEvaluationVisitor visitor = mySafeEvaluation ? new PhpSafeEvaluationVisitor(myProject) : null;
    if (mySafeEvaluation) {
      final StringBuilder exp = new StringBuilder();
      // Imports are appended unescaped here because this text is only parsed, so class references
      // in the expression resolve the same way they do at the context position.
      appendImports(exp, (str) -> exp.append(str), imports, namespaceName);
      exp.append(myExpression).append(";");
      if (LOG.isDebugEnabled()) {
        LOG.debug(exp.toString());
      }
      // The whole text is visited, use lists included, which is why visitPhpClassReference skips
      // references inside use statements.
      final PsiElement element = PhpPsiElementFactory.createPsiFileFromText(myProject, exp.toString());
      element.accept(visitor);
    }

    final String safeExpression = visitor != null ? visitor.generate(myExpression) : myExpression;
    boolean importContext = !imports.isEmpty() || StringUtil.isNotEmpty(namespaceName);
    boolean canThrowException = visitor != null && visitor.getCanThrowException();
    // With nothing to import, nothing that can throw and no forced wrap, the guarded expression is
    // returned bare.
    if (!myAlwaysWrapInEval && !importContext && !canThrowException) {
      return safeExpression;
    }
    else {
      // A forced wrap alone adds no return. For example, with no imports and no calls, "$x"
      // becomes eval("\$x"), but with a namespace it becomes eval("namespace ...;return \$x;").
      boolean addReturn = myAddReturnStatement && (importContext || canThrowException);
      final StringBuilder buff = new StringBuilder("eval(\"");
      if (importContext) {
        // $, " and \ are backslash-escaped so the import text survives inside the double-quoted
        // eval string.
        appendImports(buff, (str) -> {
          StringUtil.escapeStringCharacters(str.length(), str, "$\"\\", false, buff);
        }, imports, namespaceName);
      }

      if (canThrowException) {
        buff.append("try { ");
      }

      if (addReturn) {
        buff.append("return ");
      }

      StringUtil.escapeStringCharacters(safeExpression.length(), safeExpression, "$\"\\", false, buff);
      // A return statement needs a terminator, so one semicolon is added unless the expression
      // already ends with one.
      if (addReturn && !safeExpression.isEmpty() && safeExpression.charAt(safeExpression.length() - 1) != ';') {
        buff.append(";");
      }

      if (canThrowException) {
        // The catch variable is pre-escaped as \$e, matching the escaping applied to the rest of
        // the eval body.
        buff.append("}catch (Exception \\$e) { return \\$e->getMessage();}");
      }
      buff.append("\")");
      return buff.toString();
    }
  }

  @Nullable
  private static PhpPsiElement findScope(@NotNull Project project, @Nullable XSourcePosition position) {
    // Without a position there are no imports to inherit.
    if (position == null) {
      return null;
    }
    final VirtualFile positionFile = position.getFile();
    // Invalid files are skipped, and the PSI lookup runs inside a read action.
    final PsiFile file = positionFile.isValid() ?
                         ReadAction.compute(() -> PsiManager.getInstance(project).findFile(positionFile)) :
                         null;
    if (file != null) {
      final FileASTNode fileNode = file.getNode();
      // The leaf at the caret offset determines which namespace or file scope supplies the use
      // lists.
      final ASTNode node = fileNode != null ? fileNode.findLeafElementAt(position.getOffset()) : null;
      return node != null ? PhpCodeInsightUtil.findScopeForUseOperator(node.getPsi()) : null;
    }
    return null;
  }

  private static void appendImports(@NotNull StringBuilder buff, @NotNull Consumer<String> safeAppender,
                                    @NotNull List<PhpUseList> imports,
                                    @NotNull String namespaceName) {
    // Only the namespace name goes through the appender, so only it is escaped in the eval case;
    // the keyword and semicolon are written directly.
    if (StringUtil.isNotEmpty(namespaceName)) {
      buff.append("namespace ");
      safeAppender.accept(namespaceName);
      buff.append(";");
    }

    // Use lists are appended one after another with no separator added.
    for (PhpUseList anImport : imports) {
      safeAppender.accept(anImport.getText());
    }
  }

  private static class PhpSafeEvaluationVisitor extends PhpRecursiveElementVisitor {
    private final Project myProject;
    /**
     * Insertion-ordered sets drop duplicates, so a variable used twice yields one isset entry, and
     * the guards keep their first-seen order.
     */
    private final Set<String> myIsSetCheck = new LinkedHashSet<>();
    private final Set<String> mySafeConditions = new LinkedHashSet<>();
    private final Ref<Boolean> myCanThrowException = new Ref<>(false);

    PhpSafeEvaluationVisitor(@NotNull Project project) {
      myProject = project;
    }

    public boolean getCanThrowException() {
      return myCanThrowException.get();
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      super.visitPhpVariable(variable);
      String variableName = variable.getName();
      if (!StringUtil.isEmpty(variableName)) {
        final PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(variable);
        //If the dumb mode is enabled, all variables are checked
        if (DumbService.isDumb(myProject) || access.isRead() || access.isReadWrite()) {
          myIsSetCheck.add("$" + variableName);
        }
      }
    }

    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      // This method does not call super, so nested elements of a class reference are not visited.
      // Names accepted by isClassNameSpecial get no class_exists guard.
      if (PhpPsiUtil.getParentOfClass(classReference, PhpUse.class) == null) {
        final String fqn = classReference.getFQN();
        if (StringUtil.isNotEmpty(fqn) && !PhpLangUtil.isClassNameSpecial(fqn)) {
          mySafeConditions.add("class_exists('" + fqn + "')");
        }
      }
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      super.visitPhpFunctionCall(reference);
      // Any function call makes build add a try/catch around the eval body.
      myCanThrowException.set(true);
    }

    @Override
    public void visitPhpMethodReference(MethodReference reference) {
      super.visitPhpMethodReference(reference);
      myCanThrowException.set(true);
      String methodName = reference.getName();
      if (StringUtil.isNotEmpty(methodName)) {
        PhpExpression classReference = reference.getClassReference();
        if (classReference != null) {
          // Special class names are guarded by the string form 'Name::method'. Other receivers use
          // the array form, with a quoted FQN for class references or the raw expression text for
          // objects.
          if (classReference instanceof ClassReference && PhpLangUtil.isClassNameSpecial(classReference.getName())) {
            mySafeConditions.add("is_callable('" + classReference.getName() + "::" + methodName + "')");
          }
          else {
            String className = classReference instanceof ClassReference
                               ? "'" + ((ClassReference)classReference).getFQN() + "'"
                               : classReference.getText();

            mySafeConditions.add("is_callable(array(" + className + "," + "'" + methodName + "'))");
          }
        }
      }
    }

    @Override
    public void visitPhpFieldReference(FieldReference reference) {
      // Only the receiver is visited explicitly, then the whole field text is isset-checked. For
      // example, $o->p contributes "$o" (when read) and "$o->p".
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        classReference.accept(this);
      }
      //Visitor doesn't visit field.
      String fieldText = reference.getText();
      if (StringUtil.isNotEmpty(fieldText)) {
        myIsSetCheck.add(fieldText);
      }
    }

    @NotNull
    public String generate(@NotNull String expression) {
      // All isset targets go into one isset(...) call, which PHP treats as true only if all are
      // set; it is added after the class and callable guards.
      if (!myIsSetCheck.isEmpty()) {
        final Iterator<String> iterator = myIsSetCheck.iterator();
        final StringBuilder buff = new StringBuilder("isset(");
        while (iterator.hasNext()) {
          buff.append(iterator.next());
          if (iterator.hasNext()) {
            buff.append(",");
          }
        }
        buff.append(")");
        mySafeConditions.add(buff.toString());
      }

      // For example, $a->foo() where $a is read gives
      // (is_callable(array($a,'foo'))&&isset($a))?($a->foo()):"IDE_EVAL_ERR".
      final Iterator<String> iterator = mySafeConditions.iterator();
      if (iterator.hasNext()) {
        final StringBuilder expressionBuilder = new StringBuilder();
        expressionBuilder.append("(");
        while (iterator.hasNext()) {
          expressionBuilder.append(iterator.next());
          if (iterator.hasNext()) {
            expressionBuilder.append("&&");
          }
        }
        expressionBuilder.append(")?(").append(expression).append("):")
          .append("\"" + IDE_EVAL_ERR + "\"");
        return expressionBuilder.toString();
      }
      // With no guards collected, the expression is returned unchanged.
      return expression;
    }
  }
}
