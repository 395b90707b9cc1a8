// Stand-in for the HTTP client plug-in's HttpRequestPsiFile: the PSI of an HTTP request file (none is parsed here).
package com.intellij.httpClient.http.request;

import com.intellij.psi.PsiFile;

public interface HttpRequestPsiFile extends PsiFile {
}
