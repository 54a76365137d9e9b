/*
 * Caches server responses as text in the local SQLite database, one table per kind of data. Every
 * method uses the SQLiteDatabase that ApplicationController holds. Most kinds keep a single row
 * whose id column is 0. A getter reads that row's text column. A writer either checks for the row
 * and then updates or inserts it, or, for nearby, search and actors, leaves that choice to the
 * caller through separate save and update methods. Category and area offers instead key each row
 * by a text id that the caller passes in.
 */
package se.lanvaza.idrottsrabatten.helper.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.lanvaza.idrottsrabatten.application.ApplicationController;

/**
 * This gives all method you need to communicate with the local database
 * 
 */
public class DataSources {

	/**
	 * Taken from ApplicationController.database once, at construction, and never reassigned. An
	 * instance must therefore be built only after that static field is set; otherwise every call
	 * on it fails on a null handle.
	 */
	private SQLiteDatabase database;

	public DataSources() {
		this.database = ApplicationController.database;
	}

	// ###################################################################
	// All about Cities
	// ###################################################################

	public String getCities() {
		// Stays null when no row has id 0, so callers read null as "nothing cached yet".
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_CITIES
				+ " Where " + Database.COLUMN_CITIES_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		// The loop walks every matching row and overwrites cache each time, so when duplicate id-0
		// rows exist, the text of the last row the cursor visits wins.
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_CITIES_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Acts as an upsert of the single id-0 row: it counts the matching rows, then updates them all
	 * or inserts a new one, so repeated calls keep one row.
	 */
	public void saveCities(String cities_data) {

		// Any exception from the check or the write is caught and dropped, so the caller cannot
		// tell whether the text was stored.
		try {
			// The quoted '0' still matches the stored integer 0, because SQLite applies the
			// INTEGER affinity of the column to the text literal.
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_CITIES + " Where "
					+ Database.COLUMN_CITIES_ID + "= '0'", null);
			boolean citiesExist = false;
			citiesExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			// The id is written on the update path too, which keeps it at 0.
			cv.put(Database.COLUMN_CITIES_ID, 0);
			cv.put(Database.COLUMN_CITIES_DATA, cities_data);
			if (citiesExist) {
				database.update(Database.TABLE_CITIES, cv,
						Database.COLUMN_CITIES_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_CITIES, null, cv);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes every row of the table but returns true only when exactly one row went. One cached
	 * row gives true, while an empty table (0 rows) or three duplicate rows (3 rows) give false.
	 */
	public boolean removeCitiesTable() {
		return database.delete(Database.TABLE_CITIES, null, null) == 1;
	}

	// ###################################################################
	// All about Categories
	// ###################################################################

	public String getCategories() {
		// Same single-row read as getCities, over the categories table; the result is null when
		// nothing is cached.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_CATEGORIES
				+ " Where " + Database.COLUMN_CATEGORIES_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_CATEGORIES_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Same count-then-update-or-insert on the id-0 row as saveCities, with failures likewise
	 * swallowed.
	 */
	public void saveCategories(String categories_data) {

		try {
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_CATEGORIES + " Where "
					+ Database.COLUMN_CATEGORIES_ID + "= '0'", null);
			boolean categoriesExist = false;
			categoriesExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put(Database.COLUMN_CATEGORIES_ID, 0);
			cv.put(Database.COLUMN_CATEGORIES_DATA, categories_data);
			if (categoriesExist) {
				database.update(Database.TABLE_CATEGORIES, cv,
						Database.COLUMN_CATEGORIES_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_CATEGORIES, null, cv);
			}
		} catch (Exception e) {
		}
	}

	// ###################################################################
	// All about Nearby offers
	// ###################################################################

	public String getNearby() {
		// Reads the id-0 nearby row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_NEARBY
				+ " Where " + Database.COLUMN_NEARBY_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_NEARBY_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Inserts without checking for an existing row. Callers use it only when getNearby returned
	 * null, and use updateNearby afterwards, since a second insert adds another id-0 row.
	 */
	public void saveNearby(String nearby_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_NEARBY_ID, 0);
		cv.put(Database.COLUMN_NEARBY_DATA, nearby_data);
		database.insert(Database.TABLE_NEARBY, null, cv);
	}

	/**
	 * Rewrites only the data column of every id-0 row. With no such row, the update matches
	 * nothing and no row is created, so saveNearby must have run first.
	 */
	public void updateNearby(String nearby_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_NEARBY_DATA, nearby_data);
		database.update(Database.TABLE_NEARBY, cv, Database.COLUMN_NEARBY_ID
				+ " = '0'", null);
	}

	/**
	 * Returns true only when exactly one row was deleted, as in removeCitiesTable.
	 */
	public boolean removeNearbyTable() {
		return database.delete(Database.TABLE_NEARBY, null, null) == 1;
	}

	// ###################################################################
	// All about Popular offers
	// ###################################################################

	public String getPopular() {
		// Reads the id-0 popular row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_POPULAR
				+ " Where " + Database.COLUMN_POPULAR_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_POPULAR_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Deletes only the id-0 rows and returns true only if exactly one was removed; other tables
	 * are untouched.
	 */
	public boolean removePopular() {
		return database.delete(Database.TABLE_POPULAR, Database.COLUMN_POPULAR_ID
				+ " = '0'", null) == 1;
	}

	public boolean removePopularTable() {
		return database.delete(Database.TABLE_POPULAR, null, null) == 1;
	}

	/**
	 * Upserts the id-0 row the same way saveCities does, so it can be called whether or not a row
	 * exists.
	 */
	public void savePopular(String popular_data) {
		try {
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_POPULAR + " Where "
					+ Database.COLUMN_POPULAR_ID + "= '0'", null);
			boolean popularExist = false;
			popularExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put(Database.COLUMN_POPULAR_ID, 0);
			cv.put(Database.COLUMN_POPULAR_DATA, popular_data);
			if (popularExist) {
				database.update(Database.TABLE_POPULAR, cv,
						Database.COLUMN_POPULAR_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_POPULAR, null, cv);
			}
		} catch (Exception e) {
		}
	}

	// ###################################################################
	// All about Search
	// ###################################################################

	public String getSearch() {
		// Reads the id-0 search row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_SEARCH
				+ " Where " + Database.COLUMN_SEARCH_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_SEARCH_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	public boolean removeSearch() {
		return database.delete(Database.TABLE_SEARCH, Database.COLUMN_SEARCH_ID
				+ " = '0'", null) == 1;
	}

	/**
	 * Plain insert, paired with updateSearch the same way saveNearby is paired with updateNearby.
	 * Calling it twice leaves two id-0 rows, and getSearch then returns the last one visited.
	 */
	public void saveSearch(String search_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_SEARCH_ID, 0);
		cv.put(Database.COLUMN_SEARCH_DATA, search_data);
		database.insert(Database.TABLE_SEARCH, null, cv);
	}

	/**
	 * Changes nothing when no id-0 row exists yet.
	 */
	public void updateSearch(String search_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_SEARCH_DATA, search_data);
		database.update(Database.TABLE_SEARCH, cv, Database.COLUMN_SEARCH_ID
				+ " = '0'", null);
	}

	public boolean removeSearchTable() {
		return database.delete(Database.TABLE_SEARCH, null, null) == 1;
	}

	// ###################################################################
	// All about Actors
	// ###################################################################

	public String getActors() {
		// Reads the id-0 actors row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_ACTORS
				+ " Where " + Database.COLUMN_ACTORS_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_ACTORS_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	public boolean removeActors() {
		return database.delete(Database.TABLE_ACTORS, Database.COLUMN_ACTORS_ID
				+ " = '0'", null) == 1;
	}

	/**
	 * Plain insert with no existence check; once a row exists, updateActors keeps the table at one
	 * row.
	 */
	public void saveActors(String actor_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_ACTORS_ID, 0);
		cv.put(Database.COLUMN_ACTORS_DATA, actor_data);
		database.insert(Database.TABLE_ACTORS, null, cv);
	}

	/**
	 * Updates every id-0 row's data and creates none when the table is empty.
	 */
	public void updateActors(String actor_data) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_ACTORS_DATA, actor_data);
		database.update(Database.TABLE_ACTORS, cv, Database.COLUMN_ACTORS_ID
				+ " = '0'", null);
	}

	public boolean removeActorsTable() {
		return database.delete(Database.TABLE_ACTORS, null, null) == 1;
	}

	// ###################################################################
	// All about Booklets
	// ###################################################################

	public String getBooklets() {
		// Reads the id-0 booklets row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_BOOKLETS
				+ " Where " + Database.COLUMN_BOOKLETS_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_BOOKLETS_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	public boolean removeBooklet() {
		return database.delete(Database.TABLE_BOOKLETS, Database.COLUMN_BOOKLETS_ID
				+ " = '0'", null) == 1;
	}

	/**
	 * Upsert of the id-0 row, with any exception caught and ignored.
	 */
	public void saveBooklet(String booklet_data) {
		try {
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_BOOKLETS + " Where "
					+ Database.COLUMN_BOOKLETS_ID + "= '0'", null);
			boolean bookletsExist = false;
			bookletsExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put(Database.COLUMN_BOOKLETS_ID, 0);
			cv.put(Database.COLUMN_BOOKLETS_DATA, booklet_data);
			if (bookletsExist) {
				database.update(Database.TABLE_BOOKLETS, cv,
						Database.COLUMN_BOOKLETS_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_BOOKLETS, null, cv);
			}
		} catch (Exception e) {
		}
	}

	public boolean removeBookletsTable() {
		return database.delete(Database.TABLE_BOOKLETS, null, null) == 1;
	}

	// ###################################################################
	// All about History
	// ###################################################################

	public String getHistory() {
		// Reads the id-0 history row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_HISTORY
				+ " Where " + Database.COLUMN_HISTORY_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_HISTORY_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	public boolean removeHistory() {
		return database.delete(Database.TABLE_HISTORY, Database.COLUMN_HISTORY_ID
				+ " = '0'", null) == 1;
	}

	/**
	 * Upsert of the id-0 row like saveCities, so no separate update method is needed for history.
	 */
	public void saveHistory(String history_data) {

		try {
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_HISTORY + " Where "
					+ Database.COLUMN_HISTORY_ID + "= '0'", null);
			boolean historyExist = false;
			historyExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put(Database.COLUMN_HISTORY_ID, 0);
			cv.put(Database.COLUMN_HISTORY_DATA, history_data);
			if (historyExist) {
				database.update(Database.TABLE_HISTORY, cv,
						Database.COLUMN_HISTORY_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_HISTORY, null, cv);
			}
		} catch (Exception e) {
		}
	}

	// ###################################################################
	// All about category offer
	// ###################################################################

	public String getCategoryOffer(String cat_id) {
		// The caller's id is bound as a query argument rather than spliced into the SQL.
		// String.valueOf turns a null id into the text "null".
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_CAT_OFFER
				+ " Where " + Database.COLUMN_CAT_OFFER_ID + "=?";
		Cursor cursor = database.rawQuery(select_cache,
				new String[] { String.valueOf(cat_id) });
		// Several rows can share one id, because saveCategoryOffer never checks; in that case the
		// last row visited wins, and no row gives null.
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_CAT_OFFER_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Always inserts a fresh row whose ID primary key SQLite assigns. Callers check
	 * getCategoryOffer first and use updateCategoryOffer when text is already cached, or the same
	 * cat_id gains a second row.
	 */
	public void saveCategoryOffer(String cat_id, String cat_offer) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_CAT_OFFER_ID, cat_id);
		cv.put(Database.COLUMN_CAT_OFFER_DATA, cat_offer);
		database.insert(Database.TABLE_CAT_OFFER, null, cv);
	}

	/**
	 * Replaces the data of every row with this id and creates nothing when the id is absent.
	 */
	public void updateCategoryOffer(String cat_id, String cat_offer) {
		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_CAT_OFFER_DATA, cat_offer);
		database.update(Database.TABLE_CAT_OFFER, cv,
				Database.COLUMN_CAT_OFFER_ID + " = ?",
				new String[] { String.valueOf(cat_id) });
	}

	// ###################################################################
	// Empty the cached tables (cities, categories and areas are kept)
	// ###################################################################

	public void clearDB() {
		// Each delete runs as its own statement with no enclosing transaction, so an exception on
		// one table leaves the tables after it unchanged.
		database.execSQL("delete from " + Database.TABLE_CAT_OFFER);
		database.execSQL("delete from " + Database.TABLE_AREAS_OFFER);
		database.execSQL("delete from " + Database.TABLE_NEARBY);
		database.execSQL("delete from " + Database.TABLE_POPULAR);
		database.execSQL("delete from " + Database.TABLE_SEARCH);
		database.execSQL("delete from " + Database.TABLE_ACTORS);
		database.execSQL("delete from " + Database.TABLE_BOOKLETS);
		database.execSQL("delete from " + Database.TABLE_HISTORY);
	}

	// ###################################################################
	// All about Areas
	// ###################################################################

	public String getAreas() {
		// Reads the id-0 areas row; the result is null when none exists.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_AREAS
				+ " Where " + Database.COLUMN_AREA_ID + "= 0";
		Cursor cursor = database.rawQuery(select_cache, null);
		if (cursor.moveToFirst()) {
			do {
				cache = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.COLUMN_AREA_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Upsert of the id-0 areas row, following the same check-then-write steps as saveCities.
	 */
	public void saveAreas(String area_data) {

		try {
			Cursor cursor = database.rawQuery("Select * from "
					+ Database.TABLE_AREAS + " Where "
					+ Database.COLUMN_AREA_ID + "= '0'", null);
			boolean areasExist = false;
			areasExist = cursor.getCount() > 0;
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put(Database.COLUMN_AREA_ID, 0);
			cv.put(Database.COLUMN_AREA_DATA, area_data);
			if (areasExist) {
				database.update(Database.TABLE_AREAS, cv,
						Database.COLUMN_AREA_ID + " = '0'", null);
			} else {
				database.insert(Database.TABLE_AREAS, null, cv);
			}
		} catch (Exception e) {
		}
	}

	// ###################################################################
	// All about area offer
	// ###################################################################

	public String getAreaOffer(String area_id) {
		// Parameterized lookup by area id. When duplicate ids exist, the last row visited is
		// returned; with no match, the result is null.
		String cache = null;
		String select_cache = "Select * from " + Database.TABLE_AREAS_OFFER
				+ " Where " + Database.COLUMN_AREA_OFFER_ID + "=?";
		Cursor cursor = database.rawQuery(select_cache,
				new String[] { String.valueOf(area_id) });
		if (cursor.moveToFirst()) {
			do {
				cache = cursor
						.getString(cursor
								.getColumnIndexOrThrow(Database.COLUMN_AREA_OFFER_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return cache;
	}

	/**
	 * Inserts unconditionally; callers use updateAreaOffer once getAreaOffer returns text for this
	 * id.
	 */
	public void saveAreaOffer(String area_id, String area_offer) {

		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_AREA_OFFER_ID, area_id);
		cv.put(Database.COLUMN_AREA_OFFER_DATA, area_offer);
		database.insert(Database.TABLE_AREAS_OFFER, null, cv);
	}

	/**
	 * Updates the data of all rows with this area id and does nothing when none match.
	 */
	public void updateAreaOffer(String area_id, String area_offer) {
		ContentValues cv = new ContentValues();
		cv.put(Database.COLUMN_AREA_OFFER_DATA, area_offer);
		database.update(Database.TABLE_AREAS_OFFER, cv,
				Database.COLUMN_AREA_OFFER_ID + " = ?",
				new String[] { String.valueOf(area_id) });
	}

}
