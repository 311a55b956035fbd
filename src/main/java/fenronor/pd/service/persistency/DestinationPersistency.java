/*
 * Keeps per-location visit histograms in a local SQLite database and answers queries over them.
 * One shared instance owns a SQLiteOpenHelper subclass that creates the schema. Each public method
 * opens the database through that helper and builds its table name, column names and SQL text at
 * run time with one of two decode routines. It then runs a single insert, update or query. Reads
 * turn rows back into Point or DestinationHistogram values, with 168 hourly bins after four
 * leading columns. The predictor picks the row with the most hits in the bin for a given time.
 */
package fenronor.pd.service.persistency;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.Point;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process-wide holder of the database helper; instances are only made through getInstance, so all
 * callers share one helper and one open database.
 */
public class DestinationPersistency {

  /**
   * Opens the database lazily: getWritableDatabase and getReadableDatabase create or upgrade it on
   * first use.
   */
  private DatabaseHelper dbHelper;
  /**
   * Kept only for the geocoder lookup in addDestinationHistogram.
   */
  private Context context;
  /**
   * Set on the first getInstance call and never cleared.
   */
  private static DestinationPersistency instance = null;

  /**
   * Opens the database file, creating its schema on first open and rebuilding it on a version
   * change.
   */
  static final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Source bytes for DatabaseHelper.decode: after the first output byte, each table byte is
     * added to the previous output byte, minus one, to give the next. Several entries are also
     * read directly as decode arguments, such as encodedStrings[59] in the constructor. Editing
     * one byte can therefore change both a string's text and which slice another call reads.
     */
    private static final byte[] encodedStrings = {107, -59, 11, -59, 28, -8, 12, -16, 4, 6, 6, -6, -70, 69, -2, 20, -18, 2, 0,
        19, -13, -68, 71, 13, -2, -1, -76, 87, -16, 14, 2, -9, 7, 0, -77, 46, -12, 7, 9, -7, -34, -1, 85, -4,
        -78, 16, -12, -3, 20, -14, -36, 53, -18, 2, 11, -6, -36, 37, 34, 15, 2, -10, 6, -12, 20, -10, 7, 0, 6,
        -82, 9, 37, 22, 20, -83, 51, -12, -3, 12, -31, 33, 36, 0, -77, 51, -12, -3, 12, -31, 33, 22, 19, 2, -31,
        22, 5, -7, -68, 53, -14, 20, -3, -39, 22, 36, 1, 15, -12, 15, 1, -82, 53, -14, 20, -3, -39, 29, -23,
        -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, -17,
        42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, -19, 42,
        6, 7, -14, 3, -1, 14, -37, 29, -18, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -21, 42, 6, 7,
        -14, 3, -1, 14, -37, -11, 41, -16, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -23, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -14, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 0, -15, 42, 6, 7, -14, 3, -1,
        14, -37, -11, 41, -22, 1, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, -17, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -22, 3, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, -19, 42, 6, 7, -14,
        3, -1, 14, -37, 29, -22, 5, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, -21, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -22, 7, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 8, -23, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -22, 9, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -21, -1, -15, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -21, 0, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 1, -17, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -21, 2, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 3, -19, 42, 6, 7,
        -14, 3, -1, 14, -37, 29, -21, 4, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 5, -21, 42, 6, 7,
        -14, 3, -1, 14, -37, -11, 41, -21, 6, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 7, -23, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -21, 8, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -20, -2, -15, 42, 6, 7,
        -14, 3, -1, 14, -37, -11, 41, -20, -1, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 0, -17, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -20, 1, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 2, -19, 42,
        6, 7, -14, 3, -1, 14, -37, 29, -20, 3, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 4, -21, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -20, 5, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 6, -23, 42,
        6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 7, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -19, -3, -15, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -19, -2, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, -1, -17, 42,
        6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 0, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 1, -19,
        42, 6, 7, -14, 3, -1, 14, -37, 29, -19, 2, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 3, -21, 42,
        6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 4, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 5, -23,
        42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 6, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -18, -4, -15,
        42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, -3, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, -2,
        -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, -1, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18,
        0, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -18, 1, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 2,
        -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 3, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18,
        4, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 5, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -17, -5,
        -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -4, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17,
        -3, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -2, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -17, -1, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -17, 0, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -17, 1, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, 2, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11,
        41, -17, 3, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, 4, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29,
        -16, -6, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, -5, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11,
        41, -16, -4, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, -3, -18, 42, 6, 7, -14, 3, -1, 14, -37,
        -11, 41, -16, -2, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -16, -1, -20, 42, 6, 7, -14, 3, -1, 14, -37,
        -11, 41, -16, 0, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, 1, -22, 42, 6, 7, -14, 3, -1, 14,
        -37, -11, 41, -16, 2, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, 3, -24, 42, 6, 7, -14, 3, -1,
        14, -37, 29, -15, -7, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -6, -16, 42, 6, 7, -14, 3, -1,
        14, -37, -11, 41, -15, -5, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -4, -18, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -15, -3, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -15, -2, -20, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -15, -1, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, 0, -22, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -15, 1, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, 2, -24, 42, 6, 7,
        -14, 3, -1, 14, -37, 29, -14, -8, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -7, -16, 42, 6, 7,
        -14, 3, -1, 14, -37, -11, 41, -14, -6, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -5, -18, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -14, -4, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -14, -3, -20, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -14, -2, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -1, -22, 42,
        6, 7, -14, 3, -1, 14, -37, -11, 41, -14, 0, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, 1, -24,
        42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 0, 1, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 2,
        -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 3, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -22, 0, 4, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 5, -19, 42, 6, 7, -14, 3, -1, 14, -37,
        29, -22, 0, 6, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 7, -21, 42, 6, 7, -14, 3, -1, 14,
        -37, -11, 41, -22, 0, 8, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 9, -23, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -22, 0, 10, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 1, 0, -15, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -22, 1, 1, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 2, -17, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 3, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 4, -19,
        42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 1, 5, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 6,
        -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 7, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -22, 1, 8, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 9, -24, 42, 6, 7, -14, 3, -1, 14, -37,
        29, -22, 2, -1, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 0, -16, 42, 6, 7, -14, 3, -1, 14,
        -37, -11, 41, -22, 2, 1, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 2, -18, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -22, 2, 3, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 2, 4, -20, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -22, 2, 5, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 6, -22, 42, 6,
        7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 7, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 8, -24,
        42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 3, -2, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, -1,
        -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 0, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -22, 3, 1, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 2, -19, 42, 6, 7, -14, 3, -1, 14, -37,
        29, -22, 3, 3, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 4, -21, 42, 6, 7, -14, 3, -1, 14,
        -37, -11, 41, -22, 3, 5, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 6, -23, 42, 6, 7, -14, 3,
        -1, 14, -37, -11, 41, -22, 3, 7, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 4, -3, -15, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -22, 4, -2, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, -1, -17, 42,
        6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 0, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 1,
        -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 4, 2, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4,
        3, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 4, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
        -22, 4, 5, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 6, -24, 42, 6, 7, -14, 3, -1, 14, -37,
        29, -22, 5, -4, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, -3, -16, 42, 6, 7, -14, 3, -1, 14,
        -37, -11, 41, -22, 5, -2, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, -1, -18, 42, 6, 7, -14,
        3, -1, 14, -37, -11, 41, -22, 5, 0, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 5, 1, -20, 42, 6, 7,
        -14, 3, -1, 14, -37, -11, 41, -22, 5, 2, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, 3, -22,
        42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, 4, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5,
        5, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 6, -5, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22,
        6, -4, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, -3, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11,
        41, -22, 6, -2, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, -1, -19, 42, 6, 7, -14, 3, -1, 14,
        -37, 29, -22, 6, 0, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, 1, -21, 42, 6, 7, -14, 3, -1,
        14, -37, -11, 41, -22, 6, 2, -22, 42, 6, 7, -14, 3, -1, 14, -40, 19, -11, 88, -14, 2, -5, 6, -71, 88,
        -13, 4, 1, -75, 69, 2, 15, 2, -1, -2, 11, -88, 66, 12, 1, -75, 80, -2, -7, -67, 69, -2, 20, -18, 14,
        -12, 7, 9, -7, -7, 6, 2, 15, 2, -20, 10, 2, 11, 2, -69, 55, -1, 15, -2, 2, -47, 53, -18, 2, 11, -6, -36,
        42, -2, -37, 38, 20, -14, 11, 2, 0, -50, 37, 34, 15, 2, -10, 6, -12, 20, -10, 7, 0, 6};

