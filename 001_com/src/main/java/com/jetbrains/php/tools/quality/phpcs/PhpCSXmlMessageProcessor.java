/*
 * Turns PHP_CodeSniffer XML output into quality-tool messages. getMessageStart and getMessageEnd
 * locate error or warning elements within output lines, and a per-message handler reads each tag's
 * severity, line, sniff name and fixable flag. Fixable messages get the shared reformat-file quick
 * fix, and warnings can be shown at a project-configured highlight level. Highlight options are
 * read once in the constructor, so a processor keeps the options in effect when it was created.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public class PhpCSXmlMessageProcessor extends QualityToolXmlMessageProcessor {
  /**
   * The opening markers omit the closing bracket so they still match tags that carry attributes,
   * such as <error line="3">.
   */
  private static final String ERROR_MESSAGE_START = "<error";
  @NonNls private static  final  String ERROR_MESSAGE_END = "</error>";
  private static  final  String ERROR_TAG = "error";

  private static  final  String WARNING_MESSAGE_START = "<warning";
  @NonNls private static  final  String WARNING_MESSAGE_END = "</warning>";
  private static  final  String WARNING_TAG = "warning";

  @NonNls private static final String LINE_NUMBER_ATTR = "line";
  @NonNls private static final String SNIFF_NAME_ATTR = "source";
  @NonNls private static final String FIXABLE_NAME_ATTR = "fixable";

  /**
   * One action instance is reused as the quick fix for every fixable message.
   */
  public static final PhpCSBeautifierReformatFileAction REFORMAT_FILE_ACTION = new PhpCSBeautifierReformatFileAction();

  private final HighlightDisplayLevel myWarningsHighlightLevel;
  private final boolean myShowSniffNames;
  private final boolean myCustomHighlightLevel;

  protected PhpCSXmlMessageProcessor(QualityToolAnnotatorInfo<?> info, boolean showSniffNames) {
    super(info);
    myWarningsHighlightLevel = PhpCSOptionsConfiguration.getInstance(info.getProject()).getWarningLevel();
    myShowSniffNames = showSniffNames;
    // Warnings get the configured level only when warnings are not ignored; otherwise level choice
    // is left to the base class.
    myCustomHighlightLevel = !PhpCSOptionsConfiguration.getInstance(info.getProject()).isIgnoreWarnings();
  }

  @Override
  protected QualityToolXmlMessageProcessor.XMLMessageHandler getXmlMessageHandler() {
    return new PhpCsXmlMessageHandler();
  }

  @Override
  public int getMessageStart(@NotNull final String line) {
    // Errors are searched first, so if a line has both tags the error's position is returned; -1
    // means neither tag is present.
    int messageStart = line.indexOf(ERROR_MESSAGE_START);
    if (messageStart < 0) {
      messageStart = line.indexOf(WARNING_MESSAGE_START);
    }
    return messageStart;
  }

  @Override
  public int getMessageEnd(@NotNull final String line) {
    // Same order as getMessageStart: the error end tag wins, and -1 means no end tag on this line.
    int messageEnd = line.indexOf(ERROR_MESSAGE_END);
    if (messageEnd < 0) {
      messageEnd = line.indexOf(WARNING_MESSAGE_END);
    }
    return messageEnd;
  }

  @Override
  protected IntentionAction @NotNull [] getQuickFix(QualityToolXmlMessageProcessor.XMLMessageHandler handler) {
    // Only this processor's own handler carries the fixable flag; any other handler, or a
    // non-fixable message, gets no quick fix.
    if (handler instanceof PhpCsXmlMessageHandler && ((PhpCsXmlMessageHandler)handler).myFixable) {
      return new IntentionAction[]{REFORMAT_FILE_ACTION};
    }
    return IntentionAction.EMPTY_ARRAY;
  }

  @Override
  @NonNls
  @Nullable
  protected String getMessagePrefix() {
    return "phpcs"; // NON-NLS do not translate
  }

  @Nullable
  @Override
  protected HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity) {
    // Warnings map to the configured level; null, for errors or when warnings are ignored, leaves
    // the choice to the base class.
    return myCustomHighlightLevel && severity == QualityToolMessage.Severity.WARNING ? myWarningsHighlightLevel : null;
  }

  @Override
  protected PhpCSQualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  /**
   * Holds the state of the message being parsed; each parsed tag overwrites the sniff name and
   * fixable flag.
   */
  private class PhpCsXmlMessageHandler extends XMLMessageHandler {
    private String mySniffName;
    private boolean myFixable = false;

    @Override
    protected void parseTag(@NotNull String localName, @NotNull Attributes attributes) {
      // A tag that is neither error nor warning leaves the previous severity in place, though its
      // attributes are still read.
      if (ERROR_TAG.equals(localName)) {
        mySeverity = QualityToolMessage.Severity.ERROR;
      }
      else if (WARNING_TAG.equals(localName)) {
        mySeverity = QualityToolMessage.Severity.WARNING;
      }
      final String lineNumberStr = attributes.getValue(LINE_NUMBER_ATTR);
      myLineNumber = parseLineNumber(lineNumberStr);
      mySniffName = attributes.getValue(SNIFF_NAME_ATTR);
      // Fixable only when the attribute is exactly "1"; a missing attribute or any other value
      // gives false.
      myFixable = StringUtil.equals(attributes.getValue(FIXABLE_NAME_ATTR), "1");
    }

    @Override
    public String getMessageText() {
      final String message = super.getMessageText();
      // With sniff names shown, source "Generic.Files.LineLength" and text "Line exceeds 120"
      // become "Generic.Files.LineLength: Line exceeds 120"; a missing source leaves the text
      // unchanged.
      return myShowSniffNames && mySniffName != null ? mySniffName + ": " + message : message;
    }
  }
}
