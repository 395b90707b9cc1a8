/*
 * Tests how a debug query is appended to a URL or a query string, and how parameter values are
 * read back from query strings.
 */
package com.jetbrains.php.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpUrlUtilTest {
  @Test
  void debugQueryJoinsTheStartUrlAndTheConfiguredQuery() {
    QueryString debug = new QueryString();
    debug.addParameter("XDEBUG_SESSION_START", "42");
    assertEquals("http://h/a.php?XDEBUG_SESSION_START=42", PhpUrlUtil.joinUrl("http://h/a.php", debug));
    // An existing query gets the debug parameter after "&". An empty QueryString leaves the URL
    // unchanged, with no trailing "?".
    assertEquals("http://h/a.php?x=1&XDEBUG_SESSION_START=42", PhpUrlUtil.joinUrl("http://h/a.php?x=1", debug));
    assertEquals("http://h/a.php", PhpUrlUtil.joinUrl("http://h/a.php", QueryString.empty()));
    // The valueless parameter "flag" survives parse and toString without gaining an "=".
    assertEquals("a=1&flag&XDEBUG_SESSION_START=42", PhpUrlUtil.joinQueryString(QueryString.parse("a=1&flag").toString(), debug));
    assertEquals("XDEBUG_SESSION_START=42", PhpUrlUtil.joinQueryString("", debug));
  }

  @Test
  void serverNameIsReadFromTheIdeConfig() {
    assertEquals("site", QueryString.parse("serverName=site&x=").getParameterValue("serverName"));
    // A name not present in the query yields null, while "x=" with an empty value does not stop
    // "serverName" from being read.
    assertNull(QueryString.parse("server=site").getParameterValue("serverName"));
    // The valueless "b" at the end does not stop "a" from mapping to "1".
    assertEquals("1", PhpUrlUtil.parseParameters("a=1&b").get("a"));
  }
}
