/*
 * Reads the layout of a PHAR archive in a single pass over the stream, after decompression by
 * myCompression. It skips the PHP stub up to the __HALT_COMPILER(); marker, then parses the
 * little-endian manifest. For each file it records the byte offset, stored length and per-entry
 * compression, and it adds synthetic entries for the stub, the archive metadata and any trailing
 * signature. readContentsFromStream then skips to a recorded offset and unpacks that one entry.
 * All offsets count from the start of the decompressed stream.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.impl.ArchiveHandler;
import com.intellij.util.ArrayUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class PharHandler extends PharHandlerBase {
  private static final String STUB_END = "__HALT_COMPILER();";
  private static final String STUB_NAME = ".phar/stub.php";
  private static final String META_NAME = ".phar/.metadata.bin";
  private static final String SIGN_NAME = ".phar/signature.bin";
  private static final byte[] SIGN_MAGIC = {'G', 'B', 'M', 'B'};

  /**
   * offset is the entry's position in the archive stream, rawLength is its stored size, and format
   * is the decompression chosen from its flags; the inherited length is the unpacked size.
   */
  public static final class PharEntryInfo extends ArchiveHandler.EntryInfo {
    public final long offset;
    public final long rawLength;
    public final PharCompression format;

    private PharEntryInfo(ArchiveHandler.EntryInfo parent, CharSequence shortName, long length, long timestamp, long offset, long rawLength, PharCompression fmt) {
      super(shortName, false, length, timestamp, parent);
      this.offset = offset;
      this.rawLength = rawLength;
      this.format = fmt;
    }
  }

  PharHandler(@NotNull String path, @NotNull PharCompression compression) {
    super(path, compression);
  }

  @Override
  protected @NotNull Map<String, ArchiveHandler.EntryInfo> createEntriesMap() throws IOException {
    HashMap<String, ArchiveHandler.EntryInfo> map = new HashMap<>();
    Path file = getPath();
    // A missing file yields null and therefore an empty entry map, not an exception.
    InputStream pharStream = FileUtilRt.doIOOperation(lastAttempt -> {
      try {
        return Files.newInputStream(file);
      } catch (FileNotFoundException | NoSuchFileException e) {
        return null;
      }
    });
    if (pharStream == null) return Collections.emptyMap();
    try (MyInputStream stream = new MyInputStream(myCompression.wrapStream(pharStream))) {
      long stubLength = readStub(stream);
      long fileStamp = Files.getLastModifiedTime(file).toMillis();
      // The stub is exposed as an uncompressed entry at offset 0 that spans the whole stub.
      processEntry(map, STUB_NAME, (parent, name) -> entry(parent, name, stubLength, fileStamp, 0, stubLength, 0));
      long[] manifest = readManifest(stream);
      // The archive metadata lies at stubLength + manifest[2], and it is listed only when its
      // length is positive.
      if (manifest[3] > 0) {
        processEntry(map, META_NAME, (parent, name) -> entry(parent, name, manifest[3], fileStamp, stubLength + manifest[2], manifest[3], 0));
      }
      // File data starts right after the manifest, and manifest[0] already includes the manifest's
      // own 4-byte length field; for example, a 100-byte stub and a manifest length field of 60
      // give a first offset of 164.
      long offset = stubLength + manifest[0];
      for (int i = 0; i < manifest[1]; i++) {
        long nameLength = stream.readInt();
        // Bounds the name length before allocating the buffer for it.
        if (nameLength <= 0 || nameLength > 4096) throw new IOException("Invalid file name length");
        byte[] bytes = FileUtil.loadBytes(stream, (int)nameLength);
        // Names are decoded with the platform default charset and converted to forward slashes.
        String entryName = FileUtilRt.toSystemIndependentName(new String(bytes, Charset.defaultCharset()));
        long length = stream.readInt();
        long timestamp = stream.readInt();
        long rawLength = stream.readInt();
        stream.forward(4); // CRC32, ignored
        long flags = stream.readInt();
        long metadataLength = stream.readInt();
        stream.forward(metadataLength);

        long entryOffset = offset;
        // Names ending in "/" get a null factory, so no PharEntryInfo is built for them.
        processEntry(map, entryName, entryName.endsWith("/") ? null : (parent, name) -> entry(parent, name, length, timestamp, entryOffset, rawLength, flags));
        // Entries are stored back to back in manifest order, so each entry starts where the
        // previous one's stored bytes end.
        offset += rawLength;
      }
      // The stream sits at the end of the manifest, so this skips all the file data; for example,
      // entries at 164 of 10 and 20 bytes leave offset at 194, and the skip is 30 bytes.
      stream.forward(offset - stubLength - manifest[0]);
      byte[] signBuf = new byte[256];
      int signLength = stream.read(signBuf);
      // A signature is recorded only if more than 20 bytes remain and the last four bytes read
      // equal SIGN_MAGIC; at most 256 trailing bytes are examined.
      if (signLength > 20 && endsWith(signBuf, signLength - SIGN_MAGIC.length, SIGN_MAGIC)) {
        long signOffset = offset;
        processEntry(map, SIGN_NAME, (parent, name) -> entry(parent, name, signLength, fileStamp, signOffset, signLength, 0));
      }
    }
    return map;
  }

  private static PharEntryInfo entry(ArchiveHandler.EntryInfo parent, String name, long length, long timestamp, long offset, long compressed, long flags) {
    return new PharEntryInfo(parent, name, length, timestamp, offset, compressed, PharCompression.fromFlags(flags));
  }

  /**
   * Counts the stub's bytes by scanning one byte at a time for the marker, then adds an optional "
   * ?>" or "\n?>" and a line ending; for example, a marker found after 50 bytes, followed by "
   * ?>\r\n", gives 50 + 18 + 3 + 2 = 73.
   */
  private static long readStub(MyInputStream stream) throws IOException {
    long length = 0;
    boolean matched = true;
    for (; length < 1024 * 1024; length++) {
      if (stream.matches(STUB_END)) {
        length += STUB_END.length();
        break;
      }
      else if (stream.skip(1) != 1) {
        matched = false;
        break;
      }
    }
    if (!matched) throw new IOException("Stub end marker missing");
    if (stream.matches(" ?>") || stream.matches("\n?>")) {
      length += 3;
    }
    if (stream.matches("\r\n")) {
      length += 2;
    } else if (stream.matches("\n")) {
      length += 1;
    }
    return length;
  }

  /**
   * Returns the manifest length plus its 4-byte length field, the file count, the metadata offset
   * from the manifest start, and the metadata length, leaving the stream at the first file record.
   */
  private static long[] readManifest(MyInputStream stream) throws IOException {
    long manifestLength = stream.readInt();
    if (manifestLength < 18 || manifestLength > 1024 * 1024) {
      throw new IOException("Invalid manifest size");
    }
    long numFiles = stream.readInt();
    stream.forward(2); // API version
    stream.forward(4); // Global flags
    long aliasLength = stream.readInt();
    stream.forward(aliasLength);
    long metadataLength = stream.readInt();
    // The fixed fields are the length (4), the count (4), the API version (2), the flags (4), the
    // alias length (4), then the alias and the metadata length (4); with an empty alias the
    // metadata starts 22 bytes in.
    long metadataOffset = 4 + 4 + 2 + 4 + 4 + aliasLength + 4;
    stream.forward(metadataLength);
    // The manifest must hold at least the fixed fields, 24 bytes per file record, the alias and
    // the metadata.
    if (manifestLength < 4 + 4 + 2 + 4 + 4 + numFiles * (4 + 4 + 4 + 4 + 4 + 4) + aliasLength + metadataLength) {
      throw new IOException("Invalid manifest size");
    }
    return new long[]{manifestLength + 4, numFiles, metadataOffset, metadataLength};
  }

  /**
   * An offset outside the buffer, for example from a short read, returns false instead of indexing
   * out of bounds.
   */
  private static boolean endsWith(byte[] bytes, int offset, byte[] magic) {
    if (offset < 0 || offset + magic.length > bytes.length) return false;
    for (int i = 0; i < magic.length; i++) {
      if (bytes[offset + i] != magic[i]) return false;
    }
    return true;
  }

  @Override
  protected byte @NotNull [] readContentsFromStream(@NotNull String relativePath, @NotNull InputStream inputStream) throws IOException {
    ArchiveHandler.EntryInfo info = getEntryInfo(relativePath);
    if (info instanceof PharEntryInfo) {
      try (BufferedInputStream stream = new BufferedInputStream(inputStream)) {
        long offset = ((PharEntryInfo)info).offset;
        // A short skip or a short read returns an empty array instead of partial data.
        if (stream.skip(offset) != offset) return ArrayUtil.EMPTY_BYTE_ARRAY;
        long length = ((PharEntryInfo)info).rawLength;
        byte[] buf = FileUtil.loadBytes(stream, (int)length);
        if (buf.length != length) return ArrayUtil.EMPTY_BYTE_ARRAY;
        // Unpacks the stored bytes to the entry's recorded unpacked length.
        return ((PharEntryInfo)info).format.unpack(buf, info.length);
      }
    }

    // Entries without a PharEntryInfo, such as directories, have no contents.
    return ArrayUtil.EMPTY_BYTE_ARRAY;
  }

  private static class MyInputStream extends BufferedInputStream {
    MyInputStream(InputStream stream) {
      super(stream);
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a long; the bytes 0x10 0x00 0x00 0x00 give
     * 16.
     */
    public long readInt() throws IOException {
      long b0 = read(), b1 = read(), b2 = read(), b3 = read();
      if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1) throw new IOException("Premature end of file");
      return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    /**
     * Loops because skip may move fewer bytes than asked, and treats zero progress as end of file.
     */
    public void forward(long len) throws IOException {
      while (len > 0) {
        long n = super.skip(len);
        if (n <= 0) throw new IOException("Premature end of file");
        len -= n;
      }
    }

    /**
     * mark and reset ensure a failed match consumes nothing, while a successful match consumes the
     * whole sequence; each byte is compared with a char code.
     */
    public boolean matches(String sequence) throws IOException {
      mark(sequence.length());
      for (int i = 0; i < sequence.length(); i += 1) {
        if (read() != sequence.charAt(i)) {
          reset();
          return false;
        }
      }
      return true;
    }
  }
}
