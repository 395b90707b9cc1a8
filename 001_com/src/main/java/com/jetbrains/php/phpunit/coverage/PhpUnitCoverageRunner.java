/*
 * Loads a PHP coverage report stored as an XML file into the IDE's coverage data. Before parsing,
 * if the project's interpreter is remote, path mappings are rebuilt from the remote interpreter
 * manager and stored in myMappingSettings. Otherwise the runner reuses whatever was set through
 * setMappingSettings or kept from an earlier load. A SAX reader streams the file into
 * PhpCloverXMLOutputParser, which uses the mappings to turn report paths into local ones and
 * yields the project data. Read and parse failures come back as a failed result instead of a
 * thrown exception.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageLoadErrorReporter;
import com.intellij.coverage.CoverageLoadingResult;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.FailedCoverageLoadingResult;
import com.intellij.coverage.SuccessCoverageLoadingResult;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class PhpUnitCoverageRunner extends CoverageRunner {

  private static final Logger LOG = Logger.getInstance(PhpUnitCoverageRunner.class);

  private static final String ID = "PhpCoverage";
  private static final String DATA_FILE_EXTENSION = "xml";
  private static final String PRESENTABLE_NAME = "PHP";

  /**
   * Kept across loads. It is set through setMappingSettings or built anew on each load from the
   * remote interpreter's mappings, then given to the parser to convert report paths to local ones.
   */
  private PathMappingSettings myMappingSettings = null;

  /**
   * Lets a caller supply mappings in advance; a later load against a remote interpreter replaces
   * them.
   */
  public void setMappingSettings(PathMappingSettings pathMappingSettings) {
    myMappingSettings = pathMappingSettings;
  }

  @NotNull
  @Override
  public CoverageLoadingResult loadCoverageData(@NotNull File sessionDataFile,
                                                @Nullable CoverageSuite baseCoverageSuite,
                                                @NotNull CoverageLoadErrorReporter reporter) {

    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Load coverage from " + sessionDataFile.getAbsolutePath());
      }

      // Without a base suite there is no project to ask, so the mappings are not rebuilt and the
      // stored value is used as it is.
      if (baseCoverageSuite != null) {
        final Project project = baseCoverageSuite.getProject();
        final PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();

        if (phpInterpreter != null) {
          final PhpSdkAdditionalData sdkAdditionalData = phpInterpreter.getPhpSdkAdditionalData();
          if (sdkAdditionalData instanceof RemoteSdkAdditionalData) {
            final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
            // A null manager leaves the earlier mappings in place.
            if (manager != null) {
              // Each load builds the settings from the manager's mappings of the current
              // interpreter, so no entry of an earlier load or interpreter is kept.
              final List<PathMappingSettings.PathMapping> forward =
                manager.createPathMappings(project, sdkAdditionalData).getPathMappings();
              myMappingSettings = new PathMappingSettings(forward);
            }
          }
        }
      }

      // try-with-resources closes the reader whether parsing succeeds or throws.
      try (FileReader sessionDataReader = new FileReader(sessionDataFile.getAbsolutePath())) {
        // Missing mappings only cause a warning: parsing still goes on with null settings, and the
        // warning is both logged and passed to the reporter.
        if (myMappingSettings == null) {
          String text = "Mapping settings are not set, conversion to local paths may be incorrect";
          LOG.warn(text);
          reporter.reportWarning(text, null);
        }
        final PhpCloverXMLOutputParser parser = new PhpCloverXMLOutputParser(myMappingSettings);
        final XMLReader parserReader = XMLReaderFactory.createXMLReader();
        //do not load any DTD:
        parserReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        parserReader.setContentHandler(parser);
        parserReader.parse(new InputSource(sessionDataReader));
        return new SuccessCoverageLoadingResult(parser.getProjectData());
      }
    }
    catch (IOException | SAXException e) {
      // Both read errors and malformed XML end up here, so the caller gets a failed result that
      // holds the exception.
      LOG.warn(e);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to parse coverage file from " + sessionDataFile.getAbsolutePath());
      }
      return new FailedCoverageLoadingResult(e, true);
    }
  }

  @NotNull
  @Override
  public String getPresentableName() {

    return PRESENTABLE_NAME;
  }

  @NotNull
  @Override
  public String getId() {

    return ID;
  }

  @NotNull
  @Override
  public String getDataFileExtension() {

    return DATA_FILE_EXTENSION;
  }

  @Override
  public boolean acceptsCoverageEngine(@NotNull CoverageEngine engine) {

    // This runner reads data only for PhpUnitCoverageEngine, matching the engine declared in the
    // sibling class.
    return engine instanceof PhpUnitCoverageEngine;
  }
}
