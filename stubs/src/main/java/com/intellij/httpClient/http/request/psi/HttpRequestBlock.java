// Stand-in for the HTTP client plug-in's HttpRequestBlock: a request of a request file with the comments before it.
package com.intellij.httpClient.http.request.psi;

import com.intellij.psi.PsiElement;

public interface HttpRequestBlock extends PsiElement {
  HttpRequest getRequest();
}