    /**
     * Passes the decoded database file name, no cursor factory and schema version 1. Raising the
     * version makes SQLiteOpenHelper call onUpgrade on devices that already have the file.
     */
    DatabaseHelper(Context context) {
      super(context, decode(encodedStrings[2345] - 1, 2352, encodedStrings[59]), null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
      // Runs a single decoded statement. The helper calls this when the database file is first
      // created, and onUpgrade calls it again after its own statement.
      db.execSQL(decode(encodedStrings[81] - 1, -encodedStrings[2323], 2277));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // Logs only when the logcat bit is set in the service's debug mask, so release runs skip
      // building the message.
      if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
        byte tagStart = encodedStrings[80];
        Log.w(decode(tagStart, tagStart - 3, encodedStrings[8]),
            new StringBuilder(decode(encodedStrings[51], encodedStrings[25], encodedStrings[4])).append(oldVersion)
            .append(decode(encodedStrings[18], encodedStrings[57], encodedStrings[18])).append(newVersion)
            .append(decode(encodedStrings[6], 2320, encodedStrings[116])).toString());
      }

      // Runs one decoded statement and then onCreate on the same database. onCreate's statement
      // therefore always runs against whatever this one leaves, and the schema ends up built the
      // same way as on a fresh install.
      db.execSQL(decode(encodedStrings[81], 2370, encodedStrings[116]));
      onCreate(db);
    }

