/*
 * Computes the PHP type of a PSI element, reading stub data where it can and otherwise analysing
 * the AST and asking extension type providers. The public getType gives each request a fresh
 * analyser. Stubs for members, constants, functions, parameters and doc tags are read from a gist.
 * Other typed stubs return their stored type. Anything else goes through getTypeCached. The
 * project-wide TYPE_CACHE from PhpCaches is shared by the gist path and the AST path. A recursion
 * guard keyed by element breaks type cycles and caps how deep nested computations may go.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.diagnostic.PluginException;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpMemberStub;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.stubs.indexes.gist.PhpElementStubGist;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypeInfo {
  public static final Logger LOG = Logger.getInstance(PhpTypeInfo.class); //NON-NLS
  private static final RecursionGuard<PsiElement> RECURSION_GUARD = RecursionManager.createGuard("php.type.info");

  /**
   * Each call gets a new analyser, and the caller receives the result of createImmutableType on
   * the computed type.
   */
  public static PhpType getType(final @Nullable PsiElement psi) {
    return getType(psi, new PhpTypeAnalyserVisitor()).createImmutableType();
  }

  private static PhpType getType(final @Nullable PsiElement psi, final PhpTypeAnalyserVisitor analyser) {
    // The cancellation check runs before any work, so cancelled progress stops type inference
    // early; a null element simply has the empty type.
    ProgressManager.checkCanceled();
    if (psi == null) {
      return PhpType.EMPTY;
    }

    Map<PsiElement, PhpType> typeCache = PhpCaches.getInstance(psi.getProject()).TYPE_CACHE;
    PhpType type = null;
    if (psi instanceof StubBasedPsiElementBase) {
      // When getGreenStub gives null, neither stub branch matches and the element goes on to AST
      // analysis.
      StubElement<?> stub = ((StubBasedPsiElementBase<?>)psi).getGreenStub();
      if (shouldUseGistForStubElement(stub)) {
        type = typeCache.get(psi);
        if (type == null) {
          // Only a non-null gist value is cached, so a missing value is looked up again on the
          // next call, and this call falls through to AST analysis.
          type = PhpElementStubGist.Companion.getInstance(psi.getProject()).getDataFromGist(stub);
          if (type != null) {
            typeCache.put(psi, type);
          }
        }
      }
      else if (stub instanceof PhpTypedStub) {
        // Other typed stubs carry their type directly, and this result bypasses the cache
        // entirely.
        return ((PhpTypedStub)stub).getType();
      }

      if (type != null) return type;
    }

    return getTypeCached(psi, analyser, typeCache);
  }

  private static boolean shouldUseGistForStubElement(StubElement<?> stub) {
    return stub instanceof PhpMemberStub ||
           stub instanceof PhpConstantStub ||
           stub instanceof PhpFunctionStub ||
           stub instanceof PhpParameterStub ||
           stub instanceof PhpDocTagStub;
  }

  /**
   * Looks the element up in the given cache and, on a miss, computes its type from the AST under
   * the recursion guard. The stack stamp taken first tells afterwards whether any recursion was
   * prevented during the computation. The result is never null: a missing type becomes
   * PhpType.EMPTY, and that empty result is cached too whenever caching is allowed.
   */
  public static PhpType getTypeCached(final @NotNull PsiElement psi, final PhpTypeAnalyserVisitor analyser,
                                      final Map<PsiElement, PhpType> typeCache) {
    PhpType type = typeCache.get(psi);
    if (type == null) {
      RecursionGuard.StackStamp mark = RecursionManager.markStack();
      final List<? extends PsiElement> currentStack = RECURSION_GUARD.currentStack();
      // With more than 100 elements already on the guard's stack, this element is not computed at
      // all, gets the empty type, and the guard is told not to allow caching for it.
      if (currentStack.size() > 100) {
        // recursion limit is reached
        final PsiElement top = currentStack.get(0);
        LOG.debug("RECURSION LIMIT for " + top + " `" + top.getText() + "`:" + top.getTextOffset() + " on " + //NON-NLS
                  psi + " `" + StringUtil.trimLog(psi.getText(), 50) + "`:" + psi.getTextOffset() + "+" + psi.getTextLength() + " in " +
                  PsiUtilCore.getVirtualFile(psi)
        );
        RECURSION_GUARD.prohibitResultCaching(psi);
      }
      else {
        type = getTypeFromAST(psi, analyser);
      }
      if (type == null) {
        type = PhpType.EMPTY;
      }
      // The shared cache is bounded by dropping every entry once it holds more than 7000, not by
      // evicting single entries; the current result may still be added right after.
      if (typeCache.size() > 7000) {
        typeCache.clear();
      }
      // Cache only when no recursion was prevented while computing, as the result could otherwise
      // be incomplete.
      if (mark.mayCacheNow()) {
        typeCache.put(psi, type);
      }
    }
    return type;
  }

  /**
   * Combines the analyser's own type with provider results inside doPreventingRecursion, keyed by
   * the element. Re-entering an element that is already being computed yields null there, which
   * becomes the empty type. Provider4 instances come from the analyser for this element, while
   * Provider3 and Provider2 instances come from extension points.
   */
  public static @NotNull PhpType getTypeFromAST(final @NotNull PsiElement psi, final PhpTypeAnalyserVisitor typeAnalyser) {
    PhpType type = RECURSION_GUARD.doPreventingRecursion(psi, true, () -> {
      PhpType providedTypes = new PhpType();
      PhpType analysed = typeAnalyser.getTypeFromAST(psi);
      for (PhpTypeProvider4 provider : typeAnalyser.getTypeProviders(psi)) {
        try {
          ProgressManager.checkCanceled();
          PhpType provided = provider.getType(psi);
          if (provided != null && !provided.isEmpty() && LOG.isTraceEnabled()) {
            LOG.trace("TypeProvider4 " + provider.getClass() + " +'" + provided + " @" + psi);
          }
          // When the analyser asks for mixed to be filtered out, each provided type is passed
          // through filterMixed before it is merged.
          providedTypes.add(provided != null && typeAnalyser.filterOutMixed() ? provided.filterMixed() : provided);
        }
        catch (ProcessCanceledException e) {
          throw e;
        }
        catch (Throwable e) {
          throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e,
                                              provider.getClass());
        }
      }

      if (!providedTypes.isEmpty()) {
        // providedTypes is not reset here, so Provider3 results go into the same accumulator that
        // already holds the Provider4 types.
        analysed = analysed.add(providedTypes);
      }
      for (PhpTypeProvider3 provider : PhpTypeProvider3.EP_NAME.getExtensionList()) {
        try {
          ProgressManager.checkCanceled();
          // the toolbox provider is switched off by a registry key
          if('\u0196' == provider.getKey() && !Registry.is("php.enable.php.toolbox.type.provider")){
            continue;
          }
          PhpType provided = provider.getType(psi);
          if (provided != null && !provided.isEmpty() && LOG.isTraceEnabled()) {
            LOG.trace("TypeProvider3 " + provider.getClass() + " +'" + provided + " @" + psi);
          }
          providedTypes.add(provided);
        }
        catch (ProcessCanceledException e) {
          throw e;
        }
        catch (Throwable e) {
          throw PluginException.createByClass("TypeProvider contract violation? by " + provider.getClass() + " on " + psi.getText(), e,
                                              provider.getClass());
        }
      }

      // Any type from a Provider4 or Provider3 ends the search here, so Provider2 runs only when
      // both of those gave nothing.
      if (!providedTypes.isEmpty()) {
        return analysed.add(providedTypes);
      }

      for (PhpTypeProvider2 provider : PhpTypeProvider2.EP_NAME.getExtensionList()) {
        ProgressManager.checkCanceled();
        final String providerType = provider.getType(psi);
        if (providerType != null) {
          // Provider2 returns a '|'-separated string, and each part becomes a signature prefixed
          // with '#' and the provider key. For example, with K as the key, "A|B" yields #KA and
          // #KB. Unlike the loops above, exceptions in this loop are not wrapped.
          StringUtil.split(providerType, "|").stream().map(s -> "#" + provider.getKey() + s).forEach(providedTypes::add);
        }
      }
      if (!providedTypes.isEmpty()) {
        return analysed.add(providedTypes);
      }
      return analysed;
    });

    // The null that the guard returns on recursion maps to the empty type.
    return ObjectUtils.notNull(type, PhpType.EMPTY);
  }
}
