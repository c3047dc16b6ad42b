// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.symbols

import com.intellij.database.model.ObjectKind
import com.intellij.model.Symbol

interface DasSymbol { val kind: ObjectKind }
data class DasPredefinedSymbol(val name: String, override val kind: ObjectKind) : DasSymbol, Symbol
