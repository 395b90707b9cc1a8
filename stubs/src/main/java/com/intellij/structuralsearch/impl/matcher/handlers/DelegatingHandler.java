// Stand-in for structural search's DelegatingHandler: a handler that wraps another.
package com.intellij.structuralsearch.impl.matcher.handlers;

public interface DelegatingHandler {
  MatchingHandler getDelegate();
}
