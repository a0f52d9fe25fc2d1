/*
 * Stores chat messages in one local SQLite table and rebuilds them as typed message objects.
 * Incoming JSON goes through toContentValues to become a row, and isMessageExists is checked first
 * so a msg_id already present is skipped. The update methods change single columns by msg_id, or
 * read counts by channel and time range. The readers rely on query returning columns in the order
 * of createTableSql, which buildMessage maps by index into one BaseMessage subclass per type. Each
 * public read or write first calls openReadable or openWritable before touching database.
 */
package com.misator.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valravio.core.db.CoreDbManager;
import com.misator.android.ServerApi;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.DateSeparatorMessage;
import com.misator.android.message.FileMessage;
import com.misator.android.message.ImageMessage;
import com.misator.android.message.LocationMessage;
import com.misator.android.message.Message;
import com.misator.android.message.StickerMessage;
import com.misator.android.message.StreamingAudioMessage;
import com.misator.android.message.TextMessage;
import com.misator.android.message.VideoMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDbManager extends CoreDbManager<Message> {
    /**
     * Column order here fixes the cursor indexes used in buildMessage and getImagesUrlInChannel: 0
     * channel_id, 1 msg_id, 2 status, 3 time, 4 type, 5 data, 6 member_id, 7 member_name, 8
     * read_count, 9 extra.
     */
    public String createTableSql = "create table " + messageTableName + " (channel_id VARCHAR(255), msg_id VARCHAR(255), status INT, time INT, type VARCHAR(255), data VARCHAR(81920), member_id VARCHAR(255), member_name VARCHAR(255), read_count INT, extra VARCHAR(81920));" +
            "Create Index message_channel_id ON message(channel_id);" +
            "Create Index message_msg_id ON message(msg_id);";

    public MessageDbManager(Context context) {
        super(context);
        // Instance field initializers run after super(context) returns but before this body, so
        // tag and createTableSql already hold their values when they are copied into the base
        // fields.
        logTag = tag;
        tableName = messageTableName;
        createSql = createTableSql;
    }

    public MessageDbManager(FragmentActivity activity) {
        super(activity);
        logTag = tag;
        tableName = messageTableName;
        createSql = createTableSql;
    }

    @Override
    protected SQLiteOpenHelper openHelper() {
        // dbHelper is static, so one helper is shared by every instance. It is built with the
        // first caller's this, and messageTableName is also used as its name.
        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(app, messageTableName, null, getVersion());
        }
        return dbHelper;
    }

    public boolean insertMessage(JSONObject obj) {
        boolean newEntry = false;
        try {
            String msgId = obj.getString("msg_id");
            // The existence check runs before openWritable, so insertion depends on the msg_id key
            // while toContentValues also accepts id.
            if (!isMessageExists(msgId)) {
                openWritable("insert");
                database.insert(messageTableName, null, toContentValues(obj));
                Log.i(tag, "insert " + obj.toString());
                // Returns true only when a new row was written; a duplicate id or any exception,
                // such as a missing required key, gives false.
                newEntry = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newEntry;
    }

    public void insertBatch(JsonArray array) {
        try {
            openWritable("batch insert");
            // All inserts share one transaction: if any element throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back the whole batch.
            database.beginTransaction();

            for (JsonElement e : array) {
                JsonObject o = (JsonObject) e;
                // Batch elements carry their key as id rather than msg_id, and each element must
                // be a JSON object or the cast throws.
                String msgId = o.get("id").getAsString();
                if (!isMessageExists(msgId)) {
                    // The Gson object is reserialized and parsed as org.json so that
                    // toContentValues can be shared with insertMessage.
                    JSONObject obj = new JSONObject(o.toString());
                    database.insert(messageTableName, null, toContentValues(obj));
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    // Accepts either "msg_id" or "id" as the message key.
    protected ContentValues toContentValues(JSONObject obj)
            throws JSONException {

        // This writes id into the caller's object. When both keys exist, msg_id wins:
        // {"msg_id":"a","id":"b"} is stored as a.
        if (obj.has("msg_id")) {
            obj.put("id", obj.getString("msg_id"));
        }

        ContentValues values = new ContentValues();
        // channel_id, id, status, time, type and data are required, and a missing one throws
        // JSONException. The optional fields default to an empty string, 0 or "{}".
        values.put("channel_id", obj.getString("channel_id"));
        values.put("msg_id", obj.getString("id"));
        values.put("status", obj.getInt("status"));
        values.put("time", obj.getLong("time"));
        values.put("type", obj.getString("type"));
        values.put("data", obj.getString("data"));
        values.put("member_id", obj.optString("member_id"));
        values.put("member_name", obj.optString("member_name"));
        values.put("read_count", obj.optInt("read_count", 0));
        values.put("extra", obj.optString("extra", "{}"));
        return values;
    }

    public void updateStatus(String msgId, int status) {
        try {
            openWritable("updateStatus");
            ContentValues values = new ContentValues();
            values.put("status", status);
            database.update(messageTableName, values, "msg_id=?",
                    new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateData(String msgId, String data) {
        try {
            openWritable("updateData");
            ContentValues values = new ContentValues();
            values.put("data", data);
            database.update(messageTableName, values, "msg_id=?",
                    new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateReadCount(String channelId, JSONArray items) {
        try {
            openWritable("updateReadCount");
            database.beginTransaction();
            // One ContentValues is reused; each put replaces read_count before that item's update.
            ContentValues values = new ContentValues();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The count comes from each item's _id. Ranges are inclusive:
                // {"_id":3,"min_time":100,"max_time":200} sets read_count 3 on this channel's rows
                // with time from 100 to 200, and a later overlapping item overwrites it.
                values.put("read_count", item.getInt("_id"));
                database.update(messageTableName, values, "channel_id=? AND time>=? AND time <=?",
                        new String[]{
                                channelId,
                                String.valueOf(item.getLong("min_time")),
                                String.valueOf(item.getLong("max_time")),
                        });
            }
            // As in insertBatch, an exception on any item rolls back every update in the call.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void updateTime(String msgId, long date) {
        try {
            openWritable("updateTime");
            ContentValues values = new ContentValues();
            values.put("time", date);
            database.update(messageTableName, values, "msg_id=?",
                    new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteMessage(String msgId) {
        // Unlike the update methods, this has no try block, so failures reach the caller.
        openWritable("deleteMessage");
        database.delete(messageTableName, "msg_id=?", new String[]{msgId});
    }

    public int getMessageReadCount(String msgId) {
        int count = 0;
        openReadable("getMessageReadCount");
        String SELECT_SQL = "SELECT read_count FROM " + messageTableName + " WHERE msg_id=?";
        Cursor cursor = database.rawQuery(SELECT_SQL, new String[]{msgId});
        try {
            // No matching row leaves the count at 0.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    public long getLatestMessageTime() {
        // When the table is empty, the current time is returned instead of a stored time.
        long timestamp = new Date().getTime();
        openReadable("getTotalMessageCount");
        String SELECT_SQL = "SELECT MAX(time) FROM " + messageTableName;
        Cursor cursor = database.rawQuery(SELECT_SQL, null);
        try {
            // MAX() yields NULL on an empty table
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                timestamp = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return timestamp;
    }


    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

    public List<Message> getMessagesInChannel(String channelId, int limir) {
        FragmentActivity activity = activityRef.get();
        List<Message> messages = new ArrayList<Message>();
        openReadable("getMessageInChannel");
        // DESC with LIMIT picks the newest limir rows; the string is concatenated into the
        // selection, so it must be a plain number.
        Cursor cursor = query("channel_id=? ORDER BY time DESC LIMIT "
                + String.valueOf(limir), new String[]{channelId});

        try {
            while (cursor != null && cursor.moveToNext()) {
                // Inserting each row at index 0 reverses the newest-first cursor, so the list ends
                // in ascending time order.
                messages.add(0, buildMessage(cursor));
            }

            // Starting from an empty string makes the first message always get a separator.
            String last = "";
            // Day labels use the default locale and time zone. For messages on days A, A, B: i=0
            // inserts a separator for A before m1 and steps i past m1; i=2 sees m2 on A and adds
            // nothing; i=3 adds a separator for B. The result is [A, m1, m2, B, m3].
            for (int i = 0; i < messages.size(); i++) {
                Date d = new Date(messages.get(i).timestamp);
                String dayAsString = dateFormat.format(d);

                if (!last.equals(dayAsString)) {
                    last = dayAsString;

                    DateSeparatorMessage m = new DateSeparatorMessage(activity);
                    m.text = last;
                    messages.add(i, m);
                    // Skips the message that the insertion just shifted to i+1; messages.size()
                    // grows with each separator, so the loop still reaches the end.
                    i++;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The logged count includes the separators, so it can exceed limir.
        Log.v(tag, "request load " + limir + ", actual loaded " + messages.size());
        // A BlankMessage is always appended last, even when the channel has no rows.
        messages.add(new BlankMessage(activity));
        return messages;

    }

    public String[] getImagesUrlInChannel(String channelId) {
        openReadable("getImagesUrlInChannel");
        // Only images whose status is received or sent are listed.
        Cursor cursor = query("channel_id=? AND type=? AND (status=? OR status=?)",
                new String[]{channelId, Message.TYPE_IMAGE,
                        String.valueOf(Message.STATE_RECEIVED),
                        String.valueOf(Message.STATE_SENT)});

        List<String> urls = new ArrayList<String>();
        while (cursor != null && cursor.moveToNext()) {
            try {
                // Column 5 is data, a JSON string whose id becomes the download path. Rows that
                // are not JSON or have no id throw JSONException and are skipped, so the array can
                // be shorter than the row count.
                JSONObject data = new JSONObject(cursor.getString(5));
                String path = data.getString("id");
                urls.add(ServerApi.getNodeHost() + "/download/" + path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * Returns the id of the next streaming audio message in the same channel, or null when none is
     * later. Because time must be strictly greater, a message with the same timestamp is never
     * returned.
     */
    public String getNextAudioMessageId(StreamingAudioMessage message) {
        String channelId = message.channelId;
        long timestamp = message.timestamp;

        String id = null;
        openReadable("getNextAudioMessageId");
        Cursor cursor = query("channel_id=? AND type=? AND time>? ORDER BY time ASC LIMIT 1",
                new String[]{channelId, Message.TYPE_STREAMING_AUDIO, String.valueOf(timestamp)});

        try {
            if (cursor != null && cursor.moveToNext()) {
                // The full message is built only to read its id from column 1.
                Message m = buildMessage(cursor);
                id = m.messageId;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    public BaseMessage getItem(String messageId) {
        BaseMessage message = null;

        openReadable("getItem");
        Cursor cursor = query("msg_id=?",
                new String[]{messageId});
        try {
            if (cursor != null) {
                // Only the first row is used; with no row, null is returned.
                while (cursor.moveToNext()) {
                    message = buildMessage(cursor);
                    break;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return message;
    }

    public boolean isMessageExists(String messageId) {
        boolean isExists = false;

        openReadable("isMessageExists");
        Cursor cursor = query("msg_id=?",
                new String[]{messageId});
        try {
            if (cursor != null) {
                try {
                    // Any row means the id exists, and an exception while moving the cursor is
                    // logged and gives false.
                    if (cursor.moveToNext()) {
                        isExists = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExists;
    }


    protected BaseMessage buildMessage(Cursor cursor) {
        BaseMessage message = null;
        FragmentActivity activity = null;
        // activityRef may be null, and then every message here is built with a null activity.
        if (activityRef != null) {
            activity = activityRef.get();
        }
        String type = cursor.getString(4);
        if (Message.TYPE_STREAMING_AUDIO.equals(type)) {
            message = new StreamingAudioMessage(activity);

        } else if (Message.TYPE_IMAGE.equals(type)) {
            message = new ImageMessage(activity);

        } else if (Message.TYPE_TEXT.equals(type)) {
            message = new TextMessage(activity);

        } else if (Message.TYPE_FILE.equals(type)) {
            message = new FileMessage(activity);

        } else if (Message.TYPE_STICKER.equals(type)) {
            message = new StickerMessage(activity);

        } else if (Message.TYPE_VIDEO.equals(type)) {
            message = new VideoMessage(activity);

        } else if (Message.TYPE_LOCATION.equals(type)) {
            message = new LocationMessage(activity);

        } else {
            // An unknown or null type returns a BlankMessage at once, with none of the row fields
            // copied.
            return new BlankMessage(activity);
        }


        // Indexes follow the column order of createTableSql.
        message.channelId = cursor.getString(0);
        message.messageId = cursor.getString(1);
        message.status = cursor.getInt(2);
        message.timestamp = cursor.getLong(3);
        message.type = cursor.getString(4);
        message.content = cursor.getString(5);
        message.memberId = cursor.getString(6);
        message.memberName = cursor.getString(7);
        message.readCount = cursor.getInt(8);
        message.extraJson = cursor.getString(9);

        return message;
    }

    /**
     * Static, so every instance and the shared helper use the same table name.
     */
    protected static String messageTableName = "message";
    protected String tag = "MessageDbManager";
    private static SQLiteOpenHelper dbHelper;

}
