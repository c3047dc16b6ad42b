/*
 * Picks the language for a file by delegating to the shared SQL language lookup, once the SQL
 * dialects are loaded.
 */
package com.intellij.database.sql.backend.core.psi;

import com.intellij.database.util.SqlDialects;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutor;
import com.intellij.sql.psi.SqlLanguageUtils;

import org.jetbrains.annotations.NotNull;

public final class SqlLanguageSubstitutor extends LanguageSubstitutor {

  /**
   * Loads the dialects when the substitutor is constructed, so they are in place before
   * getLanguage is first called.
   */
  SqlLanguageSubstitutor() {
    SqlDialects.ensureSqlDialectsLoaded();
  }

  @Override
  public Language getLanguage(@NotNull VirtualFile file, final @NotNull Project project) {
    return SqlLanguageUtils.getSqlLanguage(file, project);
  }
}
