// Stand-in for the platform's TemplateLanguage: marks a language whose code stands inside text of another language.
package com.intellij.psi.templateLanguages;

public interface TemplateLanguage {
}
