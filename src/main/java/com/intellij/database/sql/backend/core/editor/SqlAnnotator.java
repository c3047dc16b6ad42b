/*
 * Adds semantic coloring to SQL code according to what each name or reference resolves to.
 * Elements marked as external get a single external-tool color, while other SQL elements are
 * visited by a Visitor bound to the current AnnotationHolder. The visit methods turn the element
 * into a resolve target, and highlightDefinitionElement picks a color key from the target's type
 * or object kind. Every color goes through setHighlighting, which can first erase the attributes
 * already on the range. Resolving while indexes are unavailable throws IndexNotReadyException,
 * which annotate swallows so that pass adds no coloring from the visitor.
 */
package com.intellij.database.sql.backend.core.editor;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasUserDefinedType;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.symbols.DasSymbol;
import com.intellij.database.util.DbImplUtilCore;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.SqlBundle;
import com.intellij.sql.dialects.BuiltinFunction;
import com.intellij.sql.editor.SqlColors;
import com.intellij.sql.psi.IsExternal;
import com.intellij.sql.psi.SqlCommonTokens;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFunctionCallExpression;
import com.intellij.sql.psi.SqlIdentifier;
import com.intellij.sql.psi.SqlKeywordTokenType;
import com.intellij.sql.psi.SqlParameter;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlResolveResult;
import com.intellij.sql.psi.SqlStringLiteralExpression;
import com.intellij.sql.psi.SqlTableExpression;
import com.intellij.sql.psi.SqlTypeElement;
import com.intellij.sql.psi.SqlVisitor;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.symbols.DasPsiWrappingSymbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SqlAnnotator implements Annotator, DumbAware {
  /**
   * Read once when the class loads; in unit tests it raises the severity of messages and attaches
   * key names, so tests can see which color was chosen.
   */
  private static boolean ourTestMode = ApplicationManager.getApplication().isUnitTestMode();
  private static Logger LOG = Logger.getInstance(SqlAnnotator.class);

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    // first of all check whether the element is external
    if (element instanceof IsExternal) {
      // External elements get only this color and are not visited, so none of the resolve-based
      // keys below apply to them.
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION).textAttributes(SqlColors.SQL_EXTERNAL_TOOL).create();
    } else if (element instanceof SqlElement) {
      try {
        ((SqlElement)element).accept(new Visitor(holder));
      }
      catch (IndexNotReadyException ignored) {
        // dumb mode: the annotator runs again once indexing ends
      }
    }
  }

  /**
   * Each visit method maps one kind of SQL element to a target and passes it on to
   * highlightDefinitionElement.
   */
  private static class Visitor extends SqlVisitor {
    private final AnnotationHolder myHolder;

    Visitor(AnnotationHolder holder) {
      myHolder = holder;
    }

    /**
     * Overload for plain coloring with no message and no forced erase.
     */
    protected final void setHighlighting(@NotNull PsiElement element, TextAttributesKey key) {
      setHighlighting(element, key, null, false);
    }

    protected final void setHighlighting(@NotNull PsiElement element, TextAttributesKey key, @InspectionMessage @Nullable String message, boolean forceErase) {
      // WEAK_WARNING is used only in test mode and only when a real message exists (the
      // outer-query column case); otherwise the annotation is INFORMATION.
      HighlightSeverity severity = ourTestMode && message != null ? HighlightSeverity.WEAK_WARNING : HighlightSeverity.INFORMATION;

      // In test mode a silent key gets its external name as the message, so test output records
      // the key, but severity stays INFORMATION because it was computed from the original message.
      String textMessage = message == null && ourTestMode ? key.getExternalName() : message;

      ASTNode node = element.getNode();
      ASTNode firstChild = node == null ? null : node.getFirstChildNode();
      // An element that starts with a keyword token (for example a statement beginning with
      // CREATE) would keep the keyword color underneath, so an ERASE_MARKER annotation over the
      // whole range comes first.
      if (forceErase || (firstChild != null && firstChild.getElementType() instanceof SqlKeywordTokenType)) { // typical keywords, e.g. CREATE
        if (textMessage == null) {
          myHolder.newSilentAnnotation(severity).range(element).enforcedTextAttributes(TextAttributes.ERASE_MARKER).create();
        } else {
          myHolder.newAnnotation(severity, textMessage).range(element).enforcedTextAttributes(TextAttributes.ERASE_MARKER).create();
        }
      }

      // The key annotation is added in every case, after any erase annotation, so the erase never
      // removes it.
      if (textMessage == null) {
        myHolder.newSilentAnnotation(severity).range(element).textAttributes(key).create();
      } else {
        myHolder.newAnnotation(severity, textMessage).range(element).textAttributes(key).create();
      }
    }

    @Override
    public void visitSqlIdentifier(SqlIdentifier o) {
      // Identifiers are colored by the definition they name, found through the identifier element.
      highlightDefinitionElement(SqlImplUtil.getTargetByIdElement(o, false), o);
    }

    @Override public void visitSqlTypeElement(SqlTypeElement o) {
      // Child nodes are scanned in order, so only the keywords that form the type name are
      // colored.
      for (ASTNode node : o.getNode().getChildren(null)) {
        if (node.getElementType() == SqlCommonTokens.SQL_LEFT_PAREN) {
          // only keywords before the argument list are highlighted as types
          break;
        }

        if (node.getElementType() instanceof SqlKeywordTokenType) {
          PsiElement psi = node.getPsi();
          // setHighlighting erases only when the element's first child is a keyword, so the
          // keyword token itself is erased here before the type color is applied.
          myHolder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(psi).enforcedTextAttributes(TextAttributes.ERASE_MARKER).create();
          setHighlighting(psi, SqlColors.SQL_TYPE);
        }
      }
    }

    @Override
    public void visitSqlReferenceExpression(SqlReferenceExpression o) {
      SqlIdentifier identifier = o.getIdentifier();
      SqlExpression qualifier = o.getQualifierExpression();
      // Only references with neither an identifier nor a qualifier are handled here; a named
      // reference is colored when its SqlIdentifier child is visited.
      if (identifier == null && qualifier == null) {
        highlightDefinitionElement(SqlImplUtil.getTargetElement(o.resolve()), o);
      }
    }

    @Override
    public void visitSqlStringLiteralExpression(SqlStringLiteralExpression o) {
      // A string literal is colored only when it carries a reference, and then in the color of
      // whatever that reference resolves to.
      PsiReference ref = o.getReference();
      if (ref != null) {
        highlightDefinitionElement(ref.resolve(), o);
      }
    }

    @Override
    public void visitSqlParameter(SqlParameter o) {
      // A parameter is its own target.
      highlightDefinitionElement(o, o);
    }

    /**
     * True only when the identifier names a reference inside a query that has a table expression,
     * and the resolve result's immediate qualifier is an expression outside that table expression,
     * meaning the column is reached through something not declared in this query's own FROM part.
     */
    private static boolean isOuterQueryColumn(SqlElement elementToHighlight) {
      if (!(elementToHighlight instanceof SqlIdentifier)) return false;
      PsiElement ref = elementToHighlight.getParent();
      if (!(ref instanceof SqlReferenceExpression)) return false;
      SqlQueryExpression query = PsiTreeUtil.getParentOfType(ref, SqlQueryExpression.class);
      SqlTableExpression tableExpression = query != null ? query.getTableExpression() : null;
      if (tableExpression == null) return false;
      ResolveResult result = ((SqlReferenceExpression)ref).getReference().resolveSingle();
      // No single result, or a reference that resolves to itself, is never treated as an outer
      // column.
      if (result == null || result.getElement() == ref) return false;
      PsiElement qualifier = result instanceof SqlResolveResult ? ((SqlResolveResult)result).getImmediateQualifier() : null;
      // isAncestor is strict, so a qualifier equal to the table expression itself also counts as
      // outer.
      return qualifier instanceof SqlExpression && !PsiTreeUtil.isAncestor(tableExpression, qualifier, true);
    }

    private void setColumnHighlighting(SqlElement elementToHighlight) {
      boolean isOuterQueryColumn = isOuterQueryColumn(elementToHighlight);
      TextAttributesKey key = isOuterQueryColumn ? SqlColors.SQL_OUTER_QUERY_COLUMN : SqlColors.SQL_COLUMN;
      // The message is set only for outer columns; in test mode setHighlighting turns it into a
      // WEAK_WARNING.
      String message = isOuterQueryColumn ? SqlBundle.message("SqlAnnotator.inspection.message.outer.query.column") : null;
      setHighlighting(elementToHighlight, key, message, false);
    }

    /**
     * Checks the kind implied by the reference's element type first, and resolves the symbol only
     * when that kind is not a routine.
     */
    private static boolean isRoutine(SqlReferenceExpression expression) {
      if (DbImplUtilCore.isRoutine(expression.getReferenceElementType().getTargetKind())) return true;
      DasSymbol symbol = expression.resolveSymbol();
      return symbol != null && DbImplUtilCore.isRoutine(symbol.getKind());
    }

    /**
     * Returns false only when the kind is none of the listed ones and the dialect has no custom
     * key; nothing is colored in that case, and the caller decides on a fallback.
     */
    private boolean highlightByObjectKind(SqlElement elementToHighlight, ObjectKind kind) {
      if (kind == SqlDbElementType.SCHEMA) {
        setHighlighting(elementToHighlight, SqlColors.SQL_SCHEMA);
      }
      else if (kind == SqlDbElementType.TABLE) {
        setHighlighting(elementToHighlight, SqlColors.SQL_TABLE);
      }
      else if (kind == SqlDbElementType.COLUMN) {
        setColumnHighlighting(elementToHighlight);
      }
      else if (kind == SqlDbElementType.LOCAL_ALIAS) {
        setHighlighting(elementToHighlight, SqlColors.SQL_LOCAL_ALIAS);
      }
      else if (kind == SqlDbElementType.QUERY_PARAMETER) {
        setHighlighting(elementToHighlight, SqlColors.SQL_PARAMETER);
      }
      else if (kind == SqlDbElementType.ARGUMENT) {
        // Arguments and variables share the variable color.
        setHighlighting(elementToHighlight, SqlColors.SQL_VARIABLE);
      }
      else if (kind == SqlDbElementType.VARIABLE) {
        setHighlighting(elementToHighlight, SqlColors.SQL_VARIABLE);
      }
      else if (kind == SqlDbElementType.LABEL) {
        setHighlighting(elementToHighlight, SqlColors.SQL_LABEL);
      }
      else if (DbImplUtilCore.isRoutine(kind)) {
        setHighlighting(elementToHighlight, SqlColors.SQL_PROCEDURE);
      }
      else {
        // Kinds not listed above are looked up in the element's dialect, which may define its own
        // colors.
        TextAttributesKey key = SqlImplUtil.getSqlDialectSafe(elementToHighlight).getHighlightingByCustomKind(kind);

        if (key == null) {
          return false;
        }
        else {
          setHighlighting(elementToHighlight, key);
        }
      }
      return true;
    }

    /**
     * The instanceof checks are tried in order and the first match wins, so a target that matches
     * several types gets the earliest branch; a null target produces no annotation.
     */
    private void highlightDefinitionElement(PsiElement target, SqlElement elementToHighlight) {
      if (target == null) return;

      if (target instanceof SqlReferenceExpression) {
        // A star reference is colored as a synthetic entity before its kind is looked at.
        if (SqlImplUtil.isAsteriskRef(target)) {
          setHighlighting(elementToHighlight, SqlColors.SQL_SYNTHETIC_ENTITY);
          return;
        }

        if (highlightByObjectKind(elementToHighlight, ((SqlReferenceExpression)target).getKind())) return;

        // Reached only when the kind had no color: routines get the procedure color and everything
        // else the generic database-object color.
        if (isRoutine((SqlReferenceExpression)target)) setHighlighting(elementToHighlight, SqlColors.SQL_PROCEDURE);
        else setHighlighting(elementToHighlight, SqlColors.SQL_DATABASE_OBJECT);
      }
      else if (target instanceof DasPsiWrappingSymbol) {
        DasObject object = ((DasPsiWrappingSymbol)target).getDasObject();
        // Built-in functions are colored like procedures; any other wrapped object gets the
        // generic color.
        if (object instanceof BuiltinFunction) {
          setHighlighting(elementToHighlight, SqlColors.SQL_PROCEDURE);
        }
        else {
          setHighlighting(elementToHighlight, SqlColors.SQL_DATABASE_OBJECT);
        }
      }
      else if (target instanceof SqlDefinition) {
        // The boolean result is ignored here, so a definition whose kind has no color stays
        // uncolored instead of falling back.
        highlightByObjectKind(elementToHighlight, ((SqlDefinition)target).getKind());
      }
      else if (target instanceof SqlFunctionCallExpression) {
        setHighlighting(elementToHighlight, SqlColors.SQL_PROCEDURE);
      }
      else if (target instanceof SqlParameter) {
        setHighlighting(elementToHighlight, SqlColors.SQL_PARAMETER);
      }
      else if (target instanceof DasColumn) {
        setColumnHighlighting(elementToHighlight);
      }
      else if (target instanceof DasTable) {
        setHighlighting(elementToHighlight, SqlColors.SQL_TABLE);
      }
      else if (target instanceof DasRoutine) {
        setHighlighting(elementToHighlight, SqlColors.SQL_PROCEDURE);
      }
      else if (target instanceof DasNamespace) {
        setHighlighting(elementToHighlight, SqlColors.SQL_SCHEMA);
      }
      else if (target instanceof DasUserDefinedType) {
        setHighlighting(elementToHighlight, SqlColors.SQL_TYPE);
      }
      else {
        // Any other target, such as an object type not checked above, gets the generic
        // database-object color.
        setHighlighting(elementToHighlight, SqlColors.SQL_DATABASE_OBJECT);
      }
    }
  }
}
