/*
 * Builds the SQL that defines the four tables of the local database and runs it when the database
 * is created or upgraded. Assets and revisions have their own statements. Backup assets and
 * orphaned sync revisions share one column layout and differ only in the name of their revision
 * column and the default status. A new database gets all four tables at once; an upgrade adds only
 * what older versions lack.
 */
package com.prinolix.cmx.android.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tables and columns of the Lynx database.
 * 
 */
public final class LynxTable
{
	public static final String TABLE_ASSETS = "assets";
	public static final String TABLE_REVISIONS = "revisions";
	public static final String TABLE_BACKUP_ASSETS = "backupAssets";
	/**
	 * Private because it is only referred to inside this class.
	 */
	private static final String TABLE_ORPHANED_SYNC_REVISIONS = "orphanedSyncRevisions";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ASSET_ID = "assetId";
	public static final String COLUMN_PARENT_ASSET_ID = "parentAssetId";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CONTENT_SIGNATURE = "contentSignature";
	public static final String COLUMN_CONTENT_SIGNATURE_TYPE = "contentSignatureType";
	public static final String COLUMN_METADATA_SIGNATURE = "metadataSignature";
	public static final String COLUMN_METADATA_SIGNATURE_TYPE = "metadataSignatureType";
	public static final String COLUMN_SIZE = "size";
	public static final String COLUMN_MODIFIED_WHEN = "modifiedWhen";
	public static final String COLUMN_CREATED_WHEN = "createdWhen";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ACTIVESTATE = "activeState";
	/** Revision column of revisions and orphanedSyncRevisions. */
	public static final String COLUMN_REVISIONS_ID = "revisionsId";
	/** Revision column of backupAssets. */
	public static final String COLUMN_REVISION_ID = "revisionId";
	public static final String COLUMN_SOURCE_PATH = "sourcePath";
	public static final String COLUMN_BACKUP_ASSET_FLAG = "backupAssetFlag";
	public static final String COLUMN_LATEST_STATUS = "latestStatus";

	/**
	 * Ends with a comma and a space, so some other column must follow it wherever it is used.
	 */
	private static final String SIGNATURE_COLUMNS = COLUMN_CONTENT_SIGNATURE_TYPE + " text, "
			+ COLUMN_CONTENT_SIGNATURE + " text, "
			+ COLUMN_METADATA_SIGNATURE_TYPE + " text, "
			+ COLUMN_METADATA_SIGNATURE + " text, ";

	// syncStatus: 0 not in sync, 1 sync in progress, 2 in sync
	private static final String CREATE_ASSETS = "create table " + TABLE_ASSETS + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_ASSET_ID + " text not null unique, "
			+ COLUMN_PARENT_ASSET_ID + " text, "
			+ COLUMN_TYPE + " integer not null default 1, "
			+ COLUMN_NAME + " text, "
			+ SIGNATURE_COLUMNS
			+ "syncStatus integer not null default 0)";

	// no _id column: the assets/revisions join maps an unqualified _id
	private static final String CREATE_REVISIONS = "create table " + TABLE_REVISIONS + "("
			+ COLUMN_ASSET_ID + " text not null, "
			+ COLUMN_REVISIONS_ID + " integer not null, "
			+ COLUMN_SIZE + " integer, "
			+ COLUMN_MODIFIED_WHEN + " text, "
			+ COLUMN_CREATED_WHEN + " text, "
			+ COLUMN_STATUS + " integer not null default 0, "
			+ COLUMN_ACTIVESTATE + " integer not null default 1, "
			+ "toBeDeleted integer not null default 0, "
			+ "primary key(" + COLUMN_ASSET_ID + ", " + COLUMN_REVISIONS_ID + "))";

	/**
	 * Backup assets use revisionId as the revision column, with a default status of 0.
	 */
	private static final String CREATE_BACKUP_ASSETS = createDownloadedTable(TABLE_BACKUP_ASSETS,
			COLUMN_REVISION_ID, 0);

	/**
	 * Orphaned sync revisions use revisionsId, as the revisions table does, and default to the
	 * orphan status kept by AssetManager.
	 */
	private static final String CREATE_ORPHANED_SYNC_REVISIONS = createDownloadedTable(
			TABLE_ORPHANED_SYNC_REVISIONS, COLUMN_REVISIONS_ID, AssetManager.REVISION_CONTENT_INSYNC_ORPHAN);

	private LynxTable()
	{
	}

	/**
	 * For backupAssets this yields columns assetId, revisionId, name, parentAssetId, sourcePath,
	 * the four signature columns, createdWhen, modifiedWhen, size and status default 0, keyed by
	 * (assetId, revisionId).
	 */
	private static String createDownloadedTable(final String table, final String revisionColumn,
			final int defaultStatus)
	{
		return "create table " + table + "("
				+ COLUMN_ASSET_ID + " text not null, "
				+ revisionColumn + " integer not null, "
				+ COLUMN_NAME + " text, "
				+ COLUMN_PARENT_ASSET_ID + " text, "
				+ COLUMN_SOURCE_PATH + " blob, "
				+ SIGNATURE_COLUMNS
				+ COLUMN_CREATED_WHEN + " text, "
				+ COLUMN_MODIFIED_WHEN + " text, "
				+ COLUMN_SIZE + " integer, "
				+ COLUMN_STATUS + " integer not null default " + defaultStatus + ", "
				+ "primary key(" + COLUMN_ASSET_ID + ", " + revisionColumn + "))";
	}

	/**
	 * A fresh database goes straight to the latest schema, so this must create every table that
	 * onUpgrade adds.
	 */
	public static void onCreate(final SQLiteDatabase database)
	{
		database.execSQL(CREATE_ASSETS);
		database.execSQL(CREATE_REVISIONS);
		database.execSQL(CREATE_BACKUP_ASSETS);
		database.execSQL(CREATE_ORPHANED_SYNC_REVISIONS);
	}

	/**
	 * Version 2 added the table of orphaned sync revisions.
	 */
	public static void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion)
	{
		// A database from version 1 lacks this table: upgrading from 1 creates it once, while
		// upgrading from 2 or later leaves the schema alone.
		if (oldVersion < 2)
		{
			database.execSQL(CREATE_ORPHANED_SYNC_REVISIONS);
		}
	}
}
