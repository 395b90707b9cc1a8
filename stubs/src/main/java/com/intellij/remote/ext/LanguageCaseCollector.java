// Stand-in for the platform's LanguageCaseCollector: one case for each registered language contribution of a class, which
// hands the credentials of a connection of the contribution's kind to processLanguageContribution.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;

import java.util.ArrayList;
import java.util.List;

public abstract class LanguageCaseCollector<C extends CredentialsLanguageContribution> {
  protected abstract void processLanguageContribution(C languageContribution, Object credentials);

  @SuppressWarnings("unchecked")
  public CredentialsCase[] collectCases(Class<C> contributionClass) {
    List<CredentialsCase<?>> cases = new ArrayList<>();
    for (CredentialsLanguageContribution<?> contribution : CredentialsLanguageContribution.EP_NAME.getExtensionList()) {
      if (!contributionClass.isInstance(contribution)) continue;
      C typed = contributionClass.cast(contribution);
      cases.add(new CredentialsCase<Object>() {
        @Override
        public CredentialsType<Object> getType() {
          return (CredentialsType<Object>)typed.getType();
        }

        @Override
        public void process(Object credentials) {
          processLanguageContribution(typed, credentials);
        }
      });
    }
    return cases.toArray(new CredentialsCase[0]);
  }
}
