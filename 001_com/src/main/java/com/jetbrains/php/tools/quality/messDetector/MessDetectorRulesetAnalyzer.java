/*
 * Reads a PHP Mess Detector ruleset XML file just far enough to learn its name. A SAX pass with
 * ContentReader fills a RulesetDescriptor created with the caller's path. The descriptor is
 * returned only if parsing succeeded and a name was found; otherwise the result is null.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class MessDetectorRulesetAnalyzer {
  @Nullable
  public static RulesetDescriptor readRulesetFile(@NotNull VirtualFile virtualFile) {
    // Uses the file's own path as the path stored in the descriptor.
    return readRulesetFile(virtualFile.getPath(), virtualFile);
  }

  @Nullable
  public static RulesetDescriptor readRulesetFile(@NotNull String originalPath, @NotNull VirtualFile virtualFile) {
    final RulesetDescriptor rulesetDescriptor = new RulesetDescriptor(originalPath);

    // A new factory on each call, so concurrent reads share no parser state.
    final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newDefaultInstance();
    SAX_PARSER_FACTORY.setValidating(false);
    try {
      // Do not resolve external entities or DTDs from the ruleset file
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
      // Parses from the local file system through java.io.File at virtualFile's path, while the
      // descriptor keeps originalPath, which may differ.
      saxParser.parse(new File(virtualFile.getPath()), new ContentReader(rulesetDescriptor));
    }
    catch (Exception ignore) {
      // Any failure, such as an unreadable file, malformed XML or an unsupported parser feature,
      // yields null rather than an exception.
      return null;
    }

    // A well-formed file with no ruleset element, or one without a name attribute, is rejected
    // here.
    return rulesetDescriptor.getName() != null ? rulesetDescriptor : null;
  }

  private final static class ContentReader extends DefaultHandler {
    @NotNull
    private final RulesetDescriptor rulesetDescriptor;

    private ContentReader(@NotNull RulesetDescriptor rulesetDescriptor) {
      super();
      this.rulesetDescriptor = rulesetDescriptor;
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) {
      // Matches on the qualified name, so a prefixed element such as pmd:ruleset does not match.
      // Each ruleset element overwrites the name, and a missing attribute sets it to null.
      if ("ruleset".equals(qName)) {
        rulesetDescriptor.setName(attributes.getValue("name"));
      }
    }
  }
}
