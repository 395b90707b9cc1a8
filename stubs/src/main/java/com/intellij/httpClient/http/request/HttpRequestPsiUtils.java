// Stand-in for the HTTP client plug-in's HttpRequestPsiUtils: the request blocks of a request file and the separators
// (###) between them.
package com.intellij.httpClient.http.request;

import com.intellij.httpClient.http.request.psi.HttpRequestBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

public final class HttpRequestPsiUtils {
  private HttpRequestPsiUtils() {
  }

  public static HttpRequestBlock[] getRequestBlocks(PsiFile file) {
    HttpRequestBlock[] blocks = PsiTreeUtil.getChildrenOfType(file, HttpRequestBlock.class);
    return blocks == null ? new HttpRequestBlock[0] : blocks;
  }

  /** Where the separator after the block starts, or -1 where none follows it. */
  public static int getNextSeparatorStartOffset(HttpRequestBlock block) {
    for (PsiElement next = block.getNextSibling(); next != null && !(next instanceof HttpRequestBlock); next = next.getNextSibling()) {
      if (next.getText().startsWith(HttpRequestPsiConverter.getSeparator())) return next.getTextRange().getStartOffset();
    }
    return -1;
  }
}
