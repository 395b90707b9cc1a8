package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpExtractMembersToClassTest {
  @Test
  void methodAndFieldGoToTheNewClassAndTheOldMethodDelegates(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("Order.php"), "<?php\nclass Order\n{\n    public $items = [];\n\n    public function count()\n    {\n        return count($this->items);\n    }\n}\n");
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpFile psi = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    PhpClass order = PhpPsiUtil.findClass(psi, aClass -> true);
    List<PhpMemberInfo> members = List.of(new PhpMemberInfo(order.findOwnFieldByName("items", false)), new PhpMemberInfo(order.findOwnMethodByName("count")));
    new PhpExtractMembersToClassProcessor(project, order, members, "Items", "",
                                          PhpFileCreationInfo.generateConfiguration(project, folder.toString(), "Items.php"), false).run();
    String orderText = PsiDocumentManager.getInstance(project).getDocument(psi).getText();
    PhpFile items = (PhpFile)PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(folder.resolve("Items.php").toString()));
    String itemsText = PsiDocumentManager.getInstance(project).getDocument(items).getText();
    assertTrue(itemsText.contains("class Items") && itemsText.contains("$items = []") && itemsText.contains("return count($this->items);"), itemsText);
    assertTrue(orderText.contains("return $this->items->count();") && !orderText.contains("$items = []"), orderText);
  }
}
