/*
 * Value holder for one column: its name, SQLite storage type and an optional foreign-key target,
 * all fixed by the constructor.
 */
package com.selvotia.android.data.sqlite;

public class SQLiteColumn {

	public enum SQLiteType {
		BLOB,
		INTEGER,
		REAL,
		TEXT
	}
	
	private String name;
	private SQLiteType type;
	/**
	 * A REFERENCES clause is emitted only when both referencesTable and referencesColumn are
	 * non-null; otherwise the column is plain.
	 */
	private String referencesTable;
	private String referencesColumn;

	public SQLiteColumn(String name, SQLiteType type, String referencesTable, String referencesColumn) {
		this.name = name;
		this.type = type;
		this.referencesTable = referencesTable;
		this.referencesColumn = referencesColumn;
	}

	public String getName() {
		return name;
	}

	public SQLiteType getType() {
		return type;
	}

	public String getReferencesTable() {
		return referencesTable;
	}

	public String getReferencesColumn() {
		return referencesColumn;
	}
}
