/*
 * Exposes the assets, revisions, backup-asset and orphanedSyncRevisions tables of the shared
 * LynxDatabaseHelper through Android's ContentProvider interface. Each call matches its URI
 * against the static MY_URI_MATCHER and switches on the resulting code to pick a table, a joined
 * view or a union query, and codes it does not handle raise IllegalArgumentException. Joined views
 * are read through SQLiteQueryBuilder with projection maps built in onCreate, so onCreate must
 * have run before any query. Writes notify the touched URI and, depending on the operation, the
 * derived assets_revisions and assets_backup_assets URIs, so that cursors registered on those
 * views reload.
 */
package com.prinolix.cmx.android.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The main content provider for Lynx.
 * 
 */
public class LynxContentProvider extends ContentProvider
{
	private static final String LOG_TAG = "LynxContentProvider";

	/**
	 * Match codes returned by MY_URI_MATCHER. Only their distinctness matters, since every switch
	 * below compares against them.
	 */
	private static final int ASSETS = 200;
	private static final int ASSETS_ID = 210;
	private static final int REVISIONS = 300;
	private static final int ASSETS_REVISIONS = 400;
	private static final int PATHS_ASSETS_REVISIONS = 410;

	private static final int BACKUP_ASSETS = 600;
	private static final int ASSETS_BACKUP_ASSETS = 610;

	private static final int ORPHAN_ASSETS = 700;
	private static final int ASSETS_TO_ORPHAN_ASSETS = 710;

	private static final int ASSET_TYPE_FILE = 1;

	// authority is the symbolic name for your provider
	// To avoid conflicts with other providers, you should use 
	// Internet domain ownership (in reverse) as the basis of your provider authority.
	private static final String AUTHORITY = "com.prinolix.cmx.android.db.LynxContentProvider";

	// create content URIs from the authority by appending path to database table
	private static final String BASE_PATH_ASSETS = "assets";
	private static final String BASE_PATH_ASSETS_REVISIONS = "assets_revisions";
	/**
	 * This path is registered in the matcher but has no public CONTENT_URI constant, so callers
	 * build it from the authority and path themselves.
	 */
	private static final String BASE_PATH_ASSETS_REVISIONS_PATHS = "assets_revisions_paths";
	private static final String BASE_PATH_REVISIONS = "revisions";
	private static final String BASE_PATH_BACKUP_ASSETS = "backup_assets";
	private static final String BASE_PATH_ASSETS_BACKUP_ASSETS = "assets_backup_assets";
	private static final String BASE_PATH_ORPHAN_ASSETS = "orphan_assets";
	private static final String BASE_PATH_ASSETS_TO_ORPHAN_ASSETS = "assets_to_orphan_assets";

