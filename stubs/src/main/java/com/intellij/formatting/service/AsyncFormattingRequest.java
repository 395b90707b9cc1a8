// Stand-in for the platform's AsyncFormattingRequest: one run of an asynchronous formatter: what it formats, and where
// it hands the formatted text or an error.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;

public interface AsyncFormattingRequest {
  FormattingContext getContext();

  void onTextReady(String updatedText);

  void onError(String title, String message);
}
