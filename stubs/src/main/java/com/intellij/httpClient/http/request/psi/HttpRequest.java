// Stand-in for the HTTP client plug-in's HttpRequest: one request of a request file, which the editor can show.
package com.intellij.httpClient.http.request.psi;

import com.intellij.psi.NavigatablePsiElement;

public interface HttpRequest extends NavigatablePsiElement {
}
