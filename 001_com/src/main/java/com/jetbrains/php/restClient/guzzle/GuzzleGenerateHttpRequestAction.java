/*
 * Turns a Guzzle client call in PHP into an HTTP request in a scratch file and navigates to it.
 * The action holds a smart pointer to a PSI element whose parent must be the Guzzle method call. A
 * read action resolves that element, asks GuzzleRequestMatchers for the extractor that fits the
 * call and builds a RestClientRequest. A write command then opens or creates the scratch file,
 * mapped to the HTTP request language. If the file already holds an equal request, that request is
 * reused; otherwise a new request is appended, and the caret is moved to the result.
 */
package com.jetbrains.php.restClient.guzzle;

import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.http.request.HttpRequestFileType;
import com.intellij.httpClient.http.request.HttpRequestLanguage;
import com.intellij.httpClient.http.request.HttpRequestPsiConverter;
import com.intellij.httpClient.http.request.HttpRequestPsiFile;
import com.intellij.httpClient.http.request.HttpRequestPsiUtils;
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor;
import com.intellij.httpClient.http.request.psi.HttpRequest;
import com.intellij.httpClient.http.request.psi.HttpRequestBlock;
import com.intellij.httpClient.http.request.run.HttpRequestValidationException;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.ide.scratch.ScratchRootType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.UIBundle;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.restClient.guzzle.extractors.GuzzleRequestExtractor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * An action that opens corresponding HTTP request in a scratch file.
 */
@ApiStatus.Internal
public final class GuzzleGenerateHttpRequestAction extends AnAction {

  /**
   * Balloon group through which every error message of this action is shown.
   */
  private static final NotificationGroup GUZZLE_NOTIFICATION_GROUP = NotificationGroup.balloonGroup("Guzzle", PhpBundle.message("guzzle.name"));

  /**
   * A smart pointer keeps tracking the element across reparses between creating and running the
   * action, but it resolves to null once the element is gone.
   */
  private final @NotNull SmartPsiElementPointer<PsiElement> myElement;

  /**
   * The name of the file to store and open HTTP requests to.
   */
  @Nullable private String myFileName;

  GuzzleGenerateHttpRequestAction(@NotNull PsiElement element) {
    myElement = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
  }

  /**
   * Test constructor: it fixes the scratch file name instead of deriving it from the containing
   * PHP file's name.
   */
  @TestOnly
  public GuzzleGenerateHttpRequestAction(@NotNull PsiElement element, @NotNull String fileName) {
    myElement = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    myFileName = fileName;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Without a project there is nowhere to notify or open a file, so the action does nothing.
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) return;

