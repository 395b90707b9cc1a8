/*
 * Resolves localized PHP message texts from the messages.PhpBundle resource bundle through one
 * shared DynamicBundle: message formats the text with its parameters right away, while
 * messagePointer returns a Supplier that does the lookup each time it is called.
 */
package com.jetbrains.php;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class PhpBundle {
    @NonNls
    public static final String BUNDLE = "messages.PhpBundle";
    /**
     * Built once when the class loads; both accessor methods delegate to this single instance.
     */
    private static final DynamicBundle INSTANCE = new DynamicBundle(PhpBundle.class, BUNDLE);

    private PhpBundle() {
    }

    public static @NotNull @Nls String message(
            @NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
            Object @NotNull ... params
    ) {
        return INSTANCE.getMessage(key, params);
    }

    public static @NotNull Supplier<@Nls String> messagePointer(
            @NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
            Object @NotNull ... params
    ) {
        return INSTANCE.getLazyMessage(key, params);
    }
}
