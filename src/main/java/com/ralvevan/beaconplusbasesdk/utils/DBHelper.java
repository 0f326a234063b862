package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvevan.beaconplusbasesdk.logging.Log;
import com.ralvevan.beaconplusbasesdk.logging.LogMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to access SQLite SDK database tables.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Checks if the logs can be published
     */
    private boolean canSendLogs = true;
    /**
     * Local instance of the class
     */
    private static volatile DBHelper mInstance;

    /**
     * This is maintained for response related clean up of Local DB.
     */
    private final List<Long> mSucceededLogs = new ArrayList<>();


    private static final String DATABASE_NAME = "bp_base_sdk.db";

    /**
     * onUpgrade is empty, so raising this number leaves existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Constructor to set up the database name and version
     *
     * @param context : Context
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create the only table needed by this application
        db.execSQL(Log.TableSchema.getCreateTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Initialise the class locally.
     *
     * @param context Context for the class initialisation
     */
    public static void initializeDbHelper(Context context) {
        // Double-checked locking: mInstance must stay volatile for this to work. Only the first
        // context ever passed is used, and later calls do nothing.
        if (null == mInstance) {
            synchronized (DBHelper.class) {
                if (null == mInstance) {
                    // The assert only runs when assertions are enabled. Otherwise a null context
                    // is passed straight on.
                    assert context != null;
                    mInstance = new DBHelper(context);
                }
            }
        }
    }

    /**
     * Returns null until initializeDbHelper has run.
     */
    public static DBHelper getInstance() {
        return mInstance;
    }

    /**
     * Method to get a writable version of the database.
     *
     * @return Instance of {@link SQLiteDatabase}, or {@code null} if the database cannot be opened
     */
    private SQLiteDatabase initWritableDatabase() {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
        } catch (SQLiteException ex) {
            // Database could not be opened.
            Logger.printStackTrace(ex);
        }
        return db;
    }

    /**
     * Method to get a readable version of the database.
     *
     * @return {@link SQLiteDatabase} object, or {@code null} if the database cannot be opened
     */
    private SQLiteDatabase initReadableDatabase() {

        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
        } catch (SQLiteException ex) {
            // Database could not be opened.
            Logger.printStackTrace(ex);
        }

        return db;
    }

    /**
     * Helper method to perform raw queries on the DB.
     * <b>WARNING :</b> This method should only be used for read operations.
     *
     * @param rawQuery Query to be performed.
     * @param args     Selection arguments for the query
     * @return SQLCursor for the query, or {@code null} on failure
     */
    private Cursor rawQuery(String rawQuery, String[] args) {

        // Returns null if the database cannot be opened or the query throws. A non-null cursor
        // must be closed by the caller.
        final SQLiteDatabase db = initReadableDatabase();
        Cursor cursor = null;

        if (null != db) {
            try {
                cursor = db.rawQuery(rawQuery, args);
                Logger.i("DBHelper:rawQuery()", rawQuery);
            } catch (Exception ex) {
                // Error.
                Logger.printStackTrace(ex);
            }
        }

        return cursor;
    }

    /**
     * Compile saved logs to get delimiter separated log bundle : Only those logs which have matching log type and
     * either a matching deployment id or a 0 deployment id.
     *
     * @param pLogType    Log Type for which the logs have to be fetched
     * @param pDeployment Deployment id used for fetching the app config data
     * @return : String : Log Bundle
     */
    public synchronized String fetchSavedLogs(long pDeployment, int pLogType) {

        // Only one log bundle may be in flight at a time. Every call that gets past this gate,
        // even one that ends up returning an empty bundle, must be followed by deleteSucceededLogs
        // or resetLogPublishSwitch. Until then later calls get "".
        synchronized (this) {
            if (!canSendLogs) {
                // A transaction is in progress where another set of logs are being formed.
                return "";
            }

            canSendLogs = false;
        }

        // Fetch the saved logs.
        String savedLogs =
                "SELECT * " +
                        " FROM " + Log.TableSchema.getTableName() +
                        " WHERE (" + Log.TableSchema.DeploymentId.getColumnName() + " = ? OR " + Log.TableSchema.DeploymentId.getColumnName() +
                        " = " + Log.DEFAULT_DEPLOYMENT_ID + ")" +
                        " AND " + Log.TableSchema.LogType.getColumnName() + " = ?" +
                        " ORDER BY " + Log.TableSchema.LogId.getColumnName();


        // The deployment id and log type are bound as arguments. Rows with the default deployment
        // id are included as well, ordered by log id.
        final Cursor cursorLogs = rawQuery(savedLogs, new String[]{String.valueOf(pDeployment), String.valueOf(pLogType)});
        if (cursorLogs != null) {   // Log data may exist.

            if (cursorLogs.moveToFirst()) {
                // Append to the log bundle.
                final StringBuilder logBundle = new StringBuilder();
                // Only fresh logs get the metadata message at the front of the bundle.
                if (pLogType == Log.LOG_CATEGORY_FRESH) {
                    logBundle.append(new LogMetaData().getLogMessage());
                }
                do {
                    // A separator comes before every row, so a bundle without metadata begins with
                    // one, e.g. "<sep>a<sep>b".
                    logBundle.append(Log.LOG_LINE_SEPARATOR);
                    logBundle.append(cursorLogs.getString(Log.TableSchema.LogMessage.getColumnIndex()));
                    // These ids are the rows deleteSucceededLogs removes once the server accepts
                    // the bundle.
                    mSucceededLogs.add(cursorLogs.getLong(Log.TableSchema.LogId.getColumnIndex()));
                } while (cursorLogs.moveToNext());
                cursorLogs.close();

                final String logBundleString = logBundle.toString();
                Logger.i("fetchSavedLogs(" + pDeployment + ")", "Log : " + logBundleString);

                return logBundleString;
            }
            cursorLogs.close();
        }
        return "";
    }

    /**
     * Delete the logs on a successful response from server
     */
    public synchronized void deleteSucceededLogs() {
        int rowCount = 0;
        // All deletes run in one transaction and are committed only after the loop, so the rows
        // are removed together.
        getWritableDatabase().beginTransaction();
        for (final long logId : mSucceededLogs) {
            rowCount += getWritableDatabase().delete(Log.TableSchema.getTableName(), Log.TableSchema.LogId.getColumnName() + " = ?",
                    new String[]{String.valueOf(logId)});
        }
        Logger.i("deleteSucceededLogs()", "Rows affected : " + rowCount);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();

        // Re-enable sending of logs.
        canSendLogs = true;
        // The gate is reopened and the id list emptied under the same lock, so the next fetch
        // starts with an empty list.
        mSucceededLogs.clear();
    }

    /**
     * Resets log publishing switch on a log sync failure.
     */
    public synchronized void resetLogPublishSwitch() {
        // On failure the rows stay in the table and are sent again in the next bundle.
        canSendLogs = true;
        mSucceededLogs.clear();
    }

    /**
     * Remove entries from all tables to clean up the local database.
     */
    public void cleanUp() {

        // Add names of tables that have to be cleaned.
        final ArrayList<String> tablesToDelete = new ArrayList<>();
        tablesToDelete.add(Log.TableSchema.getTableName());

        // If the database cannot be opened, nothing is deleted and no error is reported.
        final SQLiteDatabase db = initWritableDatabase();
        if (null == db) {
            return;
        }

        db.beginTransaction();
        for (final String tableName : tablesToDelete) {
            int rowCount = db.delete(tableName, null, null);
            Logger.i("DBHelper:cleanUp()", "Deleted #" + rowCount + " from " + tableName);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
