package com.selvotia.android.data.sqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Describes how an entity is stored in a SQLite database. Besides the base table,
 * one extra table with the same columns is created for each additional language,
 * named by appending "_" and the language to the base table name.
 */
public class SQLiteEntityDescription {

	private String baseTableName;
	private String[] additionalLanguages;
	private Map<String, SQLiteColumn> idColumns;
	private Map<String, SQLiteColumn> otherColumns;
	private Map<String, SQLiteColumn> allColumns;

	public SQLiteEntityDescription(
			String baseTableName,
			String[] additionalLanguages,
			Map<String, SQLiteColumn> idColumns,
			Map<String, SQLiteColumn> otherColumns)
	{
		this.baseTableName = baseTableName;
		this.additionalLanguages = additionalLanguages;
		this.idColumns = idColumns;
		this.otherColumns = otherColumns;
		// The id columns are added last, so an id column replaces an other column stored under the
		// same key.
		allColumns = new HashMap<String, SQLiteColumn>(otherColumns);
		allColumns.putAll(idColumns);
	}
	
	public Map<String, SQLiteColumn> getIdColumns() {
		return idColumns;
	}

	public Map<String, SQLiteColumn> getOtherColumns() {
		return otherColumns;
	}

	public Map<String, SQLiteColumn> getAllColumns() {
		return allColumns;
	}

	/**
	 * Gets the Name of the table in the correct localized table
	 * @param language The language i.e. "sv"
	 * @return The table name  i.e. "news_sv"
	 */
	public String getTableName(String language) {
		return getLocalizedTableName(baseTableName, language);
	}

	/**
	 * Gets the name of the localized table by adding the language to the base name.
	 * @param tableName The base table name i.e. "news"
	 * @param language The language i.e. "sv"
	 * @return The table name, if the language is one of the additional languages the table is localized, otherwise return base table name
	 */
	private String getLocalizedTableName(String tableName, String language) {
		// A null language list, or a language not listed, falls back to the base name. For
		// example, "news" with "de" stays "news" unless "de" is listed.
		if (additionalLanguages != null && ArrayUtils.contains(additionalLanguages, language)) {
			return String.format("%s_%s", tableName, language);
		} else {
			return tableName;
		}
	}

	/**
	 * Get the execSQL commands that would be needed to create the tables for this entity.
	 * @return The commands as strings in an List
	 */
	public List<String> getCreateTableStrings() {
		// additionalLanguages must be non-null here, since the loop below iterates it. The
		// capacity is one table per language plus the base table.
		List<String> result = new ArrayList<String>(additionalLanguages.length + 1);
		result.add(getCreateTableString(baseTableName));
		
		for (String language : additionalLanguages) {
			// Each entry gets the table name that getTableName gives for it, e.g. "news_sv" for
			// "sv".
			result.add(getCreateTableString(language));
		}

		return result;
	}

	/**
	 * Help function for getCreateTableStrings()
	 */
	private String getCreateTableString(String language) {
		StringBuilder sb = new StringBuilder();
		// A single id column is declared inline as PRIMARY KEY. Any other count, including zero,
		// goes to the composite PRIMARY KEY (...) form below.
		if (idColumns.size() == 1) {
			SQLiteColumn id = new ArrayList<SQLiteColumn>(idColumns.values()).get(0);
			sb.append(String.format("CREATE TABLE %s (%s %s PRIMARY KEY",
									getTableName(language),
									id.getName(),
									id.getType()));
			// HashMap iteration order is unspecified, so the column order in the generated
			// statement is not fixed.
			for (SQLiteColumn column : otherColumns.values()) {
				// The referenced table is localized with the same language, so a localized table
				// references the matching localized parent.
				if (column.getReferencesTable() != null && column.getReferencesColumn() != null) {
					sb.append(String.format(", %s %s REFERENCES %s(%s) ON DELETE CASCADE",
											column.getName(),
											column.getType(),
											getLocalizedTableName(column.getReferencesTable(), language),
											column.getReferencesColumn()));
				}
				else {
					sb.append(String.format(", %s %s",
											column.getName(),
											column.getType()));
				}
			}
			sb.append(");");
		} else {
			sb.append(String.format("CREATE TABLE %s (", getTableName(language)));
			// allColumns already holds the id columns, so every column is declared before the
			// PRIMARY KEY clause. Each declaration ends in ", " so the clause can follow directly.
			Iterator<SQLiteColumn> iter = allColumns.values().iterator();
			while (iter.hasNext()) {
				SQLiteColumn column = iter.next();
				if (column.getReferencesTable() != null && column.getReferencesColumn() != null) {
					sb.append(String.format("%s %s REFERENCES %s(%s) ON DELETE CASCADE, ",
											column.getName(),
											column.getType(),
											getLocalizedTableName(column.getReferencesTable(), language),
											column.getReferencesColumn()));
				}
				else {
					sb.append(String.format("%s %s, ", column.getName(), column.getType()));
				}
			}
			// At least one id column is needed. With none, the replace below would cut into
			// "PRIMARY KEY (" itself.
			sb.append("PRIMARY KEY (");
			iter = idColumns.values().iterator();
			while (iter.hasNext()) {
				SQLiteColumn column = iter.next();
				sb.append(String.format("%s, ", column.getName()));
			}
			// Replace the trailing ", " with the closing brackets
			sb.replace(sb.length() - 2, sb.length(), "));");
		}

		return sb.toString();
	}

	/**
	 * Get the execSQL commands that would be needed to drop the tables for this entity.
	 * @return The commands as strings in an List
	 */
	public List<String> getDropTableStrings() {
		List<String> result = new ArrayList<String>(additionalLanguages.length + 1);
		result.add(getDropTableString(baseTableName));
		
		for (String language : additionalLanguages) {
			result.add(getDropTableString(language));
		}

		return result;
	}

	/**
	 * Help function for getDropTableStrings()
	 */
	private String getDropTableString(String language) {
		// IF EXISTS lets the drop run even for a table that was never created.
		return String.format("DROP TABLE IF EXISTS %s", getTableName(language));
	}
}
