/*
 * Checks the user table of the app's content provider under Robolectric. setUp registers the
 * provider under its authority so that the test's ContentResolver reaches it. The test inserts
 * rows through that resolver and reads them back in the provider's default sort order. It pins two
 * rules: a query returns only three rows, and an insert without a login time gets one later than
 * any time given explicitly.
 */
package com.galdarix.internet.conditioner.app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HaierProviderTest {

	/**
	 * Built from the provider's own authority, so this URI resolves to the provider that
	 * setupContentProvider registers.
	 */
	private static final Uri USERS = Uri.parse("content://" + HaierProvider.AUTHORITY + "/user");

	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(HaierProvider.class, HaierProvider.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void userQueryKeepsThreeNewestAndInsertStampsLoginTime() {
		// Five users stamped 1000 to 1004, so a time the provider stamps itself must be above 1004
		// for its row to sort first.
		for (int i = 0; i < 5; i++) {
			ContentValues values = new ContentValues();
			values.put(HaierProvider.User.USERNAME, "user" + i);
			values.put(HaierProvider.User.PASSWORD, "pw");
			values.put(HaierProvider.User.LASTLOGINTIME, 1000L + i);
			resolver.insert(USERS, values);
		}
		// No LASTLOGINTIME is put here, so the provider has to supply one.
		ContentValues unstamped = new ContentValues();
		unstamped.put(HaierProvider.User.USERNAME, "fresh");
		unstamped.put(HaierProvider.User.PASSWORD, "pw");
		resolver.insert(USERS, unstamped);

		// The query passes no limit, so the count of three is set by the provider, not by the
		// test.
		Cursor c = resolver.query(USERS, null, null, null, HaierProvider.User.DEFAULT_SORT_ORDER);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("fresh", c.getString(c.getColumnIndex(HaierProvider.User.USERNAME)));
		// The missing time was filled in, and at over 1004 it is newer than every explicit time.
		assertTrue(c.getLong(c.getColumnIndex(HaierProvider.User.LASTLOGINTIME)) > 1004L);
		c.close();
	}
}