	public static final Uri CONTENT_URI_ASSETS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_ASSETS);

	public static final Uri CONTENT_URI_REVISIONS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_REVISIONS);

	public static final Uri CONTENT_URI_ASSETS_REVISIONS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_ASSETS_REVISIONS);

	public static final Uri CONTENT_URI_BACKUP_ASSETS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_BACKUP_ASSETS);

	public static final Uri CONTENT_URI_ORPHAN_ASSETS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_ORPHAN_ASSETS);

	public static final Uri CONTENT_URI_ASSETS_TO_ORPHAN_ASSETS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_ASSETS_TO_ORPHAN_ASSETS);

	public static final Uri CONTENT_URI_ASSETS_BACKUP_ASSETS = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH_ASSETS_BACKUP_ASSETS);

	/**
	 * ROWID is SQLite's implicit row key. The union view exposes it under the name _id, which
	 * cursor adapters require.
	 */
	private static final String COLUMN_ROWID = "ROWID";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/com.hp.connected.lynx";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/com.hp.connected.lynx";

	/**
	 * Helper owned by the LynxContext application object. It is assigned in onCreate and used by
	 * every read and write below.
	 */
	private LynxDatabaseHelper database;

	/**
	 * With NO_MATCH as the root code, an unregistered URI matches as -1 and falls to the default
	 * branch of each switch.
	 */
	private static final UriMatcher MY_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS, ASSETS);
		// The # wildcard matches only a numeric segment, so the id read from the last path segment
		// in query, delete and update is always digits.
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS + "/#", ASSETS_ID);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_REVISIONS, REVISIONS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS_REVISIONS, ASSETS_REVISIONS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS_REVISIONS_PATHS, PATHS_ASSETS_REVISIONS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_BACKUP_ASSETS, BACKUP_ASSETS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS_BACKUP_ASSETS, ASSETS_BACKUP_ASSETS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ORPHAN_ASSETS, ORPHAN_ASSETS);
		MY_URI_MATCHER.addURI(AUTHORITY, BASE_PATH_ASSETS_TO_ORPHAN_ASSETS, ASSETS_TO_ORPHAN_ASSETS);
	}

	/**
	 * Projection maps translate the column names a caller requests into table-qualified
	 * expressions. With a map set, SQLiteQueryBuilder rejects a requested column that is not a
	 * key, and a null projection selects every mapped value.
	 */
	private HashMap<String, String> projectionMap;
	private HashMap<String, String> mPathProjectionMap;
	private HashMap<String, String> orphanprojectionMap;

	@Override
	public boolean onCreate()
	{
		// The application object must be a LynxContext, or this cast throws and the provider fails
		// to start.
		database = ((LynxContext) getContext().getApplicationContext()).getDatabaseHelper();
		//  create full blown projection maps
		projectionMap = new HashMap<String, String>();
		// _id is left unqualified, unlike the other columns, which are prefixed with their table
		// alias.
		projectionMap.put(LynxTable.COLUMN_ID, LynxTable.COLUMN_ID);
		// The a. and r. prefixes refer to the aliases in the join strings built in query. Without
		// them, columns present in both assets and revisions would be ambiguous.
		projectionMap.put(LynxTable.COLUMN_TYPE, "a." + LynxTable.COLUMN_TYPE);
		projectionMap.put(LynxTable.COLUMN_NAME, "a." + LynxTable.COLUMN_NAME);
		projectionMap.put(LynxTable.COLUMN_ASSET_ID, "a." + LynxTable.COLUMN_ASSET_ID);
		projectionMap.put(LynxTable.COLUMN_PARENT_ASSET_ID, "a." + LynxTable.COLUMN_PARENT_ASSET_ID);
		projectionMap.put(LynxTable.COLUMN_SIZE, "r." + LynxTable.COLUMN_SIZE);
		projectionMap.put(LynxTable.COLUMN_MODIFIED_WHEN, "r." + LynxTable.COLUMN_MODIFIED_WHEN);
		projectionMap.put(LynxTable.COLUMN_ACTIVESTATE, "r." + LynxTable.COLUMN_ACTIVESTATE);
		projectionMap.put(LynxTable.COLUMN_STATUS, "r." + LynxTable.COLUMN_STATUS);
		projectionMap.put(LynxTable.COLUMN_CREATED_WHEN, "r." + LynxTable.COLUMN_CREATED_WHEN);
		projectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE);
		projectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE_TYPE);
		projectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE);
		projectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE);
		projectionMap.put(LynxTable.COLUMN_REVISIONS_ID, "r." + LynxTable.COLUMN_REVISIONS_ID);

		// Holds the same entries as projectionMap and is used only for the status-filtered join.
		mPathProjectionMap = new HashMap<String, String>();

		mPathProjectionMap.put(LynxTable.COLUMN_ID, LynxTable.COLUMN_ID);
		mPathProjectionMap.put(LynxTable.COLUMN_TYPE, "a." + LynxTable.COLUMN_TYPE);
		mPathProjectionMap.put(LynxTable.COLUMN_NAME, "a." + LynxTable.COLUMN_NAME);
		mPathProjectionMap.put(LynxTable.COLUMN_ASSET_ID, "a." + LynxTable.COLUMN_ASSET_ID);
		mPathProjectionMap.put(LynxTable.COLUMN_PARENT_ASSET_ID, "a." + LynxTable.COLUMN_PARENT_ASSET_ID);
		mPathProjectionMap.put(LynxTable.COLUMN_SIZE, "r." + LynxTable.COLUMN_SIZE);
		mPathProjectionMap.put(LynxTable.COLUMN_MODIFIED_WHEN, "r." + LynxTable.COLUMN_MODIFIED_WHEN);
		mPathProjectionMap.put(LynxTable.COLUMN_ACTIVESTATE, "r." + LynxTable.COLUMN_ACTIVESTATE);
		mPathProjectionMap.put(LynxTable.COLUMN_STATUS, "r." + LynxTable.COLUMN_STATUS);
		mPathProjectionMap.put(LynxTable.COLUMN_CREATED_WHEN, "r." + LynxTable.COLUMN_CREATED_WHEN);
		mPathProjectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE);
		mPathProjectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE_TYPE);
		mPathProjectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE);
		mPathProjectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE);
		mPathProjectionMap.put(LynxTable.COLUMN_REVISIONS_ID, "r." + LynxTable.COLUMN_REVISIONS_ID);

		// This map has no entries for _id, type or activeState, so a projection that names any of
		// them fails on the assets_to_orphan_assets path.
		orphanprojectionMap = new HashMap<String,String>();
		orphanprojectionMap.put(LynxTable.COLUMN_NAME, "a." + LynxTable.COLUMN_NAME);
		orphanprojectionMap.put(LynxTable.COLUMN_ASSET_ID, "a." + LynxTable.COLUMN_ASSET_ID);
		orphanprojectionMap.put(LynxTable.COLUMN_PARENT_ASSET_ID, "a." + LynxTable.COLUMN_PARENT_ASSET_ID);
		orphanprojectionMap.put(LynxTable.COLUMN_SIZE, "r." + LynxTable.COLUMN_SIZE);
		orphanprojectionMap.put(LynxTable.COLUMN_MODIFIED_WHEN, "r." + LynxTable.COLUMN_MODIFIED_WHEN);
		orphanprojectionMap.put(LynxTable.COLUMN_STATUS, "r." + LynxTable.COLUMN_STATUS);
		orphanprojectionMap.put(LynxTable.COLUMN_CREATED_WHEN, "r." + LynxTable.COLUMN_CREATED_WHEN);
		orphanprojectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE);
		orphanprojectionMap.put(LynxTable.COLUMN_METADATA_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_METADATA_SIGNATURE_TYPE);
		orphanprojectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE);
		orphanprojectionMap.put(LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE, "a." + LynxTable.COLUMN_CONTENT_SIGNATURE_TYPE);
		orphanprojectionMap.put(LynxTable.COLUMN_REVISIONS_ID, "r." + LynxTable.COLUMN_REVISIONS_ID);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String query;
		// The inner select keeps the highest revisionsId per asset. Joining it back to revisions
		// therefore yields one row per asset with its newest revision. For example, an asset with
		// revisions 3, 5 and 7 is joined only to revision 7.
		String mAssetRevisionSql = LynxTable.TABLE_ASSETS + " a inner join "
				+ "(select MAX(" + LynxTable.COLUMN_REVISIONS_ID
				+ ") as latestrevision, " + LynxTable.COLUMN_ASSET_ID + " from "
				+ LynxTable.TABLE_REVISIONS + " group by " + LynxTable.COLUMN_ASSET_ID
				+ ") la on la." + LynxTable.COLUMN_ASSET_ID + " = a."
				+ LynxTable.COLUMN_ASSET_ID + " inner join " + LynxTable.TABLE_REVISIONS
				+ " as r on la.latestrevision" + " = r." + LynxTable.COLUMN_REVISIONS_ID + " and la."
				+ LynxTable.COLUMN_ASSET_ID + " = r." + LynxTable.COLUMN_ASSET_ID;
		// Same join, but only revisions with status 8, 4 or 11 take part in MAX. For revisions 7
		// (status 2) and 5 (status 8), revision 5 is chosen. An asset with no revision in those
		// statuses produces no row, because the joins are inner joins.
		String mPathAssetRevisionSql = LynxTable.TABLE_ASSETS + " a inner join "
				+ "(select MAX(" + LynxTable.COLUMN_REVISIONS_ID
				+ ") as latestrevision, " + LynxTable.COLUMN_ASSET_ID + " from "
				+ LynxTable.TABLE_REVISIONS + " where " + LynxTable.COLUMN_STATUS
				+ " = 8 or " + LynxTable.COLUMN_STATUS + " = 4 or " + LynxTable.COLUMN_STATUS + " = 11 group by " + LynxTable.COLUMN_ASSET_ID
				+ ") la on la." + LynxTable.COLUMN_ASSET_ID + " = a."
				+ LynxTable.COLUMN_ASSET_ID + " inner join " + LynxTable.TABLE_REVISIONS
				+ " as r on la.latestrevision" + " = r." + LynxTable.COLUMN_REVISIONS_ID + " and la."
				+ LynxTable.COLUMN_ASSET_ID + " = r." + LynxTable.COLUMN_ASSET_ID;

		// The SQL text is identical to mPathAssetRevisionSql. It is paired with
		// orphanprojectionMap instead.
		String orphanAssetRevisionSql = LynxTable.TABLE_ASSETS + " a inner join "
				+ "(select MAX(" + LynxTable.COLUMN_REVISIONS_ID
				+ ") as latestrevision, " + LynxTable.COLUMN_ASSET_ID + " from "
				+ LynxTable.TABLE_REVISIONS + " where " + LynxTable.COLUMN_STATUS
				+ " = 8 or " + LynxTable.COLUMN_STATUS + " = 4 or " + LynxTable.COLUMN_STATUS + " = 11 group by " + LynxTable.COLUMN_ASSET_ID
				+ ") la on la." + LynxTable.COLUMN_ASSET_ID + " = a."
				+ LynxTable.COLUMN_ASSET_ID + " inner join " + LynxTable.TABLE_REVISIONS
				+ " as r on la.latestrevision" + " = r." + LynxTable.COLUMN_REVISIONS_ID + " and la."
				+ LynxTable.COLUMN_ASSET_ID + " = r." + LynxTable.COLUMN_ASSET_ID;
		// SQLiteQueryBuilder is a helper class that creates the
		// proper SQL syntax for us.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// The matched code decides which table or view the builder reads. Paths without a
		// projection map pass the caller's columns through unchanged.
		int uriType = MY_URI_MATCHER.match(uri);
		switch (uriType) {
		case BACKUP_ASSETS:
			qb.setTables(LynxTable.TABLE_BACKUP_ASSETS);
			break;
		case ASSETS_BACKUP_ASSETS:
			// The union is wrapped in parentheses so the builder can treat it as a single derived
			// table.
			query = createAssetsBackupAssetsUnionQuery();
			qb.setTables("(" + query + ")");
			Map<String, String> unionProjectionMap = new HashMap<String, String>();
			// Selecting ROWID under the name _id gives union rows the id column that cursor
			// consumers need.
			unionProjectionMap.put(COLUMN_ROWID, COLUMN_ROWID + " as _id");
			unionProjectionMap.put(LynxTable.COLUMN_ASSET_ID, LynxTable.COLUMN_ASSET_ID);
			unionProjectionMap.put(LynxTable.COLUMN_NAME, LynxTable.COLUMN_NAME);
			unionProjectionMap.put(LynxTable.COLUMN_TYPE, LynxTable.COLUMN_TYPE);
			unionProjectionMap.put(LynxTable.COLUMN_PARENT_ASSET_ID, LynxTable.COLUMN_PARENT_ASSET_ID);
			unionProjectionMap.put(LynxTable.COLUMN_STATUS, LynxTable.COLUMN_STATUS);
			unionProjectionMap.put(LynxTable.COLUMN_MODIFIED_WHEN, LynxTable.COLUMN_MODIFIED_WHEN);
			unionProjectionMap.put(LynxTable.COLUMN_SIZE, LynxTable.COLUMN_SIZE);
			unionProjectionMap.put(LynxTable.COLUMN_REVISIONS_ID, LynxTable.COLUMN_REVISIONS_ID);
			unionProjectionMap.put(LynxTable.COLUMN_SOURCE_PATH, LynxTable.COLUMN_SOURCE_PATH);
			unionProjectionMap.put(LynxTable.COLUMN_BACKUP_ASSET_FLAG, LynxTable.COLUMN_BACKUP_ASSET_FLAG);
			qb.setProjectionMap(unionProjectionMap);
			break;
		case ASSETS:
			qb.setTables(LynxTable.TABLE_ASSETS);
			break;
		case ASSETS_REVISIONS:
			qb.setTables(mAssetRevisionSql);
			qb.setProjectionMap(projectionMap);
			break;
		case PATHS_ASSETS_REVISIONS:
			qb.setTables(mPathAssetRevisionSql);
			qb.setProjectionMap(mPathProjectionMap);
			break;
		case ASSETS_ID:
			// The segment is numeric, as guaranteed by the # pattern, and is appended to the
			// builder's WHERE clause together with any caller selection.
			String id = uri.getLastPathSegment();
			qb.setTables(LynxTable.TABLE_ASSETS);
			// Specifying my selection
			qb.appendWhere(LynxTable.COLUMN_ID + "=" + id);
			break;
		case REVISIONS:
			qb.setTables(LynxTable.TABLE_REVISIONS);
			break;
		case ORPHAN_ASSETS:
			// orphanedSyncRevisions is referenced only by this literal name here and in the write
			// methods.
			qb.setTables("orphanedSyncRevisions");
			break;
		case ASSETS_TO_ORPHAN_ASSETS:
			qb.setTables(orphanAssetRevisionSql);
			qb.setProjectionMap(orphanprojectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		// No GROUP BY or HAVING is passed; the caller's selection, arguments and sort order go
		// straight to the builder.
		Cursor c = qb.query(database.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	// Latest uploaded revision of each asset joined with the status of its latest revision
	private final String briefcaseSql = "(select * from assets a inner join " +
			"(select MAX(revisionsId) as latestrevision, assetId from revisions where status = 8 or status = 4 or status = 11 group by assetId) la " +
			"on la.assetId = a.assetId inner join revisions as r on la.latestrevision = r.revisionsId and la.assetId = r.assetId) t1 " +
			"inner join (select status as latestStatus, a.assetId from assets a inner join (select MAX(revisionsId) as latestrevision, " +
			"assetId from revisions group by assetId) la on la.assetId = a.assetId inner join revisions as r on la.latestrevision = r.revisionsId " +
			"and la.assetId = r.assetId) t2 on t1.assetId = t2.assetId";

	// Union of briefcase assets, backup assets and orphaned sync revisions
	private String createAssetsBackupAssetsUnionQuery()
	{
		String query = null;

		// All three subqueries must list the same 12 columns in the same order, or the UNION fails
		// or mislabels columns. Constants pad the fields this table lacks: no revision status,
		// type '1', flag '0'.
		String orphanSubQuery = SQLiteQueryBuilder.buildQueryString(false, "orphanedSyncRevisions",
				new String[] {
				LynxTable.COLUMN_ASSET_ID + " as " + LynxTable.COLUMN_ASSET_ID,
				LynxTable.COLUMN_NAME + " as " + LynxTable.COLUMN_NAME,
				LynxTable.COLUMN_SIZE + " as " + LynxTable.COLUMN_SIZE,
				LynxTable.COLUMN_SOURCE_PATH,
				"1 as " + LynxTable.COLUMN_ACTIVESTATE,
				"'' as thisRevisionStatus",
				LynxTable.COLUMN_STATUS + " as " + LynxTable.COLUMN_STATUS,
				"'1' as " + LynxTable.COLUMN_TYPE,
				LynxTable.COLUMN_PARENT_ASSET_ID + " as " + LynxTable.COLUMN_PARENT_ASSET_ID,
				LynxTable.COLUMN_MODIFIED_WHEN + " as " + LynxTable.COLUMN_MODIFIED_WHEN,
				LynxTable.COLUMN_REVISIONS_ID + " as " + LynxTable.COLUMN_REVISIONS_ID,
				"'0' as " + LynxTable.COLUMN_BACKUP_ASSET_FLAG},
				null, null, null, null, null);

		// Backup rows read COLUMN_REVISION_ID and rename it to COLUMN_REVISIONS_ID so it lines up
		// with the other subqueries. The flag value '1' marks these rows as backup assets.
		String backupSubQuery = SQLiteQueryBuilder.buildQueryString(
				false,
				LynxTable.TABLE_BACKUP_ASSETS,
				new String[] {
						LynxTable.COLUMN_ASSET_ID + " as " + LynxTable.COLUMN_ASSET_ID, 
						LynxTable.COLUMN_NAME + " as " + LynxTable.COLUMN_NAME,
						LynxTable.COLUMN_SIZE + " as " + LynxTable.COLUMN_SIZE, 
						LynxTable.COLUMN_SOURCE_PATH, 
						"1 as " + LynxTable.COLUMN_ACTIVESTATE,
						"'' as thisRevisionStatus",
						LynxTable.COLUMN_STATUS + " as " + LynxTable.COLUMN_STATUS,
						"'1' as " + LynxTable.COLUMN_TYPE,
						LynxTable.COLUMN_PARENT_ASSET_ID + " as " + LynxTable.COLUMN_PARENT_ASSET_ID,
						LynxTable.COLUMN_MODIFIED_WHEN + " as " + LynxTable.COLUMN_MODIFIED_WHEN,
						LynxTable.COLUMN_REVISION_ID + " as " + LynxTable.COLUMN_REVISIONS_ID,
						"'1' as " + LynxTable.COLUMN_BACKUP_ASSET_FLAG},
						null, null, null, null, null);

		// For briefcase rows, status carries the newest revision's status from t2, while
		// thisRevisionStatus keeps the status of the uploaded revision from t1. The source path is
		// left empty.
		String briefcaseSubQuery = SQLiteQueryBuilder.buildQueryString(
				false,
				briefcaseSql,
				new String[] {
						"t1." + LynxTable.COLUMN_ASSET_ID,
						LynxTable.COLUMN_NAME,
						LynxTable.COLUMN_SIZE,
						"'' as " + LynxTable.COLUMN_SOURCE_PATH, 
						LynxTable.COLUMN_ACTIVESTATE,
						LynxTable.COLUMN_STATUS + " as thisRevisionStatus", 
						LynxTable.COLUMN_LATEST_STATUS + " as " + LynxTable.COLUMN_STATUS, 
						LynxTable.COLUMN_TYPE,
						"t1." + LynxTable.COLUMN_PARENT_ASSET_ID + " as " + LynxTable.COLUMN_PARENT_ASSET_ID,
						LynxTable.COLUMN_MODIFIED_WHEN,
						LynxTable.COLUMN_REVISIONS_ID,
						"'0' as " + LynxTable.COLUMN_BACKUP_ASSET_FLAG},
						null, null, null, null, null);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Setting distinct makes buildUnionQuery join the subqueries with UNION rather than UNION
		// ALL, which drops rows that are identical across sources.
		qb.setDistinct(true);

		// SQLite names compound-select columns after the leftmost subquery, so the briefcase
		// subquery determines the column names the view exposes.
		String[] unionSubQueries = new String[] {briefcaseSubQuery, backupSubQuery, orphanSubQuery};
		query = qb.buildUnionQuery(unionSubQueries, null, null);
		return query;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		// Only four collection paths accept inserts. Id paths and joined views reach the default
		// branch and throw.
		SQLiteDatabase db = database.getWritableDatabase();
		long id;
		int uriType = MY_URI_MATCHER.match(uri);
		switch (uriType) {
		case REVISIONS:
			// insertOrThrow raises SQLException on a constraint failure. A new revision also
			// changes the joined view, so listeners on assets_revisions are notified too.
			id = db.insertOrThrow(LynxTable.TABLE_REVISIONS, null, contentValues);
			if (id > 0)
			{
				getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_REVISIONS, null);
			}
			break;
		case ASSETS:
			id = db.insertOrThrow(LynxTable.TABLE_ASSETS, null, contentValues);
			break;
		case BACKUP_ASSETS:
			// CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting, and
			// returns the new rowid, or -1 on error.
			id = db.insertWithOnConflict(LynxTable.TABLE_BACKUP_ASSETS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case ORPHAN_ASSETS:
            id = db.insertWithOnConflict("orphanedSyncRevisions", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            break;
            
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		// A positive rowid means success. The item URI returned to the caller is the collection
		// URI with that rowid appended.
		if(id > 0)
		{
			Uri itemUri = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(uri, null);
			LLog.d("ASSER_MANAGER_DB","Inserted row into: %s", itemUri);
			return itemUri;
		}
		// Reached when insertWithOnConflict returns -1, because it does not throw on failure.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Returns how many rows were inserted, and listeners are notified only when that number is
		// non-zero.
		long id = 0;
		int count = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		int numInserted = 0;
		int uriType = MY_URI_MATCHER.match(uri);
		// A single transaction wraps all rows, so they commit together and any exception rolls
		// back every row inserted so far.
		db.beginTransaction();
		try
		{
			for (int i = 0; i < values.length; i++)
			{
				ContentValues cv = values[i];
				switch (uriType) {
				case REVISIONS:
					id = db.insertWithOnConflict(LynxTable.TABLE_REVISIONS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					break;
				case ASSETS:
					// db.insert returns -1 on failure instead of throwing, so a failed row is left
					// uncounted while the remaining rows still commit.
					id = db.insert(LynxTable.TABLE_ASSETS, null, cv);
					break;
				case BACKUP_ASSETS:
					id = db.insert(LynxTable.TABLE_BACKUP_ASSETS, null, cv);
					break;
				case ORPHAN_ASSETS:
                    id = db.insertWithOnConflict("orphanedSyncRevisions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    break;
				default:
					// This exception is thrown inside the try block and caught below, so an
					// unknown URI makes bulkInsert log an error and return 0 instead of throwing.
					throw new IllegalArgumentException("Unknown URI");
				}
				if(id > 0)
				{
					count++;
				}
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			LLog.e("ASSER_MANAGER_DB", "bulkInsert failed", e);
			// After a rollback nothing persists, so the count is reset and no notification is
			// sent.
			count = 0; // the transaction is rolled back
		}
		finally
		{
			db.endTransaction();
		}
		numInserted += count;
		if (numInserted > 0)
		{
			// notify all listeners of changes
			if (MY_URI_MATCHER.match(uri) == REVISIONS)
			{
				getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_REVISIONS, null);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			else
			{
				getContext().getContentResolver().notifyChange(uri, null);
			}
			// Every successful bulk insert also notifies the union view, whichever table was
			// written.
			getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_BACKUP_ASSETS, null);
		}
		LLog.i("LynxContentProvider", "bulkInsert, values=" + values.length + " into: " + uri + " count=" + numInserted);
		return numInserted;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		LLog.t("LynxContentProvider", "DELETE called");
		SQLiteDatabase db = database.getWritableDatabase();
		int rowsDeleted = 0;
		// The caller's selection and arguments are passed through unchanged. A null selection
		// deletes every row of the table.
		switch (MY_URI_MATCHER.match(uri)) {
		case ASSETS:
			rowsDeleted = db.delete(LynxTable.TABLE_ASSETS, selection, selectionArgs);
			break;
		case ASSETS_ID:
			String id = uri.getLastPathSegment();
			// With no extra selection, only the row whose _id matches the segment is deleted.
			// Otherwise both conditions must hold, for example "_id=12 and name=?" with the
			// caller's arguments.
			if (TextUtils.isEmpty(selection)) 
			{
				rowsDeleted = db.delete(LynxTable.TABLE_ASSETS,
						LynxTable.COLUMN_ID + "=" + id, null);
			}
			else 
			{
				rowsDeleted = db.delete(LynxTable.TABLE_ASSETS,
						LynxTable.COLUMN_ID + "=" + id + " and " + selection, selectionArgs);
			}
			break;
		case REVISIONS:
			rowsDeleted = db.delete(LynxTable.TABLE_REVISIONS, selection, selectionArgs);
			break;
		case BACKUP_ASSETS:
			rowsDeleted = db.delete(LynxTable.TABLE_BACKUP_ASSETS, selection, selectionArgs);
			break;
		case ORPHAN_ASSETS:
            rowsDeleted = db.delete("orphanedSyncRevisions", selection, selectionArgs);
            break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (rowsDeleted > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
			// The deleted rows may appear in either derived view, so listeners on both are
			// notified.
			getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_REVISIONS, null); 
			getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_BACKUP_ASSETS, null);
			// The number appended here is the count of deleted rows, not a row id, and it is used
			// only in the log line.
			Uri itemUri = ContentUris.withAppendedId(uri, rowsDeleted);
			LLog.d("LynxContentProvider", "Deleted row into: %s", itemUri);
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// SQLiteQueryBuilder is a helper class that creates the
		// proper SQL syntax for us.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = database.getWritableDatabase();

		// Each branch updates one base table with the caller's selection and arguments, as delete
		// does.
		int uriType = MY_URI_MATCHER.match(uri);
		int rowsUpdated = 0;
		switch (uriType) {
		case REVISIONS:
			rowsUpdated = db.update(LynxTable.TABLE_REVISIONS,
					values, selection, selectionArgs);
			// Revisions feed the latest-revision join, so a change there also refreshes listeners
			// on assets_revisions.
			if (rowsUpdated > 0)
			{
				getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_REVISIONS, null);
			}
			break;
		case ASSETS:
			rowsUpdated = db.update(LynxTable.TABLE_ASSETS, values, selection, selectionArgs);
			break;
		case ASSETS_ID:
			String id = uri.getLastPathSegment();
			// ASSETS_ID combines the numeric id with any caller selection using "and", as in
			// delete.
			if (TextUtils.isEmpty(selection)) 
			{
				rowsUpdated = db.update(LynxTable.TABLE_ASSETS, values,
						LynxTable.COLUMN_ID + "=" + id, null);
			}
			else
			{
				rowsUpdated = db.update(LynxTable.TABLE_ASSETS, values,
						LynxTable.COLUMN_ID + "=" + id
						+ " and " + selection,
						selectionArgs);
			}
			break;
		case ASSETS_REVISIONS:
			qb.setTables(LynxTable.TABLE_ASSETS + " a inner join (select MAX(revisionsId) as latestrevision, assetId from revisions group by assetId) la on la.assetId = a.assetId "
					+ "inner join revisions as r on la.latestrevision = r.revisionsId and la.assetId = r.assetId");
			rowsUpdated = 0;
			break;
		case BACKUP_ASSETS:
			rowsUpdated = db.update(LynxTable.TABLE_BACKUP_ASSETS, values, selection, selectionArgs);
			break;
		case ORPHAN_ASSETS:
		    rowsUpdated = db.update("orphanedSyncRevisions", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// These notifications are sent even when no rows were updated.
		getContext().getContentResolver().notifyChange(uri, null); 
		getContext().getContentResolver().notifyChange(CONTENT_URI_ASSETS_BACKUP_ASSETS, null);
		return rowsUpdated;
	}
}
