/*
 * Checks PersistManager against a real SQLite file in two cases. A new database at version 9
 * stores, updates, reads back and deletes channels, and an older version 5 file keeps its row
 * through the upgrade. Closing the manager and opening a new one between steps makes the reads
 * come from the file rather than from state held by the first instance.
 */
package com.gardadex.persist;

import static com.gardadex.TestSupport.context;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.gardadex.model.Channel;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.gardadex.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PersistManagerTest {

	@Test
	public void freshDatabaseStoresUpdatesListsAndDeletesChannels() throws Exception {
		PersistManager pm = new PersistManager(context());
		assertEquals(9, pm.getDb().getVersion());
		assertTrue(pm.getChannels().isEmpty());
		Channel ch = new Channel();
		ch.setName("Garden Corner");
		ch.setChannelKey("gardencorner");
		// The insert returns a positive row id. The later check that ch.getId() matches the stored
		// row relies on the insert also setting the id on the object.
		assertTrue(pm.insertChannel(ch) > 0);
		Channel other = new Channel();
		other.setName("Pixel Workshop");
		// This second channel has no key, and it is the one left after the first is deleted.
		pm.insertChannel(other);

		ch.setChannelId("UCrhTuvqCdmPG0tmKXPDZpAe");
		ch.setUploadsPlaylistId("UUrhTuvqCdmPG0tmKXPDZpAe");
		ch.setLastVideoTs(1696941360000L);
		ch.setLatestVideosCheckOn(true);
		// updateChannel returns the number of rows changed, 1 here.
		assertEquals(1, pm.updateChannel(ch));
		pm.closeDB();

		pm = new PersistManager(context());
		// get(0) is the first inserted channel, so the list comes back in insertion order here.
		Channel back = pm.getChannels().get(0);
		assertEquals(ch.getId(), back.getId());
		assertEquals("gardencorner", back.getChannelKey());
		assertEquals("UCrhTuvqCdmPG0tmKXPDZpAe", back.getChannelId());
		assertEquals("UUrhTuvqCdmPG0tmKXPDZpAe", back.getUploadsPlaylistId());
		assertEquals(1696941360000L, back.getLastVideoTs());
		assertTrue(back.isLatestVideosCheckOn());
		assertEquals(1, pm.deleteChannel(back));
		List<Channel> left = pm.getChannels();
		assertEquals(1, left.size());
		assertEquals("Pixel Workshop", left.get(0).getName());
		pm.closeDB();
	}

	@Test
	public void version5FileIsUpgradedKeepingItsRow() throws Exception {
		// The file name must match the one PersistManager opens, so that the manager upgrades this
		// file instead of creating a new one.
		File file = context().getDatabasePath("myyoutubechannels.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Only three columns exist at version 5. After the upgrade, the added fields read back as
		// -1 for the last video time, false for the check flag and null for both ids.
		old.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, chname TEXT, chkey TEXT)");
		old.execSQL("INSERT INTO channel (chname, chkey) VALUES ('Garden Corner', 'gardencorner')");
		old.setVersion(5);
		old.close();

		PersistManager pm = new PersistManager(context());
		assertEquals(9, pm.getDb().getVersion());
		Channel ch = pm.getChannels().get(0);
		assertEquals("Garden Corner", ch.getName());
		assertEquals("gardencorner", ch.getChannelKey());
		assertEquals(-1, ch.getLastVideoTs());
		assertFalse(ch.isLatestVideosCheckOn());
		assertNull(ch.getUploadsPlaylistId());
		assertNull(ch.getChannelId());
		pm.closeDB();
	}
}
