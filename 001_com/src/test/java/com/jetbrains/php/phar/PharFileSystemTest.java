/*
 * Checks the phar virtual file system against a real archive, and the rule that finds where an
 * archive's name ends in a path. The first test has the php command build tools.phar with two
 * entries and then starts the application. It then resolves the archive by URL through
 * VirtualFileManager and by path through PharFileSystem, and it is skipped when php is not on the
 * PATH. The second test does string arithmetic on PharHandlers and needs no application.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PharFileSystemTest {
  @Test
  void archiveEntriesAreListedAndReadThroughThePharFileSystem(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("php"), "php is not installed");
    Path phar = folder.resolve("tools.phar");
    // PHP refuses to write Phar archives unless phar.readonly is 0, and the script receives the
    // archive path as $argv[1].
    Process php = new ProcessBuilder("php", "-d", "phar.readonly=0", "-r",
                                     "$p = new Phar($argv[1]); $p['src/a.php'] = '<?php echo 1;'; $p['README'] = 'read me';",
                                     phar.toString()).inheritIO().start();
    // A nonzero exit means the archive was not written, so the test stops before the IDE looks at
    // it.
    assertEquals(0, php.waitFor());
    PluginTestUtil.startApplication();

    // The URL is the phar prefix, then the local archive path, then a trailing slash, which
    // together name the archive's root folder.
    VirtualFile root = VirtualFileManager.getInstance().findFileByUrl(PharFileSystem.PHAR_PREFIX + phar + "/");
    assertNotNull(root);
    assertEquals(PharFileSystem.getInstance(), root.getFileSystem());
    String[] names = Arrays.stream(root.getChildren()).map(VirtualFile::getName).sorted().toArray(String[]::new);
    // ".phar" holds the stub PHP wrote into the archive
    assertArrayEquals(new String[]{".phar", "README", "src"}, names);
    VirtualFile entry = PharFileSystem.getInstance().findFileByPath(phar + "/src/a.php");
    assertEquals("<?php echo 1;", new String(entry.contentsToByteArray(), StandardCharsets.UTF_8));
    // An entry that is not in the archive gives null rather than an exception.
    assertNull(PharFileSystem.getInstance().findFileByPath(phar + "/src/b.php"));
  }

  @Test
  void archiveNameEndsAfterItsPharSuffixes() {
    // The end index is the length of the name up to and including its phar suffixes, e.g. 10 for
    // a/lib.phar, so what follows (/x.php) is the path inside the archive. A compressed suffix
    // such as .tar.gz counts as part of the name, while .pharx gives -1.
    assertEquals("a/lib.phar".length(), PharHandlers.fileNameEndIndex("a/lib.phar/x.php"));
    assertEquals("a/lib.phar.tar.gz".length(), PharHandlers.fileNameEndIndex("a/lib.phar.tar.gz/x.php"));
    assertEquals(-1, PharHandlers.fileNameEndIndex("a/lib.pharx/x.php"));
  }
}
