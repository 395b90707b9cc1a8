/*
 * Holds one shared executor service, created once at class initialization. A name is built from a
 * character array by XOR with a key that cycles through seven values. AppExecutorUtil then creates
 * a bounded pool from that name with a limit of 1, so tasks submitted to it run one at a time.
 */
package com.intellij.ide.remote;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

final class BoundedExecutorHolder
{
    @NotNull
    static final ExecutorService executor;
    
    static {
        final long seed = 10283151530566L;
        // Decodes the executor name with a position-dependent XOR key
        final char[] value = "".toCharArray();
        int i = 0;
        do {
            int key;
            // The key repeats every seven positions, and each character is XORed with 102 combined
            // with its position's key.
            switch (i % 7) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 81;
                    break;
                case 4:
                    key = 123;
                    break;
                case 5:
                    key = 57;
                    break;
                default:
                    key = 127;
                    break;
            }
            value[i] ^= (char) (102 ^ key);
            ++i;
        } while (i < value.length);
        final String intern = new String(value).intern();
        // A bound of 1 serializes every task given to this executor.
        executor = AppExecutorUtil.createBoundedApplicationPoolExecutor(intern, 1);
    }
}
