/*
 * Declares the stub index that maps short table names to SQL definitions under a fixed index key.
 */
package com.intellij.database.sql.backend.core.psi.stubs;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.sql.psi.SqlDefinition;

import org.jetbrains.annotations.NotNull;

public final class SqlTableNameIndex extends StringStubIndexExtension<SqlDefinition> {
  public static final StubIndexKey<String, SqlDefinition> KEY = StubIndexKey.createIndexKey("sql.table.shortName");
  private static final int VERSION = 1;

  @Override
  public int getVersion() {
    // Adding the local number to the base version means that raising VERSION changes the total,
    // which makes the platform rebuild this index.
    return super.getVersion() + VERSION;
  }

  @Override
  public @NotNull StubIndexKey<String, SqlDefinition> getKey() {
    return KEY;
  }
}
