/*
 * Memoizes per-instruction results keyed by a parameter, in a ConcurrentHashMap held as user data
 * on a PhpInstructionImpl under the caller's Key; other instruction types are neither cached nor
 * found.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Key;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class PhpControlFlowCacheUtil {
  public static <P, V> void updateCache(PhpInstruction instruction, P param, V res, Key<Map<P, V>> key) {
    if (instruction instanceof PhpInstructionImpl) {
      Map<P, V> data = ((PhpInstructionImpl)instruction).getUserData(key);
      // The map is created lazily on the first update for this key, so an instruction that was
      // never updated has no map at all.
      if (data == null) {
        data = new ConcurrentHashMap<>();
        ((PhpInstructionImpl)instruction).putUserData(key, data);
      }

      // ConcurrentHashMap rejects null keys and values, so param and res must both be non-null.
      data.put(param, res);
    }
  }

  @Nullable
  public static <P, V> V tryFetchPreviouslyComputedResultFromCache(PhpInstruction instruction,
                                                                   P param,
                                                                   Key<Map<P, V>> key) {
    if (instruction instanceof PhpInstructionImpl) {
      Map<P, V> data = ((PhpInstructionImpl)instruction).getUserData(key);
      // Null here means either no map under this key or no entry for param.
      return data != null ? data.get(param) : null;
    }

    return null;
  }
}
