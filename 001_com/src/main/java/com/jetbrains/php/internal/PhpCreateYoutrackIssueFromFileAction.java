/*
 * Uploads PHP source to an online code-running service and opens a browser on a new-issue page
 * whose description holds the returned link or links. When more than one file is selected, each
 * file's PSI text is posted in parallel, and the completion callbacks record links in a shared
 * concurrent map keyed by file name. The caller then waits for every upload and joins "File name:
 * link" lines in selection order. Otherwise the whole editor document is posted synchronously on a
 * pooled thread. A link is taken only from a 302 response's Location header, and a failed upload
 * yields null so no page opens.
 */
package com.jetbrains.php.internal;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends the text from an active editor to 3v4l service, gets an ID
 * and opens a YouTrack issue posting in the description prepared issue lines. Can send several files and provide ID for each of them.
 */
public class PhpCreateYoutrackIssueFromFileAction extends DumbAwareAction {

  /**
   * openIssue appends the URL-encoded description directly after this prefix, so it must end with
   * the parameter name and '='.
   */
  private static final String PREFIX = "https://youtrack.jetbrains.com/newIssue?project=WI&description=";

  /**
   * A new client is built for each request; it prefers HTTP/2 and limits only the connect phase to
   * 5 seconds.
   */
  private static HttpClient createClient() {
    return HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_2)
      .connectTimeout(Duration.ofSeconds(5))
      .build();
  }


  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The multi-file path is taken only for two or more files; a single selected file falls
    // through to the editor's text.
    VirtualFile[] files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) {
      return;
    }

    // composeText returns only after every upload has finished or failed.
    if (files != null && (files.length > 1)) {
      openIssue(composeText(project, files));
    } else {
      final Editor editor = e.getData(CommonDataKeys.EDITOR);
      if (editor != null) {
        String text = editor.getDocument().getText();
        // The document text is read here, before the hand-off, so only the network call and
        // browser opening run on the pooled thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> openIssue(create3v4lEntry(text)));
      }
    }
  }

  /**
   * A null entry means an empty text or a failed upload, and nothing opens; an empty string is not
   * null and still opens the page with an empty description.
   */
  protected static void openIssue(@Nullable String entry) {
    if (entry != null) {
      BrowserUtil.browse(PREFIX + URLEncoder.encode(entry, StandardCharsets.UTF_8));
    }
  }

  private static String composeText(Project project, VirtualFile[] files) {
    // The map is concurrent because the completion callbacks may run on the HTTP client's threads.
    ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
    Collection<CompletableFuture<Void>> futures = new ArrayList<>();

    for (VirtualFile f: files) {
      // A file without a PSI file yields no future and never reaches the map, so it is absent from
      // the output.
      ContainerUtil.addIfNotNull(futures, getAsyncFuture(project, map, f));
    }

    // Failures were already turned into null results by exceptionally, so join does not throw for
    // them.
    CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();
    // Lines follow the order of the files array, not the order in which uploads complete; two
    // files with the same name share one map key, so both lines show whichever link was stored
    // last.
    return Arrays.stream(files)
      .map(VirtualFile::getName)
      .map(name -> {
        String ev4lEntry = map.get(name);
        // For a file "a.php" with link L this gives "File a.php: L"; files without a link are
        // dropped, and if none succeeded the result is an empty string.
        return ev4lEntry != null ? String.format("File %s: %s", name, ev4lEntry) : null;
      }).filter(Objects::nonNull)
      .collect(Collectors.joining("\n"));
  }

  /**
   * It prepares async call to upload file to 3V4L and stores the returned ID in a map
   * @param project -- the project in which the file is located
   * @param map -- the map to store ID
   * @param file -- the reference to the file to retrieve its text and name
   * @return -- the future (can be NULL if PSI File cannot be obtained)
   */
  @Nullable
  private static CompletableFuture<Void> getAsyncFuture(Project project,
                                                        ConcurrentHashMap<String, String> map,
                                                        VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      return null;
    }

    HttpRequest request = createRequest(psiFile.getText());
    // exceptionally swallows any error, so a failed upload just leaves no entry in the map.
    return createClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
      .thenAccept(resp -> {
        String location = getLocation(resp);
        if (location != null) {
          map.put(file.getName(), location);
        }
      })
      .exceptionally(ex -> null);
  }

  @Nullable
  protected static String create3v4lEntry(String text) {
    // Empty text returns before any request is sent.
    if (text.isEmpty()) {
      return null;
    }

    HttpRequest request = createRequest(text);
    try {
      HttpResponse<String> response = createClient().send(request, HttpResponse.BodyHandlers.ofString());
      String location = getLocation(response);
      if (location == null) {
        return null;
      }
      return location;
    } catch (IOException | InterruptedException ex) {
      return null;
    }
  }

  @Nullable
  private static String getLocation(HttpResponse<String> response) {
    // Only status 302 is accepted; any other status, including 200, yields null.
    if (response.statusCode() == 302) {
      Optional<String> location = response.headers().firstValue("Location");
      if (location.isPresent()) {
        return location.get();
      }
    }
    return null;
  }

  private static HttpRequest createRequest(String text) {
    // The text goes in the form field "code", URL-encoded, so "<?php echo 1;" is sent as
    // "code=%3C%3Fphp+echo+1%3B".
    return HttpRequest.newBuilder()
      .uri(URI.create("https://3v4l.org/new"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("code=" + URLEncoder.encode(text, StandardCharsets.UTF_8)))
      .build();
  }


  @Override
  public void update(@NotNull AnActionEvent e) {
    // Visibility depends only on the product and internal mode, not on the selected files or the
    // editor.
    e.getPresentation().setEnabledAndVisible(PlatformUtils.isPhpStorm() && ApplicationManager.getApplication().isInternal());
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update reads only application-wide flags, so it can run on a background thread.
    return ActionUpdateThread.BGT;
  }
}
