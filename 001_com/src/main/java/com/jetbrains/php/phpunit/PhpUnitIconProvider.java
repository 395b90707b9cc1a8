/*
 * Chooses icons for PHP and XML files. PHP test files get an icon by the kind of test class they
 * hold, and PHPUnit XML configuration files get a configuration icon. Returning null leaves the
 * icon to other providers.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public final class PhpUnitIconProvider extends IconProvider {
  @Override
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PhpFile) {
      VirtualFile file = ((PhpFile)element).getVirtualFile();
      // The cheap file-name check runs before the PSI is searched for classes that extend the root
      // test class.
      if (file != null && PhpUnitUtil.isPhpUnitTestFileName(file.getNameWithoutExtension())) {
        Collection<PhpClass> testClassesCandidates = PhpPsiUtil.findClasses((PhpFile)element, candidate -> PhpUnitUtil.extendsRootTestClass(candidate));
        // The first non-abstract candidate decides between the final and the regular test icon. A
        // file with only abstract candidates gets the abstract icon, and one with no candidates
        // gets none.
        PhpClass testClass = ContainerUtil.find(testClassesCandidates, candidate -> !candidate.isAbstract());
        if (testClass != null) {
          return testClass.isFinal() ? PhpIcons.FINAL_TEST_CLASS : PhpIcons.PHP_TEST_CLASS;
        }
        else if (!testClassesCandidates.isEmpty()) {
          return PhpIcons.ABSTRACT_TEST_CLASS;
        }
      }
    }
    else if (element instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)element;
      VirtualFile virtualFile = xmlFile.getVirtualFile();
      // The name filter runs before the content check, which inspects the XML itself.
      if (virtualFile != null && isPhpUnitConfigurationFileName(virtualFile.getName()) && PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)) {
        return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
      }
    }
    return null;
  }

  private static boolean isPhpUnitConfigurationFileName(@NotNull String fileName) {
    // The first two names match in any case, such as PHPUNIT.XML. The fallback is case-sensitive,
    // so phpunit-ci.xml matches but PHPUnit-ci.xml does not.
    return (fileName.equalsIgnoreCase("phpunit.xml")) ||
           (fileName.equalsIgnoreCase("phpunit.xml.dist")) ||
           (fileName.contains("phpunit") && fileName.contains("xml"));
  }
}
