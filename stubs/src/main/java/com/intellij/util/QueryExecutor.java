// Stand-in for the platform's QueryExecutor: one of the searchers a search runs; it hands what it finds to the
// consumer and answers false when the consumer asked to stop.
package com.intellij.util;

public interface QueryExecutor<Result, Param> {
  boolean execute(Param queryParameters, Processor<? super Result> consumer);
}