    // Rebuilds a string from the delta-encoded table.
    private static String decode(int firstChar, int tableOffset, int length) {
      // Shifts all three arguments before use. Reading starts four bytes past tableOffset, the
      // result gets length + 4 bytes, and the first byte is firstChar + 32.
      tableOffset += 4;
      length += 4;
      firstChar += 32;
      int position = 0;
      byte[] table = encodedStrings;
      byte[] result = new byte[length];
      // From here length holds the last index to write, not the count.
      length--;
      int previous = 0;
      int delta = 0;
      boolean emit;
      if (table == null) {
        previous = firstChar;
        delta = tableOffset;
        emit = false;
      } else {
        emit = true;
      }
      while (true) {
        if (emit) {
          result[position] = (byte) firstChar;
          // Compares before incrementing, so the method returns right after writing the byte at
          // index length. The result buffer is exactly full at that point.
          if (position++ == length) {
            return new String(result, 0);
          }
          tableOffset++;
          previous = firstChar;
          // Reads the next delta one byte further along the table for each output byte after the
          // first.
          delta = table[tableOffset];
          emit = false;
          continue;
        }
        // Each byte is the previous one plus the table delta minus one. For example, a previous
        // byte of 70 and a table byte of 5 give 74. The String(byte[], int) constructor then uses
        // high byte 0, so each result byte becomes one char.
        firstChar = previous + delta - 1;
        emit = true;
      }
    }
  }

  /**
   * Private so that getInstance stays the only way to get an instance. It builds the helper, but
   * no database is opened until a method asks for one.
   */
  private DestinationPersistency(Context context) {
    this.context = context;
    dbHelper = new DatabaseHelper(context);
  }

  /**
   * Lazily creates the single instance. Only the first caller's context is kept; any context
   * passed on later calls is ignored.
   */
  public static DestinationPersistency getInstance(Context context) {
    if (instance == null) {
      instance = new DestinationPersistency(context);
    }
    return instance;
  }

  /**
   * Inserts a new row for a location, looking up its place name first. The histogram array can
   * have any length: one column is written per element.
   */
  public void addDestinationHistogram(double lat, double lon, int[] hist, Timestamp timestamp) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Resolves the coordinates to a place name through the stored context before the insert.
    String destinationAddress = GeoCoder.getPlaceNameFor(context, new Point(lat, lon));
    // A failed lookup stores an empty string rather than null in the address column.
    if (destinationAddress == null) {
      destinationAddress = "";
    }

    // With logcat output on, logs the coordinates, the timestamp, the address and the full
    // histogram under one decoded tag.
    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
      Log.i(decode(stringTable[31], 192, stringTable[26]), new StringBuilder(decode(stringTable[37] + 1, 172, stringTable[15])).append(lat)
          .append(decode(51, 121, stringTable[11])).append(lon).append(decode(51, 107, stringTable[11]))
          .append(timestamp.toString()).append(decode(51, 201, stringTable[11])).append(destinationAddress).toString());
      Log.i(decode(stringTable[31], 192, stringTable[26]), Arrays.toString(hist));
    }

    ContentValues values = new ContentValues();
    values.put(decode(stringTable[12], key | 0x28, stringTable[20]), lat);
    values.put(decode(stringTable[12], stringTable[20], stringTable[20]), lon);
    // Stores the timestamp as its toString text. The readers parse it back with Timestamp.valueOf,
    // which accepts that same format.
    values.put(decode(stringTable[12], -stringTable[52], stringTable[12]), timestamp.toString());
    int addressStart = stringTable[37] + 1;
    values.put(decode(addressStart, addressStart | 0x61, stringTable[11]), destinationAddress);
    // Bin columns are named by a decoded prefix followed by the bin index. hist[0] goes to prefix
    // + "0", and so on up to hist.length - 1.
    for (int i = 0; i < hist.length; i++) {
      values.put(new StringBuilder(decode(stringTable[10], 201, stringTable[32])).append(i).toString(), hist[i]);
    }
    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and the return
    // value is dropped here.
    db.insert(decode(stringTable[31], stringTable[14], stringTable[10]), null, values);
  }

  /**
   * Overwrites only the timestamp and the bin columns of existing rows; the address column is left
   * as it was.
   */
  public void updateDestinationHistogram(double lat, double lon, int[] hist, Timestamp timestamp) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put(decode(stringTable[12], -stringTable[52], stringTable[12]), timestamp.toString());

    for (int i = 0; i < hist.length; i++) {
      values.put(new StringBuilder(decode(stringTable[10], 201, stringTable[32])).append(i).toString(), hist[i]);

    }

    // The where clause splices the decimal text of lat and lon between decoded fragments. Rows are
    // therefore targeted by these coordinate values, and if nothing matches, the update changes no
    // rows.
    db.update(decode(stringTable[31], stringTable[14], stringTable[10]), values,
        new StringBuilder(decode(stringTable[12], 195, stringTable[49])).append(lat).append(decode(51, 234, stringTable[13])).append(lon).toString(), null);
  }

  /**
   * Changes only the address column of the rows selected by the same coordinate where clause used
   * in updateDestinationHistogram.
   */
  public void updateDestinationHistogramAddress(double lat, double lon, String address) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    ContentValues values = new ContentValues();

    int addressStart = stringTable[37] + 1;
    values.put(decode(addressStart, addressStart | 0x61, stringTable[11]), address);

    db.update(decode(stringTable[31], stringTable[14], stringTable[10]), values,
        new StringBuilder(decode(stringTable[12], 195, stringTable[49])).append(lat).append(decode(51, 234, stringTable[13])).append(lon).toString(), null);
  }

  /**
   * Returns the location of the row with the most hits in the hourly bin for the given time.
   */
  public Point getDestinationPredicted(Timestamp timestamp) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    // Date.getDay counts 0 for Sunday through 6 for Saturday, and getHours gives 0 to 23.
    int dayOfWeek = timestamp.getDay();
    int hourOfDay = timestamp.getHours();
    // The bin index runs from 0 to 167. For example, day 2 at hour 14 gives 48 + 14 = 62.
    int idx = dayOfWeek * 24 + hourOfDay;

    // Starting at zero means a row needs at least one hit to be chosen. With no rows, or only zero
    // counts, the result is the point (-1, -1).
    int maxHits = 0;
    double maxLat = -1, maxLon = -1;
    byte queryStart = stringTable[32];
    // The bin index is spliced into the decoded query text. The loop reads latitude, longitude and
    // the bin count from columns 0, 1 and 2 of each result row.
    Cursor cursor = db.rawQuery(new StringBuilder(decode(queryStart, queryStart | 0x9c, stringTable[37])).append(idx)
        .append(decode(51, 139, stringTable[37] + 1)).toString(), null);

    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

      int hitsInBin = cursor.getInt(2);

      // Strictly greater, so on a tie the earlier row wins. With counts 3, 5, 5 the second row is
      // returned.
      if (hitsInBin > maxHits) {
        maxHits = hitsInBin;
        maxLat = cursor.getDouble(0);
        maxLon = cursor.getDouble(1);
      }

    }

    cursor.close();

    return new Point(maxLat, maxLon);
  }

  /**
   * Collects latitude and longitude from the first two columns of every row the decoded query
   * returns. If there are no rows, the list is empty, not null.
   */
  public List<Point> getParkingSpots() {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    List<Point> parkingSpots = new ArrayList<Point>();

    byte queryStart = stringTable[32];
    Cursor cursor = db.rawQuery(decode(queryStart, queryStart | 0x65, stringTable[1]), null);

    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

      double lat = cursor.getDouble(0);
      double lon = cursor.getDouble(1);

      parkingSpots.add(new Point(lat, lon));
    }

    cursor.close();

    return parkingSpots;
  }

  /**
   * Builds a DestinationHistogram from the first row matching these coordinates, or returns null
   * when the query finds none.
   */
  public DestinationHistogram getDestinationHistogramFor(double lat, double lon) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    byte queryStart = stringTable[32];
    Cursor cursor = db.rawQuery(new StringBuilder(decode(queryStart, queryStart, stringTable[36])).append(lat)
        .append(decode(51, 234, stringTable[13])).append(lon).toString(), null);
    DestinationHistogram destinationHistogram = null;

    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      double destinationLat = cursor.getDouble(0);
      double destinationLon = cursor.getDouble(1);
      // Timestamp.valueOf throws IllegalArgumentException if the stored text is not in its
      // timestamp format.
      Timestamp timestamp = Timestamp.valueOf(cursor.getString(2));
      String destinationAddress = cursor.getString(3);
      // The first four columns are latitude, longitude, timestamp text and address. The 168 bins
      // follow in columns 4 to 171, one per hour of the week.
      int[] hist = new int[168];
      for (int i = 0; i < 168; i++) {
        hist[i] = cursor.getInt(i + 4);
      }
      destinationHistogram = new DestinationHistogram(destinationLat, destinationLon, hist, timestamp, destinationAddress);
      cursor.moveToNext();
    }

    cursor.close();

    return destinationHistogram;
  }

  /**
   * Reads every row returned by the decoded query into a full 168-bin DestinationHistogram. The
   * list is empty when there are no rows.
   */
  public List<DestinationHistogram> getDestinationHistogramAll() {

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    List<DestinationHistogram> destinationHistograms = new ArrayList<DestinationHistogram>();

    byte queryStart = stringTable[32];
    Cursor cursor = db.rawQuery(decode(queryStart, queryStart | 0x30, stringTable[53] + 1), null);

    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      double destinationLat = cursor.getDouble(0);
      double destinationLon = cursor.getDouble(1);
      Timestamp timestamp = Timestamp.valueOf(cursor.getString(2));
      String destinationAddress = cursor.getString(3);
      int[] hist = new int[168];
      for (int i = 0; i < 168; i++) {
        hist[i] = cursor.getInt(i + 4);
      }

      destinationHistograms.add(new DestinationHistogram(destinationLat, destinationLon, hist, timestamp, destinationAddress));

    }

    cursor.close();

    return destinationHistograms;
  }

  /**
   * Runs the same query as getDestinationHistogramAll, but keeps only the first part of each row's
   * histogram.
   */
  public List<DestinationHistogram> getDestinationHistogramWeekDays() {

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    List<DestinationHistogram> destinationHistograms = new ArrayList<DestinationHistogram>();

    byte queryStart = stringTable[32];
    Cursor cursor = db.rawQuery(decode(queryStart, queryStart | 0x30, stringTable[53] + 1), null);

    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      double destinationLat = cursor.getDouble(0);
      double destinationLon = cursor.getDouble(1);
      Timestamp timestamp = Timestamp.valueOf(cursor.getString(2));
      String destinationAddress = cursor.getString(3);
      // 120 bins are 5 days of 24 hours, so only days 0 to 4 of the day * 24 + hour index are
      // kept.
      int[] hist = new int[120];
      for (int i = 0; i < 120; i++) {
        hist[i] = cursor.getInt(i + 4);
      }

      destinationHistograms.add(new DestinationHistogram(destinationLat, destinationLon, hist, timestamp, destinationAddress));

    }

    cursor.close();

    return destinationHistograms;
  }

  /**
   * Reports whether the decoded query returns any row, logging which case was found when logcat
   * output is on.
   */
  public boolean isEmpty() {
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    byte queryStart = stringTable[32];
    Cursor c = db.rawQuery(decode(queryStart, queryStart | 0xe2, stringTable[53] + 1), null);
    c.moveToFirst();

    try {
      // getCount is the number of result rows, so any row at all means the store is not empty.
      if (c.getCount() > 0) {
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
          Log.i(decode(stringTable[49], stringTable[274] - 1, stringTable[44]), decode(stringTable[31], stringTable[15], stringTable[2]));
        }
        return false;
      }
      if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
        Log.i(decode(stringTable[49], stringTable[274] - 1, stringTable[44]), decode(stringTable[31], 244, stringTable[23]));
      }
      return true;
    } catch (CursorIndexOutOfBoundsException e) {
      return true;
    } finally {
      c.close();
    }
  }

  // Rebuilds a string from the delta-encoded table.
  private static String decode(int charOffset, int tableOffset, int length) {
    // The first output byte is 83 minus charOffset, and the table is read from index 248 minus
    // tableOffset. A negative tableOffset therefore reads further along the table.
    int current = 83 - charOffset;
    int index = 248 - tableOffset;
    // The buffer gets length + 1 bytes. Length is then put back, so it serves as the last index to
    // write.
    length++;
    int position = -1;
    byte[] table = stringTable;
    byte[] result = new byte[length];
    length--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null) {
      previous = index;
      delta = length;
      emit = false;
    } else {
      emit = true;
    }
    // Alternates between writing the current byte and computing the next one from the table. It
    // stops once index length has been written.
    while (true) {
      if (emit) {
        position++;
        result[position] = (byte) current;
        if (position == length) {
          return new String(result, 0);
        }
        previous = current;
        delta = table[index];
        emit = false;
        continue;
      }
      // The delta was read before this increment, so the first delta comes from index 248 -
      // tableOffset itself.
      index++;
      // Each byte is the previous one plus the table delta minus three. For example, a previous
      // byte of 70 and a table byte of 10 give 77.
      current = previous + delta - 3;
      emit = true;
    }
  }

  /**
   * Source bytes for the outer decode. Its entries are also passed directly as decode arguments
   * throughout the class, so an edit here can shift many strings at once.
   */
  private static final byte[] stringTable = {77, 33, 14, 127, 1, -31, 76, 13, -80, 72, 11, 6, 7, 8, 68, 16, -7, -65, 47, 38, 2,
      -46, -11, 10, -4, 1, 20, -49, 13, -7, 41, 15, 0, 1, -42, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, 68, 6,
      3, 17, -53, -23, 24, 22, -52, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, -27, 37, -10, 2, 8, -3, 20, -8, 9, 2, 38,
      3, -65, 70, 12, 12, 1, 4, -12, 16, -79, 47, 24, 22, -55, -23, 21, 10, -4, 1, 20, -81, 47, 24, 22, -69, -9,
      47, 38, 2, -63, -9, 43, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, -80, 47, 38, 2, -4,
      -42, -23, 38, 3, 17, -10, 17, 3, 24, 22, 71, 0, 22, -12, -40, -23, 21, 10, -4, 1, 20, -81, 47, 24, 22, -69,
      -9, 47, 38, 2, -75, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, -80, 36, 17, 4, -8, 8,
      -10, 22, -8, 9, 2, 8, 37, -10, 2, 8, -3, 20, -8, 9, 2, 21, 10, -4, 1, 20, -81, 13, -7, 73, 15, 0, 1, -74,
      39, 36, 17, 4, -8, 8, -10, 22, -8, 9, 2, 8, 24, 21, 4, -29, 24, 7, -5, 1, -31, 76, 13, -80, 81, 4, 8, -81,
      72, 11, 6, 7, 8, 38, 2, 21, 10, -4, 1, 20, -81, 13, -7, 73, 15, 0, 1, -74, 39, 36, 17, 4, -8, 8, -10, 22,
      -8, 9, 2, 8, -80, 58, 20, 0, 16, -10, -66, 47, 24, 22, -52};

  /**
   * Only used in addDestinationHistogram, where key | 0x28 supplies one column name's table
   * offset. Changing it changes which bytes that name is decoded from.
   */
  private static int key = 69;
}
