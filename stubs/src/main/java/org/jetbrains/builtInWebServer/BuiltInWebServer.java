// Stand-in for the platform's built-in web server request handler: a request for /<project name>/<path> is handed to the
// registered WebServerFileHandlers with that file of the open project, until one serves it; else the answer is 404.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class BuiltInWebServer extends SimpleChannelInboundHandler<FullHttpRequest> {
  @Override
  protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
    String path = new QueryStringDecoder(request.uri()).path();
    int slash = path.indexOf('/', 1);
    String projectName = slash < 0 ? path.substring(1) : path.substring(1, slash);
    String canonicalPath = slash < 0 ? "" : path.substring(slash + 1);
    Project project = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
      .filter(open -> open.getName().equals(projectName)).findFirst().orElse(null);
    VirtualFile root = project == null ? null : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    // a path that climbs out of the project is not served
    VirtualFile file = root == null || Arrays.asList(canonicalPath.split("/")).contains("..") ? null
                       : root.findFileByRelativePath(canonicalPath);
    if (file != null && !file.isDirectory()) {
      PathInfo pathInfo = new PathInfo(file, root);
      for (WebServerFileHandler handler : WebServerFileHandler.EP_NAME.getExtensionList()) {
        // This stub always passes the project name taken from the path and never reads the project
        // from the Host header, unlike the platform's server, which can take the project name as
        // host and then passes null here.
        if (handler.process(pathInfo, canonicalPath, project, request, context.channel(), projectName, new DefaultHttpHeaders())) return;
      }
    }
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND,
                                                            Unpooled.copiedBuffer("Not found: " + path, StandardCharsets.UTF_8));
    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes()).set(HttpHeaderNames.CONNECTION, "close");
    context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
  }
}
