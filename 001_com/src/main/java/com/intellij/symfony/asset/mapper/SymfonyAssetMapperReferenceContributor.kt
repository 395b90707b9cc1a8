/*
 * Hooks the Asset Mapper import map into JavaScript module resolution: it applies only when
 * isSymfonyAssetMapperUsed holds, resolves a module name through resolveModule to its PSI file,
 * and offers every import map entry as a completion.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReferenceContributor
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult

class SymfonyAssetMapperReferenceContributor : JSResolvableModuleReferenceContributor() {

    override fun resolveElement(host: PsiElement, moduleName: String): Array<ResolveResult> {
        return resolveModule(host, moduleName)?.let {
            JSResolveResult.toResolveResults(listOf(host.manager.findFile(it)))
        } ?: ResolveResult.EMPTY_ARRAY
    }

    override fun isApplicable(host: PsiElement): Boolean {
        return isSymfonyAssetMapperUsed(host)
    }

    override fun getDefaultWeight(): Int {
        return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight()
    }

    override fun getLookupElements(unquotedEscapedText: String, host: PsiElement): List<LookupElementBuilder> {
        val manager = SymfonyAssetMapperManager.getInstance(host.project)
        // Each module name is shown with its version option as type text, or with an empty string
        // when version is missing or not a string literal.
        return manager.getModules().map { (key, value) ->
            LookupElementBuilder.create(key).withTypeText(value["version"] as? String ?: "", true)
        }
    }

}
