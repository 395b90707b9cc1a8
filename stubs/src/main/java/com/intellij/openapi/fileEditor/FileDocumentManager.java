// Stand-in for the platform's FileDocumentManager: the documents of local files, read on first request;
// saving writes the text of each changed document back to its file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
  private final Map<Document, Long> savedStamps = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    // Every file is read as text, and a failed read throws UncheckedIOException; the platform
    // instead gives null for files it cannot show as text, such as binary ones.
    return documents.computeIfAbsent(file, f -> {
      try {
        Document document = new DocumentImpl(new String(f.contentsToByteArray(), f.getCharset()));
        savedStamps.put(document, document.getModificationStamp());
        return document;
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  /** The file the document was read from, or null for a document of no file. */
  public VirtualFile getFile(Document document) {
    for (Map.Entry<VirtualFile, Document> entry : documents.entrySet()) {
      if (entry.getValue() == document) return entry.getKey();
    }
    return null;
  }

  /** Whether the file's document (if it was read) has changes not yet saved. */
  public boolean isFileModified(VirtualFile file) {
    Document document = file == null ? null : documents.get(file);
    return document != null && isDocumentUnsaved(document);
  }

  public boolean isDocumentUnsaved(Document document) {
    Long saved = savedStamps.get(document);
    return saved != null && saved != document.getModificationStamp();
  }

  public void saveAllDocuments() {
    documents.forEach(this::save);
  }

  /** Writes the document back to its file when it changed since it was read or saved. */
  public void saveDocument(Document document) {
    VirtualFile file = getFile(document);
    if (file != null) save(file, document);
  }

  private void save(VirtualFile file, Document document) {
    if (!isDocumentUnsaved(document)) return;
    try {
      Files.writeString(Path.of(file.getPath()), document.getText(), file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8);
      savedStamps.put(document, document.getModificationStamp());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
