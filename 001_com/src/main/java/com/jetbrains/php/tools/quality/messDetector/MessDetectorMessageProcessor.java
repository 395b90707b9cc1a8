/*
 * Reads PHPMD-style XML output line by line and turns each violation element into a quality-tool
 * message. getMessageStart and getMessageEnd mark where one violation's markup begins and ends in
 * a text line. The XML handler then reads the line number from the element's beginline attribute
 * and sets the severity. Prefix and tool type identify the tool to the shared base processor.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public class MessDetectorMessageProcessor extends QualityToolXmlMessageProcessor {
  @NonNls private static final String MESSAGE_START = "<violation";
  @NonNls private static final String MESSAGE_END = "</violation>";
  @NonNls private static final String MESSAGE_TAG_NAME = "violation";
  @NonNls private static final String MESSAGE_LINE_ATTR = "beginline";

  protected MessDetectorMessageProcessor(final QualityToolAnnotatorInfo<?> annotatorInfo) {
    super(annotatorInfo);
  }

  @Override
  @NonNls
  @Nullable
  protected String getMessagePrefix() {
    return "phpmd";
  }

  @Override
  protected MessDetectorQualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @Override
  protected XMLMessageHandler getXmlMessageHandler() {
    return new XMLMessageHandler() {
      @Override
      protected void parseTag(@NotNull String tagName, @NotNull Attributes attributes) {
        // Only violation elements set state, so any other tag leaves the previous line number and
        // severity untouched.
        if (MESSAGE_TAG_NAME.equals(tagName)) {
          myLineNumber = parseLineNumber(attributes.getValue(MESSAGE_LINE_ATTR));
          // Every violation is reported as an error, whatever other attributes the element
          // carries.
          mySeverity = QualityToolMessage.Severity.ERROR;
        }
      }
    };
  }

  @Override
  public int getMessageStart(@NotNull String line) {
    // Returns -1 when the line has no opening violation tag, as String.indexOf does.
    return line.indexOf(MESSAGE_START);
  }

  @Override
  public int getMessageEnd(@NotNull String line) {
    final int endTagStart = line.indexOf(MESSAGE_END);
    // The result points just past the closing tag: for "x</violation>" the tag starts at 1, giving
    // 1 + 12 = 13, the end of the line; without the tag it returns -1.
    return (endTagStart > -1) ? endTagStart + MESSAGE_END.length() : -1;
  }
}
