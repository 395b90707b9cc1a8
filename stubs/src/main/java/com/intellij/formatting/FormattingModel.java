// Stand-in for the platform's FormattingModel: the blocks a formatting model builder made for a file.
package com.intellij.formatting;

public interface FormattingModel {
  Block getRootBlock();
}
