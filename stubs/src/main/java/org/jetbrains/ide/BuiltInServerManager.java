// Stand-in for the platform's BuiltInServerManager: the IDE's own web server, an HTTP server on a free port of this
// machine (started when its port is first asked for) whose requests BuiltInWebServer hands to the registered file handlers.
package org.jetbrains.ide;

import com.intellij.util.Url;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.builtInWebServer.BuiltInWebServer;

public class BuiltInServerManager {
  private static final BuiltInServerManager INSTANCE = new BuiltInServerManager();
  private int port = -1;

  public static BuiltInServerManager getInstance() {
    return INSTANCE;
  }

  /** The server's port on the loopback address; the first call starts the server. */
  public synchronized int getPort() {
    if (port < 0) {
      NioEventLoopGroup group = new NioEventLoopGroup(2, new DefaultThreadFactory("built-in web server", true));
      // Port 0 binds any free port; the platform's server takes 63342 or the next free port after
      // it.
      port = ((InetSocketAddress)new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel channel) {
            channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024), new BuiltInWebServer());
          }
        })
        .bind(InetAddress.getLoopbackAddress(), 0).syncUninterruptibly().channel().localAddress()).getPort();
    }
    return port;
  }

  /** Whether the URL points at the IDE's built-in web server (this machine, the server's port). */
  public synchronized boolean isOnBuiltInWebServer(@NotNull Url url) {
    String authority = url.getAuthority();
    return port >= 0 && authority != null &&
           (authority.equals("localhost:" + port) || authority.equals(InetAddress.getLoopbackAddress().getHostAddress() + ":" + port));
  }

  /** The URL with the token that lets it past the built-in server's check; this server checks none. */
  public @NotNull Url addAuthToken(@NotNull Url url) {
    return url;
  }
}
