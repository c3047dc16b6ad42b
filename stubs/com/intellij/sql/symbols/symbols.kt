// Stand-in for the IDE's SQL plugin, written for this project.
package com.intellij.sql.symbols

import com.intellij.database.model.DasObject
import com.intellij.psi.PsiElement

class DasPsiWrappingSymbol(val dasObject: DasObject) : PsiElement
