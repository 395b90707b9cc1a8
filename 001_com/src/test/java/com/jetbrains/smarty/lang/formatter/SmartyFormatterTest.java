/*
 * Runs the IDE's "format" command on a template and compares the whole rewritten file with the
 * expected text.
 */
package com.jetbrains.smarty.lang.formatter;

import com.intellij.idea.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SmartyFormatterTest {
  @Test
  void blockTagBodiesAreIndentedElseAtTheTagAndMarkupKeepsItsShape(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("a.tpl"), "<div>\n  {foreach $items as $i}\n<ul>\n  <li>{$i}</li>\n</ul>\n{if $i}\nyes\n  {else}\nno\n{/if}\n      {/foreach}\n</div>\n");
    assertEquals(0, Main.INSTANCE.run(List.of("format", file.toString())));
    // The foreach tag stays at column 2 and its body moves to 6; the if body goes to 10; "{else}"
    // lines up with its if; "{/foreach}" returns to 2.
    assertEquals("<div>\n  {foreach $items as $i}\n      <ul>\n        <li>{$i}</li>\n      </ul>\n      {if $i}\n          yes\n      {else}\n          no\n      {/if}\n  {/foreach}\n</div>\n",
                 Files.readString(file));
  }
}
