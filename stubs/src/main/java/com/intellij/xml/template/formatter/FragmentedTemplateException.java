// Stand-in for the platform's FragmentedTemplateException: a template's blocks could not be merged with its markup.
package com.intellij.xml.template.formatter;

public class FragmentedTemplateException extends Exception {
  public FragmentedTemplateException() {
  }
}
