/*
 * Persists feedback records in the "feedback" table of an SQLCipher database opened through
 * BaseDao, and reads them back as FeedbackEntity objects. Each read method queries the shared
 * columns list, turns each row into an entity with readRow, then fills its comment list with
 * parseComments from the JSON kept in additional_notes. Writes go through save, which checks
 * exists and then either updates or inserts. A record is identified by its site id together with
 * its consumer feedback id.
 */
package app.feedback;

import android.content.ContentValues;
import android.content.Context;

import app.core.StringUtils;
import app.data.BaseDao;
import app.database.BoolInts;
import app.feedback.model.Comment;
import app.feedback.model.FeedbackEntity;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDao extends BaseDao {

    /**
     * Columns selected by every query; readRow looks each one up by name, so any column it reads
     * must stay in this list, though their order does not matter.
     */
    private String[] columns;

    public FeedbackDao(Context ctx) {
        super(ctx);

        columns = new String[]{
                "_id",
                "consumer_fb_id",
                "fb_site_id",
                "fb_status",
                "fb_root_cause",
                "fb_creation_date",
                "fb_closure_date",
                "fb_type_id",
                "sl1_code",
                "sl1_open_count",
                "sl1_closed_count",
                "sl2_code",
                "contact_person_first_name",
                "contact_person_last_name",
                "contact_person_email",
                "additional_notes",
                "Overflow_Comment_flag"
        };

    }

    /**
     * Copies one cursor row into a new entity without moving the cursor. Several fields differ
     * from their column names: bankId comes from fb_site_id, facilityId from sl1_code and itemId
     * from sl2_code; "_id" is selected but not read.
     */
    private FeedbackEntity readRow(Cursor cursor) {
        FeedbackEntity entity = new FeedbackEntity();
        entity.additionalNotes = cursor.getString(cursor.getColumnIndex("additional_notes"));
        entity.closureDate = cursor.getLong(cursor.getColumnIndex("fb_closure_date"));
        entity.consumerFbId = cursor.getString(cursor.getColumnIndex("consumer_fb_id"));
        entity.contactEmail = cursor.getString(cursor.getColumnIndex("contact_person_email"));
        entity.sl1OpenCount = cursor.getInt(cursor.getColumnIndex("sl1_open_count"));
        entity.sl1ClosedCount = cursor.getInt(cursor.getColumnIndex("sl1_closed_count"));
        entity.contactFirstName = cursor.getString(cursor.getColumnIndex("contact_person_first_name"));
        entity.contactLastName = cursor.getString(cursor.getColumnIndex("contact_person_last_name"));
        entity.creationDate = cursor.getLong(cursor.getColumnIndex("fb_creation_date"));
        entity.rootCause = cursor.getString(cursor.getColumnIndex("fb_root_cause"));
        entity.bankId = cursor.getString(cursor.getColumnIndex("fb_site_id"));
        entity.itemId = cursor.getString(cursor.getColumnIndex("sl2_code"));
        entity.facilityId = cursor.getString(cursor.getColumnIndex("sl1_code"));
        entity.status = cursor.getString(cursor.getColumnIndex("fb_status"));
        entity.typeId = cursor.getString(cursor.getColumnIndex("fb_type_id"));
        entity.overflowCommentFlag = BoolInts.toBoolean(cursor.getInt(cursor.getColumnIndex("Overflow_Comment_flag")));
        return entity;
    }

    /**
     * Builds entity.comments from additional_notes, read as a JSON array of objects with text,
     * sender and time keys. When the notes are null or empty, or hold an empty array, comments is
     * left as it was.
     */
    private void parseComments(FeedbackEntity feedbackEntity) {
        JSONArray comments;

        try {
            comments = new JSONArray();

            if (feedbackEntity.additionalNotes != null && feedbackEntity.additionalNotes.length() > 0) {
                comments = new JSONArray(feedbackEntity.additionalNotes);
            }

            if (comments.length() > 0) {
                feedbackEntity.comments = new ArrayList<>();

                for (int i = 0; i < comments.length(); i++) {
                    JSONObject jsonComment = comments.getJSONObject(i);
                    Comment comment = new Comment();

                    comment.text = jsonComment.optString("text", "");
                    comment.sender = jsonComment.optString("sender", "");

                    // A time of a single space, or one StringUtils.isEmpty accepts, gives -1; a
                    // time that fails to parse takes the fallback below.
                    try {
                        if (!jsonComment.optString("time").equalsIgnoreCase(" ") && !StringUtils.isEmpty(jsonComment.optString("time")))
                            comment.time = StringUtils.parseTimestamp(jsonComment.optString("time"));
                        else
                            comment.time = -1;
                    } catch (Exception dateParseException) {
                        // fixed fallback timestamp when the time can't be parsed
                        comment.time = 978307200000L;
                    }

                    feedbackEntity.comments.add(comment);
                }
            }
        } catch (JSONException jsonParseException) {
            jsonParseException.printStackTrace();
            feedbackEntity.comments = new ArrayList<>();
        }
    }

    /**
     * Opens the database first, then writes every entity field except comments, which live only
     * inside additional_notes; returns the row id from database.insert.
     */
    public long insert(FeedbackEntity entity) {
        super.open();

        ContentValues values = new ContentValues();
        values.put("consumer_fb_id", entity.consumerFbId);
        values.put("additional_notes", entity.additionalNotes);
        values.put("fb_closure_date", entity.closureDate);
        values.put("contact_person_email", entity.contactEmail);
        values.put("contact_person_first_name", entity.contactFirstName);
        values.put("sl1_open_count", entity.sl1OpenCount);
        values.put("sl1_closed_count", entity.sl1ClosedCount);
        values.put("contact_person_last_name", entity.contactLastName);
        values.put("fb_creation_date", entity.creationDate);
        values.put("fb_root_cause", entity.rootCause);
        values.put("fb_site_id", entity.bankId);
        values.put("sl1_code", entity.facilityId);
        values.put("sl2_code", entity.itemId);
        values.put("fb_status", entity.status);
        values.put("fb_type_id", entity.typeId);
        values.put("Overflow_Comment_flag", BoolInts.toInt(entity.overflowCommentFlag));

        return database.insert("feedback", null, values);
    }

    public int deleteAll() {
        super.open();
        // A null where clause removes every row; the result is the number of rows deleted.
        return database.delete("feedback", null, null);
    }

    public ArrayList<FeedbackEntity> getAll() {
        super.open();

        FeedbackEntity feedbackItem;
        ArrayList<FeedbackEntity> feedbacks = new ArrayList<>();

        Cursor cursor = database.query(
                "feedback", columns,
                null, null, null, null, null);

        // On an empty result moveToFirst leaves isAfterLast true, so the loop does not run and an
        // empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedbackItem = readRow(cursor);
            parseComments(feedbackItem);
            feedbacks.add(feedbackItem);
            cursor.moveToNext();
        }

        cursor.close();
        return feedbacks;
    }

    /**
     * Returns feedback created at or after timestamp; with a timestamp of 1000, a row created at
     * exactly 1000 is included.
     */
    public ArrayList<FeedbackEntity> getSince(long timestamp) {
        super.open();

        FeedbackEntity feedbackItem;
        ArrayList<FeedbackEntity> feedbacks = new ArrayList<>();

        Cursor cursor = database.query(
                "feedback", columns,
                "fb_creation_date" + " >= ?",
                new String[]{"" + timestamp},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedbackItem = readRow(cursor);
            parseComments(feedbackItem);
            feedbacks.add(feedbackItem);
            cursor.moveToNext();
        }

        cursor.close();
        return feedbacks;
    }

    public FeedbackEntity findOne(String siteId, String sl1Code, String sl2Code, String consumerFbId) {
        super.open();

        // The arguments follow the order of the placeholders, with consumerFbId before sl2Code,
        // not the order of the method's parameters.
        Cursor cursor = database.query(
                "feedback", columns,
                "fb_site_id" + " =? AND " +
                        "sl1_code" + " =? AND " +
                        "consumer_fb_id" + " =? AND " +
                        "sl2_code" + "=?",
                new String[]{siteId, sl1Code, consumerFbId, sl2Code},
                null, null, null);

        // With no match this blank entity is returned; with several matches each row overwrites
        // the previous one, so the final row wins.
        FeedbackEntity feedbackItem = new FeedbackEntity();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedbackItem = readRow(cursor);
            parseComments(feedbackItem);
            cursor.moveToNext();
        }

        cursor.close();
        return feedbackItem;
    }

    public ArrayList<FeedbackEntity> getBySiteSince(String siteId, long timestamp) {
        super.open();

        FeedbackEntity feedbackItem;
        ArrayList<FeedbackEntity> feedbacks = new ArrayList<>();

        // Same filter as getSince, limited to one site id.
        Cursor cursor = database.query(
                "feedback", columns,
                "fb_site_id" + " =?  and " + "fb_creation_date" + " >= ?",
                new String[]{siteId, "" + timestamp},
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedbackItem = readRow(cursor);
            parseComments(feedbackItem);
            feedbacks.add(feedbackItem);
            cursor.moveToNext();
        }

        cursor.close();
        return feedbacks;
    }

    /**
     * Returns update's count of changed rows when the record exists, or insert's new row id
     * otherwise, so callers get two kinds of value. exists also opens the database that update
     * then uses.
     */
    public long save(FeedbackEntity e) {

        if (exists(e))
            return update(e);
        return insert(e);

    }

    public boolean exists(FeedbackEntity e) {

        super.open();

        // Matches only site id and consumer feedback id, the same key update uses, so the sl1 and
        // sl2 codes play no part.
        Cursor cursor = database.query(
                "feedback",
                columns,
                "fb_site_id" + " = ? AND " +
                        "consumer_fb_id" + " =? ",
                new String[]{e.bankId, e.consumerFbId},
                null, null, null);

        // Starting at -1 makes a null cursor report false.
        int count = -1;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Does not call open itself; it relies on the database already being open, as save ensures by
     * calling exists first. Rows whose site id and consumer feedback id match are overwritten, key
     * columns included, and the count of changed rows is returned.
     */
    public int update(FeedbackEntity entity) {
        ContentValues values = new ContentValues();
        values.put("consumer_fb_id", entity.consumerFbId);
        values.put("additional_notes", entity.additionalNotes);
        values.put("fb_closure_date", entity.closureDate);
        values.put("sl1_open_count", entity.sl1OpenCount);
        values.put("sl1_closed_count", entity.sl1ClosedCount);
        values.put("contact_person_email", entity.contactEmail);
        values.put("contact_person_first_name", entity.contactFirstName);
        values.put("contact_person_last_name", entity.contactLastName);
        values.put("fb_creation_date", entity.creationDate);
        values.put("fb_root_cause", entity.rootCause);
        values.put("fb_site_id", entity.bankId);
        values.put("sl1_code", entity.facilityId);
        values.put("sl2_code", entity.itemId);
        values.put("fb_status", entity.status);
        values.put("fb_type_id", entity.typeId);
        values.put("Overflow_Comment_flag", BoolInts.toInt(entity.overflowCommentFlag));

        return database.update(
                "feedback",
                values,
                "fb_site_id" + " =?" + " AND " +
                        "consumer_fb_id" + " =? ",
                new String[]{entity.bankId, entity.consumerFbId}
        );

    }
}