    // Extraction happens inside a read action; the file lookup and edits then run in a write
    // command once the read action has finished.
    RestClientRequest[] extracted = new RestClientRequest[1];
    // Single-element arrays let the lambda hand results out, because captured locals must be
    // effectively final; extracted[0] stays null after any failure.
    String[] extractedFileName = new String[1];
    ReadAction.run(() -> {
      PsiElement element = myElement.getElement();
      if (element == null) {
        showNotification(project, PhpBundle.message("guzzle.unable.to.extract.request.parameters"));
        return;
      }
      RestClientRequest restClientRequest = extractRequest(element);
      if (restClientRequest == null) {
        showNotification(project, PhpBundle.message("guzzle.unable.to.extract.request.parameters"));
        return;
      }
      String fileName;
      // Normally myFileName is null, and the name comes from the containing file's name passed
      // through PhpNameUtil.getNameWithoutExtension.
      if (myFileName != null) {
        fileName = myFileName;
      } else {
        fileName = PhpNameUtil.getNameWithoutExtension(element.getContainingFile().getName());
      }
      extracted[0] = restClientRequest;
      extractedFileName[0] = fileName;
    });
    // A null here means a notification was already shown inside the read action.
    if (extracted[0] == null) return;
    HttpRequest request = createOrFindHttpRequest(project, extractedFileName[0], extracted[0]);
    if (request != null) {
      // Passing true requests focus, so the editor opens on the found or newly added request.
      request.navigate(true);
    }
  }

  private static void showNotification(@NotNull Project project, @NlsContexts.NotificationContent @NotNull String message) {
    Notifications.Bus.notify(GUZZLE_NOTIFICATION_GROUP.createNotification(message, NotificationType.ERROR), project);
  }

  /**
   * Only works when the element sits directly inside a MethodReference, such as the method name
   * token; returns null if the parent is not a call or no matcher accepts it.
   */
  private static @Nullable RestClientRequest extractRequest(@NotNull PsiElement element) {
    MethodReference methodReference = ObjectUtils.tryCast(element.getParent(), MethodReference.class);
    if (methodReference == null) return null;

    GuzzleRequestExtractor requestExtractor = GuzzleRequestMatchers.findRequestExtractor(methodReference);
    return requestExtractor == null ? null : requestExtractor.extractRequest(methodReference);
  }

  private static @Nullable HttpRequest createOrFindHttpRequest(@NotNull Project project,
                                                               @NotNull String fileName,
                                                               @NotNull RestClientRequest restClientRequest) {
    // Appends the HTTP request file type's default extension, so every PHP file maps to one
    // scratch file.
    final String scratchFileName = PathUtil.makeFileName(fileName, HttpRequestFileType.INSTANCE.getDefaultExtension());
    // Runs as one undoable command with global undo, and the command is not recorded against the
    // active editor's document, since the edited file is a different scratch file.
    return WriteCommandAction.writeCommandAction(project)
      .withName(PhpBundle.message("guzzle.open.http.request"))
      .withGlobalUndo()
      .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
      .shouldRecordActionForActiveDocument(false)
      .compute(() -> {
        // Null means the scratch service threw an IOException.
        VirtualFile file = createOrFindScratchFile(scratchFileName);
        if (file == null) {
          showNotification(project, UIBundle.message("create.new.file.could.not.create.file.error.message", scratchFileName));
          return null;
        }
        if (!file.isWritable()) {
          showNotification(project, PhpBundle.message("guzzle.unable.to.add.new.request.to.file", scratchFileName));
          return null;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        // The language mapping set when the file was found or created should make this an HTTP
        // request PSI file; anything else is reported and abandoned.
        if (!(psiFile instanceof HttpRequestPsiFile)) {
          showNotification(project, PhpBundle.message("guzzle.invalid.http.request.file", scratchFileName));
          return null;
        }
        HttpRequestBlock[] requestBlocks = HttpRequestPsiUtils.getRequestBlocks(psiFile);
        // Reusing an equal request means running the action again on the same call navigates to
        // the same block instead of appending a duplicate.
        HttpRequest existingRequest = findRequest(project, restClientRequest, requestBlocks);
        if (existingRequest != null) return existingRequest;

        HttpRequest newRequest = addRequestToFile(project, restClientRequest, psiFile, requestBlocks);
        if (newRequest == null) {
          showNotification(project, PhpBundle.message("guzzle.unable.to.add.new.request.to.file", scratchFileName));
          return null;
        }
        return newRequest;
      });
  }

  private static @Nullable HttpRequest addRequestToFile(@NotNull Project project,
                                                        @NotNull RestClientRequest restClientRequest,
                                                        @NotNull PsiFile psiFile,
                                                        HttpRequestBlock @NotNull [] requestBlocks) {
    // Edits the document text, commits it so the PSI sees the change, then returns the last
    // request block, which is the one just appended.
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    Document document = manager.getDocument(psiFile);
    if (document == null) return null;

    // If the last block has no following separator, one is inserted after it, padded by blank
    // lines, so the new request starts its own block.
    if (requestBlocks.length > 0) {
      HttpRequestBlock block = requestBlocks[requestBlocks.length - 1];
      int offset = HttpRequestPsiUtils.getNextSeparatorStartOffset(block);
      if (offset < 0) {
        offset = block.getTextRange().getEndOffset();
        document.insertString(offset, "\n\n" + HttpRequestPsiConverter.getSeparator() + "\n\n");
      }
    }
    // If the text does not end in a newline, two are added; an empty file (length 0) gets nothing.
    // For example, a file ending in "}" gains "\n\n", while one ending in "\n" is left as is.
    int offset = document.getTextLength();
    if (offset > 0 && !document.getText(new TextRange(offset - 1, offset)).equals("\n")) {
      document.insertString(offset, "\n\n");
    }
    document.insertString(document.getTextLength(), HttpRequestPsiConverter.toPsiHttpRequest(restClientRequest));
    // The commit must come before the blocks are read again; otherwise the PSI would still reflect
    // the old text and the new request would not be found.
    manager.commitDocument(document);
    requestBlocks = HttpRequestPsiUtils.getRequestBlocks(psiFile);
    if (requestBlocks.length == 0) return null;

    return requestBlocks[requestBlocks.length - 1].getRequest();
  }

  private static @Nullable VirtualFile createOrFindScratchFile(@NotNull String scratchFileName) {
    VirtualFile file;
    try {
      ScratchFileService scratchFileService = ScratchFileService.getInstance();
      // create_if_missing makes the file under the scratch root if it is absent; the mapping then
      // forces the HTTP request language on it.
      file = scratchFileService.findFile(ScratchRootType.getInstance(), scratchFileName, ScratchFileService.Option.create_if_missing);
      scratchFileService.getScratchesMapping().setMapping(file, HttpRequestLanguage.INSTANCE);
      return file;
    }
    catch (IOException e) {
      // The caller turns this null into a "could not create file" notification.
      return null;
    }
  }

  /**
   * Converts each block back into a RestClientRequest using the file's default variable
   * substitutor, and returns the first block that compares equal. Blocks that fail validation are
   * skipped rather than aborting the search.
   */
  private static @Nullable HttpRequest findRequest(@NotNull Project project,
                                                   @NotNull RestClientRequest requestToFind,
                                                   HttpRequestBlock @NotNull [] requestBlocks) {
    for (HttpRequestBlock block : requestBlocks) {
      HttpRequest request = block.getRequest();
      try {
        RestClientRequest clientRequest = HttpRequestPsiConverter.toRestClientRequest(request,
                                                                                      HttpRequestVariableSubstitutor.getDefault(
                                                                                        request.getContainingFile()));
        if (isEquals(requestToFind, clientRequest)) {
          return request;
        }
      }
      catch (HttpRequestValidationException ignored) {
      }
    }
    return null;
  }

  /**
   * Compares method, URL, auth data, query string and body. Headers are compared as sets, so [A,
   * B] equals [B, A], and an empty body equals a null one.
   */
  private static boolean isEquals(@NotNull RestClientRequest requestToFind, @NotNull RestClientRequest clientRequest) {
    if (!Objects.equals(requestToFind.httpMethod, clientRequest.httpMethod)) return false;
    if (!Objects.equals(requestToFind.getURL(), clientRequest.getURL())) return false;
    if (!Objects.equals(requestToFind.authData, clientRequest.authData)) return false;
    if (!new HashSet<>(requestToFind.headers).equals(new HashSet<>(clientRequest.headers))) return false;
    if (!Objects.equals(requestToFind.createQueryString(), clientRequest.createQueryString())) return false;
    if (!Objects.equals(StringUtil.nullize(requestToFind.textToSend), StringUtil.nullize(clientRequest.textToSend))) return false;
    return true;
  }
}
