// Stand-in for the platform's AutoCompletionPolicy: whether a single variant is inserted without showing the list.
package com.intellij.codeInsight.lookup;

public enum AutoCompletionPolicy {
  ALWAYS_AUTOCOMPLETE, NEVER_AUTOCOMPLETE, SETTINGS_DEPENDENT, GIVE_CHANCE_TO_OVERWRITE;

  public LookupElement applyPolicy(LookupElement element) {
    return new LookupElementDecorator<>(element) {
      @Override
      public AutoCompletionPolicy getAutoCompletionPolicy() {
        return AutoCompletionPolicy.this;
      }
    };
  }
}
