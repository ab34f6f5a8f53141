/*
 * Keeps saved channels in a single SQLite table. The constructor opens the database, which also
 * creates or upgrades it, and keeps one writable handle. The insert, update, query and delete
 * methods use that handle until closeDB. insertChannel and updateChannel map Channel fields to
 * columns, and getChannels maps rows back. The row's _id, copied onto Channel.id, ties each object
 * to its row. Schema upgrades add one column per step, moving from version 5 up to 9.
 */
package com.gardadex.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gardadex.model.Channel;

import java.util.ArrayList;

public class PersistManager {

    /**
     * TAG to be used for logging
     */
    private static final String TAG = "PersistsManager.java";

    /**
     * Table 'channel': stores the channels saved by the user
     */
    public static final String CHANNEL_TABLE_NAME = "channel";

    /**
     * Column names; C_ID is the primary key and the value held in Channel.id.
     */
    public static final String C_KEY           	        	= "chkey";

    public static final String C_NAME           	        = "chname";

    public static final String C_CHANNEL_ID                 = "chanelid";

    public static final String C_UPLOAD_PLAYLIST_ID       	= "uploadplid";

    public static final String C_LTS 	        	    	= "chlts";

    public static final String C_CHECKON 	        		= "chkon";

    public static final String C_ID 						= "_id";

    private static final String DATABASE_NAME = "myyoutubechannels.db";
    /**
     * Raising this needs a matching step in onUpgrade, otherwise existing databases keep their old
     * columns.
     */
    private static final int DATABASE_VERSION = 9;

    private OpenHelper openHelper = null;

    private Context context;

    private SQLiteDatabase db;

