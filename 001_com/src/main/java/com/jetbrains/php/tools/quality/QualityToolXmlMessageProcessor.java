package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a tool's XML report as it streams in, line by line: the text from a message's start tag to its end tag (as the
 * subclass finds them) is parsed on its own, and its handler gives the message's line, severity and text.
 */
public abstract class QualityToolXmlMessageProcessor extends QualityToolMessageProcessor {
  protected final SAXParser mySAXParser;
  private StringBuilder myMessage;

  protected QualityToolXmlMessageProcessor(QualityToolAnnotatorInfo<?> info) {
    super(info);
    try {
      // A single parser is made here and reused for every message this processor reads.
      mySAXParser = SAXParserFactory.newInstance().newSAXParser();
    }
    catch (ParserConfigurationException | SAXException e) {
      // Without a parser no report can be read, so construction fails.
      throw new IllegalStateException(e);
    }
  }

  /** Where a message starts in the line, or -1. */
  public abstract int getMessageStart(@NotNull String line);

  /** Where the message's end tag is in the line (at it or just past it), or -1. */
  public abstract int getMessageEnd(@NotNull String line);

  protected abstract XMLMessageHandler getXmlMessageHandler();

  protected IntentionAction @NotNull [] getQuickFix(XMLMessageHandler handler) {
    return IntentionAction.EMPTY_ARRAY;
  }

  /** Takes one line of the output as the tool wrote it, its line break included. */
  @Override
  public void parseLine(String line) {
    String rest = line;
    // A null buffer means no message is open, so lines before a message's start tag are skipped.
    if (myMessage == null) {
      int start = getMessageStart(line);
      if (start < 0) return;
      // Text before the start tag on the same line is not part of the message.
      rest = line.substring(start);
      myMessage = new StringBuilder();
    }
    int end = getMessageEnd(rest);
    if (end < 0) {
      // The rest of the line goes in with its line break, and the message stays open.
      myMessage.append(rest);
      return;
    }
    // The end is either the start of the closing tag or the position just past it.
    int closeEnd = rest.startsWith("</", end) ? rest.indexOf('>', end) + 1 : end;
    // If '>' is missing, indexOf gives -1 and the close is 0, so the whole rest of the line is
    // kept.
    myMessage.append(rest, 0, closeEnd > 0 ? closeEnd : rest.length());
    String message = myMessage.toString();
    // The buffer is emptied before parsing, so a parse failure does not leave the next message
    // appended to this one.
    myMessage = null;
    try {
      processMessage(new InputSource(new StringReader(message)));
    }
    catch (SAXException | IOException e) {
      addInternalMessage(1, e.getMessage() == null ? message : e.getMessage());
    }
  }

  protected void processMessage(InputSource inputSource) throws SAXException, IOException {
    XMLMessageHandler handler = getXmlMessageHandler();
    mySAXParser.parse(inputSource, handler);
    // A message without a valid line or a severity is dropped without notice.
    if (handler.isStatusValid()) {
      addMessage(new QualityToolMessage(this, handler.getLineNumber(), handler.getSeverity(), handler.getMessageText(),
                                        getQuickFix(handler)));
    }
  }

  /**
   * Nothing is left to finish, because each message is added as soon as its end tag arrives.
   */
  @Override
  public void done() {
  }

  /** Reads one message: the tags' attributes through {@link #parseTag}, the text between them as the message text. */
  protected abstract static class XMLMessageHandler extends DefaultHandler {
    protected final StringBuilder myMessageBuf = new StringBuilder();
    protected int myLineNumber = -1;
    protected QualityToolMessage.Severity mySeverity;

    protected abstract void parseTag(@NotNull String tagName, @NotNull Attributes attributes);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      parseTag(qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // Text from every element of the message is collected into one buffer.
      myMessageBuf.append(ch, start, length);
    }

    protected static int parseLineNumber(String lineNumber) {
      // A missing or unparsable number gives -1, which makes the status invalid. For example, " 12
      // " gives 12.
      return lineNumber == null ? -1 : StringUtil.parseInt(lineNumber.trim(), -1);
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public QualityToolMessage.Severity getSeverity() {
      return mySeverity;
    }

    public String getMessageText() {
      // Leading and trailing whitespace, including line breaks inside the XML, is removed.
      return myMessageBuf.toString().trim();
    }

    /** Whether a message was read: a line and a severity. */
    public boolean isStatusValid() {
      return myLineNumber >= 0 && mySeverity != null;
    }
  }

  /** A problem a batch run of the tool reported, kept until the batch inspection reports it on its file. */
  public static class ProblemDescription {
    private final QualityToolMessage.Severity mySeverity;
    private final int myLineNumber;
    private final int myColumn;
    private final String myMessage;
    private final String myFile;

    public ProblemDescription(QualityToolMessage.Severity severity, int lineNumber, int column, String message, String file) {
      mySeverity = severity;
      myLineNumber = lineNumber;
      myColumn = column;
      myMessage = message;
      myFile = file;
    }

    public QualityToolMessage.Severity getSeverity() {
      return mySeverity;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getColumn() {
      return myColumn;
    }

    public String getMessage() {
      return myMessage;
    }

    public String getFile() {
      return myFile;
    }
  }
}
