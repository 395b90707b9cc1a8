package com.jetbrains.php.lang.classAlias;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Finds class alias declarations with the registered {@link PhpClassAliasProvider}s.
 */
public final class PhpClassAliasUtil {
  private PhpClassAliasUtil() {
  }

  /** What a declaration says: the alias and the class it names. */
  public static final class ExtractResult {
    private final String myAliasFqn;
    private final String myOriginalFqn;

    public ExtractResult(@NotNull String aliasFqn, @NotNull String originalFqn) {
      myAliasFqn = aliasFqn;
      myOriginalFqn = originalFqn;
    }

    public @NotNull String getAliasFqn() {
      return myAliasFqn;
    }

    public @NotNull String getOriginalFqn() {
      return myOriginalFqn;
    }
  }

  public static @NotNull List<PhpClassAliasProvider> getClassAliasProviders() {
    // The list is read on each call, so providers added or removed at run time are seen.
    return PhpClassAliasProvider.EP_NAME.getExtensionList();
  }

  /** The sum of the providers' versions, for the indexes built from them. */
  public static int getVersion() {
    // Raising any version raises the sum. Versions 1 and 2 give 3; raising the second to 3 gives
    // 4, and the indexes are built again.
    int version = 0;
    for (PhpClassAliasProvider provider : getClassAliasProviders()) version += provider.getVersion();
    return version;
  }

  /** The providers whose search string the text contains. */
  public static @NotNull List<PhpClassAliasProvider> getRelevantProviders(@NotNull CharSequence contents) {
    // Converted once, not once per provider.
    String text = contents.toString();
    List<PhpClassAliasProvider> result = new ArrayList<>();
    for (PhpClassAliasProvider provider : getClassAliasProviders()) {
      // A plain, case-sensitive text match.
      if (text.contains(provider.getSearchString())) result.add(provider);
    }
    return result;
  }

  /** The alias a call declares, by the first provider that recognizes it; null for any other call. */
  public static @Nullable ExtractResult extractClassAlias(@NotNull FunctionReference reference) {
    return extractClassAlias(reference, getClassAliasProviders());
  }

  private static @Nullable ExtractResult extractClassAlias(@NotNull FunctionReference reference, @NotNull List<PhpClassAliasProvider> providers) {
    // A method call such as "$o->class_alias()" never declares an alias, and providers never see
    // one.
    if (reference instanceof MethodReference) return null;
    for (PhpClassAliasProvider provider : providers) {
      // The first provider that both accepts the call and gives both names wins. One that accepts
      // the call but gives a null name leaves it to the next.
      if (!provider.isClassAliasDeclaration(reference)) continue;
      String alias = provider.getAliasFqn(reference);
      String original = provider.getOriginalFqn(reference);
      if (alias != null && original != null) return new ExtractResult(alias, original);
    }
    return null;
  }

  /** Hands each class alias declaration of the file (a call and what it declares) to the consumer. */
  public static void processClassAliasDeclarations(@NotNull PsiFile file, @NotNull List<PhpClassAliasProvider> providers,
                                                   @NotNull BiConsumer<? super FunctionReference, ? super ExtractResult> consumer) {
    // Covers all FunctionReferences at any depth, in document order; the consumer gets each
    // declaration once.
    for (FunctionReference reference : PsiTreeUtil.findChildrenOfType(file, FunctionReference.class)) {
      ExtractResult result = extractClassAlias(reference, providers);
      if (result != null) consumer.accept(reference, result);
    }
  }
}
