/*
 * Registers Smarty with the IntelliLang injection framework under the id "smarty". Injection is
 * offered only for hosts that are SmartyTag elements, with patterns taken from SmartyPatterns.
 */
package com.jetbrains.smarty.lang.injection;

import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmartyLanguageInjectionSupport extends AbstractLanguageInjectionSupport {
    public static final String ID = "smarty";

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    public Class @NotNull [] getPatternClasses() {
        return new Class[]{
                SmartyPatterns.class
        };
    }

    @Override
    public boolean useDefaultInjector(final PsiLanguageInjectionHost host) {
        // Returning true for every host hands all Smarty injections to the framework's default
        // injector.
        return true;
    }

    @Override
    public boolean isApplicableTo(final PsiLanguageInjectionHost host) {
        return host instanceof SmartyTag;
    }

    @Override
    public @Nullable String getHelpId() {
        return "reference.settings.injection.language.injection.settings.generic.smarty";
    }
}
