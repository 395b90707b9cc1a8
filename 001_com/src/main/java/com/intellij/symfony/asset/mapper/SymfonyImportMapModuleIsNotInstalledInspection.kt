/*
 * Inspection that flags string import and require specifiers naming modules that Symfony
 * AssetMapper has not installed. The visitor runs only where isSymfonyAssetMapperUsed holds, and
 * unquotes each specifier. It then asks getQuickFix, which checks the import map first and the
 * vendor directory second. The first failed check picks a fix that runs the matching importmap
 * console command and refreshes the affected file afterwards. A null fix means the module counts
 * as installed, so no problem is registered.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.modules.JSModuleVisitor
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.components.service
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiReference
import com.intellij.symfony.SymfonyBundle

class SymfonyImportMapModuleIsNotInstalledInspection: JSInspection() {

    override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
        return object : JSModuleVisitor() {
            /**
             * Files where AssetMapper is not in use get no warnings from this visitor.
             */
            override fun isAvailable(element: PsiElement): Boolean {
                return isSymfonyAssetMapperUsed(element)
            }

            override fun processImport(
                literalElement: PsiElement,
                quotedLiteralValue: String,
                references: Array<out PsiReference>,
                importResolver: ImportResolver,
                pointerBuilder: ModulePointerBuilder,
            ) {
                // The quoted value 'lodash' becomes lodash, which is compared with the import map
                // keys.
                val moduleName: String = StringUtil.unquoteString(quotedLiteralValue)
                val quickFix = getQuickFix(moduleName, literalElement)
                if (quickFix != null) {
                    val message = SymfonyBundle.message("symfony.asset.mapper.module.is.not.installed", moduleName)
                    holder.registerProblem(literalElement, message, quickFix)
                }
            }

            override fun processRequire(
                element: JSCallExpression,
                argument: JSLiteralExpression,
                importResolver: ImportResolver,
                pointerBuilder: ModulePointerBuilder,
            ) {
                // Numeric or other non-string literals name no module, so they are skipped.
                if (!argument.isStringLiteral) {
                    return
                }

                // argument.text still includes the quotes, so it is unquoted the same way as
                // import specifiers.
                val module = StringUtil.unquoteString(argument.text)

                val quickFix = getQuickFix(module, argument)
                if (quickFix != null) {
                    val message = SymfonyBundle.message("symfony.asset.mapper.module.is.not.installed", module)
                    holder.registerProblem(argument, message, quickFix)
                }
            }
        }
    }

    private fun getQuickFix(moduleName: String, element: PsiElement): PsiUpdateModCommandQuickFix? {
        // The order matters: a module absent from the import map is offered importmap:require
        // <name>. Only a module already in the map is checked in the vendor directory and offered
        // importmap:install.
        if (!isModuleInstalledInImportMap(moduleName, element)) {
            return SymfonyImportModuleQuickFix(
                moduleName,
                SymfonyBundle.message("symfony.asset.mapper.run.import.map.require", moduleName),
                mutableListOf("importmap:require", moduleName)
            ) {
                val manager = SymfonyAssetMapperManager.getInstance(element.project)
                // Runs after a successful command; the import map is refreshed synchronously and
                // recursively so newly required entries become visible.
                manager.importMap?.refresh(false, true)
            }
        }

        if (!isModuleInstalledInVendorDir(moduleName, element)) {
            return  SymfonyImportModuleQuickFix(
                moduleName,
                SymfonyBundle.message("symfony.asset.mapper.run.import.map.install"),
                mutableListOf("importmap:install")
            ) {
                val manager = SymfonyAssetMapperManager.getInstance(element.project)
                // After importmap:install, the assets directory is refreshed synchronously and
                // recursively to pick up the downloaded files.
                manager.assetsDir?.refresh(false, true)
            }
        }

        // Both checks passed, so no problem is reported for this module.
        return null
    }

    private fun isModuleInstalledInImportMap(moduleName: String, literalElement: PsiElement): Boolean {
        // Module names are the keys of the import map entries.
        val modulesNames = literalElement.project.service<SymfonyAssetMapperManager>().getModules().map { it.key }
        return modulesNames.contains(moduleName)
    }

    private fun isModuleInstalledInVendorDir(moduleName: String, literalElement: PsiElement): Boolean {
        val vendorDir = literalElement.project.service<SymfonyAssetMapperManager>().assetsVendorDir
        // A missing or deleted vendor directory counts as not installed, which leads to the
        // importmap:install fix.
        if (vendorDir == null || !vendorDir.exists()) {
            return false
        }
        return isModuleResolved(literalElement.project, moduleName)
    }
}
