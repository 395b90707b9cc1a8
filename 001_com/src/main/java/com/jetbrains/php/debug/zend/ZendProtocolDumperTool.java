package com.jetbrains.php.debug.zend;

import com.intellij.util.TimeoutUtil;
import com.jetbrains.php.debug.zend.messages.GetScriptProfilerInfoResponse;
import com.jetbrains.php.debug.zend.messages.ZendDebugMessage;
import com.jetbrains.php.debug.zend.messages.ZendDebugOutputMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/*
This class helps to debug Zend Debugger protocol.

Usage:

  inside ZendProtocolDumperTool class set myDebuggerPort and myIDEPort constants, and the IDE machine's address in the
system property php.zend.dumper.ide.address (this machine if unset). It will connect
myDebuggerPort on this machine to myIDEPort on IDE machine.

  connect PhpStorm debugger to the port myIDEPort and start listening for incoming connections (Run | Start Listening for PHP debug connections)
(optional: set Path Mappings at Settings | Languages & Frameworks | PHP | Servers)
  run ZendProtocolDumperTool class as Java application
  connect Zend Debugger to the port myDebuggerPort ("debug_port" parameter of the script query string)

  messages passed through the debugger will be printed to the standard output
 */
public final class ZendProtocolDumperTool {
  private final static int myDebuggerPort = 10137;
  private final static int myIDEPort = 10138;
  // the IDE's machine: the system property "php.zend.dumper.ide.address", this machine by default
  private final static String myIDEIPV4Address = System.getProperty("php.zend.dumper.ide.address", "127.0.0.1");

  public ZendProtocolDumperTool() {
  }

  /**
   * Each accepted debugger connection gets its own Tunnel thread. If the port cannot be bound, the
   * method returns silently.
   */
  public static void main(String[] args) {
    ServerSocket serverSocket;
    try {
      serverSocket = new ServerSocket(myDebuggerPort);
      System.out.println("start listening on port " + myDebuggerPort);
    }
    catch (IOException e) {
      return;
    }
    Socket debuggerSocket;
    try {
      // The loop ends only when accept throws, and the finally block then closes the listening
      // socket.
      while (true) {
        debuggerSocket = serverSocket.accept();
        System.out.println("debugger socket created");
        Tunnel tunnel = new Tunnel(debuggerSocket);
        tunnel.start();
      }
    }
    catch (IOException e) {
    }
    finally {
      try {
        System.out.println("stop listening on port " + myDebuggerPort);
        serverSocket.close();
      }
      catch (IOException e) {
      }
    }
  }

  // Relays packets between the debugger socket and the IDE socket, dumping each one on the way
  public static class Tunnel extends Thread {
    private final Socket myDebuggerSocket;

    public Tunnel(Socket debuggerSocket) {
      super("zend dumper");
      myDebuggerSocket = debuggerSocket;
    }

    @Override
    public void run() {
      try {
        InputStream fromDebugger = myDebuggerSocket.getInputStream();
        OutputStream toDebugger = myDebuggerSocket.getOutputStream();
        Socket ideSocket = null;
        try {
          // One IDE connection is opened per debugger connection, so the IDE must already be
          // listening on myIDEPort.
          ideSocket = new Socket(InetAddress.getByName(myIDEIPV4Address), myIDEPort);
          InputStream fromIde = ideSocket.getInputStream();
          OutputStream toIde = ideSocket.getOutputStream();
          System.out.println("ide socket created, port " + myIDEPort);

          Thread fromDebuggerToIde = new Thread(() -> {
            try {
              DataInputStream dataFromDebugger = new DataInputStream(fromDebugger);
              DataOutputStream dataToIde = new DataOutputStream(toIde);
              //noinspection InfiniteLoopStatement
              while (true) {
                // Each packet is a 4-byte big-endian length followed by that many bytes. The
                // length is written back unchanged, so the IDE sees the exact same frame. A
                // 12-byte body travels as 16 bytes.
                int packetLength = dataFromDebugger.readInt();
                byte[] packet = new byte[packetLength];
                dataFromDebugger.readFully(packet);
                // The packet is dumped before it is forwarded. Any parse failure is swallowed so
                // that relaying continues.
                analyzePacketFromDebugger(packet);
                dataToIde.writeInt(packetLength);
                dataToIde.write(packet);
                dataToIde.flush();
              }
            }
            catch (IOException e) {
            }
            System.out.println("stop to write from debugger to ide");
          }, "zend protocol dump");
          Thread fromIdeToDebugger = new Thread(() -> {
            try {
              DataOutputStream dataToDebugger = new DataOutputStream(toDebugger);
              DataInputStream dataFromIde = new DataInputStream(fromIde);
              //noinspection InfiniteLoopStatement
              while (true) {
                int packetLength = dataFromIde.readInt();
                byte[] packet = new byte[packetLength];
                dataFromIde.readFully(packet);
                // This is the IDE-to-debugger mirror of the loop above, with the same framing.
                analyzePacketFromIde(packet);
                dataToDebugger.writeInt(packetLength);
                dataToDebugger.write(packet);
                dataToDebugger.flush();
              }
            }
            catch (IOException e) {
            }
            System.out.println("stop to write from ide to debugger");
          }, "zend proto2 dump");
          fromDebuggerToIde.start();
          fromIdeToDebugger.start();
          // The tunnel polls every 10 seconds and stops once either direction ends. The debugger
          // socket is then closed in finally, but the IDE socket is closed only when setup throws.
          while (fromDebuggerToIde.isAlive() && fromIdeToDebugger.isAlive()) {
            TimeoutUtil.sleep(10000);
          }
        }
        catch (IOException e) {
          // If IDE setup fails, the IDE socket is closed here and the error is rethrown so the
          // outer handler logs it and closes the debugger socket.
          if (ideSocket != null) {
            ideSocket.close();
          }
          throw new IOException();
        }
      }
      catch (IOException e) {
        System.out.println("socket closed");
      }
      finally {
        try {
          myDebuggerSocket.close();
        }
        catch (IOException e) {
        }
      }
    }

    public static void analyzePacketFromDebugger(byte[] packet) {
      try {
        ZendDebugMessage message = ZendDebugUtil.readMessage(packet);
        if (message != null) {
          analyzeMessageFromDebugger(message);
        }
      }
      catch (IOException e) {/* do nothing */}
    }

    private static void analyzeMessageFromDebugger(@NotNull ZendDebugMessage message) {
      // For profiler responses, the total time of each function is printed before the message
      // itself.
      if (message instanceof GetScriptProfilerInfoResponse) {
        GetScriptProfilerInfoResponse profilerMessage = (GetScriptProfilerInfoResponse)message;
        for (GetScriptProfilerInfoResponse.FunctionInfo functionInfo : profilerMessage.getFunctionInfos()) {
          System.out.println(functionInfo.getTotalTimeS());
        }
        System.out.println();
      }

      System.out.println(message.toString());
    }


    public static void analyzePacketFromIde(byte[] packet) {
      try {
        // Packets from the IDE are parsed with the debugger-bound parser. A null result skips the
        // dump.
        ZendDebugOutputMessage message = ZendDebugUtil.parsePacketToDebugger(packet);
        if (message != null) {
          analyzeMessageFromIDE(message);
        }
      }
      catch (IOException e) {/* do nothing */}
    }

    private static void analyzeMessageFromIDE(@NotNull ZendDebugOutputMessage message) {

    }
  }
}
