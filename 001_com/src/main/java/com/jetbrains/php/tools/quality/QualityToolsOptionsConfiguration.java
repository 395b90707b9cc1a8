package com.jetbrains.php.tools.quality;

/**
 * Holds one transferred flag, false until set, reachable as a public field or through its
 * accessors.
 */
public class QualityToolsOptionsConfiguration {
    public boolean transferred = false;

    public boolean isTransferred() {
        return transferred;
    }
    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }
}
