/*
 * Computes smart step-into targets for a PHP debugger from the paused source position. It finds
 * the statement covering that line and walks every leaf PSI element in its range. From each leaf
 * it climbs to the enclosing new-expressions, function and method calls and field accesses, and
 * turns each into a function or method variant. A visited set shared across the walk keeps any
 * call expression from being handled twice, and expressions that start before the range are
 * ignored. Callback helpers such as call_user_func are resolved to the callee named in their
 * arguments, and choosing a variant hands it to PhpSmartStepIntoCaller.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartStepIntoHandler extends XSmartStepIntoHandler<PhpSmartStepIntoVariant> {

  /**
   * PHP functions whose first argument is the callable to run; getCallbackFunctionName reads
   * parameter 0 for these.
   */
  private static final Set<String> CALL_USER_FUNCTION = ContainerUtil.newHashSet(
    "call_user_func",
    "call_user_func_array",
    "forward_static_call",
    "forward_static_call_array"
  );
  /**
   * PHP functions taking the method name as parameter 0 and the object or class as parameter 1.
   */
  private static final Set<String> CALL_USER_METHOD = ContainerUtil.newHashSet(
    "call_user_method",
    "call_user_method_array"
  );

  /**
   * Used to reach the project for PSI lookup; the process is kept separately to start the actual
   * step.
   */
  private final XDebugSession mySession;
  private final PhpDebugProcess myProcess;

  public PhpSmartStepIntoHandler(PhpDebugProcess process) {
    mySession = process.getSession();
    myProcess = process;
  }

  @NotNull
  @Override
  public List<PhpSmartStepIntoVariant> computeSmartStepVariants(@NotNull XSourcePosition position) {
    // The assert below requires the position's file to have a document.
    Document document = FileDocumentManager.getInstance().getDocument(position.getFile());

    List<PhpSmartStepIntoVariant> variants = new ArrayList<>();
    // Shared by the whole walk, so a call reached from several of its leaves yields a single
    // variant.
    Set<PhpExpression> visitedCalls = new HashSet<>();
    assert document != null;
    int line = position.getLine();

    int lineEnd = line;
    final PsiFile file = PsiDocumentManager.getInstance(mySession.getProject()).getPsiFile(document);
    if (file != null) {
      // Returns the end offset of the scanned range, or -1 when the line lies outside the
      // document.
      int newEndOffset = iterateInLine(file, document, line, variants, visitedCalls);

      if (newEndOffset != -1) {
        lineEnd = document.getLineNumber(newEndOffset);
      }
    }

    if (lineEnd != line) {
      for (PhpSmartStepIntoVariant variant : variants) {
        variant.setLineEnd(lineEnd);
      }
    }

    return variants;
  }

  /**
   * Scans the statement range for the line, feeding each leaf to processElement with the range
   * start as the lower bound. It returns the range end, or -1 if the range could not be computed.
   */
  public int iterateInLine(@NotNull PsiFile file,
                           @NotNull Document document,
                           int line,
                           @NotNull List<PhpSmartStepIntoVariant> variants,
                           @NotNull Set<PhpExpression> visited) {
    final TextRange textRange;
    try {
      textRange = getRangeOfStatement(file, document, line);
    }
    catch (IndexOutOfBoundsException ignored) {
      return -1;
    }

    int off = textRange.getStartOffset();
    while (off < textRange.getEndOffset()) {
      PsiElement element = file.findElementAt(off);
      if (element != null) {
        processElement(element, variants, visited, textRange.getStartOffset(), line);
        // Jumping to the leaf's end visits each leaf once; a null leaf advances by a single
        // character so the loop still terminates.
        off = element.getTextRange().getEndOffset();
      }
      else {
        off++;
      }
    }
    return textRange.getEndOffset();

  }

  /**
   * Same leaf walk as iterateInLine, but it only collects the leaves in document order.
   */
  public static List<PsiElement> getElements(TextRange textRange, PsiFile file) {
    final List<PsiElement> elements = new ArrayList<>();
    int off = textRange.getStartOffset();
    while (off < textRange.getEndOffset()) {
      PsiElement element = file.findElementAt(off);
      if (element != null) {
        elements.add(element);
        off = element.getTextRange().getEndOffset();
      }
      else {
        off++;
      }
    }
    return elements;
  }

  /**
   * Starts with the full line and extends its end to the end of the statement that contains the
   * first non-whitespace token. The start is never moved, and the end never shrinks, because
   * Math.max keeps the line end.
   */
  public static TextRange getRangeOfStatement(PsiFile file, Document document, int line) {
    int startOffset;
    int endOffset;
    TextRange textRange = new TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line));
    startOffset = document.getLineStartOffset(line);
    endOffset = document.getLineEndOffset(line);

    PsiElement startElement = file.findElementAt(startOffset);
    if (startElement != null) {
      // Steps past indentation so the statement lookup starts from the first real token on the
      // line.
      startElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(startElement, false);

      final PsiElement statement = startElement == null ? null : PhpPsiUtil.getParentOfClass(startElement, false, Statement.class);
      // Control and group statements enclose whole bodies, so extending to their end would pull
      // calls from the entire block into this line.
      if (statement != null && !(statement instanceof ControlStatement) && !(statement instanceof GroupStatement)) {
        final int statementEnd = statement.getTextRange().getEndOffset();
        endOffset = Math.max(statementEnd, endOffset);
        textRange = new TextRange(startOffset, endOffset);
      }
    }
    return textRange;
  }

  /**
   * Handles the nearest enclosing new-expression, call and field access of the element. After a
   * new-expression or a non-callback call, it recurses on that expression's parent so outer calls
   * are reached too. For example, a leaf inside bar in foo(bar()) yields bar and then, via the
   * parent, foo.
   */
  private static void processElement(@NotNull PsiElement element,
                                     @NotNull List<PhpSmartStepIntoVariant> variants,
                                     @NotNull Set<PhpExpression> visited,
                                     int lineOffset,
                                     int line) {
    NewExpression newExpression = PhpPsiUtil.getParentOfClass(element, NewExpression.class);
    // Rejects null, expressions starting before the statement range, and expressions already
    // recorded.
    if (shouldProcess(visited, lineOffset, newExpression)) {
      ClassReference reference = newExpression.getClassReference();
      if (reference != null) {
        // An instantiation is offered as stepping into __construct of the named class.
        variants.add(new PhpMethodSmartStepIntoVariant(line, "__construct",
                                                       newExpression.getText(), reference.getText(), null));
      }
      processElement(newExpression.getParent(), variants, visited, lineOffset, line);
    }

    FunctionReference function = PhpPsiUtil.getParentOfClass(element, false, FunctionReference.class);
    if (shouldProcess(visited, lineOffset, function)) {
      // A recognised callback helper is reported as its target, not as the helper function itself.
      boolean isCallback = tryToProcessAsCallback(function, variants, line);
      if (!isCallback) {
        if (function instanceof MethodReference) {
          processMemberReference(variants, (MethodReference)function, line);
        }
        else {
          String functionName = getFunctionName(function);
          // A named call uses the short form of its FQN; otherwise a call through a variable, such
          // as $fn(), is labelled with the variable's text.
          if (!StringUtil.isEmpty(functionName)
              && function.getName() != null) {
            variants.add(new PhpFunctionSmartStepIntoVariant(line, functionName, function.getText()));
          }
          else {
            PsiElement variable = getVariable(function);
            if (variable != null) {
              variants.add(new PhpFunctionSmartStepIntoVariant(line, variable.getText(), function.getText()));
            }
          }

        }

        processElement(function.getParent(), variants, visited, lineOffset, line);
      }
    }

    // Property access is offered as the magic getter, via processMemberReference.
    final FieldReference field = PhpPsiUtil.getParentOfClass(element, false, FieldReference.class);
    if (shouldProcess(visited, lineOffset, field)) {
      processMemberReference(variants, field, line);
    }
  }

  /**
   * A one-element name list becomes a function variant, and a two-element list becomes a method
   * variant with the class first. Any recognised list returns true, even one of another size that
   * adds nothing.
   */
  private static boolean tryToProcessAsCallback(@NotNull FunctionReference function,
                                                @NotNull List<? super PhpSmartStepIntoVariant> variants,
                                                int line) {
    final List<String> callbackFunction = getCallbackFunctionName(function);
    if (callbackFunction != null) {
      if (callbackFunction.size() == 1) {
        variants.add(new PhpFunctionSmartStepIntoVariant(line, callbackFunction.get(0), function.getText()));
      }
      else if (callbackFunction.size() == 2) {
        variants.add(new PhpMethodSmartStepIntoVariant(line, callbackFunction.get(1), function.getText(), callbackFunction.get(0), null));
      }
      return true;
    }
    return false;
  }

  @Nullable
  private static List<String> getCallbackFunctionName(@NotNull FunctionReference reference) {
    String functionName = reference.getName();
    if (CALL_USER_FUNCTION.contains(functionName)) {
      final PsiElement function = reference.getParameter(0);
      if (function != null) {
        if (function instanceof StringLiteralExpression) {
          final String name = PhpCodeInsightUtil.toString(function);
          final List<String> split = name == null ? null : StringUtil.split(name, "::");
          // "A::b" splits on "::" into [A, b]; without "::" it splits on "->", so "strlen" gives
          // [strlen]. A null string value gives null.
          return split == null || split.size() <= 1 ? name == null ? null : StringUtil.split(name, "->") : split;
        }
        else if (function instanceof Variable) {
          return List.of(function.getText());
        }
        else if (function instanceof ArrayCreationExpression) {
          // For an array callback like [$obj, 'run'], the first ARRAY_VALUE is the object or class
          // and the next one after it is the method; getFirstChild takes the value inside each
          // entry.
          final PsiElement clazz = PhpPsiUtil.getChildOfType(function, PhpElementTypes.ARRAY_VALUE);
          final PsiElement method = clazz == null ? null : PhpPsiUtil.getChildOfType(function, PhpElementTypes.ARRAY_VALUE, clazz);
          return extractMethodReferenceByElements(method == null ? null : method.getFirstChild(), clazz == null ? null : clazz.getFirstChild());
        }
      }
    }
    else if (CALL_USER_METHOD.contains(functionName)) {
      final PsiElement[] parameters = reference.getParameters();
      // Both the method name and the object are needed; fewer than two arguments give no callback
      // target.
      if (parameters.length > 1) {
        final PsiElement methodReferenceElement = parameters[0];
        final PsiElement classReferenceElement = parameters[1];
        return extractMethodReferenceByElements(methodReferenceElement, classReferenceElement);
      }
    }
    return null;
  }

  @Nullable
  private static List<String> extractMethodReferenceByElements(final @Nullable PsiElement method, final @Nullable PsiElement clazz) {
    // Returns [class, method], or null if either element is missing or its value cannot be read.
    if (clazz == null || method == null) {
      return null;
    }
    final String classReference = getValue(clazz);
    final String methodReference = getValue(method);
    if (classReference == null || methodReference == null) {
      return null;
    }
    return List.of(classReference, methodReference);
  }

  @Nullable
  private static String getValue(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      return PhpCodeInsightUtil.toString(element);
    }
    if (element instanceof Variable) {
      return element.getText();
    }
    if (element instanceof NewExpression) {
      final ClassReference reference = ((NewExpression)element).getClassReference();
      return reference == null ? null : reference.getText();
    }
    return null;
  }

  private static boolean shouldProcess(@NotNull Set<PhpExpression> visited,
                                       int lineOffset,
                                       @Nullable PhpExpression expression) {
    // The add comes last, so expressions rejected by the null or offset checks are not marked
    // visited.
    return expression != null && expression.getTextRange().getStartOffset() >= lineOffset && visited.add(expression);
  }

  /**
   * A simple qualifier (a variable, class or field) or a new-expression gives the class text
   * directly. For a chained qualifier, the visitor collects the names of the calls inside it,
   * innermost first. For example, in $a->b()->d()->c() the member c gets class "$a" and references
   * [b, d].
   */
  private static void processMemberReference(@NotNull List<PhpSmartStepIntoVariant> variants,
                                             @NotNull MemberReference member,
                                             int line) {
    PsiElement expression = getClassReference(member);
    if (expression == null) return;
    if (expression instanceof Variable ||
        expression instanceof ClassReference ||
        expression instanceof FieldReference) {
      addMemberVariant(variants, member, null, expression.getText(), line);
    }
    else if (expression instanceof NewExpression) {
      final ClassReference classRef = ((NewExpression)expression).getClassReference();
      if (classRef != null) {
        addMemberVariant(variants, member, null, classRef.getText(), line);
      }
    }
    else {
      final List<String> references = new ArrayList<>();
      final Ref<String> classReference = new Ref<>();
      expression.accept(new PhpElementVisitor() {
        @Override
        public void visitPhpFunctionCall(FunctionReference reference) {
          final String functionName = getFunctionName(reference);
          if (StringUtil.isNotEmpty(functionName)) {
            references.add(functionName);
          }
        }

        @Override
        public void visitPhpMethodReference(MethodReference reference) {
          // Visiting children first makes the innermost method reference run before the outer
          // ones, so names are collected in call order.
          reference.acceptChildren(this);

          final PsiElement expression = PhpSmartStepIntoHandler.getClassReference(reference);
          // The class is taken only from the innermost qualifier, before any call name has been
          // collected; a chain starting with a function call gets no class.
          if (references.isEmpty() && classReference.isNull()) {
            if (expression instanceof Variable) {
              classReference.set(expression.getText());
            }
            else if (expression instanceof NewExpression) {
              final ClassReference classRef = ((NewExpression)expression).getClassReference();
              if (classRef != null) {
                classReference.set(classRef.getText());
              }
            }
          }
          final String functionName = getMethodName(reference);
          if (StringUtil.isNotEmpty(functionName)) {
            references.add(functionName);
          }
        }
      });
      addMemberVariant(variants, member, references, classReference.get(), line);
    }
  }

  @Nullable
  private static PsiElement getClassReference(@NotNull MemberReference member) {
    PsiElement expression = member.getClassReference();
    if (expression instanceof ParenthesizedExpression) {
      return ((ParenthesizedExpression)expression).extract();
    }

    return expression;
  }

  private static void addMemberVariant(@NotNull List<PhpSmartStepIntoVariant> variants,
                                       @NotNull MemberReference member,
                                       @Nullable List<String> references,
                                       @Nullable String classReference,
                                       int line) {
    // Property accesses map to __get; a method whose name cannot be resolved adds no variant.
    String functionName = member instanceof MethodReference ? getMethodName((MethodReference)member) : "__get";
    if (StringUtil.isNotEmpty(functionName)) {
      variants.add(new PhpMethodSmartStepIntoVariant(line, functionName, member.getText(), classReference, references));
    }
  }

  @Nullable
  private static String getFunctionName(@NotNull FunctionReference functionReference) {
    // Without an FQN the name is null, which sends processElement to the variable-call branch.
    String fqn = functionReference.getFQN();
    return fqn != null ? PhpLangUtil.toName(fqn) : null;
  }

  @Nullable
  private static String getMethodName(@NotNull MethodReference methodReference) {
    // For a dynamic call like $obj->$name(), the name is the variable just before the argument
    // list, prefixed with "$".
    String functionName = methodReference.getName();
    if (StringUtil.isNotEmpty(functionName)) {
      return functionName;
    }
    final PhpPsiElement parameters = (PhpPsiElement)PhpPsiUtil.getChildByCondition(methodReference, ParameterList.INSTANCEOF);
    final PhpPsiElement functionElement = parameters == null ? null : parameters.getPrevPsiSibling();

    if (functionElement instanceof Variable) {
      String variableName = functionElement.getName();
      return (StringUtil.isEmpty(variableName) ? null : "$" + variableName);
    }
    return null;
  }

  @Nullable
  private static PsiElement getVariable(@NotNull FunctionReference function) {
    // Finds the variable placed before the argument list, as in $fn(...); anything else gives
    // null.
    final ParameterList parameterList = (ParameterList)PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF);
    final PsiElement variable = parameterList == null ? null : PhpPsiUtil.findPrevSiblingOfAnyType(parameterList, PhpStubElementTypes.VARIABLE);
    return variable instanceof Variable ? variable : null;
  }

  @Override
  public void startStepInto(@NotNull PhpSmartStepIntoVariant variant) {
    // A fresh caller is created for each step request.
    new PhpSmartStepIntoCaller(myProcess, mySession.getProject()).startStepInto(variant);
  }

  /**
   * Title of the variant chooser popup, taken from the PHP message bundle.
   */
  public String getPopupTitle() {
    return PhpBundle.message("debug.process.smart.step.into.popup");
  }
}
