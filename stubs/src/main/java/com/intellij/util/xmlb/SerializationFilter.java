// Stand-in for the platform's SerializationFilter: decides which properties of a bean XmlSerializer writes.
package com.intellij.util.xmlb;

public interface SerializationFilter {
  boolean accepts(Accessor accessor, Object bean);
}
