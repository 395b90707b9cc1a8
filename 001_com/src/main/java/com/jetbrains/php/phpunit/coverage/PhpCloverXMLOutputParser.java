/*
 * Turns a Clover-format coverage XML report, fed through a SAX parser, into a ProjectData with one
 * class entry per reported file. startElement requires the first element to be coverage. It then
 * opens a line list on each file tag and adds a LineData with its hit count for each line tag.
 * endElement on a file tag turns that list into an array indexed by line number and stores it. The
 * current file name and line list are the state shared by the callbacks, and the check methods
 * keep file elements from nesting and line elements from appearing outside a file; read the result
 * with getProjectData after parsing.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.util.PathMappingSettings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the coverage report XML in Clover format.
 */
final class PhpCloverXMLOutputParser extends DefaultHandler {
  private static final Logger LOG = Logger.getInstance(PhpCloverXMLOutputParser.class);
  public static final String TAG_COVERAGE = "coverage";
  public static final String TAG_FILE = "file";
  public static final String TAG_LINE = "line";

  public static final String ATTR_NAME = "name";
  public static final String ATTR_NUM = "num";
  public static final String ATTR_COUNT = "count";

  /**
   * Collects one ClassData per file, keyed by its system-independent path.
   */
  private final ProjectData myProjectData = new ProjectData();
  /**
   * Set together with myLines when a file tag starts, and cleared together by resetCurrentFile;
   * both are non-null only between a file's start and end tags.
   */
  private String myCurrentFileName;
  private List<LineData> myLines;
  /**
   * When null, file paths from the report are kept exactly as written.
   */
  private final PathMappingSettings myMappingSettings;
  /**
   * Only the first element of the document is checked against coverage; once this flag is set,
   * every element other than file or line is ignored.
   */
  private boolean myOuterTagProcessed = false;

  PhpCloverXMLOutputParser(@Nullable PathMappingSettings mappingSettings) {
    super();
    myMappingSettings = mappingSettings;
  }

  /**
   * Throws if a file is still open, so a file element nested inside another fails the parse.
   */
  private void checkOutsideFile() throws SAXException {
    if (myCurrentFileName != null || myLines != null) {
      throw new SAXException("Check outside a file");
    }
  }

  /**
   * Line elements and file end tags need an open file; without one the parse fails.
   */
  private void checkInsideFile() throws SAXException {
    if (myCurrentFileName == null || myLines == null) {
      throw new SAXException("Check inside a file");
    }
  }

  private void resetCurrentFile() {
    myCurrentFileName = null;
    myLines = null;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (!myOuterTagProcessed) {
      if (!TAG_COVERAGE.equals(localName)) {
        throw new SAXException("Not a coverage report");
      }
      myOuterTagProcessed = true;
    }
    else if (TAG_FILE.equals(localName)) {
      checkOutsideFile();

      myCurrentFileName = extractFilePath(attributes);
      myLines = new ArrayList<>();
    }
    else if (TAG_LINE.equals(localName)) {
      checkInsideFile();

      final String lineNumberString = attributes.getValue(ATTR_NUM);
      // A missing or non-numeric num or count attribute makes Integer.parseInt throw a
      // NumberFormatException rather than a SAXException.
      final LineData lineData = new LineData(Integer.parseInt(lineNumberString), null);

      final String count = attributes.getValue(ATTR_COUNT);
      lineData.setHits(Integer.parseInt(count));

      myLines.add(lineData);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (TAG_FILE.equals(localName)) {
      checkInsideFile();

      // If the same path appears twice, the existing ClassData is reused and setLines below
      // replaces its earlier lines.
      final ClassData classData = myProjectData.getOrCreateClassData(FileUtil.toSystemIndependentName(myCurrentFileName));
      int max = 0;
      for (LineData d : myLines) {
        if (d.getLineNumber() > max) {
          max = d.getLineNumber();
        }
      }
      LineData[] lines = new LineData[max + 1];
      // A repeated line number overwrites the earlier entry, so the later one wins.
      for (LineData lineData : myLines) {
        lines[lineData.getLineNumber()] = lineData;
      }
      classData.setLines(lines);

      if (LOG.isDebugEnabled()) {
        LOG.debug("File '" + myCurrentFileName + "' has " + myLines.size() + " covered lines");
      }

      // Clearing here lets the next file tag pass checkOutsideFile.
      resetCurrentFile();
    }
  }

  private @Nullable String extractFilePath(@NotNull Attributes attributes) {
    String filePath = attributes.getValue(ATTR_NAME);
    // convertToLocal rewrites the path from the report into a local path using the configured
    // mappings.
    return myMappingSettings == null ? filePath : myMappingSettings.convertToLocal(filePath);
  }

  @NotNull
  public ProjectData getProjectData() {
    return myProjectData;
  }
}
