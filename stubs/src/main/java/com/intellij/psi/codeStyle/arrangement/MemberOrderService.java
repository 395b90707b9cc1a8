// Stand-in for the platform's MemberOrderService: where a new class member goes by the code style's member
// arrangement rules. The host runs no arrangement engine, so no rule places a member: the answer is none
// and the caller uses its own default place.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.components.Service;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class MemberOrderService {
  /** The element after which the member goes, null when no arrangement rule places it. */
  public @Nullable PsiElement getAnchor(@NotNull PsiElement member, @NotNull CommonCodeStyleSettings settings, @NotNull PsiElement context) {
    return null;
  }
}
