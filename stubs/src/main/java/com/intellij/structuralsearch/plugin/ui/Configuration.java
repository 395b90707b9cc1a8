// Stand-in for structural search's Configuration: a search template, its name, category, pattern and file type.
package com.intellij.structuralsearch.plugin.ui;

import com.intellij.openapi.fileTypes.LanguageFileType;

/**
 * A concrete class here, with fields fixed at construction; the platform's Configuration is
 * abstract.
 */
public class Configuration {
  public static final Configuration[] EMPTY_ARRAY = new Configuration[0];

  private final String myName;
  private final String myRefName;
  private final String myCriteria;
  private final String myCategory;
  private final LanguageFileType myFileType;

  public Configuration(String name, String refName, String criteria, String category, LanguageFileType fileType) {
    myName = name;
    myRefName = refName;
    myCriteria = criteria;
    myCategory = category;
    myFileType = fileType;
  }

  @Override
  public String toString() {
    return myCategory + "/" + myName + " (" + myRefName + ", " + myFileType.getName() + "): " + myCriteria;
  }
}
