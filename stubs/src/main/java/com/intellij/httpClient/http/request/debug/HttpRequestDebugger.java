// Stand-in for the HTTP client plug-in's HttpRequestDebugger: a debugger the client starts a session of before it sends a
// request it is asked to debug, giving it the request (to add cookies to), the host and the request's process handler.
package com.intellij.httpClient.http.request.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.http.request.run.HttpClientRequestProcessHandler;
import com.intellij.openapi.project.Project;

public interface HttpRequestDebugger {
  String getPresentableName();

  void startDebugSession(Project project, RestClientRequest request, String hostName, HttpClientRequestProcessHandler executeProcessHandler)
    throws ExecutionException;
}
