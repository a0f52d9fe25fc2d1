/*
 * Stores channel members in a member table keyed by channel_id and member id, with name, mail,
 * status and last message time, indexed on both ids. saveMembers writes one channel's JSON member
 * list in a transaction. It copies each member's last message time from the matching one-to-one
 * channel row in ChannelDbManager, and ChannelDbManager.updateLastMessageTime writes to that
 * column later. Reads return MemberItem objects filtered by channel and an optional keyword,
 * latest chat first.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravio.core.db.CoreDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.item.MemberItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberDbManager extends CoreDbManager {
    protected String tag = "MemberItemManager";

    protected static String memberTableName = "member";
    /**
     * There is no primary key, and saveMembers only inserts, so saving the same list twice without
     * clearChannel gives duplicate rows.
     */
    public String createTableSql =
            "create table " + memberTableName +
                    " (channel_id VARCHAR(255), " +
                    "id VARCHAR(255), " +
                    "name VARCHAR(255), " +
                    "mail VARCHAR(255), " +
                    "status INT, " +
                    "last_msg_time TIMESTAMP);" +
                    "Create Index member_channel_id ON member(channel_id);" +
                    "Create Index member_id ON member(id);";

    private static SQLiteOpenHelper dbHelper;

    public MemberDbManager(Context context) {
    	super(context);
    	logTag = tag;
        tableName = memberTableName;
        createSql = createTableSql;
    }

    /**
     * Deletes every member row of the channel, outside any transaction.
     */
    public void clearChannel(String ch_id) {
        openWritable("clearAll");
        String where = "channel_id=?";
        database.delete(memberTableName, where, new String[]{ch_id});
    }

    /**
     * Matches by member id alone. A member listed in several channels has several rows, and the
     * first one the cursor returns is used.
     */
    public MemberItem getItem(String id) {
        MemberItem item = null;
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

    public List<MemberItem> getMembersInChannel(String ch_id, String keyword, String paging) {
        List<MemberItem> items = new ArrayList<MemberItem>();
        openReadable("getMemberInChannel");
        Cursor cursor = null;
        try {
            // A null keyword lists the whole channel. Otherwise a row matches when its name or
            // mail contains the keyword; SQLite LIKE ignores ASCII case, and any % or _ in the
            // keyword acts as a wildcard. paging goes to queryPaged unchanged.
            if (keyword == null) {
                cursor = queryPaged("channel_id=?", new String[]{ch_id}, "last_msg_time DESC", paging);
            } else {
                String wh = "%" + keyword + "%";
                cursor = queryPaged("channel_id=? AND (name LIKE ? OR mail LIKE ?)", new String[]{ch_id, wh, wh}, "last_msg_time DESC", paging);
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

    public void saveMembers(String ch_id, JSONArray members) {
        try {
            openWritable("insert");
            database.beginTransaction();
            ChannelDbManager channelDbManager = new ChannelDbManager(context);
            // One ContentValues is reused. All seven keys are put again on each pass, so no value
            // carries over from the previous member.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < members.length(); i++) {
                // If a member lacks id, name, mail or status, a JSONException is thrown and the
                // whole list is rolled back.
                JSONObject obj = members.getJSONObject(i);
                String memId = obj.getString("id");
                cv.put("channel_id", ch_id);
                cv.put("id", memId);
                cv.put("name", obj.getString("name"));
                cv.put("mail", obj.getString("mail"));
                cv.put("status", obj.getInt("status"));
                String memberChannelId = MemberItem.getChannelId(memId);
                // A member with no chat channel gets time 0, so they sort after everyone the user
                // has chatted with.
                if (channelDbManager.isChannelExists(memberChannelId)) {
                    // maintain last message time from chatting
                    ChannelItem item = channelDbManager.getChannel(memberChannelId);
                    cv.put("last_msg_time", item.lastMsgTime);
                } else {
                    cv.put("last_msg_time", 0);
                }
                database.insert(memberTableName, null, cv);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void updateLastMessageTime(String memberId, long time) {
        try {
            openWritable("updateLastMessageTime");
            ContentValues cv = new ContentValues();
            cv.put("last_msg_time", time);
            database.update(memberTableName, cv, "id=?", new String[] { memberId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips column 0, channel_id; the other positions follow the column order in createTableSql.
     */
    protected MemberItem cursorToItem(Cursor cursor) {
        MemberItem item = new MemberItem();
        item.id = cursor.getString(1);
        item.name = cursor.getString(2);
        item.mail = cursor.getString(3);
        item.status = cursor.getInt(4);
        item.lastMessageTime = cursor.getLong(5);
        return item;
    }

    /**
     * This class overrides neither SQLiteHelper nor getVersion, so it uses the inherited ones,
     * with its own static helper and a database file named "member".
     */
    @Override
    protected SQLiteOpenHelper openHelper() {
        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(app, memberTableName, null, getVersion());
        }
        return dbHelper;
    }
}
