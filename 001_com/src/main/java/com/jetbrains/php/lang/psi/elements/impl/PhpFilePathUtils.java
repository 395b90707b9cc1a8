/*
 * Turns PHP expressions used as include paths, such as literals, interpolated strings,
 * concatenations, constants, variables, `$_SERVER['DOCUMENT_ROOT']` and
 * `dirname`/`realpath`/`getcwd` calls, into candidate file path strings. The public `evaluate`
 * entry points call `doEvaluate` recursively, passing down one memo map, a depth counter and an
 * optional override function. Each expression yields alternative paths, and each path is a list of
 * `PhpFilePathDescriptor` parts that are joined into a string at the end. With `localOnly`, names
 * that cannot be resolved in the file are kept as signature descriptors and looked up in the index
 * later, when the descriptor is evaluated. Further helpers find the literal tail of a path
 * argument, its text offset, its dynamic prefix and the file references it produces.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpFileImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStubImpl;
import com.jetbrains.php.lang.psi.stubs.PhpFilePathHolderStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStubImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFilePathUtils {
  private static final Logger LOG = Logger.getInstance(PhpFilePathUtils.class);
  public static final String DIRNAME = "dirname";
  /**
   * URL schemes that mark a doc-comment URL as a file path; `isFileUrl` checks for them and
   * `computeFilePath` strips the first one from evaluated identifiers.
   */
  static final String FILE_PROTOCOL_PREFIX = "file://";
  static final String PROJECT_PROTOCOL_PREFIX = "project://";

  /**
   * Guards against re-entering evaluation of the same element on one thread; a re-entrant call
   * gets null, which `doEvaluatePreventingRecursion` turns into an empty result.
   */
  private static final RecursionGuard<PsiElement> RECURSION_GUARD = RecursionManager.createGuard("php.file.path.elements");

  private PhpFilePathUtils() {
  }

  /**
   * Returns the first alternative path, or null when the argument evaluates to nothing.
   */
  public static @Nullable String getFileName(PsiElement argument) {
    List<String> fileNames = getFileNames(argument, null);
    return ContainerUtil.getFirstItem(fileNames);
  }

  /**
   * The override function may return path strings for an element; when it returns a non-empty
   * list, those strings replace the normal evaluation of that element.
   */
  public static @NotNull List<String> getFileNames(PsiElement argument,
                                                   @Nullable Function<PsiElement, List<String>> overrideValueSupplier) {
    return evaluate(argument, overrideValueSupplier, false);
  }

  static @Nullable String evaluate(PsiElement element) {
    List<String> results = evaluate(element, null, false);
    return ContainerUtil.getFirstItem(results);
  }

  /**
   * Returns one string per alternative path. It is empty while indexes are not ready, because
   * resolving needs the index.
   */
  public static @NotNull List<String> evaluate(PsiElement element,
                                               @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                               boolean localOnly) {
    try {
      return DumbService.isDumb(element.getProject())
             ? Collections.emptyList()
             : evaluate(element, new HashMap<>(), overrideValueSupplier, localOnly);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("Error evaluating element '" + element.getText() + "' in " + element.getContainingFile(), e);
    }
  }

  /**
   * A fresh memo map and depth counter are created for each public call, so results are shared
   * only within one evaluation.
   */
  private static @NotNull List<String> evaluate(PsiElement element,
                                                Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                                boolean localOnly) {
    List<List<PhpFilePathDescriptor>> collection = doEvaluatePreventingRecursion(element, visited,
                                                                                 Ref.create(0), overrideValueSupplier, localOnly);
    // A new visited set is made for each alternative, so signature lookups in one alternative do
    // not block the same lookups in another.
    return ContainerUtil.map(collection, parts -> concatToString(element.getProject(), parts, new HashSet<>()));
  }

  /**
   * Joins the string form of every part with no separator; for example, parts "/lib" and "/a.php"
   * give "/lib/a.php".
   */
  private static @NotNull String concatToString(@NotNull Project project, List<PhpFilePathDescriptor> parts, Collection<PsiElement> visited) {
    return StringUtil.join(parts, part -> part.evaluate(project, visited), "");
  }

  /**
   * A null element, or re-entry into an element already being evaluated higher up the call stack,
   * yields no alternatives instead of failing.
   */
  private static @NotNull List<List<PhpFilePathDescriptor>> doEvaluatePreventingRecursion(@Nullable PsiElement element,
                                                                                          Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                                                          Ref<Integer> depth,
                                                                                          @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                                                                          boolean localOnly) {
    if (element == null) {
      return Collections.emptyList();
    }
    return ObjectUtils.notNull(RECURSION_GUARD.doPreventingRecursion(element, false,
                                                                     () -> doEvaluate(element, visited, depth, overrideValueSupplier,
                                                                                      localOnly)), Collections.emptyList());
  }

  /**
   * Returns a list of alternatives, each a list of descriptor parts. Every branch stores its
   * result in `visited` through `cache` or `cacheList` before returning, apart from the early
   * exits for local write targets and for too much depth.
   */
  private static @NotNull List<List<PhpFilePathDescriptor>> doEvaluate(PsiElement element,
                                                                       Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                                       Ref<Integer> depth,
                                                                       @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                                                       boolean localOnly) {
    // The counter is shared by the whole evaluation and is never decremented. It therefore counts
    // every `doEvaluate` call made so far, not the current nesting.
    depth.set(depth.get() + 1);
    if (element == null) {
      return Collections.emptyList();
    }
    // In local mode, a variable that is written by anything other than being the left side of an
    // assignment (for example a foreach target) has no value that can be traced here.
    if (localOnly && element instanceof Variable && ((Variable)element).isWriteAccess(false)) {
      PsiElement parent = element.getParent();
      if (!(parent instanceof AssignmentExpression) || ((AssignmentExpression)parent).getVariable() != element) {
        return Collections.emptyList();
      }
    }
    // Memo hit, which also covers an element that is still in progress, whose entry is the empty
    // placeholder.
    if (visited.containsKey(element)) {
      return visited.get(element);
    }
    // mark as in progress so cyclic references resolve to an empty result
    visited.put(element, Collections.emptyList());

    Project project = element.getProject();
    // A non-empty override wins over every other rule and is converted to project-relative
    // descriptors like any computed path.
    if (overrideValueSupplier != null) {
      List<String> appliedValue = overrideValueSupplier.apply(element);
      if (appliedValue != null) {
        List<List<PhpFilePathDescriptor>> overrideValue =
          ContainerUtil.map(appliedValue, appliedPath -> PhpProjectRelativeStringFilePathDescriptor.fullPath(appliedPath, project));
        if (!overrideValue.isEmpty()) {
          return cacheList(visited, element, overrideValue);
        }
      }
    }

    // The limit comes from the registry key on each call. Hitting it is logged and gives an empty
    // result without caching it.
    int maxDepth = Registry.get("php.include.evaluate.depth.max").asInteger();
    if (depth.get() > maxDepth) {
      LOG.info("Expression is too complex, reached maximum allowed depth of " + maxDepth + " tree levels at " + element + " in " +
               element.getContainingFile().getName());
      return Collections.emptyList();
    }

    // Only one level of parentheses is removed. Later results are cached under the inner
    // expression, and empty parentheses cache an empty result.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
      PhpPsiElement child = ((PhpPsiElement)element).getFirstPsiChild();
      if (child == null) {
        return cache(visited, element, null);
      }
      element = child;
    }

    // A value the file records for this exact text is used first. The lookup uses the element
    // text, such as `$root` or `ROOT_DIR`.
    if (element instanceof Variable || element instanceof ConstantReference || element instanceof FunctionReference) {
      PsiFile file = element.getContainingFile();
      if (file instanceof PhpFileImpl) {
        List<PhpFilePathDescriptor> v =
          PhpProjectRelativeStringFilePathDescriptor.fullPath(((PhpFileImpl)file).findDefinedVariableValue(element.getText()), project);
        if (!v.isEmpty()) {
          return cache(visited, element, v);
        }
      }
    }

    // In local mode an unresolved class constant is kept as a signature descriptor. Otherwise the
    // first resolved `Field` gives its default value text with the quotes removed. If no `Field`
    // is found, the element falls through to the later checks.
    if (element instanceof ClassConstantReference) {
      String signature = ((ClassConstantReference)element).getSignature();

      Collection<? extends PhpNamedElement> constants =
        localOnly ? ((ClassConstantReference)element).resolveLocal() : PhpIndex.getInstance(project).getBySignature(signature);
      if (localOnly && constants.isEmpty()) {
        return cache(visited, element, PhpSignatureFilePathDescriptor.signature(signature));
      }

      for (PhpNamedElement constant : constants) {
        if (constant instanceof Field) {
          return cache(visited, element, PhpProjectRelativeStringFilePathDescriptor
                                           .fullPath(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Field)constant)
                                                                                                              .getDefaultValuePresentation(),
                                                                                                        "")), project));
        }
      }
    }

    // `__DIR__` and `__FILE__` use the original file, so evaluating a copy of the file, for
    // example during completion, still gives the real location on disk.
    if (element instanceof ConstantReference) {
      String name = ((ConstantReference)element).getName();

      if ("__DIR__".equals(name)) {
        PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
        return cache(visited, element,
                     directory != null ? PhpProjectRelativeStringFilePathDescriptor.fullPath(directory.getVirtualFile()
                                                                                               .getPath(), project) : null);
      }
      if ("__FILE__".equals(name)) {
        return cache(visited, element,
                     PhpProjectRelativeStringFilePathDescriptor.fullPath(getPathToFileContaining(element), project));
      }

      // Local mode resolves only inside the file; otherwise every resolve candidate is kept, so a
      // constant defined in several places gives several alternatives.
      Collection<? extends PsiElement> results =
        localOnly ? ((ConstantReference)element).resolveLocal()
                  : ContainerUtil.map(((ConstantReference)element).multiResolve(false), result -> result.getElement());

      List<List<PhpFilePathDescriptor>> resultFromResolvedElements = new SmartList<>();
      if (localOnly && results.isEmpty()) {
        resultFromResolvedElements.add(PhpSignatureFilePathDescriptor.signature(((ConstantReference)element).getSignature()));
      }

      // A constant with a stub reuses the file paths stored in that stub and avoids loading its
      // AST; without a stub, its value expression is evaluated recursively.
      for (PsiElement target : results) {
        if (target instanceof Constant) {
          PsiElement value = ((Constant)target).getValue();
          StubElement<?> stub = ((PhpTypedElementImpl)target).getGreenStub();
          if (stub instanceof PhpConstantStubImpl) {
            resultFromResolvedElements.addAll(((PhpConstantStubImpl)stub).getFilePaths());
          }
          else {
            resultFromResolvedElements.addAll(doEvaluatePreventingRecursion(value, visited, depth, overrideValueSupplier, localOnly));
          }
        }
      }

      return !resultFromResolvedElements.isEmpty()
             ? cacheList(visited, element, resultFromResolvedElements)
             : cache(visited, element, null);
    }

    // `$_SERVER['DOCUMENT_ROOT']` maps to the configured document root, or to the project base
    // directory when none is configured.
    if (element instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)element).getValue();
      if (value instanceof Variable && "_SERVER".contentEquals(((Variable)value).getNameCS())) {
        PhpPsiElement index = ((ArrayAccessExpression)element).getIndex();
        if (index != null) {
          index = ((ArrayIndexImpl)index).getValue();
          if (index instanceof StringLiteralExpression && (((StringLiteralExpression)index)).getContents().equals("DOCUMENT_ROOT")) {
            String path = PhpRuntimeConfiguration.getInstance(project).getResolvedDocumentRootPath();
            return cache(visited, element,
                         PhpProjectRelativeStringFilePathDescriptor.fullPath(StringUtil.isEmpty(path) ? project.getBaseDir().getPath() : path,
                                                                             project));
          }
        }
      }
    }

    // Local mode keeps only resolve targets that are write accesses, meaning the places that
    // assign the variable.
    if (element instanceof Variable) {
      Collection<? extends PsiElement> variables = resolveVariables(element, localOnly);
      Collection<? extends PsiElement> results =
        localOnly ? ContainerUtil.filter(variables, candidate -> candidate instanceof Variable && ((Variable)candidate).isWriteAccess(false))
                  : variables;

      List<List<PhpFilePathDescriptor>> resultFromResolvedElements = new SmartList<>();

      // With no local definition, the variable name is stored as a signature descriptor so it can
      // be resolved through the index later.
      if (localOnly && results.isEmpty()) {
        resultFromResolvedElements.add(PhpSignatureFilePathDescriptor.variable(((Variable)element).getName()));
      }

      for (PsiElement target : results) {
        if (target instanceof VariableImpl) {
          PhpVariableStub stub = ((VariableImpl)target).getGreenStub();
          if (stub instanceof PhpVariableStubImpl) {
            resultFromResolvedElements.addAll(((PhpVariableStubImpl)stub).getFilePaths());
          }
          else {
            // Without a stub, the value is taken only when the target is the left side of an
            // assignment within its own statement; other write forms add nothing.
            AssignmentExpression assignmentExpression =
              PsiTreeUtil.getParentOfType(target, AssignmentExpression.class, true, Statement.class);
            if (assignmentExpression != null && assignmentExpression.getVariable() == target) {
              PsiElement value = assignmentExpression.getValue();
              resultFromResolvedElements.addAll(doEvaluatePreventingRecursion(value, visited, depth, overrideValueSupplier, localOnly));
            }
          }
        }
      }

      return !resultFromResolvedElements.isEmpty()
             ? cacheList(visited, element, resultFromResolvedElements)
             : cache(visited, element, null);
    }

    // Only `dirname`, `realpath` and `getcwd` are understood, and names are compared without
    // regard to case; any other call evaluates to nothing.
    if (element instanceof FunctionReference) {
      String name = ((FunctionReference)element).getName();
      if (name != null && (name.equalsIgnoreCase(DIRNAME) || name.equalsIgnoreCase("realpath") || name.equalsIgnoreCase("getcwd"))) {
        PsiElement p = ((FunctionReference)element).getParameter(0);
        // `dirname` wraps each alternative of its first argument in a go-up descriptor; `realpath`
        // and `getcwd` pass their argument's alternatives through unchanged.
        if (p != null) {
          List<List<PhpFilePathDescriptor>> vs = doEvaluatePreventingRecursion(p, visited, depth, overrideValueSupplier, localOnly);
          List<List<PhpFilePathDescriptor>> results = new SmartList<>();
          for (List<PhpFilePathDescriptor> v : vs) {
            if (name.equalsIgnoreCase(DIRNAME)) {
              results.add(PhpDirUpFilePathDescriptor.create(v, getLevel((FunctionReference)element)));
            }
            else {
              results.add(v);
            }
          }

          return cacheList(visited, element, results);
        }
        else {
          PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
          return cache(visited, element, directory != null
                                         ? PhpProjectRelativeStringFilePathDescriptor.fullPath(directory.getVirtualFile().getPath(), project)
                                         : null);
        }
      }
      return cache(visited, element, null);
    }

    // Handles an interpolated double-quoted string. Literal text between embedded variables
    // becomes descriptors, and each variable is replaced by the descriptors found for it.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      List<PhpFilePathDescriptor> stringRes = new ArrayList<>();
      // Starts at 1 to skip the opening quote. For `"$root/lib/a.php"` the prefix before `$root`
      // is empty, `s` then moves to 6, and the tail `text.substring(6, len - 1)` is "/lib/a.php"
      // with the closing quote dropped.
      int s = 1;
      String text = element.getText();
      for (PsiElement child : element.getChildren()) {
        if (child instanceof Variable) {
          List<PhpFilePathDescriptor> v =
            findVariableDescriptors(element, visited, depth, overrideValueSupplier, localOnly, ((Variable)child).getName());

          // One unresolvable variable makes the whole string unknown, because a partial path would
          // be wrong.
          if (v.isEmpty()) {
            return cache(visited, element, Collections.emptyList());
          }

          TextRange range = child.getTextRangeInParent();
          String prefix = text.substring(s, range.getStartOffset());
          if (!prefix.isEmpty()) {
            stringRes.addAll(PhpProjectRelativeStringFilePathDescriptor.fullPath(prefix, project));
          }
          // All parts of the variable's path are used; of several possible values,
          // findVariableDescriptors has already picked one.
          stringRes.addAll(v);
          s = range.getEndOffset();
        }
      }
      if (s < text.length()) {
        stringRes.addAll(PhpProjectRelativeStringFilePathDescriptor.fullPath(text.substring(s, text.length() - 1), project));
      }
      return cache(visited, element, stringRes);
    }

    // Builds the cross product of both operands' alternatives; 2 left by 3 right gives 6 joined
    // paths. If either side is empty, the expression falls through to an empty result.
    if (element instanceof ConcatenationExpression concatExpr) {
      PsiElement leftOperand = concatExpr.getLeftOperand();
      PsiElement rightOperand = concatExpr.getRightOperand();
      List<List<PhpFilePathDescriptor>> leftOperandEvalResults =
        doEvaluatePreventingRecursion(leftOperand, visited, depth, overrideValueSupplier, localOnly);
      List<List<PhpFilePathDescriptor>> rightOperandEvalResults =
        doEvaluatePreventingRecursion(rightOperand, visited, depth, overrideValueSupplier, localOnly);
      if (!leftOperandEvalResults.isEmpty() && !rightOperandEvalResults.isEmpty()) {
        List<List<PhpFilePathDescriptor>> results = new ArrayList<>();
        for (List<PhpFilePathDescriptor> leftResult : leftOperandEvalResults) {
          for (List<PhpFilePathDescriptor> rightResult : rightOperandEvalResults) {
            results.add(ContainerUtil.concat(leftResult, rightResult));
          }
        }
        return cacheList(visited, element, results);
      }
    }

    return cache(visited, element, null);
  }

  /**
   * In local mode, a variable that is itself a local write resolves to itself; otherwise its local
   * resolve targets are used.
   */
  private static @NotNull Collection<? extends PsiElement> resolveVariables(PsiElement element, boolean localOnly) {
    if (localOnly) {
      return VariableImpl.isLocalWriteAccess(element) ? Collections.singletonList(element) : ((Variable)element).resolveLocal();
    }
    return ContainerUtil.map(((Variable)element).multiResolve(false), result -> result.getElement());
  }

  /**
   * Returns a single descriptor list for an interpolated variable. The value the file records for
   * `$name` comes first. Local mode then falls back to a signature descriptor. Otherwise the first
   * non-empty first alternative among the same-named variables from the index is used.
   */
  private static @NotNull List<PhpFilePathDescriptor> findVariableDescriptors(PsiElement element,
                                                                              Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                                              Ref<Integer> depth,
                                                                              @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                                                              boolean localOnly,
                                                                              String name) {
    // Casts to `PhpFileImpl`, so this path assumes the string sits in a PHP file.
    String variableValue = ((PhpFileImpl)element.getContainingFile().getOriginalFile()).findDefinedVariableValue("$" + name);
    List<PhpFilePathDescriptor> v = PhpProjectRelativeStringFilePathDescriptor.fullPath(variableValue, element.getProject());
    if (v.isEmpty()) {
      if (localOnly) {
        return PhpSignatureFilePathDescriptor.variable(name);
      }
      Collection<Variable> byName = PhpIndex.getInstance(element.getProject()).getVariablesByName(name);
      for (Variable variable : byName) {
        PhpVariableStub stub = ((VariableImpl)variable).getGreenStub();
        List<List<PhpFilePathDescriptor>> evaluate = stub instanceof PhpVariableStubImpl
                                                     ? ((PhpVariableStubImpl)stub).getFilePaths()
                                                     : doEvaluatePreventingRecursion(variable, visited, depth, overrideValueSupplier,
                                                                                     localOnly);
        // Only the first alternative of each candidate is checked, which keeps an interpolated
        // string to one path.
        List<PhpFilePathDescriptor> evaluatedItem = ContainerUtil.getFirstItem(evaluate);
        if (evaluatedItem != null && !evaluatedItem.isEmpty()) {
          return evaluatedItem;
        }
      }
    }
    return v;
  }

  public static @NotNull String getPathToFileContaining(@NotNull PsiElement element) {
    return element.getContainingFile().getOriginalFile().getVirtualFile().getPath();
  }

  /**
   * Reads the level argument of `dirname($path, $levels)`. Text that is not a plain integer
   * becomes 1, and a missing argument gives -1, which `traverseDirUp` treats like a single level.
   */
  private static int getLevel(FunctionReference dirnameCall) {
    PsiElement levels = dirnameCall.getParameter(1);
    return levels != null ? StringUtil.parseInt(levels.getText(), 1) : -1;
  }

  /**
   * Removes `level` trailing path segments; a level of 0 or less removes one. For "/a/b/c" with
   * level 2, the first slash found is at 4 and the loop moves it to 2, giving "/a".
   */
  private static @NotNull String traverseDirUp(String path, int level) {
    // Searching from `length - 2` ignores a trailing slash, so "/a/b/" goes up to "/a".
    int slash = path.lastIndexOf('/', path.length() - 2);
    if (level >= 0) {
      for (int i = 1; i < level; ++i) {
        // When the path runs out of slashes before the level is reached, the path comes back
        // unchanged.
        if (slash < 0) {
          return path;
        }
        slash = path.lastIndexOf('/', slash - 1);
      }
    }
    return slash >= 0 ? path.substring(0, slash) : path;
  }

  /**
   * Null and empty results are both stored as no alternatives; a non-empty result is stored as one
   * alternative.
   */
  private static @NotNull List<List<PhpFilePathDescriptor>> cache(@NotNull Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                                  @NotNull PsiElement element,
                                                                  @Nullable List<PhpFilePathDescriptor> result) {
    if (result != null && !result.isEmpty()) {
      return cacheList(visited, element, Collections.singletonList(result));
    }
    return cacheList(visited, element, Collections.emptyList());
  }

  private static @NotNull List<List<PhpFilePathDescriptor>> cacheList(@NotNull Map<PsiElement, List<List<PhpFilePathDescriptor>>> visited,
                                                                      @NotNull PsiElement element,
                                                                      @NotNull List<List<PhpFilePathDescriptor>> result) {
    visited.put(element, result);
    return result;
  }

  /**
   * Resolves the included file from the first evaluated path. It is tried first relative to the
   * including file's directory, then as a VFS URL, and the result is returned only if it is a PHP
   * file.
   */
  public static @Nullable PsiFile getIncludedFile(PsiFile containingFile, PsiElement argument) {
    VirtualFile virtualFile = containingFile.getOriginalFile().getVirtualFile();
    String relPath = getFileName(argument);
    // A path lookup that starts from a file needs "../" to reach that file's directory before the
    // relative path is applied.
    VirtualFile included = virtualFile.findFileByRelativePath("../" + relPath);
    if (included == null && relPath != null) {
      included = VirtualFileManager.getInstance().findFileByUrl(relPath);
    }
    PsiFile file = included != null ? containingFile.getManager().findFile(included) : null;
    return file instanceof PhpFile ? (PhpFile)file : null;
  }

  /**
   * Returns the literal tail of a path argument, unquoted and without a leading "./"; it is an
   * empty string when there is no literal part.
   */
  public static @NotNull String getStaticPath(PhpPsiElement argument) {
    PsiElement child = getStaticElement(argument);
    if (child == null) {
      return "";
    }
    // For a doc URL, the argument's own first child holds the URL text to use.
    if (PhpPsiUtil.isOfType(child.getFirstChild(), PhpDocTokenTypes.DOC_URL)) {
      child = argument.getFirstChild();
    }
    String path = StringUtil.unquoteString(child.getText());
    // Doc references drop a leading "/" so the path is read from the project root.
    if (child instanceof PhpDocRef) {
      path = StringUtil.trimStart(path, "/");
    }

    path = StringUtil.trimStart(path, "./");
    return path;
  }

  /**
   * Picks the element that holds the literal part of a path: a doc reference or file URL as is, a
   * string literal (also inside one pair of parentheses), or the string literal that is the last
   * operand of a concatenation.
   */
  public static @Nullable PhpPsiElement getStaticElement(PhpPsiElement argument) {
    PhpPsiElement child = argument;

    if (child == null) {
      return null;
    }

    if (child instanceof PhpDocRef || isFileUrl(child)) {
      return child;
    }

    if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
      child = child.getFirstPsiChild();
    }

    if (child instanceof StringLiteralExpression) {
      return child;
    }

    // The loop stops at the last PSI child. If that child is not a string literal, for example
    // `$dir . $name`, there is no static part.
    if (child instanceof BinaryExpression && PhpPsiUtil.isOfType(child, PhpElementTypes.CONCATENATION_EXPRESSION)) {
      final PsiElement[] elements = child.getChildren();
      // only the last PSI operand of the concatenation can be the static part
      for (int i = elements.length - 1; i >= 0; i--) {
        final PsiElement element = elements[i];
        if (element instanceof PhpPsiElement) {
          return (element instanceof StringLiteralExpression)
                 ? (StringLiteralExpression)element
                 : null;
        }
      }

      return null;
    }
    return null;
  }

  private static boolean isFileUrl(PhpPsiElement element) {
    final PsiElement firstChild = element.getFirstChild();
    return PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_URL) &&
           (firstChild.getText().startsWith(FILE_PROTOCOL_PREFIX) || firstChild.getText().startsWith(PROJECT_PROTOCOL_PREFIX));
  }

  /**
   * Returns how far the static path text starts from `textOffset`. It skips an opening quote, a
   * doc reference's leading slash and a leading "./"; for `'./a.php'` starting at `textOffset`
   * this gives 0 + 1 + 2 = 3.
   */
  public static int getFilePathRelativeOffset(int textOffset, PhpPsiElement argument) {
    PhpPsiElement element = getStaticElement(argument);
    if (element == null) {
      return 0;
    }
    int offset = element.getTextOffset() - textOffset;
    String text = element.getText();
    final boolean isQuotedString = StringUtil.isQuotedString(text);
    if (isQuotedString) {
      offset += 1;
    }
    String path = StringUtil.unquoteString(text);
    if (element instanceof PhpDocRef && path.startsWith("/")) {
      offset += 1;
    }
    if (path.startsWith("./")) {
      offset += 2;
    }
    return offset;
  }

  /**
   * Returns the first dynamic prefix, or null when there is none.
   */
  public static @Nullable String getSingleDynamicPath(PhpPsiElement argument) {
    List<String> paths = getDynamicPaths(argument);
    return ContainerUtil.getFirstItem(paths);
  }

  /**
   * Evaluates the argument's full paths and returns an empty list, not null, for a plain literal.
   */
  public static @NotNull List<@NotNull String> getDynamicPaths(PhpPsiElement argument) {
    return ContainerUtil.notNullize(getDynamicPaths(argument, () -> getFileNames(argument, null)));
  }

  /**
   * Returns the part of each full path that comes before its literal tail; for full path
   * "/work/app/lib/a.php" and static tail "a.php" the result is "/work/app/lib/". Null means the
   * argument is a plain literal and has no dynamic part.
   */
  public static @Nullable List<@NotNull String> getDynamicPaths(PhpPsiElement argument,
                                                                @NotNull Supplier<? extends List<String>> fullFilePathSupplier) {
    PhpPsiElement child = argument;
    if (child instanceof ParenthesizedExpression) {
      child = ((ParenthesizedExpression)child).getArgument();
    }
    if (child instanceof StringLiteralExpression) return null;

    List<String> fullPaths = fullFilePathSupplier.get();
    String staticPath = getStaticPath(argument);

    List<String> dynamicPaths = new SmartList<>();
    // Paths that do not contain the static tail, and every path when the tail is empty, add
    // nothing.
    for (String full : fullPaths) {
      if (full != null && !staticPath.isEmpty()) {
        // `indexOf` matches the first occurrence, so a tail that also appears earlier in the path
        // cuts at that earlier place.
        int index = full.indexOf(staticPath);
        if (index >= 0) {
          dynamicPaths.add(full.substring(0, index));
        }
      }
    }

    return dynamicPaths;
  }

  /**
   * Rebuilds a path from the source text `value` of an include argument. Quoted segments are
   * copied without their quotes, and other segments are replaced by the evaluated value of the
   * element at the start of `rangeInParent`. Doc URLs and doc references are returned unchanged.
   */
  public static @NlsSafe String computeFilePath(String value, TextRange rangeInParent, ASTNode node, String elementText) {
    ASTNode leaf = node.findLeafElementAt(rangeInParent.getStartOffset());
    if (leaf == null) {
      throw new RuntimeException("null leaf node @offset " + rangeInParent.getStartOffset() + "in '" + elementText + "'");
    }

    if (PhpPsiUtil.isOfType(leaf, PhpDocTokenTypes.DOC_URL)) {
      return value;
    }

    PsiElement element = leaf.getPsi().getParent();
    assert null != element;

    if (element instanceof PhpDocRef) {
      return value;
    }

    // The reading mode starts as string when the element at the range start is a string literal;
    // after that the mode is chosen from the character at each segment boundary.
    boolean isReadingString = PhpElementTypes.STRING.equals(element.getNode().getElementType());

    StringBuilder sb = new StringBuilder();
    int offset = 0;

    while (offset < value.length()) {
      // For `'a' . 'b'`: the quote at 0 is skipped, the closing quote is found at 2 and "a" is
      // appended. The offset jumps to the dot at 4, the identifier branch skips past it and the
      // space, and the second string adds "b", giving "ab".
      if (isReadingString) {
        if (value.charAt(offset) == '"' || value.charAt(offset) == '\'') {
          offset++;
        }

        int quoteOffset = value.indexOf('"', offset);

        if (quoteOffset < 0) {
          quoteOffset = value.indexOf('\'', offset);
        }
        if (quoteOffset < offset) {
          quoteOffset = value.length();
        }
        sb.append(value, offset, quoteOffset);
        // Skips the closing quote and the one character after it, such as the dot in `'a'.'b'`.
        offset = quoteOffset + 2;
      }
      else {
        // An identifier segment runs up to the next dot. Its value comes from `element`, the
        // element found at the start of the range, and not from the segment text itself.
        int pointOffset = value.indexOf('.', offset);
        if (pointOffset < 0) {
          pointOffset = value.length();
        }

        String idValue = null;
        if (element instanceof Variable || element instanceof ConstantReference || element instanceof FunctionReference) {
          idValue = evaluate(element);
          if (idValue != null && idValue.startsWith(FILE_PROTOCOL_PREFIX)) {
            idValue = idValue.substring(FILE_PROTOCOL_PREFIX.length());
          }
        }

        if (idValue != null) {
          sb.append(idValue);
        }

        offset = pointOffset + 1;
        while (offset < value.length() && value.charAt(offset) == ' ') {
          offset++;
        }
      }

      // The next segment is read as a string if it starts with a quote; otherwise it is treated as
      // an identifier.
      if (offset < value.length() && (value.charAt(offset) == '"' || value.charAt(offset) == '\'')) {
        isReadingString = true;
        offset++;
      }
      else {
        isReadingString = false;
      }
    }

    return sb.toString();
  }

  /**
   * Gives file references for an argument that has a literal path. When the reference set yields
   * none, a single soft reference over the element's first child resolves through
   * `getIncludedFile`.
   */
  public static PsiReference @NotNull [] getReferences(PsiElement element, PhpPsiElement argument) {
    if (!getStaticPath(argument).isEmpty()) {
      FileReference[] fileReferences = new PhpFileReferenceSet(element, argument, null).getAllReferences();
      if (fileReferences.length > 0) {
        return fileReferences;
      }

      PsiReference psiReference = new PsiReference() {
        @Override
        public @NotNull PsiElement getElement() {
          return element.getFirstChild();
        }

        @Override
        public @NotNull TextRange getRangeInElement() {
          return TextRange.from(0, element.getFirstChild().getTextLength());
        }

        @Override
        public PsiElement resolve() {
          return PhpFilePathUtils.getIncludedFile(element.getContainingFile(), argument);
        }

        @Override
        public @NotNull String getCanonicalText() {
          return getRangeInElement().substring(getElement().getText());
        }

        // Rename and rebind do nothing to the source and return null.
        @Override
        public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
          return null;
        }

        @Override
        public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
          return null;
        }

        @Override
        public boolean isReferenceTo(@NotNull PsiElement element) {
          return element instanceof PhpFile && element == resolve();
        }

        @Override
        public boolean isSoft() {
          return true;
        }
      };
      return new PsiReference[]{psiReference};
    }

    return PsiReference.EMPTY_ARRAY;
  }

  /**
   * Evaluates within the current file and keeps unresolved names as signature descriptors rather
   * than strings. A `Constant` is evaluated through its value expression.
   */
  public static @NotNull List<List<PhpFilePathDescriptor>> evaluateLocally(PsiElement psi) {
    if (psi == null) {
      return Collections.emptyList();
    }
    if (psi instanceof Constant) return evaluateLocally(((Constant)psi).getValue());

    return doEvaluatePreventingRecursion(psi, new HashMap<>(), Ref.create(0), null, true);
  }

  /**
   * One piece of a path that is turned into a string on demand. The visited set is passed on
   * between nested lookups to stop cycles.
   */
  public interface PhpFilePathDescriptor {
    default String evaluate(@NotNull Project project) {
      return evaluate(project, new HashSet<>());
    }

    String evaluate(@NotNull Project project, Collection<PsiElement> visited);
  }

  /**
   * A literal piece of text that is used exactly as stored.
   */
  public static class PhpStringFilePathDescriptor implements PhpFilePathDescriptor {
    private static final int VALUE_LENGTH_LIMIT = 50;
    private final String myString;

    public PhpStringFilePathDescriptor(String string) {
      myString = string;
    }

    @Override
    public String evaluate(@NotNull Project project, Collection<PsiElement> visited) {
      return myString;
    }

    /**
     * Null values and values of 50 characters or more give no descriptor, so the path they belong
     * to becomes unknown.
     */
    public static List<PhpFilePathDescriptor> string(@Nullable String value) {
      return value != null && value.length() < VALUE_LENGTH_LIMIT ? Collections.singletonList(new PhpStringFilePathDescriptor(value))
                                                                  : Collections.emptyList();
    }

    public String getString() {
      return myString;
    }
  }

  /**
   * A path stored relative to the project directory; evaluation adds the directory back in front,
   * so the stored form does not depend on where the project is on disk.
   */
  public static class PhpProjectRelativeStringFilePathDescriptor implements PhpFilePathDescriptor {
    private static final int VALUE_LENGTH_LIMIT = 200;
    private final String myRelativePath;

    public PhpProjectRelativeStringFilePathDescriptor(String relativePath) {
      myRelativePath = relativePath;
    }

    @Override
    public String evaluate(@NotNull Project project, Collection<PsiElement> visited) {
      String projectDirPath = getProjectDirPath(project);
      // Evaluation asserts that the project directory is known, since the stored relative path
      // cannot be completed without it.
      assert projectDirPath != null : "can't guess project directory";
      return projectDirPath + getRelativePath();
    }

    public String getRelativePath() {
      return myRelativePath;
    }

    /**
     * Converts an absolute path. With project directory "/work/app", "/work/app/lib/a.php" is
     * stored as "/lib/a.php". Paths outside the project, or any path when there is no project
     * directory, become plain string descriptors.
     */
    public static List<PhpFilePathDescriptor> fullPath(@Nullable String path, @NotNull Project project) {
      if (path == null) {
        return Collections.emptyList();
      }

      String projectDirPath = getProjectDirPath(project);
      if (projectDirPath == null || !path.startsWith(projectDirPath)) {
        return PhpStringFilePathDescriptor.string(path);
      }

      String relativeValue = path.substring(projectDirPath.length());

      // Relative paths of 200 characters or more are dropped and give no descriptor.
      if (relativeValue.length() >= VALUE_LENGTH_LIMIT) {
        return Collections.emptyList();
      }

      return Collections.singletonList(new PhpProjectRelativeStringFilePathDescriptor(relativeValue));
    }

    private static @Nullable String getProjectDirPath(@NotNull Project project) {
      VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
      return projectDir != null ? projectDir.getPath() : null;
    }
  }

  /**
   * A path piece that stands for a named element and is resolved when evaluated. It concatenates
   * the file paths stored in the stubs of the indexed elements with this signature.
   */
  public static class PhpSignatureFilePathDescriptor implements PhpFilePathDescriptor {
    private final String mySignature;

    public PhpSignatureFilePathDescriptor(String signature) {
      mySignature = signature;
    }

    @Override
    public String evaluate(@NotNull Project project, Collection<PsiElement> visited) {
      for (PhpNamedElement element : PhpIndex.getInstance(project).getBySignature(mySignature)) {
        // Elements that are already in the visited set are skipped, which stops cycles between
        // signatures that refer to each other.
        if (!(element instanceof PhpTypedElementImpl aField) || !visited.add(element)) continue;

        StubElement stub = aField.getGreenStub();
        if (!(stub instanceof PhpFilePathHolderStub)) continue;

        // The first alternative that evaluates to a non-empty string wins; null means none of the
        // matching elements gave a path.
        for (List<PhpFilePathDescriptor> path : ((PhpFilePathHolderStub)stub).getFilePaths()) {
          String res = concatToString(project, path, visited);
          if (!res.isEmpty()) {
            return res;
          }
        }
      }

      return null;
    }

    /**
     * Builds the index signature for a variable from its name.
     */
    public static List<PhpFilePathDescriptor> variable(String name) {
      return signature(PhpTypeSignatureKey.VARIABLE.sign(name));
    }

    public static List<PhpFilePathDescriptor> signature(String signature) {
      return Collections.singletonList(new PhpSignatureFilePathDescriptor(signature));
    }

    public String getSignature() {
      return mySignature;
    }
  }

  /**
   * Applies `dirname` to the path made from its inner descriptors, going up `myLevel` directories
   * when the path is evaluated.
   */
  public static class PhpDirUpFilePathDescriptor implements PhpFilePathDescriptor {
    private final List<PhpFilePathDescriptor> myDescriptors;
    private final int myLevel;

    public PhpDirUpFilePathDescriptor(List<PhpFilePathDescriptor> descriptors, int level) {
      myDescriptors = descriptors;
      myLevel = level;
    }

    @Override
    public String evaluate(@NotNull Project project, Collection<PsiElement> visited) {
      return traverseDirUp(concatToString(project, myDescriptors, visited), myLevel);
    }

    /**
     * An unknown inner path stays unknown and is not wrapped.
     */
    public static List<PhpFilePathDescriptor> create(List<PhpFilePathDescriptor> descriptors, int level) {
      if (descriptors.isEmpty()) {
        return Collections.emptyList();
      }

      return Collections.singletonList(new PhpDirUpFilePathDescriptor(descriptors, level));
    }

    public List<PhpFilePathDescriptor> getDescriptors() {
      return myDescriptors;
    }

    public int getLevel() {
      return myLevel;
    }
  }
}
