/*
 * Checks two debugger rules: how DBGp frames are parsed into messages, and on which lines of a PHP
 * file a line breakpoint may be placed. The frame helper builds the wire form with a separately
 * given length, so both well-formed and mismatched frames can be fed to DbgpUtil.readMessage. The
 * breakpoint test asks PhpLineBreakpointType about lines of a small file in an opened project.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpDebugRulesTest {
  /**
   * Builds length, NUL, XML, NUL in UTF-8. Callers pass String.length() as the length, which
   * equals the byte count only because every XML here is ASCII.
   */
  private static ByteArrayInputStream frame(String xml, int declaredLength) {
    return new ByteArrayInputStream((declaredLength + "\0" + xml + "\0").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void dbgpFramesAreReadByTheirLengthAndRootTag() throws IOException {
    String init = "<init xmlns=\"urn:debugger_protocol_v1\" fileuri=\"file:///tmp/a.php\" idekey=\"12345\">" +
                  "<engine version=\"3.2.0\"/></init>";
    // idekey is expected as the session id, and the engine element's version as the engine
    // version.
    InitNotification notification = assertInstanceOf(InitNotification.class, DbgpUtil.readMessage(frame(init, init.length())));
    assertEquals("12345", notification.getSessionId());
    assertEquals("3.2.0", notification.getEngineVersion());
    assertEquals("/tmp/a.php", XdebugDriver.urlToPath(notification.getFileUri()));
    // an error child makes any command's answer an error response
    String error = "<response xmlns=\"urn:debugger_protocol_v1\" command=\"breakpoint_set\" transaction_id=\"3\">" +
                   "<error code=\"200\"><message>breakpoint could not be set</message></error></response>";
    assertInstanceOf(ErrorResponse.class, DbgpUtil.readMessage(frame(error, error.length())));
    // a frame whose NUL comes before the length it declares, and an unknown root tag, are refused
    assertThrows(IOException.class, () -> DbgpUtil.readMessage(frame(init, init.length() + 5)));
    // <unknown/> is 10 characters long, so its length is right and only its root tag causes the
    // refusal.
    assertThrows(IOException.class, () -> DbgpUtil.readMessage(frame("<unknown/>", 10)));
  }

  @Test
  void lineBreakpointsStandOnStatementLinesOnly(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    // Lines count from 0: 0 is <?php, 1 the comment, 2 the function header, 3 the return, 4 the
    // closing brace and 5 empty.
    Files.writeString(folder.resolve("a.php"), "<?php\n// a comment\nfunction greet($name) {\n  return $name;\n}\n\n");
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("a.php").toString());
    PhpLineBreakpointType type = PhpLineBreakpointType.getInstance();
    assertFalse(type.canPutAt(file, 1, project), "comment line");
    assertFalse(type.canPutAt(file, 2, project), "function declaration line");
    // Of the lines asked about, only the return statement accepts a breakpoint. The closing brace
    // is not asked about.
    assertTrue(type.canPutAt(file, 3, project), "return statement");
    assertFalse(type.canPutAt(file, 5, project), "empty line");
  }
}
