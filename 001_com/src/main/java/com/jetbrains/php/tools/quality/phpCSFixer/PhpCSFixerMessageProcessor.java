/*
 * Turns PHP CS Fixer XML output into editor warnings. A SAX pass through
 * MultiLineXMLMessageHandler collects the names of applied fixers as the message text and all
 * character data as a unified diff. getTextRanges then walks the diff hunks to find the changed
 * lines of the original file and maps them to document offsets. Each distinct range becomes one
 * warning with the shared text and a single reformat-file quick fix.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PhpCSFixerMessageProcessor extends QualityToolXmlMessageProcessor {

  @NonNls private static final String WARNING_MESSAGE_START = "<report";
  @NonNls private static final String WARNING_MESSAGE_END = "</report>";
  @NonNls private static final String APPLIED_FIXER = "applied_fixer";
  public static final IntentionAction REFORMAT_FILE_ACTION = new PhpCSFixerReformatFileAction();
  /**
   * Remembers every range already reported by this instance, so a range seen again in later output
   * is not added twice.
   */
  private final Set<TextRange> lineMessages = new HashSet<>();


  private static final Logger LOG = Logger.getInstance(QualityToolXmlMessageProcessor.class);

  /**
   * @param messageConsumer - message consumer to process files
   */
  protected PhpCSFixerMessageProcessor(final QualityToolAnnotatorInfo<?> messageConsumer) {
    super(messageConsumer);
  }

  @Override
  protected void processMessage(InputSource inputSource) throws SAXException, IOException {
    MultiLineXMLMessageHandler messageHandler = new MultiLineXMLMessageHandler();
    mySAXParser.parse(inputSource, messageHandler);
    if (messageHandler.isStatusValid()) {
      Iterator<TextRange> textRangeIterator = messageHandler.getTextRanges().iterator();
      while (textRangeIterator.hasNext()) {
        TextRange currentTextRange = textRangeIterator.next();
        // A message is built for every range, but only ranges not yet in lineMessages are passed
        // on.
        QualityToolMessage qualityToolMessage = new QualityToolMessage(this, currentTextRange, messageHandler.getSeverity(),
                                                                       messageHandler.getMessageText(),
                                                                       getQuickFix(messageHandler));
        if (lineMessages.add(currentTextRange)) {
          addMessage(qualityToolMessage);
        }
      }
    }
  }

  @NotNull
  @Override
  protected IntentionAction[] getQuickFix(XMLMessageHandler messageHandler) {
    return new IntentionAction[]{REFORMAT_FILE_ACTION};
  }

  @Override
  protected XMLMessageHandler getXmlMessageHandler() {
    return new MultiLineXMLMessageHandler();
  }

  @Override
  public int getMessageStart(@NotNull String line) {
    return line.indexOf(WARNING_MESSAGE_START);
  }

  @Override
  public int getMessageEnd(@NotNull String line) {
    return line.indexOf(WARNING_MESSAGE_END);
  }

  @Override
  @Nullable
  protected String getMessagePrefix() {
    return "PHP CS Fixer";
  }

  @Override
  protected QualityToolType<?> getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  public boolean processStdErrMessages(StringBuffer stdErrOut) {
    // The risky-fixers notice is checked first, so output mentioning both it and a loaded config
    // still returns true; false comes back only for a loaded-config notice alone.
    if (stdErrOut.toString().contains("The rules contain risky fixers")) {
      return true;
    }
    if (stdErrOut.toString().contains("Loaded config")) {
      return false;
    }
    return true;
  }

  public class MultiLineXMLMessageHandler extends XMLMessageHandler {

    /**
     * Collects all character data of the parsed document, which getTextRanges reads as a unified
     * diff.
     */
    final StringBuilder myDiffBuf = new StringBuilder();

    public MultiLineXMLMessageHandler() {
      super();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      myDiffBuf.append(ch, start, length);
    }

    private TextRange createTextRange(int startLineNum, int endLineNum) {
      Document doc = PsiDocumentManager.getInstance(getFile().getProject()).getDocument(getFile());
      if (doc == null) {
        return TextRange.EMPTY_RANGE;
      }
      // Both line numbers are zero-based document lines; the end offset is capped at the text
      // length, and without a document an empty range is returned.
      int offset = doc.getLineEndOffset(endLineNum);
      return TextRange.create(doc.getLineStartOffset(startLineNum), offset < doc.getTextLength() ? offset : doc.getTextLength());
    }

    @Override
    protected void parseTag(@NotNull String qName, @NotNull Attributes attributes) {
      // Each applied_fixer tag appends its name after a comma and space, so fixers A and B give
      // "A, B"; any tag at all sets the severity to warning.
      if (qName.equals(APPLIED_FIXER)) {
        if (!myMessageBuf.isEmpty()) {
          myMessageBuf.append(", ");
        }
        myMessageBuf.append(attributes.getValue("name"));
      }
      mySeverity = QualityToolMessage.Severity.WARNING;
    }

    public List<TextRange> getTextRanges() {
      List<TextRange> myTextRanges = new ArrayList<>();
      int modifiedLine = 0;
      int startModifiedLine = 0;
      boolean diffStarted = false;
      for (String line : StringUtil.splitByLines(myDiffBuf.toString(), false)) {
        // The text between the first two @@ markers must contain a dash and a comma; otherwise, or
        // if extracting the number fails, the header is handled like an ordinary diff line.
        if (StringUtil.contains(line, "@@")) { //start diff
          String[] versions = line.split("@@");
          if (versions.length > 1) {
            String version = versions[1];
            if (StringUtil.contains(version, "-") && StringUtil.contains(version, ",")) {
              try {
                modifiedLine = StringUtil
                  .parseInt(version.substring(StringUtil.indexOf(version, "-") + 1, StringUtil.indexOf(version, ",")), 0) - 1;
                diffStarted = true;
                continue;  //dont increment modifiedLine
              }
              catch (Exception e) {
                LOG.warn("Wrong version format:" + getFile().getVirtualFile().getCanonicalPath());
              }
            }
          }
        }
        if (diffStarted) {
          // Zero in startModifiedLine means no range is open, so a removed line at index 0 opens
          // none; later removed lines in a run keep the first start.
          if (StringUtil.startsWith(line, "-") && startModifiedLine == 0 && modifiedLine > 0) {
            //start of text range
            startModifiedLine = modifiedLine;
          }
          else if (StringUtil.startsWith(line, "+") && startModifiedLine != 0 && modifiedLine > 0) {
            //end of text range
            try {
              // The range ends on the last removed line, because added lines do not advance the
              // counter.
              myTextRanges.add(createTextRange(startModifiedLine, modifiedLine - 1));
            }
            catch (Exception e) {
              LOG.warn("Invalid range: " + getFile().getVirtualFile().getCanonicalPath() + " " + e.toString());
            }
            startModifiedLine = 0;
          }
          // Only lines present in the original file advance the counter, so added lines and the
          // no-newline notice are skipped.
          if (!StringUtil.startsWith(line, "+") &&
              !StringUtil.startsWith(line, "\\")) {
            //diff contains strings that starts with '\ No new line at end of file' that we should ignore
            modifiedLine++;
          }
        }
      }
      return myTextRanges;
    }

    @Override
    public boolean isStatusValid() {
      // Requires both diff text and at least one fixer name.
      return !myDiffBuf.isEmpty() && !myMessageBuf.isEmpty();
    }
  }
}
