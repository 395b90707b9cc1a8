// Stand-in for the platform's QuickDocElementInfo: the quick documentation of one element, as the backend renders it.
package com.jetbrains.rd.ide.model

class QuickDocElementInfo(val descriptionHtml: String?)
