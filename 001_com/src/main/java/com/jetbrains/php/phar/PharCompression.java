package com.jetbrains.php.phar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * How a phar archive, or one of its entries, is compressed: not at all, with zlib or with bzip2.
 * A whole archive is a .gz or .bz2 file; an entry's flags say how its bytes were compressed (zlib
 * entries hold raw deflate data).
 */
public enum PharCompression {
  NONE, GZ, BZ2;

  /**
   * Entry flag bits. GZ is tested first, so an entry with both bits set is read as zlib.
   */
  private static final long ENTRY_COMPRESSED_GZ = 0x1000;
  private static final long ENTRY_COMPRESSED_BZ2 = 0x2000;

  @NotNull
  public static PharCompression fromFlags(long flags) {
    if ((flags & ENTRY_COMPRESSED_GZ) != 0) return GZ;
    if ((flags & ENTRY_COMPRESSED_BZ2) != 0) return BZ2;
    return NONE;
  }

  /**
   * The archive's content, read through the decompressor of a whole compressed archive.
   */
  @NotNull
  public InputStream wrapStream(@NotNull InputStream stream) throws IOException {
    return switch (this) {
      case NONE -> stream;
      case GZ -> new GZIPInputStream(stream);
      case BZ2 -> new BZip2CompressorInputStream(stream);
    };
  }

  /**
   * The content of an entry from its stored bytes; length is its uncompressed size.
   */
  public byte @NotNull [] unpack(byte @NotNull [] packed, long length) throws IOException {
    switch (this) {
      case NONE:
        return packed;
      case GZ:
        // nowrap is true: entries hold raw deflate data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
          inflater.setInput(packed);
          // The buffer is sized to the declared uncompressed size; the loop stops once it is full.
          byte[] result = new byte[(int)length];
          int read = 0;
          while (read < result.length && !inflater.finished()) {
            int n = inflater.inflate(result, read, result.length - read);
            // All of packed is given at once, so zero progress with input wanted means the data is
            // cut short; breaking here stops an endless loop.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            read += n;
          }
          // Short output is reported as corruption rather than returned.
          if (read != result.length) throw new IOException("Corrupted zlib entry: " + read + " of " + length + " bytes");
          return result;
        }
        catch (DataFormatException e) {
          throw new IOException("Corrupted zlib entry", e);
        }
        finally {
          // Frees the inflater's native memory on every path.
          inflater.end();
        }
      // Covers BZ2.
      default:
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(packed))) {
          // length only sets the starting capacity; the result has as many bytes as bzip2 yields.
          ByteArrayOutputStream out = new ByteArrayOutputStream((int)length);
          in.transferTo(out);
          return out.toByteArray();
        }
    }
  }
}
