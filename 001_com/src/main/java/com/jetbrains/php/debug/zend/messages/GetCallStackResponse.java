package com.jetbrains.php.debug.zend.messages;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to GetCallStackRequest (type 1034): the request's id and the calls on the stack, outermost
 * first. Each call names where it was made (the caller's file, line and function), the function called
 * with its file and line, and the arguments, each a name and a value in PHP's serialized form.
 */
public class GetCallStackResponse extends ZendDebugResponse {
  private final List<StackFrame> myStackFrames = new ArrayList<>();

  @Override
  public ZendDebugInputMessage deserialize(DataInputStream in) throws IOException {
    // The whole read is overridden because this answer has no status after the request id. The
    // frame count follows the id at once.
    myRequestId = in.readInt();
    // A depth of zero leaves the list empty.
    int depth = in.readInt();
    for (int i = 0; i < depth; i++) {
      // Java evaluates arguments left to right, so these reads follow the wire order: caller file,
      // caller line, caller function, called file, called line, called function. Reordering the
      // constructor's parameters would shift every field.
      StackFrame frame = new StackFrame(ZendDebugUtil.readString(in), in.readInt(), ZendDebugUtil.readString(in),
                                        ZendDebugUtil.readString(in), in.readInt(), ZendDebugUtil.readString(in));
      int parameterCount = in.readInt();
      for (int j = 0; j < parameterCount; j++) {
        // The name is read before the value, again by argument order.
        frame.myParameters.add(Pair.create(ZendDebugUtil.readString(in), ZendDebugUtil.readString(in)));
      }
      myStackFrames.add(frame);
    }
    return this;
  }

  /**
   * The stack carries no status: the debugger always answers with it.
   */
  @Override
  public boolean isSuccessResponse() {
    return true;
  }

  @NotNull
  public List<StackFrame> getStackFrames() {
    // Returns the list itself, so a caller that changes it changes this response.
    return myStackFrames;
  }

  public static final class StackFrame {
    private final String myCallerFileName;
    private final int myCallerLineNumber;
    private final String myCallerFunctionName;
    private final String myCalledFileName;
    private final int myCalledLineNumber;
    private final String myCalledFunctionName;
    /**
     * Filled while reading, after the constructor runs, so it is not a constructor argument.
     */
    private final List<Pair<String, String>> myParameters = new ArrayList<>();

    private StackFrame(String callerFileName, int callerLineNumber, String callerFunctionName,
                       String calledFileName, int calledLineNumber, String calledFunctionName) {
      myCallerFileName = callerFileName;
      myCallerLineNumber = callerLineNumber;
      myCallerFunctionName = callerFunctionName;
      myCalledFileName = calledFileName;
      myCalledLineNumber = calledLineNumber;
      myCalledFunctionName = calledFunctionName;
    }

    @NotNull
    public String getCallerFileName() {
      return myCallerFileName;
    }

    public int getCallerLineNumber() {
      return myCallerLineNumber;
    }

    @NotNull
    public String getCallerFunctionName() {
      return myCallerFunctionName;
    }

    @NotNull
    public String getCalledFunctionName() {
      return myCalledFunctionName;
    }

    @NotNull
    public List<Pair<String, String>> getParameters() {
      return myParameters;
    }

    @Override
    public String toString() {
      return myCallerFunctionName + " (" + myCallerFileName + ":" + myCallerLineNumber + ") -> " + myCalledFunctionName +
             " (" + myCalledFileName + ":" + myCalledLineNumber + ") " + myParameters;
    }
  }

  @Override
  public String toString() {
    return super.toString() + " " + myStackFrames;
  }
}
