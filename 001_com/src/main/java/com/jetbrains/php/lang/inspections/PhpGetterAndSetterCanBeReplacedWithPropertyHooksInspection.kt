package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.FileModificationService
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedSetIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicSetIntention
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpGetterAndSetterCanBeReplacedWithPropertyHooksInspection : PhpInspection() {
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? = PhpLanguageLevel.PHP840

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpField(field: Field) {
        checkField(field)
      }

      override fun visitPhpParameter(parameter: Parameter) {
        if (parameter !is Field) return
        checkField(parameter)
      }

      private fun checkField(field: Field) {
        if (field.isReadonly || field.isConstant || field.modifier.isStatic || field.isAbstract) return
        val getHook = field.getHook
        val setHook = field.setHook
        if (getHook != null && setHook != null) {
          return
        }

        val generator = PhpAccessorsGenerator(field)
        val getters = generator.findGetters()
        val setters = generator.findSetters()
        if (getters.size > 1 || setters.size > 1) {
          return
        }

        val getter = getters.firstOrNull()
        val setter = setters.firstOrNull()
        if (getter == null && setter == null) return
        // An existing hook is only completed by the opposite accessor: a get hook needs a setter
        // to convert, and a set hook needs a getter.
        if (getHook != null && setter == null || setHook != null && getter == null) {
          return
        }
        val parameters = getter?.parameters
        if (!parameters.isNullOrEmpty()) {
          return
        }
        val param = setter?.parameters?.firstOrNull()
        // A set hook takes at most one parameter, so setters with more are skipped; a default
        // value on that parameter has no hook equivalent either.
        if ((setter?.parameters?.size ?: 0) > 1) {
          return
        }
        if (param?.getDefaultValue() != null) {
          return
        }
        val parameterTypeCompat = if (param == null) {
          true
        }
        else {
          PhpAnnotatorVisitor.areParameterHookTypeAndFieldTypeCompatible(field.declaredType, param.declaredType, field.project)
        }
        if (!parameterTypeCompat) return
        val hasDefaultBodies = getterAndSetterHaveDefaultBodies(getter, setter, field.name)
        // Stays true until a reference is found inside the getter or setter; if it is still true,
        // the bodies never touch the backing field.
        var isPotentiallyVirtualProperty = Ref<Boolean>(true)
        // if field has modifier private and is not referenced from on other methods, we can replace getter and setter with hooks
        if (hasDefaultBodies || field.modifier.isPrivate && !setterHasReturnStatement(setter)
            && isReferencedOnlyFromGetterAndSetter(field, getter, setter, isPotentiallyVirtualProperty)
            && (!isPotentiallyVirtualProperty.get() || field.defaultValue == null)) {
          var message: String? = null
          var qfText: String? = null
          if (getter != null && getHook == null && setter != null && setHook == null) {
            message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Getter and setter", "get and set hooks")
            qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "getter and setter", "get and set hooks")
          }
          else if (getter != null && getHook == null) {
            message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Getter", "get hook")
            qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "getter", "get hook")
          }
          else {
            message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Setter", "set hook")
            qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "setter", "set hook")
          }
          if (field.nameIdentifier == null) return
          holder.registerProblem(field.nameIdentifier!!, message, PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(field, qfText))
        }
      }
    }
  }

  private fun setterHasReturnStatement(setter: Method?): Boolean {
    if (setter == null) return false
    val hasReturn = Ref(false)
    PhpControlFlowUtil.processFlow(
      setter.controlFlow,
      PhpSetterHasReturnStatementProcessor(hasReturn)
    )
    return hasReturn.get()
  }

  private fun isReferencedOnlyFromGetterAndSetter(field: Field, getter: Method?, setter: Method?, isPotentiallyFutureVirtualProperty: Ref<Boolean>): Boolean {
    val clazz = field.containingClass ?: return true
    val searchParameters = ReferencesSearch.SearchParameters(field, LocalSearchScope(clazz), true)
    val referencedOnlyFromGetterAndSetter = Ref<Boolean>(true)
    ReferencesSearch.search(searchParameters).asIterable().forEach {
      // The search stops at the nearest class, so a reference inside a closure or nested class
      // body is attributed to the enclosing method, if any.
      val containingMethod = PhpPsiUtil.getParentByCondition(it.element, false, Method.INSTANCEOF, PhpClass.INSTANCEOF) as Method?
      if (containingMethod != null &&
          (containingMethod == getter || containingMethod == setter || containingMethod is PhpPropertyHook)
        ) {
        if (containingMethod == getter || containingMethod == setter) {
          // A reference from the accessor itself means the resulting hooks will use the backing
          // value, so the property cannot end up virtual.
          isPotentiallyFutureVirtualProperty.set(false)
        }
      }
      else {
        referencedOnlyFromGetterAndSetter.set(false)
      }
    }
    return referencedOnlyFromGetterAndSetter.get()
  }

  private fun getterAndSetterHaveDefaultBodies(
    getter: Method?,
    setter: Method?,
    fieldName: String,
  ): Boolean {
    return methodHasDefaultBody(getter, fieldName) { (this as? PhpReturn)?.argument as? FieldReference } &&
           methodHasDefaultBody(setter, fieldName) { PhpPsiUtil.getChildOfClass(this, AssignmentExpression::class.java)?.variable as? FieldReference }
  }

  private fun methodHasDefaultBody(method: Method?, fieldName: String, getFieldReference: PsiElement.() -> FieldReference?): Boolean {
    if (method == null) return true
    val groupStatement = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF) as GroupStatement? ?: return false
    // A default body is exactly one statement: `return $this->name;` for a getter, or an
    // assignment to `$this->name` for a setter; an absent method counts as default.
    if (groupStatement.statements.size != 1) return false
    val reference = groupStatement.statements.firstOrNull()?.getFieldReference() ?: return false
    val classRef = reference.classReference as? Variable ?: return false
    return classRef.name == "this" && reference.name == fieldName
  }

  class PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(
    element: PsiElement,
    private val text: @NlsSafe String,
  ) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
    override fun getText(): String {
      return text
    }

    override fun getFamilyName(): String {
      return text
    }

    override fun startInWriteAction(): Boolean {
      return false
    }

    override fun invoke(project: Project, psiFile: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
      if (startElement !is Field) return
      if (!FileModificationService.getInstance().prepareFileForWrite(psiFile)) {
        return
      }
      val generator = PhpAccessorsGenerator(startElement)
      val getter = generator.findGetters().firstOrNull()
      val setter = generator.findSetters().firstOrNull()
      // Collected before any edits, because the write action below may rewrite the parent
      // declarations that this reads.
      val abstractHookTypes = abstractPropertyHooksFromParent(startElement)
      // Parent abstract methods are turned into abstract hooks before the accessors are deleted,
      // since processSuperMethods resolves through the methods still present here.
      WriteAction.run<RuntimeException> {
        if (getter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, getter, PhpPropertyHook.PhpPropertyHookType.GET)
        }
        if (setter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, setter, PhpPropertyHook.PhpPropertyHookType.SET)
        }
      }
      addPropertyHooks(startElement, getter, setter, abstractHookTypes)
    }

    private fun replaceGetterUsagesWithFieldRead(fieldName: String, getter: Method?, usages: List<PsiReference>) {
      if (getter == null) return
      usages.forEach {
        if (it.element is MethodReference) {
          val newReference = PhpPsiElementFactory.createFieldReference(
            getter.project,
            ((it.element as MethodReference).classReference ?: return@forEach).text.trim('$'),
            fieldName, true
          )
          it.element.replace(newReference)
        }
      }
    }

    private fun replaceSetterUsagesWithFieldWrite(fieldName: String, setter: Method?, usages: List<PsiReference>) {
      if (setter == null) return
      usages.forEach {
        if (it.element is MethodReference) {
          val newReference = PhpPsiElementFactory.createFieldReference(
            setter.project,
            ((it.element as MethodReference).classReference ?: return@forEach).text.trim('$'),
            fieldName, true
          )
          val parameter = PhpPsiUtil.getChildOfClass(it.element, ParameterList::class.java)?.getParameter(0)
          if (parameter == null) return@forEach
          val element =
            PhpPsiElementFactory.createPhpPsiFromText(setter.project, AssignmentExpression::class.java, newReference.text + " = " + parameter.text)
          it.element.replace(element)
        }
      }
    }


    private fun abstractPropertyHooksFromParent(field: Field): Set<PhpPropertyHook.PhpPropertyHookType> {
      val abstractHookTypes = mutableSetOf<PhpPropertyHook.PhpPropertyHookType>()

      PhpClassHierarchyUtils.processSuperFields(field) { superField, _, _ ->
        val propertyHooksList = (superField as Field).propertyHooksList
        abstractHookTypes.addAll(propertyHooksList.filter { it.isAbstract }.map { it.hookType })
        true
      }
      return abstractHookTypes
    }

    private fun replaceParentAbstractMethodsWithAbstractHook(
      field: Field,
      method: Method,
      hookType: PhpPropertyHook.PhpPropertyHookType,
    ) {
      // Only abstract parent methods are converted; concrete overridden methods are left in place.
      PhpClassHierarchyUtils.processSuperMethods(method) { superMember, subClass, baseClass ->
        val superMethod = superMember as Method
        if (!superMethod.isAbstract) {
          return@processSuperMethods true
        }
        superMethod.docComment?.delete()
        val superField = baseClass.findOwnFieldByName(field.name, false)
        if (superField != null) {
          var hookContainer = FieldImpl.getPropertyHooksContainer(superField)
          if (hookContainer != null) {
            val hooks = superField.propertyHooksList
            val hookTypes = hooks.map { it.hookType }
            // The parent field already declares this hook, so neither the hook nor the abstract
            // method is touched.
            if (hookType in hookTypes) {
              return@processSuperMethods true
            }
            val hook = PhpPsiElementFactory.createPropertyHook(field.project, field.name, hookType.keyWord + ";")
            hookContainer.addAfter(hook, hookContainer.firstChild)
          }
          else {
            hookContainer = PhpPsiElementFactory.createPropertyHooks(field.project, hookType.keyWord + ";")
            // The new hooks block is appended to the field, and the field's trailing semicolon is
            // removed because a hooked property ends with its closing brace.
            superField.addAfter(hookContainer, superField.lastChild)
            val nextSiblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(superField, true)
            if (nextSiblingIgnoreWhitespace != null) {
              if (PhpPsiUtil.isOfType(nextSiblingIgnoreWhitespace, PhpTokenTypes.opSEMICOLON)) {
                nextSiblingIgnoreWhitespace.delete()
              }
            }
          }
          superMethod.delete()
        }
        else {
          // Interface properties are declared without the abstract keyword, so IMPLEMENTED is used
          // there; an abstract class needs ABSTRACT.
          val abstractness = if (baseClass.isInterface) PhpModifier.Abstractness.IMPLEMENTED else PhpModifier.Abstractness.ABSTRACT
          val modifier = PhpModifier.instance(
            PhpModifier.Access.PUBLIC,
            field.modifier.setAccess,
            abstractness,
            field.modifier.state
          )
          val fieldList = PhpPsiElementFactory.createClassField(
            field.project,
            modifier,
            field.name,
            null,
            field.declaredType.toString()
          )
          val hooksContainer = PhpPsiElementFactory.createPropertyHooks(field.project, hookType.keyWord + ";")
          val lastChild = fieldList.lastChild
          if (lastChild != null) {
            // The generated declaration ends in ';', which must go before the hooks block is
            // appended after it.
            if (PhpPsiUtil.isOfType(fieldList.lastChild, PhpTokenTypes.opSEMICOLON)) {
              lastChild.delete()
            }
          }
          fieldList.addAfter(hooksContainer, fieldList.lastChild)
          superMethod.replace(fieldList)
        }
        true
      }
    }


    private fun addPropertyHooks(
      field: Field,
      getter: Method?,
      setter: Method?,
      abstractHookTypes: Set<PhpPropertyHook.PhpPropertyHookType>,
    ) {
      val project = field.project

      // Usages are searched under a modal progress before the write action, since the search
      // cannot run inside it and the methods are deleted afterwards.
      val getterUsages = getter?.let {
        runWithModalProgressBlocking(
          it.project,
          PhpBundle.message("php.property.hooks.search.setter.getter.usages"),
          PhpGetterUsagesSearch(it, project)
        )
      } ?: emptyList()
      val setterUsages = setter?.let {
        runWithModalProgressBlocking(
          it.project,
          PhpBundle.message("php.property.hooks.search.setter.getter.usages"),
          PhpSetterUsagesSearch(it, project)
        )
      } ?: emptyList()

      // Visibility is widened before the methods disappear, because the rule depends on where the
      // getter and setter were called from.
      changeFieldVisibility(field, getter, setter, getterUsages, setterUsages)

      WriteAction.run<RuntimeException> {
        val hooksContainer = FieldImpl.getPropertyHooksContainer(field)

        val existingGetHook = field.getHook
        val existingSetHook = field.setHook

        if (existingGetHook == null && existingSetHook == null) {
          var getHook = createHookFromMethod(getter, field, "get")
          if (getHook == null && PhpPropertyHook.PhpPropertyHookType.GET in abstractHookTypes) {
            getHook = PhpPsiElementFactory.createPropertyHook(field.project, PhpPropertyHook.PhpPropertyHookType.GET, field.name)
          }
          var setHook = createHookFromMethod(setter, field, "set")
          if (setHook == null && PhpPropertyHook.PhpPropertyHookType.SET in abstractHookTypes) {
            setHook = PhpPsiElementFactory.createPropertyHook(field.project, PhpPropertyHook.PhpPropertyHookType.SET, field.name)
          }
          // With nothing to add, the accessors are kept and only the stray semicolon step is
          // skipped as well.
          if (getHook == null && setHook == null) return@run
          // Both hooks are emitted in one block, get first; a missing one contributes an empty
          // string.
          val hooks = PhpPsiElementFactory.createPropertyHooks(field.project, (getHook?.text ?: "") + " " + (setHook?.text ?: ""))
          if (hooksContainer != null) {
            hooksContainer.replace(hooks)
          }
          else {
            field.addAfter(hooks, field.lastChild)
          }
          // Call sites outside the edited file cannot be changed in the preview copy, so usages
          // are rewritten only on real invocation.
          if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
            replaceGetterUsagesWithFieldRead(field.name, getter, getterUsages)
            replaceSetterUsagesWithFieldWrite(field.name, setter, setterUsages)
          }
          getter?.docComment?.delete()
          getter?.delete()
          setter?.docComment?.delete()
          setter?.delete()
        }
        else if (existingGetHook == null) {
          val getHook = createHookFromMethod(getter, field, "get")
          if (getHook != null) {
            // The non-null assertion relies on the existing set hook implying a hooks container on
            // the field.
            hooksContainer!!.addBefore(getHook, existingSetHook)
            if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
              replaceGetterUsagesWithFieldRead(field.name, getter, getterUsages)
            }
            getter?.docComment?.delete()
            getter?.delete()
          }
        }
        else if (existingSetHook == null) {
          val setHook = createHookFromMethod(setter, field, "set")
          if (setHook != null) {
            hooksContainer!!.addAfter(setHook, existingGetHook)
            if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
              replaceSetterUsagesWithFieldWrite(field.name, setter, setterUsages)
            }
            setter?.docComment?.delete()
            setter?.delete()
          }
        }
        // Once the field has hooks, its declaration must not end with a semicolon.
        PhpPsiUtil.getNextSiblingByCondition<PsiElement>(field) { PhpPsiUtil.isOfType(it, PhpTokenTypes.opSEMICOLON) }?.delete()
      }
    }

    private fun changeFieldVisibility(
      field: Field,
      getter: Method?,
      setter: Method?,
      getterUsages: List<PsiReference>,
      setterUsages: List<PsiReference>,
    ) {
      val setAccess = field.modifier.setAccess ?: field.modifier.access
      val minimumSetVisibility = getMinimumVisibility(
        setter,
        setterUsages,
        setAccess
      )
      var minimumVisibility = getMinimumVisibility(
        getter,
        getterUsages,
        field.modifier.access
      )
      // The field's main access has to be at least as open as its set access, so the weaker of the
      // two results wins.
      if (minimumSetVisibility.isWeakerThan(minimumVisibility)) {
        minimumVisibility = minimumSetVisibility
      }
      // Only an explicit asymmetric set modifier is adjusted; private results fall through
      // unchanged.
      if (field.modifier.setAccess != null && field.modifier.setAccess != minimumSetVisibility) {
        when (minimumSetVisibility) {
          PhpModifier.Access.PUBLIC -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakePublicSetIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakePublicSetIntention().changeAccess(field)
            }
          }

          PhpModifier.Access.PROTECTED -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakeProtectedSetIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakeProtectedSetIntention().changeAccess(field)
            }
          }

          else -> return
        }
      }
      if (field.modifier.access != minimumVisibility) {
        when (minimumVisibility) {
          PhpModifier.Access.PUBLIC -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakePublicIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakePublicIntention().changeAccess(field)
            }
          }

          PhpModifier.Access.PROTECTED -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakeProtectedIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakeProtectedIntention().changeAccess(field)
            }
          }

          else -> return
        }
      }
    }

    private fun getMinimumVisibilityBasedOnUsage(
      usage: PsiReference,
      methodVisibility: PhpModifier.Access,
      fieldVisibility: PhpModifier.Access,
      containingClass: PhpClass,
    ): PhpModifier.Access {
      // A public field is already reachable everywhere, so usages cannot widen it further.
      if (fieldVisibility == PhpModifier.Access.PUBLIC) return fieldVisibility
      val parentUsageClass = PhpPsiUtil.getParentByCondition(usage.element, false, PhpClass.INSTANCEOF, PhpFile.INSTANCEOF) as PhpClass?
      if (parentUsageClass == containingClass) return fieldVisibility
      // A call from a subclass only needs protected access; calls from unrelated code need the
      // method's own visibility.
      if (parentUsageClass?.supers?.contains(containingClass) == true) {
        return PhpModifier.Access.PROTECTED
      }
      return methodVisibility
    }

    fun getMinimumVisibility(
      method: Method?,
      usages: List<PsiReference>,
      fieldVisibility: PhpModifier.Access,
    ): PhpModifier.Access {
      return if (method == null) {
        fieldVisibility
      }
      else {
        // Starts from the field's visibility and keeps the most open access any usage requires;
        // with no usages the field visibility is returned unchanged.
        usages.fold(fieldVisibility) { prev, usage ->
          getMinimumVisibilityBasedOnUsage(
            usage,
            method.access,
            fieldVisibility,
            method.containingClass!!
          ).let { if (it.isWeakerThan(prev)) it else prev }
        }
      }
    }

    private fun replaceParameterInSetHook(setHook: PhpPropertyHook?, field: Field) {
      if (setHook == null) return
      val singleParameter = setHook.parameters.firstOrNull() ?: return
      val usages = mutableListOf<PsiElement>()
      val searchParameters = ReferencesSearch.SearchParameters(singleParameter, LocalSearchScope(setHook), true)
      ReferencesSearch.search(searchParameters).asIterable().forEach {
        usages.add(it.element)
      }
      usages.forEach {
        if (it is Variable) {
          // References to the setter's parameter are renamed to `$value`, the implicit set hook
          // parameter name.
          val newVar = PhpPsiElementFactory.createVariable(setHook.project, "value", true)
          it.replace(newVar)
        }
      }
      // The explicit parameter is kept only when its type differs from the field type or the hook
      // has no parameter list; otherwise the parentheses and list are dropped and PHP's implicit
      // `$value` is used.
      if (singleParameter.declaredType != field.declaredType || setHook.parameterList == null) {
        val parameter = PhpPsiElementFactory.createComplexParameter(
          field.project,
          singleParameter.text.replace("$" + singleParameter.name, "\$value")
        )
        singleParameter.replace(parameter)
      }
      else {
        val parameterList = setHook.parameterList
        PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(parameterList!!) { PhpPsiUtil.isOfType(it, PhpTokenTypes.chLPAREN) }?.delete()
        PhpPsiUtil.getNextSiblingByCondition<PsiElement>(setHook.parameterList!!) { PhpPsiUtil.isOfType(it, PhpTokenTypes.chRPAREN) }?.delete()
        setHook.parameterList!!.delete()
      }
    }

    private fun createHookFromMethod(
      method: Method?,
      field: Field,
      hookKw: String,
    ): PhpPropertyHook? {
      if (method == null) return null
      val groupStatement = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF) as GroupStatement? ?: return null
      val parameter = method.parameters.firstOrNull()
      val hook = PhpPsiElementFactory.createPropertyHook(
        field.project,
        field.name,
        hookKw + (parameter?.let { "(${it.text})" } ?: "") + groupStatement.text
      )
      if (hook.hookType == PhpPropertyHook.PhpPropertyHookType.SET) {
        replaceParameterInSetHook(hook, field)
      }
      return hook
    }
  }
}
