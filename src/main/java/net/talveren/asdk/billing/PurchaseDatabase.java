/*
 * Stores in-app purchase records in a local SQLite database with two tables: one row per order,
 * keyed by order id, and one row per raw purchase JSON with its signature, which the order links
 * to through jsonId. insertJSON returns the id that insertOrder expects as jsonId, and
 * queryJSONRow follows that link back from an order. getUncompletedReceipt walks every order and
 * parses its JSON to keep only orders of the current local user. It then returns those whose state
 * text marks them as still sending or as failed on connection. The database is opened once in the
 * constructor and shared by all methods until close().
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";

    /**
     * Kept so that getUncompletedReceipt can pass it to isUncompletedOrder, which reads the state
     * strings from resources.
     */
    private Context mContext;

    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Changing this makes DatabaseHelper.onUpgrade drop and recreate both tables, which discards
     * the stored orders and receipts.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";
    /**
     * Also used as the query projection, so cursors from the order queries return columns in this
     * array's order, which is what the index constants below address, not the column order in
     * CREATE TABLE.
     */
    public static final String[] ORDER_HISTORY_COLUMNS = { "_id", "productId",
            "productName", "state", "purchaseTime", "jsonId" };
    public static final String[] JSON_HISTORY_COLUMNS = { "jsonId", "json",
            "signature" };

    /**
     * Positions in ORDER_HISTORY_COLUMNS; reordering that array requires changing these to match.
     */
    public static final int ORDER_JSON_ID_INDEX = 5;
    public static final int ORDER_ID_INDEX = 0;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int PURCHASE_TIME_INDEX = 4;

    /**
     * Positions in JSON_HISTORY_COLUMNS, used both to name columns and to read the cursors
     * returned by queryJSONRow.
     */
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        // Opens the database right away, creating or upgrading it if needed; getWritableDatabase
        // throws SQLiteException if it cannot be opened for writing.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public synchronized void close() {
        mDatabaseHelper.close();
    }

    /**
     * Because _id is the primary key, replace deletes any existing row with the same order id
     * before inserting, so inserting an order again overwrites all of its columns.
     */
    public synchronized void insertOrder(String orderId, String productId,
            String productName, String state, long purchaseTime, long jsonId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        values.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], purchaseTime);
        values.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);
        long result = mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null,
                values);
        // long is returned. if -1 is returned, database access error
        if (result == -1) {
            GLog.w(TAG, "order insertion failed.");
        }
    }

    /**
     * jsonId is left unset, so SQLite assigns the next AUTOINCREMENT value. As an INTEGER PRIMARY
     * KEY it is also the row id that replace returns, which makes it the value to store in the
     * order's jsonId. The result is -1 if the insert fails.
     */
    public synchronized long insertJSON(String json, String signature) {
        ContentValues values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[JSON_INDEX], json);
        values.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], signature);
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null,
                values);
    }

    /**
     * Changes only the state column of the order whose _id equals orderId; for an unknown id no
     * row changes and nothing reports it.
     */
    public synchronized void updatePurchaseState(String orderId, String state) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        String[] args = { orderId };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value,
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHitoryItem(null, null, null, null, null);
    }

    /**
     * Same rows as queryAllOrderHistoryItem, with the newest purchaseTime first.
     */
    public synchronized Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        return queryOrderHitoryItem(null, null, null, null,
                ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc");
    }

    /**
     * Returns null when the query throws SQLiteException, so callers must check for null and close
     * the cursor. It is not synchronized itself, but it is reached only from synchronized methods.
     */
    private Cursor queryOrderHitoryItem(String selection, String[] selectionArg,
            String groupBy, String filter, String sort) {
        Cursor c = null;
        try {

            c = mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME,
                    ORDER_HISTORY_COLUMNS, selection, selectionArg, groupBy,
                    filter, sort);
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return c;
    }

    /**
     * Joins the names with commas: {"jsonId","json","signature"} gives "jsonId,json,signature",
     * and an empty array gives an empty string.
     */
    private String columnStringOf(String[] columns) {
        String r = "";
        for (String col : columns) {
            r += col + ",";
        }
        if (r.endsWith(",")) {
            r = r.substring(0, r.length() - 1);
        }

        return r;
    }

    /**
     * Works in two steps: it reads the order's jsonId, then selects that row from the JSON table.
     * Returns null if the order is unknown, its jsonId is null, or SQLite throws. Otherwise the
     * caller owns the cursor and must close it, even when it holds no rows.
     */
    public synchronized Cursor queryJSONRow(String orderId) {

        Cursor c = null;

        try {

            String query = "SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX]
                    + " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME + " WHERE "
                    + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
            Cursor cursor = mDb.rawQuery(query,
                    new String[] { String.valueOf(orderId) });
            cursor.moveToFirst();
            String jsonId = null;
            // With zero rows the cursor has no current row, so jsonId stays null and the second
            // query is skipped.
            if (cursor.getCount() != 0) {
                jsonId = cursor.getString(0);
            }
            cursor.close();

            if (jsonId != null) {
                String cols = "";
                for (String col : JSON_HISTORY_COLUMNS) {
                    cols += col + ",";
                }
                if (cols.endsWith(",")) {
                    cols.substring(0, cols.length() - 1);
                }
                query = "SELECT " + columnStringOf(JSON_HISTORY_COLUMNS)
                        + " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME
                        + " WHERE " + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + "=?";
                // jsonId is bound as text, and the INTEGER affinity of the jsonId column converts
                // it before the comparison, so the row still matches.
                c = mDb.rawQuery(query, new String[] { jsonId });
            }
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return c;
    }

    /**
     * True only when at least one receipt is found, because getUncompletedReceipt returns null
     * rather than an empty list when nothing matches.
     */
    public synchronized boolean hasUncompletedOrder() {
        return null != getUncompletedReceipt();
    }

    /**
     * Returns the receipts of this user's uncompleted orders, or null if there
     * are none.
     */
    public synchronized List<ReceiptData> getUncompletedReceipt() {
        List<ReceiptData> result = null;
        final Cursor c = queryAllOrderHistoryItem();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final String orderId = c.getString(ORDER_ID_INDEX);
                    // Calling this synchronized method from inside another one is fine because the
                    // monitor is reentrant.
                    Cursor jsonCursor = queryJSONRow(orderId);
                    if (jsonCursor != null) {
                        try {
                            final String json;
                            // json is null when the JSON cursor is empty, and isMyOrder then
                            // returns false. So SIGNATURE_INDEX below is read only on a cursor
                            // already positioned on its first row.
                            json = jsonCursor.moveToFirst() ? jsonCursor.getString(JSON_INDEX) : null;
                            // Orders belonging to another local user, or without a JSON row, are
                            // skipped.
                            if (isMyOrder(orderId, json)) {
                                // uncompleted order check
                                String state = c.getString(STATE_INDEX);
                                if (isUncompletedOrder(mContext, state)) {
                                    // create return value when needed
                                    if (null == result) {
                                        result = new ArrayList<ReceiptData>();
                                    }
                                    // create receipt data
                                    ReceiptData receiptData = new ReceiptData(
                                            orderId, json,
                                            jsonCursor
                                                    .getString(SIGNATURE_INDEX));
                                    result.add(receiptData);
                                }
                            }
                        } finally {
                            jsonCursor.close();
                            jsonCursor = null;
                        }
                    }
                }
            } finally {
                // Closed in finally so that an exception while reading rows still releases the
                // outer cursor.
                c.close();
            }
        }
        return result;
    }

    /**
     * Compares the stored state with two strings read through the context's resources, so only
     * states saved with exactly that text match; a null state is never uncompleted.
     */
    public static boolean isUncompletedOrder(Context context, String state) {
        if (null == state) {
            return false;
        }
        return state.equals(context
                .getString(RR.string("gree_order_state_sending")))
                || state.equals(context
                        .getString(RR.string("gree_order_state_connection_error")));
    }

    /**
     * <p>
     * Fills in missing product names of the stored orders from the product
     * list.
     * </p>
     */
    public synchronized void updateProductNames() {
        // Names are collected first and written only after the cursor is closed, so the table is
        // not updated while it is being read.
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                // Only orders with a null productName are filled in; names already stored are
                // kept.
                if (cursor.getString(PRODUCT_NAME_INDEX) == null) {
                    String productId = cursor.getString(PRODUCT_ID_INDEX);
                    String productName = ProductList.getName(productId);
                    pairs.put(cursor.getString(ORDER_ID_INDEX), productName);
                }
            }
            cursor.close();
            for (Map.Entry<String, String> entry : pairs.entrySet()) {
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Accepts either a single order object or an object holding an "orders" array. Example: for
     * orderId "B" and {"orders":[{"orderId":"A"},{"orderId":"B"}]}, the first entry gives false,
     * the second gives true, and the loop stops. Null arguments or unparsable JSON give false.
     */
    public static boolean isMyOrder(final String orderId, final String json) {
        boolean isMy = false;
        if (null != orderId && null != json) {
            try {
                JSONObject object = new JSONObject(json);
                // new format: a single order object
                if (!object.has("orders")) {
                    GLog.d(TAG, "new format order");
                    isMy = isMyOrderImpl(orderId, object);
                } else {
                    // If "orders" is not an array, getJSONArray throws and the catch below leaves
                    // the result false.
                    JSONArray orders = object.getJSONArray("orders");
                    int countOrders = orders.length();
                    GLog.d(TAG, "old format order count : " + countOrders);
                    isMy = false;
                    for (int i = 0; i < countOrders; i++) {
                        JSONObject order = orders.getJSONObject(i);
                        isMy = isMyOrderImpl(orderId, order);
                        // stop looping once the order found
                        if (isMy) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                GLog.e(TAG, e.getMessage());
            }
        }
        return isMy;
    }

    /**
     * @param orderId
     * @param object
     *            a single order with "orderId" and an optional
     *            "developerPayload"
     * @return true if the order has the given id and is not marked as
     *         another user's order
     */
    private static boolean isMyOrderImpl(final String orderId, JSONObject object) {
        // An order without "orderId" makes getString throw, so it is logged and treated as not
        // matching.
        try {
            if (orderId.equals(object.getString("orderId"))) {
                String developerPayload = null;
                boolean anyone = false;
                try {
                    // developerPayload field is presumed to be set
                    developerPayload = object.getString("developerPayload");
                } catch (Throwable e) {
                    anyone = true; // ... but it ended up really unset. :(
                } finally {
                    // A missing or null payload accepts the order, as does a payload that contains
                    // the local user id; any other payload falls through to the false below.
                    if (anyone) {
                        // without developerPayload the owner can't be told
                        return true;
                    } else if (null == developerPayload) {
                        return true;
                    } else if (developerPayload.contains(GreePlatform
                            .getLocalUserId())) {
                        // orderId is same and developerPayload has same
                        // localUserId
                        // it should be your order
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            GLog.e(TAG, e.getMessage());
        }
        return false;

    }

    /**
     * Sets productName on the row with this _id; called by updateProductNames after its cursor is
     * closed.
     */
    private synchronized void updateProductName(String orderId,
            String productName) {
        ContentValues value = new ContentValues();
        value.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        String[] args = { orderId };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, value,
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", args);
    }

    /**
     * Creates the schema on first open and, on any version change, drops and rebuilds both tables.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion != oldVersion) {
                GLog.w(TAG, "Database upgrade from old: " + oldVersion
                        + " to: " + newVersion);

                db.execSQL("DROP TABLE IF EXISTS "
                        + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS "
                        + PURCHASE_JSON_HISTORY_TABLE_NAME);

                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // Making _id a TEXT PRIMARY KEY is what lets insertOrder's replace overwrite a row by
            // its order id.
            db.execSQL("CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME
                    + "(" + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + " TEXT PRIMARY KEY, "
                    + ORDER_HISTORY_COLUMNS[STATE_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " INTEGER,"
                    + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " INTEGER)");

            // AUTOINCREMENT keeps a deleted jsonId from being assigned to a later JSON row, so an
            // order's link cannot move to a different receipt.
            db.execSQL("CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "("
                    + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, "
                    + JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)");
        }
    }
}
