/*
 * Builds a file-based index that records, for each top-level function of a PHP file, which
 * parameter positions the function invokes directly as $param() without a try statement inside the
 * function that has catch clauses around the call. The indexer walks the top-level functions, asks
 * getParametersCalledWithoutCatch for the positions, and stores only non-empty sets under the
 * function's FQN. getParametersCalledWithoutCatch relies on isInsideTryBlock to drop calls that
 * are caught. Keys are stored through the enumerator string descriptor and values through
 * EXTERNALIZER, which writes a count followed by the ints.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a top-level function's FQN to the indices of its parameters that it calls as callables ($callback())
 * outside the try block of a try statement, so what such a callback throws leaves the function.
 */
public final class PhpFunctionsWithNotCatchedDynamicPassedCallsIndex extends FileBasedIndexExtension<String, IntSet> {
  @NonNls public static final ID<String, IntSet> KEY = ID.create("php.functions.with.not.catched.dynamic.passed.calls");

  /** Stores a set of indices: the count, then each index. */
  public static final DataExternalizer<IntSet> EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(@NotNull DataOutput out, IntSet value) throws IOException {
      // The count comes first so that read knows how many ints follow; the order of the ints
      // carries no meaning.
      out.writeInt(value.size());
      for (int index : value) out.writeInt(index);
    }

    @Override
    public IntSet read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      // The set is pre-sized with the stored count, so adding the ints triggers no rehash.
      IntSet result = new IntOpenHashSet(size);
      for (int i = 0; i < size; i++) result.add(in.readInt());
      return result;
    }
  };

  @Override
  public @NotNull ID<String, IntSet> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, IntSet, FileContent> getIndexer() {
    return inputData -> {
      Map<String, IntSet> map = new HashMap<>();
      PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      // A file whose PSI is not a PhpFile contributes an empty map, that is, no keys at all.
      if (file == null) return map;
      PhpFuncGetArgUsageProvider.findTopLevelFunctions(file).forEach(function -> {
        IntSet indices = getParametersCalledWithoutCatch(function);
        // Functions with no such call get no entry, so a missing key means that no parameter is
        // called outside a try.
        if (!indices.isEmpty()) map.put(function.getFQN(), indices);
      });
      return map;
    };
  }

  private static @NotNull IntSet getParametersCalledWithoutCatch(@NotNull Function function) {
    IntSet result = new IntOpenHashSet();
    Parameter[] parameters = function.getParameters();
    // The search is recursive and also reaches calls inside nested functions, which the next line
    // filters out.
    for (FunctionReference call : PsiTreeUtil.findChildrenOfType(function, FunctionReference.class)) {
      // The call is kept only if its nearest enclosing Function is this one, so calls in closures
      // or nested functions do not count for the outer function.
      if (PsiTreeUtil.getParentOfType(call, Function.class) != function || isInsideTryBlock(call, function)) continue;
      // Only calls whose callee is a plain variable qualify, so $cb() is kept and foo() or
      // $obj->m() are not.
      if (!(call.getFirstPsiChild() instanceof Variable callee)) continue;
      for (int i = 0; i < parameters.length; i++) {
        // The match is by name, and the loop does not stop at the first hit; function f($a, $cb) {
        // $cb(); } gives {1}.
        if (parameters[i].getName().equals(callee.getName())) result.add(i);
      }
    }
    return result;
  }

  private static boolean isInsideTryBlock(@NotNull PsiElement element, @NotNull Function function) {
    // Walks outward through the enclosing try statements and stops at the first one that is not
    // strictly inside the function, so a try around the function itself never counts.
    for (Try tryStatement = PsiTreeUtil.getParentOfType(element, Try.class); tryStatement != null && PsiTreeUtil.isAncestor(function, tryStatement, true);
         tryStatement = PsiTreeUtil.getParentOfType(tryStatement, Try.class)) {
      // A try counts only if it has at least one catch clause and the call lies in its try body; a
      // call in a catch or finally block, or under a try with only finally, is not caught.
      if (tryStatement.getCatchClauses().length > 0 && tryStatement.getStatement() != null && PsiTreeUtil.isAncestor(tryStatement.getStatement(), element, false)) return true;
    }
    return false;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<IntSet> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Any change to what is stored needs a higher version, so that the platform rebuilds the
    // stored data.
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer parses the file's PSI, so the index must be fed the file content.
    return true;
  }
}
