/*
 * Drives Composer's log console end to end. It opens the Show Log console, runs composer install,
 * and reports a settings summary into it. It then reads the console document as a file of the
 * Composer log language. The checks cover two parsed messages, one fold over the successful
 * command's output, and two line markers. waitForSummaries polls the console text before the
 * document is read, so the parse sees both entries.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.folding.LanguageFolding;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;
import com.jetbrains.php.composer.actions.ComposerInstallActionTest;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerLogTest {
  @Test
  void composerRunInTheLogParsesFoldsAndGetsRerunAndSettingsMarkers(@TempDir Path folder) throws Exception {
    assumeTrue(PhpScriptRunConfigurationTest.onPath("composer"), "composer is not installed");
    Path composerJson = Files.writeString(folder.resolve("composer.json"), "{\"name\": \"acme/app\", \"require\": {}}");
    Project project = ComposerInstallActionTest.openTrustedProject(folder);
    // the Show Log action's console: its document is read in the log's language
    SwingUtilities.invokeAndWait(() -> ComposerLogService.getInstance(project).getConsoleView().show(null));
    // The console is taken as the first child of the selected run content's component; the cast
    // fails if that layout differs.
    ConsoleViewImpl console = (ConsoleViewImpl)RunContentManager.getInstance(project).getSelectedContent().getComponent().getComponent(0);
    ComposerInstallAction.createExecutor(project, LocalFileSystem.getInstance().findFileByPath(composerJson.toString()), null).execute();
    // The install entry is awaited before the report is sent, so the two messages appear in that
    // order and the first is install.
    waitForSummaries(console, 1);
    ComposerLogService.getInstance(project).report("Composer is set up", ComposerLogMessageBuilder.Settings.COMPOSER);
    waitForSummaries(console, 2);
    Document document = console.getEditor().getDocument();
    ComposerLogPsiFile log = (ComposerLogPsiFile)PsiDocumentManager.getInstance(project).getPsiFile(document);
    // The commit makes the PSI file match the console text written so far, before its messages are
    // read.
    PsiDocumentManager.getInstance(project).commitDocument(document);

    List<ComposerLogMessage> messages = new ArrayList<>(log.getMessages());
    // The log's text is printed if the count is wrong.
    assertEquals(2, messages.size(), log.getText());
    assertTrue(messages.get(0).getComposerLogCommand().getText().contains("install"), log.getText());
    assertTrue(messages.get(0).isSuccessful());
    // the output of a successful command is folded
    FoldingBuilder folding = LanguageFolding.INSTANCE.forLanguage(ComposerLogLanguage.INSTANCE);
    // The log language's folding builder must give exactly one region, lying over the first
    // message's output.
    FoldingDescriptor[] regions = folding.buildFoldRegions(log.getNode(), document);
    assertEquals(1, regions.length);
    assertEquals(messages.get(0).getComposerLogOutput().getTextRange(), regions[0].getRange());
    assertTrue(folding.isCollapsedByDefault(regions[0].getElement()));
    // the command reruns from its gutter, the reported summary opens Composer's settings
    List<LineMarkerInfo<?>> markers = new ArrayList<>();
    // Every PSI element of the log, in pre-order, is given to each marker provider.
    List<PsiElement> elements = SyntaxTraverser.psiTraverser(log).preOrderDfsTraversal().toList();
    for (LineMarkerProvider provider : new LanguageExtension<LineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider")
      .allForLanguage(ComposerLogLanguage.INSTANCE)) {
      // Both the per-element path and the slow path are used, so markers from either are
      // collected. getLineMarkerInfo runs twice for an element that has a marker: once as the
      // check and once for the value added.
      elements.forEach(element -> { if (provider.getLineMarkerInfo(element) != null) markers.add(provider.getLineMarkerInfo(element)); });
      provider.collectSlowLineMarkers(elements, markers);
    }
    // Tooltips are sorted so the order in which providers run does not matter.
    assertEquals(List.of("Run command", "Show affected settings"), markers.stream().map(LineMarkerInfo::getLineMarkerTooltip).sorted().toList());
  }

  private static void waitForSummaries(ConsoleViewImpl console, int count) throws InterruptedException {
    // Splitting with limit -1 yields one piece more than the number of marker characters. For
    // example, with count 1, no marker gives 1 piece, so the loop sleeps; one marker gives 2
    // pieces, so it stops. The loop gives up silently after about 60 s.
    for (int i = 0; i < 600 && console.getText().split("[\u2060\u2061]", -1).length <= count; i++) Thread.sleep(100);
  }
}
