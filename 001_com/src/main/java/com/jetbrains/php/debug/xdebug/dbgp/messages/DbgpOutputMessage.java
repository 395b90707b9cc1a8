package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.connection.OutputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A DBGP command line sent to the engine: the command name followed by "-x value" options.
 */
public abstract class DbgpOutputMessage implements OutputMessage {
  protected final String myName;
  /**
   * Written in the order they were added.
   */
  protected final List<Pair<String, String>> myParameters = new ArrayList<>();

  protected DbgpOutputMessage(@NotNull String name) {
    myName = name;
  }

  protected void addParameter(@NotNull String name, @NotNull String value) {
    myParameters.add(Pair.create(name, value));
  }

  protected void addParameter(@NotNull String name, int value) {
    addParameter(name, String.valueOf(value));
  }

  protected void addParameter(@NotNull String name, boolean value) {
    // Booleans go on the wire as DbgpUtil.TRUE or DbgpUtil.FALSE.
    addParameter(name, value ? DbgpUtil.TRUE : DbgpUtil.FALSE);
  }

  /**
   * Writes " -name value"; a value with a space or a double quote is written in double quotes, with its
   * backslashes and quotes escaped, as DBGP arguments are read.
   */
  protected static void writeOption(@NotNull Writer out, @NotNull String name, @NotNull String value) throws IOException {
    out.write(" -");
    out.write(name);
    out.write(" ");
    // For example, a"b is written as "a\"b" and C:\x y as "C:\\x y". A value with backslashes but
    // no space or quote is written as it is.
    if (value.indexOf(' ') >= 0 || value.indexOf('"') >= 0) {
      out.write('"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
    }
    else {
      out.write(value);
    }
  }

  public void serialize(Writer out) throws IOException {
    // The command name comes first, then the options. No line terminator is written here.
    out.write(myName);
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
  }

  @Override
  public String toString() {
    return myName;
  }
}
