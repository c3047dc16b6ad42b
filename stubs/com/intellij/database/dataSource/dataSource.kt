// Stand-in for the IDE's database plugin, written for this project.
package com.intellij.database.dataSource

import com.intellij.sql.dialects.Dbms

class LocalDataSource(val uniqueId: String, val dbms: Dbms?)
