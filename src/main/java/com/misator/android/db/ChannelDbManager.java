/*
 * Stores chat channels in a SQLite table, one row per channel id with title, type, unread count,
 * last message and its time, member count and a follow flag. Rows of type ChannelItem.TYPE_P2P,
 * which getChannelsByType queries as type=2, are made one at a time by
 * insertOrUpdateMemberChannel. Type 4 rows are rewritten in bulk by saveChannels. All access goes
 * through the CoreDbManager base's openReadable/openWritable and its database field, with one
 * static helper shared by all instances. A static count of public channel pages stays cached until
 * the next saveChannels.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.valravio.core.db.CoreDbManager;
import com.valravio.library.db.BaseDbManager;
import com.misator.android.item.ChannelItem;

import java.util.ArrayList;
import java.util.List;

public class ChannelDbManager extends CoreDbManager {

    protected String tag = "ChannelDbManager";

    protected static String channelTableName = "channel";
    /**
     * cursorToItem reads columns by position, so its indexes 0 to 7 rely on this column order.
     */
    public String createTableSql =
            "create table " + channelTableName +
                    " (id VARCHAR(255) PRIMARY KEY, " +
                    "title VARCHAR(255), " +
                    "type INT, " +
                    "unread_count INT, " +
                    "last_msg VARCHAR(255), " +
                    "last_msg_time TIMESTAMP, " +
                    "member_count INT, " +
                    "follow INT);";

    /**
     * Static, so every instance shares one helper and one database file, named after the table.
     */
    private static SQLiteOpenHelper dbHelper;

    /**
     * A cachedAt of 0 means nothing is cached. Any positive value makes getPublicChannelPageCount
     * return cachedPageCount, however old it is.
     */
    private static int cachedPageCount = 0;
    private static long cachedAt = 0L;



    /**
     * Creates the shared helper the first time it is needed; the version from getVersion decides
     * whether onUpgrade runs.
     */
    @Override
    protected SQLiteOpenHelper openHelper() {
        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(app, channelTableName, null, getVersion());
        }
        return dbHelper;
    }

    @Override
    protected int getVersion() {
        // Going from 1 to 2 adds the follow column in SQLiteHelper.onUpgrade; a higher version has
        // no upgrade step there.
        return 2;
    }


    /**
     * Fills the base class's logTag, tableName and createSql fields before any query method runs.
     */
    public ChannelDbManager(Context context) {
        super(context);
        logTag = tag;
        tableName = channelTableName;
        createSql = createTableSql;
    }

    /**
     * TYPE_P2P returns type 2 rows, newest last_msg_time first. Every other type value, not only
     * public ones, returns type 4 rows in no set order.
     */
    public List<ChannelItem> getChannelsByType(int type) {
        List<ChannelItem> items = new ArrayList<ChannelItem>();
        openReadable("getChannels");
        Cursor cursor = null;
        try {
            switch (type) {
                case ChannelItem.TYPE_P2P:
                    cursor = queryOrdered("type=2", null, "last_msg_time DESC");
                    break;
                default:
                    cursor = queryOrdered("type=4", null, "");
                    break;
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(cursorToItem(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns null when no row has this id; id is the primary key, so at most one row can match.
     */
    public ChannelItem getChannel(String id) {
        ChannelItem item = null;
        openReadable("getItem");
        Cursor cursor = query("id=?", new String[] { id });
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    item = cursorToItem(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    public int getPublicChannelPageCount() {
        // cached until saveChannels resets it
        int pageCount = 0;
        if (cachedAt > 0) {
            pageCount = cachedPageCount;
        } else {
            openReadable("count public channel");
            String sql = "SELECT COUNT(id) FROM " + channelTableName + " WHERE type=?";
            // Counts rows of TYPE_TALK_PUBLIC. If the query throws, the count stays 0, and 0 pages
            // is still cached.
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(ChannelItem.TYPE_TALK_PUBLIC)});
            try {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        pageCount = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Six channels per page, rounded up: 13 channels give ceil(13/6) = 3 pages, 12 give 2
            // and 0 give 0.
            double channelsPerPage = 6.0;
            pageCount = (int) Math.ceil((double) pageCount / channelsPerPage);

            cachedPageCount = pageCount;
            cachedAt = System.currentTimeMillis();
        }
        return pageCount;
    }


    // Public area channels

    public void saveChannels(JsonArray channels, boolean refresh) {
        // Everything runs in one transaction. If any step throws, the error is logged and
        // endTransaction rolls back all of it, the delete included, because
        // setTransactionSuccessful was never reached.
        try {
            openWritable("batch insert");
            database.beginTransaction();
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (int i = 0; i < channels.size(); i++) {
                ChannelItem temp = ChannelItem.fromJson(channels.get(i));
                String channelId = temp.id;
                // The stored row is read before any delete, so the follow flag survives a refresh.
                // It is set if either copy has it: server false and stored true gives 1.
                ChannelItem item = getChannel(channelId);
                boolean follow = false;
                if (item != null) {
                    follow = item.follow;
                }
                if (temp.follow || follow) {
                    follow = true;
                } else {
                    follow = false;
                }
                ContentValues value = new ContentValues();
                value.put("id", channelId);
                value.put("title", temp.title);
                value.put("type", temp.type);
                value.put("last_msg", temp.lastMsg);
                value.put("last_msg_time", temp.lastMsgTime);
                value.put("unread_count", temp.unreadCount);
                value.put("member_count", temp.memberCount);
                value.put("follow", follow ? 1 : 0);
                values.add(value);
            }

            // With refresh, every type 4 row is removed first, so public channels missing from the
            // array disappear. Without refresh, inserting an id that already exists fails on the
            // primary key, SQLiteDatabase.insert returns -1, and the old row stays as it was.
            if (refresh) {
                String where = "type=4";
                database.delete(channelTableName, where, null);
            }

            for (ContentValues value:values) {
                database.insert(channelTableName, null, value);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        // Reset after success and after failure alike, so the next page count is read from the
        // table again.
        cachedAt = 0L;
    }

    // Personal area channels

    public void insertOrUpdateMemberChannel(String channelId, String memberName) {
        Log.w(tag, channelId);
        boolean isExist = isChannelExists(channelId);
        if (isExist) {
            // channel exists, only update the title
            openWritable("updateMemberChannel");
            ContentValues cv = new ContentValues();
            cv.put("title", memberName);
            database.update(channelTableName, cv, "id=?", new String[] { channelId });
        } else {
            try {
                openWritable("insertMemberChannel");
                ContentValues cv = new ContentValues();
                cv.put("id", channelId);
                cv.put("title", memberName);
                cv.put("type", ChannelItem.TYPE_P2P);
                cv.put("last_msg", "");
                cv.put("last_msg_time", 0);
                cv.put("unread_count", 0);
                cv.put("member_count", 0);
                database.insert(channelTableName, null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false both when no row matches and when the query throws.
     */
    public boolean isChannelExists(String channelId) {
        openReadable("isChannelExists");
        String sql = "SELECT id FROM " + channelTableName + " WHERE id=?";
        Cursor cursor = database.rawQuery(sql, new String[] { channelId });
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * This update and the ones below match by id only. A missing id changes nothing, and any error
     * is only logged.
     */
    public void updateLastMessage(String channelId, String lastMessage) {
        try {
            openWritable("updateLastMessage");
            ContentValues cv = new ContentValues();
            cv.put("last_msg", lastMessage);
            database.update(channelTableName, cv, "id=?", new String[] { channelId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also writes the time to the member row whose id is derived from the channel id, which
     * getMembersInChannel sorts on.
     */
    public void updateLastMessageTime(String channelId, long lastMessageTime) {
        try {
            openWritable("updateLastMessageTime");
            ContentValues cv = new ContentValues();
            cv.put("last_msg_time", lastMessageTime);
            database.update(channelTableName, cv, "id=?", new String[] { channelId });
            // Also update member table
            new MemberDbManager(context).updateLastMessageTime(ChannelItem.getMemberIdFromChannelId(channelId), lastMessageTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUnreadCount(String channelId, int unreadCount) {
        try {
            openWritable("updateUnreadCount");
            ContentValues cv = new ContentValues();
            cv.put("unread_count", unreadCount);
            database.update(channelTableName, cv, "id=?", new String[] { channelId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Public type 4 rows whose follow flag is 1, in no set order.
     */
    public List<ChannelItem> getPublicFollowChannels() {
        List<ChannelItem> items = new ArrayList<ChannelItem>();
        openReadable("getPublicFollowChannels");
        Cursor cursor = queryOrdered("type=4 AND follow=1", null, "");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(cursorToItem(cursor));
                }
                cursor.close();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return items;
    }

    public void updateFollow(String channelId, boolean follow) {
        try {
            openWritable("updateFollow");
            ContentValues cv = new ContentValues();
            cv.put("follow", follow?1:0);
            database.update(channelTableName, cv, "id=?", new String[] { channelId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The follow column is stored as an INT, and any non-zero value reads as true.
     */
    protected ChannelItem cursorToItem(Cursor cursor) {
        ChannelItem item = new ChannelItem();
        item.id = cursor.getString(0);
        item.title = cursor.getString(1);
        item.type = cursor.getInt(2);
        item.unreadCount = cursor.getInt(3);
        item.lastMsg = cursor.getString(4);
        item.lastMsgTime = cursor.getLong(5);
        item.memberCount = cursor.getInt(6);
        item.follow = 0 != cursor.getInt(7);

        return item;
    }

    public class SQLiteHelper extends BaseDbManager<ChannelItem>.SQLiteHelper {

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(tag, "onUpgrade");
            // Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
            // unchanged.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE " + channelTableName + " ADD COLUMN follow INT;");
            }
        }
    }
}
