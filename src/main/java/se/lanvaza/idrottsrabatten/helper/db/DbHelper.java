/*
 * Declares the same Irdb.db file, version number and eleven-table schema as Database, as a helper
 * that callers construct directly. Each new DbHelper is a separate helper object; the class keeps
 * no shared instance. Android calls onCreate for a file without schema and onUpgrade when the
 * stored version is lower, and the upgrade drops every table and recreates it empty.
 */
package se.lanvaza.idrottsrabatten.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This will create the local database tables
 * 
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Irdb.db";
	/**
	 * Raising this number makes Android run onUpgrade on the next open, which discards every
	 * cached row.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String TABLE_CITIES = "Cities";
	public static final String COLUMN_CITIES_ID = "cities_id";
	public static final String COLUMN_CITIES_DATA = "cities_data";
	/**
	 * Like the other single-row tables, this one has an id column without a key or unique
	 * constraint, so the schema itself accepts any number of id-0 rows.
	 */
	private static final String TABLE_CREATE_CITIES = "CREATE TABLE "
			+ TABLE_CITIES + " (" + COLUMN_CITIES_ID + " INTEGER, "
			+ COLUMN_CITIES_DATA + " TEXT )";

	public static final String TABLE_CATEGORIES = "Categories";
	public static final String COLUMN_CATEGORIES_ID = "cat_id";
	public static final String COLUMN_CATEGORIES_DATA = "cat_data";
	private static final String TABLE_CREATE_CATEGORIES = "CREATE TABLE "
			+ TABLE_CATEGORIES + " (" + COLUMN_CATEGORIES_ID + " INTEGER, "
			+ COLUMN_CATEGORIES_DATA + " TEXT )";

	public static final String TABLE_NEARBY = "Nearby";
	public static final String COLUMN_NEARBY_ID = "nearby_id";
	public static final String COLUMN_NEARBY_DATA = "nearby_data";
	private static final String TABLE_CREATE_NEARBY = "CREATE TABLE "
			+ TABLE_NEARBY + " (" + COLUMN_NEARBY_ID + " INTEGER, "
			+ COLUMN_NEARBY_DATA + " TEXT )";

	public static final String TABLE_POPULAR = "Popular";
	public static final String COLUMN_POPULAR_ID = "popular_id";
	public static final String COLUMN_POPULAR_DATA = "popular_data";
	private static final String TABLE_CREATE_POPULAR = "CREATE TABLE "
			+ TABLE_POPULAR + " (" + COLUMN_POPULAR_ID + " INTEGER, "
			+ COLUMN_POPULAR_DATA + " TEXT )";

	public static final String TABLE_SEARCH = "Search";
	public static final String COLUMN_SEARCH_ID = "search_id";
	public static final String COLUMN_SEARCH_DATA = "search_data";
	private static final String TABLE_CREATE_SEARCH = "CREATE TABLE "
			+ TABLE_SEARCH + " (" + COLUMN_SEARCH_ID + " INTEGER, "
			+ COLUMN_SEARCH_DATA + " TEXT )";

	public static final String TABLE_ACTORS = "Actors";
	public static final String COLUMN_ACTORS_ID = "actor_id";
	public static final String COLUMN_ACTORS_DATA = "actor_data";
	private static final String TABLE_CREATE_ACTORS = "CREATE TABLE "
			+ TABLE_ACTORS + " (" + COLUMN_ACTORS_ID + " INTEGER, "
			+ COLUMN_ACTORS_DATA + " TEXT )";

	public static final String TABLE_BOOKLETS = "Booklets";
	public static final String COLUMN_BOOKLETS_ID = "booklets_id";
	public static final String COLUMN_BOOKLETS_DATA = "booklets_data";
	private static final String TABLE_CREATE_BOOKLETS = "CREATE TABLE "
			+ TABLE_BOOKLETS + " (" + COLUMN_BOOKLETS_ID + " INTEGER, "
			+ COLUMN_BOOKLETS_DATA + " TEXT )";

	public static final String TABLE_HISTORY = "History";
	public static final String COLUMN_HISTORY_ID = "history_id";
	public static final String COLUMN_HISTORY_DATA = "history_data";
	private static final String TABLE_CREATE_HISTORY = "CREATE TABLE "
			+ TABLE_HISTORY + " (" + COLUMN_HISTORY_ID + " INTEGER, "
			+ COLUMN_HISTORY_DATA + " TEXT )";

	public static final String TABLE_CAT_OFFER = "CategoryOffer";
	public static final String COLUMN_CAT_OFFER_ID = "cat_offer_id";
	public static final String COLUMN_CAT_OFFER_DATA = "cat_offer_data";
	/**
	 * The INTEGER PRIMARY KEY ID is filled from the rowid on each insert. The TEXT offer id is not
	 * unique, so one offer id can hold several rows.
	 */
	private static final String TABLE_CREATE_CAT_OFFER = "CREATE TABLE "
			+ TABLE_CAT_OFFER + " (ID INTEGER PRIMARY KEY, "
			+ COLUMN_CAT_OFFER_ID + " TEXT, " + COLUMN_CAT_OFFER_DATA
			+ " TEXT )";

	public static final String TABLE_AREAS = "Areas";
	public static final String COLUMN_AREA_ID = "area_id";
	public static final String COLUMN_AREA_DATA = "area_data";
	private static final String TABLE_CREATE_AREAS = "CREATE TABLE "
			+ TABLE_AREAS + " (" + COLUMN_AREA_ID + " INTEGER, "
			+ COLUMN_AREA_DATA + " TEXT )";

	public static final String TABLE_AREAS_OFFER = "Area_Offer";
	public static final String COLUMN_AREA_OFFER_ID = "area_offer_id";
	public static final String COLUMN_AREA_OFFER_DATA = "area_offer_data";
	private static final String TABLE_CREATE_AREA_OFFER = "CREATE TABLE "
			+ TABLE_AREAS_OFFER + " (ID INTEGER PRIMARY KEY, "
			+ COLUMN_AREA_OFFER_ID + " TEXT, " + COLUMN_AREA_OFFER_DATA
			+ " TEXT )";

	/**
	 * Passes only the name and version to SQLiteOpenHelper; the file is opened later, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// ==============================
	// onCreate
	// ==============================
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the file has no schema yet and creates all eleven tables in this order.
		database.execSQL(TABLE_CREATE_CITIES);
		database.execSQL(TABLE_CREATE_CATEGORIES);
		database.execSQL(TABLE_CREATE_NEARBY);
		database.execSQL(TABLE_CREATE_POPULAR);
		database.execSQL(TABLE_CREATE_SEARCH);
		database.execSQL(TABLE_CREATE_ACTORS);
		database.execSQL(TABLE_CREATE_BOOKLETS);
		database.execSQL(TABLE_CREATE_HISTORY);
		database.execSQL(TABLE_CREATE_CAT_OFFER);
		database.execSQL(TABLE_CREATE_AREAS);
		database.execSQL(TABLE_CREATE_AREA_OFFER);
	}

	// ==============================
	// onUpgrade
	// ==============================

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not consulted, so every upgrade discards all cached data.
		// IF EXISTS lets the drop pass for a table that the older file never had.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEARBY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POPULAR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTORS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKLETS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT_OFFER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREAS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREAS_OFFER);
		// Recreating through onCreate leaves the upgraded file with the same empty schema as a new
		// install.
		onCreate(db);
	}
}