    /**
     * getWritableDatabase triggers onCreate or onUpgrade when needed; errors are logged and
     * rethrown, so callers never receive a manager without a database.
     */
    public PersistManager(Context context) throws Exception {

        try {
            this.context = context;

            openHelper = new OpenHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
            db = openHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "Error in creating data base:" + e.getMessage());
            throw e;
        }
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Closing the helper closes the database, but the db field is not cleared, so later calls
     * would use a closed handle.
     */
    public void closeDB() {
        Log.i(TAG, "###Entering closeDB()");
        try {
            if (openHelper != null) {
                openHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in closing data base:" + e.getMessage());
        }
        Log.i(TAG, "Exiting closeDB()");
    }

    /**
     * Stores a channel and sets its generated id.
     */
    public int insertChannel(Channel chanel) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put(C_NAME, chanel.getName());
            values.put(C_KEY, chanel.getChannelKey());
            values.put(C_LTS, chanel.getLastVideoTs());
            // The boolean is stored as 1 or 0, the same mapping updateChannel and getChannels use.
            values.put(C_CHECKON, chanel.isLatestVideosCheckOn() ? 1 : 0);
            values.put(C_UPLOAD_PLAYLIST_ID, chanel.getUploadsPlaylistId());
            values.put(C_CHANNEL_ID, chanel.getChannelId());

            // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the channel's
            // id at -1.
            int id = (int) db.insert(CHANNEL_TABLE_NAME, null, values);
            chanel.setId(id);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Updates the stored row of a channel.
     */
    public int updateChannel(Channel chanel) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put(C_NAME, chanel.getName());
            values.put(C_KEY, chanel.getChannelKey());
            values.put(C_LTS, chanel.getLastVideoTs());
            values.put(C_CHECKON, !chanel.isLatestVideosCheckOn() ? 0 : 1);
            values.put(C_UPLOAD_PLAYLIST_ID, chanel.getUploadsPlaylistId());
            values.put(C_CHANNEL_ID, chanel.getChannelId());
            // Matches on the channel's id and returns the number of rows changed; a channel never
            // inserted (id -1) updates 0 rows.
            return db.update(CHANNEL_TABLE_NAME, values, "_id=?", new String[]{chanel.getId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads all stored channels.
     */
    public ArrayList<Channel> getChannels() throws Exception {
        ArrayList<Channel> sList = new ArrayList<Channel>();
        Cursor cursor = null;

        try {
            cursor = db.query(CHANNEL_TABLE_NAME, null, null, null,
                    null, null, null);

            // On an empty table moveToFirst is false and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    Channel s = new Channel();
                    s.setName(cursor.getString(cursor.getColumnIndex(C_NAME)));
                    s.setChannelKey(cursor.getString(cursor.getColumnIndex(C_KEY)));
                    // The row id is copied so that later update or delete calls hit this same row.
                    s.setId(cursor.getInt(cursor.getColumnIndex(C_ID)));
                    s.setLastVideoTs(cursor.getLong(cursor.getColumnIndex(C_LTS)));
                    // Only the value 1 reads as true; 0, null or any other value reads as false.
                    s.setLatestVideosCheckOn(cursor.getInt(cursor.getColumnIndex(C_CHECKON)) == 1);
                    s.setUploadsPlaylistId(cursor.getString(cursor.getColumnIndex(C_UPLOAD_PLAYLIST_ID)));
                    s.setChannelId(cursor.getString(cursor.getColumnIndex(C_CHANNEL_ID)));
                    sList.add(s);
                } while (cursor.moveToNext());
            }
            return sList;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closed on the error path too.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes a channel.
     */
    public int deleteChannel(Channel channel) throws Exception {
        try {
            Log.i(TAG, "#### Deleted Teomplate with id:" + channel.getId());
            // Returns the number of rows removed, which is 0 when no row has this id.
            return db.delete(CHANNEL_TABLE_NAME, C_ID + "=?", new String[]{String.valueOf(channel.getId())});
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Creates the schema for new databases and migrates older ones.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w("" + this, "Creating Database " + db.getPath());
            Log.i(TAG, "Entering onCreate");

            try {

                // An INTEGER column declared as the primary key becomes an alias of SQLite's
                // rowid, so rows inserted without _id get a generated id.
                db.execSQL("CREATE TABLE " + CHANNEL_TABLE_NAME + " ("
                        + C_ID + "  INTEGER NOT NULL,"
                        + C_NAME + "  TEXT,"
                        + C_KEY + "  TEXT,"
                        + C_LTS + "  TEXT,"
                        + C_CHECKON + "  INTEGER,"
                        + C_UPLOAD_PLAYLIST_ID + "  TEXT,"
                        + C_CHANNEL_ID + "  TEXT,"
                        + "CONSTRAINT PK_channel PRIMARY KEY (" + C_ID + ")"
                        + ")");

                // A fresh database already has every column of version 9, so none of the upgrade
                // steps apply to it.
                db.setVersion(DATABASE_VERSION);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(getClass().getName(),
                        "Error in creating the tables for the DB. " + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG,
                    "Upgrading database " + db.getPath() + " from version "
                            + db.getVersion() + " to "
                            + DATABASE_VERSION
                            + ", which will destroy all old data");
            Log.i(TAG, "Entering onUpgrade");
            try {
                Log.d(TAG, "onUpdated");
                // Each step checks the current version and then bumps it, so the steps chain: a
                // database at 5 runs all four steps, while one at 7 runs only the last two.
                if (db.getVersion() == 5) {
                    db.execSQL("alter table " + CHANNEL_TABLE_NAME +
                            " add column " + C_LTS + " INTEGER DEFAULT -1");
                    db.setVersion(6);
                }
                if (db.getVersion() == 6) {
                    db.execSQL("alter table " + CHANNEL_TABLE_NAME +
                            " add column " + C_CHECKON + " INTEGER DEFAULT 0");
                    db.setVersion(7);
                }
                if (db.getVersion() == 7) {
                    db.execSQL("alter table " + CHANNEL_TABLE_NAME +
                            " add column " + C_UPLOAD_PLAYLIST_ID + " TEXT");
                    db.setVersion(8);
                }
                if (db.getVersion() == 8) {
                    db.execSQL("alter table " + CHANNEL_TABLE_NAME +
                            " add column " + C_CHANNEL_ID + " TEXT");
                    db.setVersion(9);
                }
            } catch (Exception e) {
                // A failing step is only logged, and the steps after it in the chain are skipped.
                e.printStackTrace();
                Log.e(getClass().getName(),
                        "Error in upgrading the DB. " + e.getMessage());
            }
        }
    }
}
