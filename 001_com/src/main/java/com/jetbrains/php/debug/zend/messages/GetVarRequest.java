package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for a value in PHP's serialized form: the variable or expression, how many levels of its children
 * to include, and the path of keys from it down to the part wanted.
 */
public class GetVarRequest extends ZendDebugRequest<GetVarResponse> {
  private final String myVariable;
  private final int myDepth;
  private final String[] myPath;

  public GetVarRequest(@NotNull String variable, int depth, String @NotNull [] path) {
    myVariable = variable;
    myDepth = depth;
    // The array is stored as given, so changing it afterwards changes what is sent.
    myPath = path;
  }

  public GetVarRequest(@NotNull String variable) {
    // A depth of 1 and an empty path ask for the variable itself with one level of children.
    this(variable, 1, new String[0]);
  }

  /**
   * The path's first entry is the expression evaluated, the rest the keys below it.
   */
  public GetVarRequest(int depth, String @NotNull [] path) {
    // For example, {"$a", "b", "c"} sends "$a" with the path {"b", "c"}. An empty array throws
    // ArrayIndexOutOfBoundsException.
    this(path[0], depth, Arrays.copyOfRange(path, 1, path.length));
  }

  @Override
  public int getType() {
    return 32;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    ZendDebugUtil.writeString(out, myVariable);
    out.writeInt(myDepth);
    // The count comes before the keys, so the reader knows how many strings follow.
    out.writeInt(myPath.length);
    for (String key : myPath) {
      ZendDebugUtil.writeString(out, key);
    }
  }

  @Override
  public String toString() {
    return super.toString() + " " + myVariable + " " + Arrays.toString(myPath);
  }
}
