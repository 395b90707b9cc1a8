// Stand-in for the platform's IntentionPreviewInfo: what an action's preview shows (nothing, a diff or a text).
package com.intellij.codeInsight.intention.preview;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.text.HtmlChunk;

public interface IntentionPreviewInfo {
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
    @Override
    public String toString() {
      return "EMPTY";
    }
  };

  /** The preview is the change the action makes to its file. */
  IntentionPreviewInfo DIFF = new IntentionPreviewInfo() {
    @Override
    public String toString() {
      return "DIFF";
    }
  };

  final class Html implements IntentionPreviewInfo {
    private final HtmlChunk myContent;

    public Html(HtmlChunk content) {
      myContent = content;
    }

    public Html(String content) {
      this(HtmlChunk.raw(content));
    }

    public HtmlChunk content() {
      return myContent;
    }
  }

  final class CustomDiff implements IntentionPreviewInfo {
    private final FileType myFileType;
    private final String myFileName;
    private final String myOriginalText;
    private final String myModifiedText;

    public CustomDiff(FileType fileType, String fileName, String originalText, String modifiedText) {
      myFileType = fileType;
      myFileName = fileName;
      myOriginalText = originalText;
      myModifiedText = modifiedText;
    }

    public CustomDiff(FileType fileType, String originalText, String modifiedText) {
      this(fileType, null, originalText, modifiedText);
    }

    public FileType fileType() {
      return myFileType;
    }

    public String fileName() {
      return myFileName;
    }

    public String originalText() {
      return myOriginalText;
    }

    public String modifiedText() {
      return myModifiedText;
    }
  }
}
