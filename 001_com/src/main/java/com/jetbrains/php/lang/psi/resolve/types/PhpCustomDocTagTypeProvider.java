package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A tool's own PhpDoc tags that declare types like @return, @param and @var do (a provider names
 * them; null where it has none). Registered as com.jetbrains.php.customDocTagTypeProvider.
 */
public interface PhpCustomDocTagTypeProvider {
  ExtensionPointName<PhpCustomDocTagTypeProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.customDocTagTypeProvider");

  @Nullable String getReturnTag();

  @Nullable String getParamTag();

  @Nullable String getVarTag();

  /** The tags of the comment that a registered provider names through the given accessor. */
  static @NotNull Collection<PhpDocTag> getTypeFromCustomTag(@Nullable PhpDocComment docComment,
                                                          @NotNull Function<? super PhpCustomDocTagTypeProvider, String> tagName) {
    // Without a comment there are no tags, and the providers are not asked.
    if (docComment == null) return Collections.emptyList();
    List<PhpDocTag> result = new ArrayList<>();
    // Providers are asked in registration order, so the result comes grouped by provider.
    for (PhpCustomDocTagTypeProvider provider : EP_NAME.getExtensionList()) {
      String name = tagName.apply(provider);
      // A provider returning null for this accessor adds nothing. A name given by two providers
      // adds its tags twice.
      if (name != null) Collections.addAll(result, docComment.getTagElementsByName(name));
    }
    return result;
  }
}
