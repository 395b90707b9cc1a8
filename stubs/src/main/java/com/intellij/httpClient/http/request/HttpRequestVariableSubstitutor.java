// Stand-in for the HTTP client plug-in's HttpRequestVariableSubstitutor: puts the values of {{variables}} into a request's
// text; no environment files are read here, so a variable keeps its text.
package com.intellij.httpClient.http.request;

import com.intellij.psi.PsiFile;

public final class HttpRequestVariableSubstitutor {
  private static final HttpRequestVariableSubstitutor DEFAULT = new HttpRequestVariableSubstitutor();

  public static HttpRequestVariableSubstitutor getDefault(PsiFile file) {
    return DEFAULT;
  }

  public String substitute(String text) {
    return text;
  }
}
