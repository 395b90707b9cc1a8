// Stand-in for the platform's FastCgiRequest: the records of one FastCGI request (begin, the CGI parameters of the HTTP
// request and of the script file, the body as standard input) that FastCgiService sends to the FastCGI server.
package org.jetbrains.io.fastCgi;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.builtInWebServer.PathInfo;

public final class FastCgiRequest {
  static final int BEGIN_REQUEST = 1, END_REQUEST = 3, PARAMS = 4, STDIN = 5, STDOUT = 6, STDERR = 7;
  private static final int RESPONDER = 1, MAX_CONTENT = 0xFFFF;

  private final int requestId;
  private final ByteBuf params;

  public FastCgiRequest(int requestId, @NotNull ByteBufAllocator allocator) {
    this.requestId = requestId;
    params = allocator.heapBuffer();
  }

  public int getRequestId() {
    return requestId;
  }

  /** The CGI parameters of the HTTP request: method, URI and query, the server's and the client's addresses, the headers. */
  public void writeHeaders(@NotNull FullHttpRequest request, @NotNull Channel channel) {
    String uri = request.uri();
    int query = uri.indexOf('?');
    add("GATEWAY_INTERFACE", "CGI/1.1");
    add("SERVER_SOFTWARE", "built-in web server");
    add("SERVER_PROTOCOL", request.protocolVersion().text());
    add("REQUEST_METHOD", request.method().name());
    add("REQUEST_URI", uri);
    add("QUERY_STRING", query < 0 ? "" : uri.substring(query + 1));
    InetSocketAddress local = (InetSocketAddress)channel.localAddress();
    InetSocketAddress remote = (InetSocketAddress)channel.remoteAddress();
    add("SERVER_NAME", local.getHostString());
    add("SERVER_ADDR", local.getAddress().getHostAddress());
    add("SERVER_PORT", String.valueOf(local.getPort()));
    add("REMOTE_ADDR", remote.getAddress().getHostAddress());
    add("REMOTE_PORT", String.valueOf(remote.getPort()));
    add("CONTENT_LENGTH", String.valueOf(request.content().readableBytes()));
    String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
    if (contentType != null) add("CONTENT_TYPE", contentType);
    for (Map.Entry<String, String> header : request.headers()) {
      add("HTTP_" + header.getKey().toUpperCase(Locale.ROOT).replace('-', '_'), header.getValue());
    }
  }

  /** The CGI parameters of the script: its file, the folder it is served from and its path as requested. */
  public void writeFileHeaders(@NotNull PathInfo pathInfo, @NotNull CharSequence requestPath) {
    add("DOCUMENT_ROOT", pathInfo.getRoot().getPath());
    add("SCRIPT_FILENAME", pathInfo.getFile().getPath());
    add("SCRIPT_NAME", requestPath.toString());
  }

  private void add(String name, String value) {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8), valueBytes = value.getBytes(StandardCharsets.UTF_8);
    writeLength(nameBytes.length);
    writeLength(valueBytes.length);
    params.writeBytes(nameBytes).writeBytes(valueBytes);
  }

  private void writeLength(int length) {
    if (length < 0x80) params.writeByte(length);
    else params.writeInt(length | 0x80000000);
  }

  /** The request's records: begin (responder role, connection closed after), parameters and body, each stream ended by an empty record. */
  byte @NotNull [] toRecords(byte @NotNull [] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeRecord(out, BEGIN_REQUEST, new byte[]{0, RESPONDER, 0, 0, 0, 0, 0, 0});
    writeStream(out, PARAMS, ByteBufUtil.getBytes(params));
    params.release();
    writeStream(out, STDIN, body);
    return out.toByteArray();
  }

  private void writeStream(ByteArrayOutputStream out, int type, byte[] content) {
    for (int start = 0; start < content.length; start += MAX_CONTENT) {
      writeRecord(out, type, java.util.Arrays.copyOfRange(content, start, Math.min(content.length, start + MAX_CONTENT)));
    }
    writeRecord(out, type, new byte[0]);
  }

  private void writeRecord(ByteArrayOutputStream out, int type, byte[] content) {
    out.write(1);
    out.write(type);
    out.write(requestId >> 8);
    out.write(requestId);
    out.write(content.length >> 8);
    out.write(content.length);
    out.write(0);
    out.write(0);
    out.writeBytes(content);
  }
}
