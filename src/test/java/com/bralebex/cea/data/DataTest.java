/*
 * Checks state kept on the device through Configuration and the app's database: the device id, the
 * push token, and that news read marks survive a refresh of the news rows. setUp opens a writable
 * database after freshServer has dropped the old Database singleton, and tearDown releases it
 * before stopping the server.
 */
package com.bralebex.cea.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bralebex.cea.TestSupport;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the stored state: the device id, the push token and the read state of news. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        context = RuntimeEnvironment.getApplication();
        // Opened after freshServer, so it comes from this test's Database instance.
        db = Database.getInstance(context).getWritableDatabase();
    }

    @After
    public void tearDown() {
        Database.getInstance(context).releaseWritableDatabase();
        TestSupport.stopServer();
    }

    @Test
    public void deviceIdIsStableAndAMissingTokenReadsAsEmpty() {
        Configuration configuration = new Configuration(context);
        // A second Configuration reads the same id, so the id is stored rather than made per
        // instance.
        assertEquals(configuration.getDeviceId(), new Configuration(context).getDeviceId());
        assertEquals("", configuration.getPushToken());
        configuration.setPushToken("token-1");
        assertEquals("token-1", new Configuration(context).getPushToken());
        // Null clears the token, which then reads back as "".
        configuration.setPushToken(null);
        assertEquals("", new Configuration(context).getPushToken());
    }

    @Test
    public void newsReadStateOutlivesANewsRefresh() {
        new Gson().fromJson("{\"id\":3,\"titulo\":\"Corte\",\"destacada\":true}", News.class).save(db);
        NewsRead read = new NewsRead(3);
        read.setTimestamp("2026-12-17T10:00:00Z");
        read.save(db);

        // Removing all news and saving a new item with the same id 3 plays the part of a refresh.
        News.removeAll(db);
        new Gson().fromJson("{\"id\":3,\"titulo\":\"Corte programado\",\"destacada\":true}", News.class).save(db);

        // The read mark for id 3 still loads and is not duplicated.
        assertTrue(new NewsRead(3).load(db));
        assertEquals(1, NewsRead.getItems(db).size());
    }
}
