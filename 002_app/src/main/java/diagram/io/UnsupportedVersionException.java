package diagram.io;

import java.io.IOException;

/**
 * Stored state written in a version that cannot be read.
 */
public class UnsupportedVersionException extends IOException {
}
