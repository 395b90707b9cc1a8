// Stand-in for the platform's FastCgiService: a project's FastCGI server process (started on a free port of this machine
// when the first request comes, with its output in a console) and the requests the built-in web server hands it: each is
// sent over its own connection and the server's answer (CGI headers and body) goes back to the browser's channel.
package org.jetbrains.io.fastCgi;

import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.builtInWebServer.PathInfo;
import org.jetbrains.concurrency.AsyncValueLoader;

public abstract class FastCgiService implements Disposable {
  private static final int CONNECT_TIMEOUT_MS = 10_000;

  protected final Project project;
  /** The running FastCGI server; reset stops it and the next request starts a new one. */
  protected final AsyncValueLoader<OSProcessHandler> processHandler =
    new AsyncValueLoader<>(this::startProcess, OSProcessHandler::destroyProcess);

  private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
  private final Map<Integer, HttpHeaders> extraHeaders = new ConcurrentHashMap<>();
  private final AtomicInteger lastRequestId = new AtomicInteger();
  private final ExecutorService requests = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "FastCGI requests");
    thread.setDaemon(true);
    return thread;
  });
  private volatile int port;
  private volatile ConsoleView console;

  protected FastCgiService(@NotNull Project project) {
    this.project = project;
  }

  /** The FastCGI server's process, listening on the port given; null when it cannot be started. */
  protected abstract @Nullable OSProcessHandler createProcessHandler(@NotNull Project project, int port);

  protected void configureConsole(@NotNull TextConsoleBuilder consoleBuilder) {
  }

  protected abstract @NotNull String getConsoleToolWindowId();

  protected abstract @NotNull Icon getConsoleToolWindowIcon();

  /** A new request's id (1…65535, as FastCGI numbers them), under which its answer goes to the channel with the extra headers. */
  public int allocateRequestId(@NotNull Channel channel, @NotNull PathInfo pathInfo, @NotNull FullHttpRequest request,
                               @NotNull HttpHeaders extraHeaders) {
    int id = lastRequestId.updateAndGet(last -> last % 0xFFFF + 1);
    channels.put(id, channel);
    this.extraHeaders.put(id, extraHeaders);
    return id;
  }

  /** Sends the request with the body given to the FastCGI server; its answer is written to the request's channel. */
  public void send(@NotNull FastCgiRequest fastCgiRequest, @NotNull ByteBuf content) {
    int id = fastCgiRequest.getRequestId();
    byte[] records = fastCgiRequest.toRecords(ByteBufUtil.getBytes(content));
    requests.execute(() -> {
      Channel channel = channels.remove(id);
      HttpHeaders headers = extraHeaders.remove(id);
      FullHttpResponse response;
      try {
        response = exchange(records);
      }
      catch (IOException e) {
        response = plainResponse(HttpResponseStatus.BAD_GATEWAY, "FastCGI server: " + e.getMessage());
      }
      response.headers().add(headers).set(HttpHeaderNames.CONNECTION, "close")
        .set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
      channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    });
  }

  private FullHttpResponse exchange(byte[] records) throws IOException {
    OSProcessHandler handler = processHandler.getValue();
    if (handler != null && handler.isProcessTerminated()) {
      processHandler.reset();
      handler = processHandler.getValue();
    }
    if (handler == null) return plainResponse(HttpResponseStatus.SERVICE_UNAVAILABLE, "The FastCGI server could not be started");
    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    try (Socket socket = connect(handler)) {
      socket.getOutputStream().write(records);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true) {
        byte[] header = new byte[8];
        in.readFully(header);
        byte[] content = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
        in.readFully(content);
        in.skipNBytes(header[6] & 0xFF);
        if (header[1] == FastCgiRequest.END_REQUEST) break;
        if (header[1] == FastCgiRequest.STDOUT) stdout.writeBytes(content);
        if (header[1] == FastCgiRequest.STDERR && console != null) {
          console.print(new String(content, StandardCharsets.UTF_8), ConsoleViewContentType.ERROR_OUTPUT);
        }
      }
    }
    return cgiResponse(stdout.toByteArray());
  }

  /** A connection to the server, tried again while its process starts listening. */
  private Socket connect(OSProcessHandler handler) throws IOException {
    long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
    while (true) {
      try {
        return new Socket(InetAddress.getLoopbackAddress(), port);
      }
      catch (ConnectException e) {
        if (handler.isProcessTerminated() || System.currentTimeMillis() > deadline) throw e;
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException interrupted) {
          throw e;
        }
      }
    }
  }

  /** The HTTP response of a CGI answer: its header lines (a Status line gives the status) and, after an empty line, the body. */
  private static FullHttpResponse cgiResponse(byte[] output) {
    String text = new String(output, StandardCharsets.ISO_8859_1);
    int end = text.indexOf("\r\n\r\n");
    int bodyStart = end < 0 ? 0 : end + 4;
    if (end < 0 && (end = text.indexOf("\n\n")) >= 0) bodyStart = end + 2;
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                                                            Unpooled.wrappedBuffer(output, bodyStart, output.length - bodyStart));
    for (String line : end < 0 ? new String[0] : text.substring(0, end).split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon <= 0) continue;
      String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
      if (name.equalsIgnoreCase("Status")) response.setStatus(HttpResponseStatus.parseLine(value));
      else response.headers().add(name, value);
    }
    return response;
  }

  private static FullHttpResponse plainResponse(HttpResponseStatus status, String message) {
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                                                            Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
    return response;
  }

  /** Starts the server on a free port of this machine, its output in a console configured by the service. */
  private @Nullable OSProcessHandler startProcess() {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    catch (IOException e) {
      return null;
    }
    OSProcessHandler handler = createProcessHandler(project, port);
    if (handler == null) return null;
    // the server ends with the program, as the platform stops it when the IDE exits
    Runtime.getRuntime().addShutdownHook(new Thread(handler.getProcess()::destroy));
    TextConsoleBuilder consoleBuilder = new TextConsoleBuilder(project);
    configureConsole(consoleBuilder);
    console = consoleBuilder.getConsole();
    console.attachToProcess(handler);
    handler.startNotify();
    return handler;
  }

  @Override
  public void dispose() {
    processHandler.reset();
    requests.shutdownNow();
  }
}
