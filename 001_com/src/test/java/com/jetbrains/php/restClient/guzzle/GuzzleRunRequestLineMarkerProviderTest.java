/*
 * Checks how Guzzle client calls in PHP code become runnable HTTP requests. Small stub files
 * declare only the client interface, trait, class and PSR-7 request that the calls need to
 * resolve. The first test reads the gutter markers through the host's markers command. The second
 * runs the request extractor found for each method call and compares the merged requests. The
 * third collects the markers inside a read action, clicks the first one and catches the
 * notification it shows.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.ui.UIBundle;
import com.jetbrains.php.HostCommand;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GuzzleRunRequestLineMarkerProviderTest {
  private static final String CLIENT = """
    <?php
    namespace GuzzleHttp;
    interface ClientInterface { function request(string $method, $uri = '', array $options = []); }
    trait ClientTrait { function get($uri, array $options = []) {} }
    class Client implements ClientInterface {
      use ClientTrait;
      function __construct(array $config = []) {}
      function request(string $method, $uri = '', array $options = []) {}
      function send($request, array $options = []) {}
    }
    """;
  private static final String REQUEST = """
    <?php
    namespace GuzzleHttp\\Psr7;
    class Request { function __construct($method, $uri, array $headers = [], $body = null) {} }
    """;
  /**
   * Line by line after <?php: a client with a base URI and an Accept header, a relative get, a
   * POST to an absolute URL, a request whose method is only a variable, a get on a client without
   * a base URI, a Request built with its own header and body, and a send of that Request.
   */
  private static final String CALLS = """
    <?php
    use GuzzleHttp\\Client;
    $client = new Client(['base_uri' => 'https://example.org/api/', 'headers' => ['Accept' => 'text/plain']]);
    $client->get('users', ['query' => ['page' => '2']]);
    $client->request('POST', 'https://example.org/login', ['json' => ['name' => 'a'], 'headers' => ['Accept' => 'application/json']]);
    $client->request($method, 'users');
    (new Client())->get('users');
    $request = new \\GuzzleHttp\\Psr7\\Request('PUT', 'items/1', ['X-Id' => '1'], 'data');
    $client->send($request, ['headers' => ['X-Id' => '2']]);
    """;

  /** A call gets its marker where its method and absolute URL (with the client's base URI) are known. */
  @Test
  void guzzleCallsWithAKnownMethodAndUrlGetARunRequestMarker(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("Client.php"), CLIENT);
    Path calls = Files.writeString(folder.resolve("calls.php"), CALLS);
    Files.writeString(folder.resolve("Request.php"), REQUEST);
    assertEquals(List.of("4:10: !guzzle.open.http.request!", "5:10: !guzzle.open.http.request!", "9:10: !guzzle.open.http.request!", "3 markers"),
                 HostCommand.lines("markers", calls.toString()));
  }

  /** The request of a call: the URL resolved against the client's base URI with the query option, the request's
   * headers over the client's, a json option as the body with its content type; a sent Request's method, URL and body. */
  @Test
  void theRequestOfACallMergesItsOptionsWithTheClients(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("Client.php"), CLIENT);
    Files.writeString(folder.resolve("Request.php"), REQUEST);
    Path calls = Files.writeString(folder.resolve("calls.php"), CALLS);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    List<RestClientRequest> requests = ReadAction.compute(() -> {
      var file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(calls.toString()));
      // Every method reference in the file, in text order, maps to its extracted request or to
      // null where none comes out. Stream.toList keeps the nulls, so index 4 is still the send
      // call.
      return PsiTreeUtil.findChildrenOfType(file, MethodReference.class).stream().map(call -> {
        var extractor = GuzzleRequestMatchers.findRequestExtractor(call);
        return extractor == null ? null : extractor.extractRequest(call);
      }).toList();
    });
    // page=2 comes from the query option, and Accept: text/plain comes from the client's headers.
    assertEquals("GET https://example.org/api/users?page=2 [Accept: text/plain]", describe(requests.get(0)));
    // The call's own Accept replaces the client's, and the json option adds Content-Type and
    // becomes the pretty-printed body.
    assertEquals("POST https://example.org/login [Accept: application/json, Content-Type: application/json] {\n  \"name\": \"a\"\n}",
                 describe(requests.get(1)));
    assertNull(requests.get(2));
    // send() of a Request made in the code: its method, URL and body, a header of the send options over the request's
    assertEquals("PUT https://example.org/api/items/1 [Accept: text/plain, X-Id: 2] data", describe(requests.get(4)));
  }

  /** Clicking a call's marker writes its request to the scratch file after reading the call (this host has no scratches
   * folder, so it reports the file it could not make). */
  @Test
  void theMarkersActionWritesTheRequestOutsideItsReadAction(@TempDir Path folder) throws Exception {
    Files.writeString(folder.resolve("Client.php"), CLIENT);
    Path calls = Files.writeString(folder.resolve("calls.php"), CALLS);
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    List<Notification> shown = new ArrayList<>();
    // Every notification on the project's bus is kept, so the click's error message can be read
    // after it.
    project.getMessageBus().connect().subscribe(Notifications.TOPIC, new Notifications() {
      @Override
      public void notify(Notification notification) {
        shown.add(notification);
      }
    });
    List<LineMarkerInfo<?>> markers = new ArrayList<>();
    ReadAction.run(() -> new GuzzleRunRequestLineMarkerProvider().collectSlowLineMarkers(SyntaxTraverser.psiTraverser(
      PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(calls.toString()))).traverse().toList(), markers));
    // The check follows the click at once, so the notification must be published by the time
    // actionPerformed returns.
    markers.get(0).createGutterRenderer().getClickAction().actionPerformed(new AnActionEvent(project));
    // The expected file name is the PHP file's name with .http in place of .php.
    assertEquals(UIBundle.message("create.new.file.could.not.create.file.error.message", "calls.http"), shown.get(0).getContent());
  }

  /**
   * Renders the method, the URL and the headers as [Name: value, ...], followed by a space and the
   * text only when the request carries text to send.
   */
  private static String describe(RestClientRequest request) {
    return request.httpMethod + " " + request.getURL() + " " +
           request.headers.stream().map(h -> h.getKey() + ": " + h.getValue()).toList().toString() +
           (request.haveTextToSend ? " " + request.textToSend : "");
  }
}
