/*
 * Dumps every table of an SQLite database file as text in the format shown below. convertTo opens
 * the database, reads table names from sqlite_master in name order and calls constructBuilder for
 * each table. constructBuilder writes the separator, table and column lines and then one numbered
 * line per row, with constructBuilderByType rendering each cell by its storage type.
 * startParserListener sets the status and listener state before any file check, and
 * endParserListener sets it only after all tables are written.
 */
package com.hihonor.idaptunnel.userview.parser;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.security.SecurityUtils;

import java.io.File;

/**
 * Parses a SQLite database file into text.
 * convertTo result example:
 * <p/>
 * ++++++++TABLE SEPARATOR START++++++++
 * table: < table_name >
 * columns: < column1 column2 >
 * line 0: < value1 value2 >
 * --------TABLE SEPARATOR STOP--------
 */
public class DubaiDbParser implements LogFileParser {
    private static final String TAG = "DubaiDbParser";
    private static final String WHITE_SPACE = " ";
    private static final String RIGHT_ANGLE_BRACKET = " >";
    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * The status reads STATUS_PARSE_FAILED until the first convertTo starts.
     */
    private static final int INIT_STATUS = STATUS_PARSE_FAILED;
    private static final int START_STATUS = STATUS_PARSE_BEGIN;
    private static final int END_STATUS = STATUS_PARSE_END;

    private ParserListener mParserListener;
    /**
     * Holds the state of the most recent convertTo on this instance; a second concurrent call
     * would overwrite it.
     */
    private int mStatus = INIT_STATUS;

    @Override
    public StringBuilder convertTo(File dbPath) {
        StringBuilder builder = new StringBuilder();
        // A null path returns an empty builder without touching the listener or the status.
        if (dbPath != null) {
            // Start listener
            startParserListener(dbPath);
            // onBegin has already fired here. A missing file, a failed open or a null query result
            // returns with no onEnd or onFailed, leaving the status at STATUS_PARSE_BEGIN.
            if (!dbPath.exists()) {
                Logger.error(TAG, "File not exist.");
                return builder;
            }

            SQLiteDatabase database = null;
            try {
                // An SQLException leaves database null, which the check below turns into an empty
                // result.
                database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            } catch (SQLException e) {
                Logger.error(TAG, "SQLException in convertTo.");
            }
            if (database == null) {
                Logger.error(TAG, "Open database failed: " + dbPath.getPath());
                return builder;
            }
            // Filtering on type='table' skips indexes, views and triggers, and ordering by name
            // gives a stable table order.
            Cursor cursor = database.rawQuery(
                    "select name from sqlite_master where type='table' order by name", null);
            if (cursor == null) {
                Logger.error(TAG, "Raw query failed: " + dbPath.getPath());
                return builder;
            }
            try {
                // Start parse database
                while (cursor.moveToNext()) {
                    // Construct StringBuilder with this SQLiteDatabase
                    String tableName = cursor.getString(0);
                    constructBuilder(tableName, builder, database);
                }
            } finally {
                cursor.close();
                database.close();
            }
            // End parse
            endParserListener(dbPath);
        }
        return builder;
    }

    private void startParserListener(File dbPath) {
        mStatus = START_STATUS;
        if (mParserListener != null) {
            mParserListener.onBegin(dbPath);
        }
    }

    private void endParserListener(File dbPath) {
        mStatus = END_STATUS;
        if (mParserListener != null) {
            mParserListener.onEnd(dbPath);
        }
    }

    // Construct StringBuilder with this SQLiteDatabase
    private void constructBuilder(String tableName, StringBuilder builder,
            SQLiteDatabase database) {
        builder.append("++++++++TABLE SEPARATOR START++++++++").append(LINE_SEPARATOR);
        builder.append("table: <").append(WHITE_SPACE).append(tableName)
                .append(RIGHT_ANGLE_BRACKET)
                .append(LINE_SEPARATOR);
        // If this query returns null, the block keeps its START and table lines but gets no
        // columns line and no STOP line.
        Cursor cursorTable = database.query(tableName, null, null, null, null, null, null);
        if (cursorTable == null) {
            Logger.error(TAG, "Query failed: " + tableName);
            return;
        }
        try {
            int columnCount = cursorTable.getColumnCount();
            // construct header line
            builder.append("columns: <");
            for (int i = 0; i < columnCount; i++) {
                builder.append(WHITE_SPACE).append(cursorTable.getColumnName(i));
            }
            builder.append(RIGHT_ANGLE_BRACKET).append(LINE_SEPARATOR);
            // construct data line
            int lineCount = 0;
            while (cursorTable.moveToNext()) {
                builder.append("line ").append(lineCount).append(": <");
                constructBuilderByType(columnCount, cursorTable, builder);
                builder.append(RIGHT_ANGLE_BRACKET).append(LINE_SEPARATOR);
                lineCount++;
            }

            builder.append("--------TABLE SEPARATOR STOP--------").append(LINE_SEPARATOR);
        } finally {
            cursorTable.close();
        }
    }

    // Construct data into StringBuilder
    private void constructBuilderByType(int columnCount, Cursor cursorTable, StringBuilder builder) {
        for (int i = 0; i < columnCount; i++) {
            int type = cursorTable.getType(i);
            switch (type) {
                case Cursor.FIELD_TYPE_STRING:
                    builder.append(WHITE_SPACE).append(cursorTable.getString(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    builder.append(WHITE_SPACE).append(cursorTable.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    builder.append(WHITE_SPACE).append(cursorTable.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    builder.append(WHITE_SPACE).append(SecurityUtils.bytes2Hex(cursorTable.getBlob(i)));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    builder.append(WHITE_SPACE).append("null");
                    break;
                default:
                    Logger.error(TAG, "Invalid cursor type: " + type);
                    break;
            }
        }
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    /**
     * May be null; every callback site checks for that.
     */
    @Override
    public void setListener(ParserListener listener) {
        mParserListener = listener;
    }

}
