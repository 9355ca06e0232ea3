/*
 * Reads provinces and cities from a prebuilt SQLite file at a fixed absolute path and copies each
 * row into Province or City beans. Every method opens its own read-only connection, runs its
 * queries, closes the cursor and then the database, and returns. No state is shared between calls,
 * so they can run in any order. Opening read-only fails if the file is not already at that path,
 * because nothing here creates it.
 */
package com.galdarix.internet.conditioner.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.Province;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市数据库操作工具类
 * 
 */
public class HaierCityDao {
	private static final String HAIER_CITY_DAO = "HaierCityDao";
	/**
	 * Absolute location inside the app's files directory; read-only access means no table in this
	 * file is ever created or changed from this class.
	 */
	private static final String path = "/data/data/com.galdarix.internet.conditioner/files/haiercity.db";
	private static String TAG = HAIER_CITY_DAO;

	/**
	 * Builds one Province per PROVINCE row, in the order SQLite returns them; an empty table
	 * yields an empty list, not null.
	 */
	public static List<Province> getProvince() {
		List<Province> provinces = new ArrayList<Province>();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READONLY);
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * FROM PROVINCE", null);
				while (cursor != null && cursor.moveToNext()) {
					Province p = new Province();
					p.provinceId = cursor.getInt(cursor
							.getColumnIndex("PROVINCEID"));
					p.provinceName = cursor.getString(cursor
							.getColumnIndex("PROVINCENAME"));
					provinces.add(p);

				}
			} finally {
				// The close sits in finally so the cursor is released even if a column read
				// throws; a failure while closing is printed and swallowed, so the method still
				// returns.
				if (cursor != null) {
					try {
						cursor.close();
						Log.i(HAIER_CITY_DAO, "getProvince cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
		// Runs after the cursor is closed, so the connection never outlives a cursor that reads
		// from it.
		db.close();

		return provinces;
	}

	/**
	 * Returns every CITY row whose PROVINCEID equals the argument, or an empty list when none
	 * match. A null provinceId logs "null" and then throws NullPointerException at toString.
	 */
	public static List<City> getCity(Integer provinceId) {
		List<City> citys = new ArrayList<City>();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READONLY);
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				Log.i(HAIER_CITY_DAO, "" + provinceId);
				// The id is bound as a string parameter; SQLite's type affinity still lets it
				// match an integer column.
				cursor = db.rawQuery("SELECT * FROM CITY WHERE PROVINCEID=?",
						new String[] { provinceId.toString() });
				while (cursor != null && cursor.moveToNext()) {
					City c = new City();
					c.cityId = cursor.getInt(cursor.getColumnIndex("CITYID"));
					c.cityName = cursor.getString(cursor
							.getColumnIndex("CITYNAME"));
					c.provinceId = cursor.getInt(cursor
							.getColumnIndex("PROVINCEID"));
					citys.add(c);

				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
						Log.i(HAIER_CITY_DAO, "getCity cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
		db.close();

		return citys;
	}

	/**
	 * Returns the name of the first CITY row with that id, or null when no row matches.
	 */
	public static String getCityNameById(String cityId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READONLY);
		String cityName = null;
		if (db.isOpen()) {
			Cursor c = null;
			try {
				c = db.rawQuery("SELECT CITYNAME FROM CITY WHERE CITYID=?",
						new String[] { cityId });
				if (c.moveToFirst()) {
					cityName = c.getString(c.getColumnIndex("CITYNAME"));
				}
			} finally {
				if (c != null) {
					try {
						c.close();
						Log.i(HAIER_CITY_DAO, "getCityNameById cursor is close");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

		db.close();
		return cityName;
	}

	/**
	 * Always returns a non-null City. If several rows share the name, each pass of the first loop
	 * overwrites the fields, so the last row read wins. If none match, the fields keep their
	 * defaults, and the province lookup uses that default id.
	 */
	public static City selectCityByCityName(String name) {
		City c = new City();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READONLY);
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(
					"SELECT * FROM CITY WHERE CITYNAME=?",
					new String[] { name });
			while (cursor.moveToNext()) {
				// CITYID and PROVINCEID are read as strings and parsed, so a stored value that is
				// not a decimal integer throws NumberFormatException.
				c.cityId = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("CITYID")));
				c.cityName = name;
				c.provinceId = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("PROVINCEID")));
			}
			cursor.close();

			// Must run after the first query, because it looks up the province name by the
			// provinceId that query filled in.
			cursor = db.rawQuery(
					"SELECT PROVINCENAME FROM PROVINCE WHERE PROVINCEID=?",
					new String[] { c.provinceId + "" });
			while (cursor.moveToNext()) {
				c.provinceName = cursor.getString(cursor
						.getColumnIndex("PROVINCENAME"));
			}
			cursor.close();
		}

		db.close();
		Log.i(TAG, "city: " + c);

		return c;

	}

}
