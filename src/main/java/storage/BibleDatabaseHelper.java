/*
 * Serves a bundled Bible SQLite database: it puts the database file in place on first run, imports
 * blessing rows once, and then answers queries about verses, chapters, books, notes, marks and
 * blessings through one shared SQLiteDatabase handle. openDatabase and releaseDatabase open and
 * close that handle with a reference count. Book lookups and chapter counts open it on demand,
 * while most verse and note methods expect a caller to have opened it already. Book names,
 * numbers, ids and chapter counts are cached in SharedPreferences under prefixed keys. The
 * "isUpgraded" preference gates both the blessing import and random-blessing reads, and
 * AppState.databaseReady signals that setup is finished.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.nova.Versao.internacional.AppState;
import biblia.nova.Versao.internacional.R;
import biblia.nova.Versao.internacional.util.AppUtils;
import biblia.nova.Versao.internacional.util.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Lazily created by getInstance; the constructor is also public, so other instances can exist
	 * beside it.
	 */
	private static BibleDatabaseHelper instance;
	/**
	 * Set only by openDatabase. It is null before the first successful open, and after
	 * releaseDatabase closes it the field still holds the closed object, which is why callers test
	 * isOpen as well as null.
	 */
	private SQLiteDatabase database;
	private final AppUtils codec = AppUtils.INSTANCE;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Copy of the "isUpgraded" preference. importBlessings and getRandomBlessing re-read the
	 * preference, but initialize uses the value loaded in the constructor.
	 */
	private boolean upgraded;
	private final EventLogger logger = EventLogger.INSTANCE;
	/**
	 * Number of openDatabase calls not yet matched by releaseDatabase; the handle opens when this
	 * goes from 0 to 1 and closes when it returns to 0.
	 */
	private AtomicInteger openCount = new AtomicInteger();
	/**
	 * Absolute path of bible.db in the app's database directory; stays null if getDatabasePath
	 * returns null.
	 */
	private String path;

	/**
	 * Passes version 1 to SQLiteOpenHelper, but this class opens the file directly by path, so the
	 * base helper's onCreate/onUpgrade path never builds the schema.
	 */
	public BibleDatabaseHelper(Context context) {
		super(context, "bible.db", null, 1);
		this.context = context;
		prefs = codec.getPreferences(context);
		upgraded = prefs.getBoolean("isUpgraded", false);
		// The text mode loaded here is passed to codec.formatText for every verse text, comment,
		// subheading and book name this class formats.
		AppState.textMode = prefs.getString("znacoesFrente", "DEFAULT");


		File dbPath = context.getDatabasePath("bible.db");
		if(dbPath != null) {
			path = String.valueOf(dbPath);
		}
	}

	
	/**
	 * Reads the whole stream as UTF-8 in 2048-char chunks and returns it as one string; the input
	 * stream is closed in finally even when reading throws.
	 */
	private static String readStream(InputStream is) throws IOException {
	    final char[] buffer = new char[0x800];
	    Writer out = new StringWriter();
	    try {
	        Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	        }

	    } finally {
	        is.close();
	    }

	    return out.toString();
	}
	

	/**
	 * Left empty because the schema comes from the prebuilt asset database, not from SQL run by
	 * the helper.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Closes the shared handle directly, whatever openCount holds, then lets the base helper close
     * anything it opened itself.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Synchronized so that two threads calling this for the first time get one instance; only the
     * context from the first call is kept.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }
    

	/**
	 * Runs only while "isUpgraded" is false: it creates the bless table and executes every line of
	 * the bless.sql asset as a separate statement inside one transaction, then sets the flag.
	 */
	private void importBlessings() {	
		upgraded = prefs.getBoolean("isUpgraded", false);
		if(!upgraded) {
			try {
                // Raises the open count; the matching releaseDatabase call is in the finally
                // block.
                openDatabase();
                // A non-exclusive transaction, together with the WAL mode set in openDatabase,
                // lets other connections keep reading while the import is written.
                database.beginTransactionNonExclusive();
				database.execSQL(
	    				"CREATE TABLE IF NOT EXISTS bless (" +
								"id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
	    						"book int(11) NOT NULL, " +
	    						"chapter int(11) NOT NULL, " +
	    						"verse TEXT NOT NULL, " +
	    						"sent int(4) NOT NULL" +
	    						");"
	    		);
	    		
	    		// Load the bless.sql file from assets
	    		InputStream blessStream = context.getResources().getAssets().open("bless.sql");
	    		// The asset is read whole before any statement runs, so an I/O failure stops the
	    		// import before any line is executed.
	    		String blessSql = BibleDatabaseHelper.readStream(blessStream);
					
	    		// Add new blessings to db
	    		Scanner scBless = new Scanner(blessSql);
	    		// Each line must be one complete SQL statement, because lines are passed to
	    		// execSQL one at a time and a statement split across lines would fail.
	    		while(scBless.hasNextLine()) {
					database.execSQL(scBless.nextLine());
	    		}
	    		scBless.close();
	    		
			} catch (IOException e) {
				logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
				e.printStackTrace();
			} finally {
				// The transaction is committed and the flag set in finally, so both happen after
				// the IOException path too, as well as after a clean import.
				database.setTransactionSuccessful();
		        database.endTransaction();
                releaseDatabase();
				prefs.edit().putBoolean("isUpgraded", true).apply();

			}
		}
	}
	


	/**
	 * Returns true only when the file at path exists, is not a directory and SQLite opens it
	 * read-write. Opening it also sets its locale, enables locking and stamps user version 1, the
	 * version given to the constructor.
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		
		try {
			// Existence is confirmed by actually opening the file at the app's database path, so a
			// file that SQLite cannot open counts as missing and is overwritten by the asset copy.
			File dbDevice = new File(path);
			if(dbDevice.exists()) {
				if (!dbDevice.isDirectory()) {
					checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
					checkDB.setLocale(Locale.getDefault());
					checkDB.setLockingEnabled(true);
					checkDB.setVersion(1);
				} else {
					return false;
				}
			} else {
				return false;
			}
				
			
		} catch(SQLiteException e) {
			// An SQLiteException thrown by openDatabase leaves checkDB null, so the method returns
			// false and InitTask overwrites the file.
			logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
		}
		if(checkDB != null) {
			checkDB.close();
		} 
		return checkDB != null;
	}
	
	/**
	 * Overwrites the file at path with the bible.db asset, copying it in 1024-byte chunks. An
	 * IOException is logged and rethrown as an unchecked Error, which ends the InitTask background
	 * work.
	 */
	private void copyDatabaseFromAssets() {
		InputStream dbIs = null;
		OutputStream dbOs = null;

		try {
			dbIs = context.getAssets().open("bible.db");
			//Open the database file as the output stream
			dbOs = new FileOutputStream(path);
		
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// The loop stops on -1 at end of stream; it also stops on a read of 0.
			while ((length = dbIs.read(buffer))>0){
				dbOs.write(buffer, 0, length);
			}
		
			//Close the streams
			dbOs.flush();
			dbOs.close();
			dbIs.close();

		} catch (IOException e) {
			logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
			throw new Error("Problem copying database from resource file: " + e.getMessage());
		} finally {
			// Closing again here covers the path where an exception skipped the closes inside the
			// try block.
			try {
				if(dbOs != null) {
					dbOs.close();
				}
				if(dbIs != null) {
					dbIs.close();
				}
			} catch (IOException e) {
				logger.logEvent(context, "DB Helper", "Close db streams", "Error: " + e);
			}
		}
	}

	
	/**
	 * Expects the database to be open. The rows are copied into an in-memory MatrixCursor with
	 * texto already run through formatText, and the query cursor is closed before returning. The
	 * result starts before its first row and is empty for a chapter with no verses.
	 */
	public Cursor getVersesOfChapter(int book, int chapter) {
		prefs = codec.getPreferences(context);
		String vText;
		int vLib;
		int vNum;
		int vChap;
		int bis;
		int mark;		
		int rowId;
		final MatrixCursor versesCursor = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
		String[] vColumns = new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };
		// libro holds the book's libros _id, the value getVerse derives from book_number; ints are
		// concatenated directly because they cannot carry quote characters.
		String vSelection = "libro = " + book + " AND capitulo = " + chapter;
		
		Cursor vCursor = database.query("versiculos", vColumns, vSelection, null, null, null, null);
		if(vCursor != null) {
			vCursor.moveToFirst();
			
			while (!vCursor.isAfterLast()) {
				vText = codec.formatText(vCursor.getString(vCursor.getColumnIndexOrThrow("texto")), AppState.textMode);
				rowId = vCursor.getInt(vCursor.getColumnIndexOrThrow("_id"));
				vNum = vCursor.getInt(vCursor.getColumnIndexOrThrow("numero"));
				vChap = vCursor.getInt(vCursor.getColumnIndexOrThrow("capitulo"));
				vLib = vCursor.getInt(vCursor.getColumnIndexOrThrow("libro"));
				bis = vCursor.getInt(vCursor.getColumnIndexOrThrow("bis"));
				mark = vCursor.getInt(vCursor.getColumnIndexOrThrow("mark"));
				

				versesCursor.addRow(new Object[] {rowId, vNum, vChap, vLib, vText, bis, mark});
			vCursor.moveToNext();
			}
			vCursor.close();
		}		
		return versesCursor;
	}
	

    /**
     * Builds on getVersesOfChapter, so matches are found in the formatted text. It returns only
     * the verses where at least one match was wrapped in highlight markup, and the result cursor
     * is closed when nothing matched.
     */
    public Cursor searchVerses(int book, int chapter, String search) {
        int rowId;
        int vNum;
        int vChap;
        int vLib;
        int bis;
        int mark;

        // getColor returns ARGB; masking with 0x00FFFFFF drops the alpha byte before hex
        // conversion, e.g. 0xFFFFEB3B becomes "ffeb3b".
        String fgHex = Integer.toHexString(ContextCompat.getColor(context, R.color.searchHighlightText) & 0x00FFFFFF);
        String bgHex = Integer.toHexString(ContextCompat.getColor(context, R.color.searchHighlightBackground) & 0x00FFFFFF);

        final MatrixCursor searchRes = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        int found = 0;

        Cursor cursor = getVersesOfChapter(book, chapter);
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Wrap every case-insensitive match of the search text in highlight markup
                String value = text.replaceAll("(?i)" + Pattern.quote(String.valueOf(search)), "<span style='background-color: #" + bgHex + "'><font color='#" + fgHex + "'>$0</font></span>");

                rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                vNum = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                vChap = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                vLib = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // An unchanged string means no match, so that verse is left out.
                if (!value.equals(text)) {
                    searchRes.addRow(new Object[]{rowId, vNum, vChap, vLib, value, bis, mark});
                    found++;
                }
                cursor.moveToNext();
            }

            if (found == 0) {
                searchRes.close();
            }
        }

        return searchRes;
    }

	
	/**
	 * Grouping by capitulo gives one row per chapter of the book (libros _id). The _id in each row
	 * comes from one of that chapter's verses. The cursor is positioned on the first row and the
	 * caller closes it.
	 */
	public Cursor getChapters(int book_id) {
		String[] cColumns = new String[] {"_id", "capitulo"};
		String cSelection = "libro = " + book_id;
		Cursor cCursor = database.query("versiculos", cColumns, cSelection, null, "capitulo", null, null, null);
		if(cCursor != null) {
			cCursor.moveToFirst();
		}
		return cCursor;
	}
	
	
	/**
	 * Matches on book_number and the starting chapter and verse of a comment and uses only the
	 * first row. It returns null when the comentarios table is absent or no row matches.
	 */
	public String getComment(int book_number, int chapter, int verse) {
		String comment = null;
		if(tableExists(database, "comentarios")) {
			// Get the comment for the provided reference:book, chapter, verse
			String sql = "SELECT text FROM comentarios WHERE book_number = " + book_number + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;
			Cursor cursor = database.rawQuery(sql,null);
	    	 if(cursor != null && cursor.moveToFirst()) {
	    		 comment = codec.formatText(cursor.getString(0), AppState.textMode);
	    	 }
	    	 if(cursor != null) {
	    		 cursor.close();
	    	 }		
		}
		return comment;
	}
	
	
	public String getSubheading(int book_number, int chapter, int verse) {
		// Creating cabezales when it is missing means the SELECT below cannot fail on a missing
		// table; an empty table just yields null.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS cabezales (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"book_number int(11) NOT NULL, " +
						"chapter int(11) NOT NULL, " +
						"verse int(11) NOT NULL, " +
						"subheading text NOT NULL" +
						");"
		);
		String subheading = null;
		// Get the subheading for the provided reference:book, chapter, verse
		String sql = "SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
		Cursor cursor = database.rawQuery(sql,null);
    	 if(cursor != null && cursor.moveToFirst()) {
    		 subheading = codec.formatText(cursor.getString(0), AppState.textMode);
    	 }
    	 if(cursor != null) {
    		 cursor.close();
    	 }
		return subheading;
	}
	
	
	/**
	 * Returns the first matching note as "text|date|_id", for example "My note|<stored date>|7",
	 * or null when the verse has no note; callers split on '|'.
	 */
	public String getNote(int book_number, int chapter, int verse) {
		String note = null;
		// Get the note for the provided reference:book, chapter, verse
		String sql = "SELECT _id,text,date FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
		Cursor cursor = database.rawQuery(sql,null);
    	 if(cursor != null && cursor.moveToFirst()) {
    		 note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
    	 }
    	 if(cursor != null) {
    		 cursor.close();
    	 }
		return note;
	}
	
	
	/**
	 * Emits one row per note, in note _id order, joining the note's verse (found through getVerse,
	 * which maps book_number to libros _id) with the note text and a date wrapped in parentheses.
	 * Verse text here is not passed through formatText.
	 */
	public Cursor getAllNotes() {
		Cursor verse = null;
		int rowId;
		int vNum;
		int vChap;
		int vLib;
		String vTxt;
		int bis;
		int mark;
		
		String date;
		String text;
		
		final MatrixCursor vCursor = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});		
		
		// Query the notes
		String[] cColumns = new String[] {"_id", "book_number", "chapter", "verse", "text", "date"};
		Cursor nCursor = database.query("notas", cColumns, null, null, null, null, "_id");
		if(nCursor != null) {
			nCursor.moveToFirst();
			while (!nCursor.isAfterLast()) {
				// Each verse cursor is closed before the next lookup replaces it, and the last one
				// is closed after the loop.
				if(verse != null) {
					verse.close();
				}
		    	verse = getVerse(
		    		nCursor.getInt(nCursor.getColumnIndexOrThrow("book_number")),
		    		nCursor.getInt(nCursor.getColumnIndexOrThrow("chapter")),
		    		nCursor.getInt(nCursor.getColumnIndexOrThrow("verse"))
				);
			    rowId = verse.getInt(verse.getColumnIndexOrThrow("_id"));
			    vNum = verse.getInt(verse.getColumnIndexOrThrow("numero"));
			    vChap = verse.getInt(verse.getColumnIndexOrThrow("capitulo"));
			    vLib = verse.getInt(verse.getColumnIndexOrThrow("libro"));
			    vTxt = verse.getString(verse.getColumnIndexOrThrow("texto"));
			    bis = verse.getInt(verse.getColumnIndexOrThrow("bis"));
			    mark = verse.getInt(verse.getColumnIndexOrThrow("mark"));

			    // formatDate is applied to the stored date string before it is wrapped in
			    // parentheses.
			    date = "(" + codec.formatDate(nCursor.getString(nCursor.getColumnIndexOrThrow("date"))) + ")";

			    text = nCursor.getString(nCursor.getColumnIndexOrThrow("text"));
			    
				vCursor.addRow(new Object[] {rowId, vNum, vChap, vLib, vTxt, bis, mark, text, date});

			nCursor.moveToNext();
			}
			nCursor.close();
		}
		if(verse != null) {
			verse.close();
		}
		return vCursor;
	}
	
	
	/**
	 * On success it returns five strings in order: verse number, libros _id, chapter, book name
	 * and formatted verse text. It returns an empty list when the database is null, when the
	 * upgrade flag is false or when the bless table is missing; in the last case importBlessings
	 * is called first.
	 */
	public ArrayList<String> getRandomBlessing() {
		String num;
		String lib;
		String lib_name;
		String chap;
		String vers;
			
		Cursor verse = null;
		Cursor bless = null;
		
		ArrayList<String> blessed = new ArrayList<>();

		upgraded = prefs.getBoolean("isUpgraded", false);

		if(database != null) {
			if(upgraded && tableExists(database,"bless")) {
				try {
					// Picks one of the least-sent blessings, with RANDOM() breaking ties; for
					// example, with sent counts 0, 0 and 1 one of the two zero rows is chosen.
					bless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
				
					if(bless != null && bless.moveToFirst()) {
						// Columns are read by position following the CREATE TABLE in
						// importBlessings: 0 id, 1 book, 2 chapter, 3 verse, 4 sent. The book
						// column is passed as a book_number.
						verse = getVerse(bless.getInt(1), bless.getInt(2), bless.getInt(3));
						if(verse != null && verse.moveToFirst()) {
							num = verse.getString(verse.getColumnIndexOrThrow("numero"));
							blessed.add(num);
							lib = verse.getString(verse.getColumnIndexOrThrow("libro"));
							blessed.add(lib);
							chap = verse.getString(verse.getColumnIndexOrThrow("capitulo"));
							blessed.add(chap);
							// libro holds the libros _id, so the name comes from getBookNameById,
							// not getBookName.
							lib_name = getBookNameById(Integer.parseInt(verse.getString(verse.getColumnIndexOrThrow("libro"))));
							blessed.add(lib_name);
							vers = verse.getString(verse.getColumnIndexOrThrow("texto"));
							vers = codec.formatText(vers, AppState.textMode);
							blessed.add(vers);

							ContentValues values = new ContentValues();
							// Raising sent moves this blessing behind the unsent ones in later
							// picks, spreading repeats.
							values.put("sent", bless.getInt(4) + 1);
							String whereClause = "id=?";
							String[] whereArgs = new String[] {String.valueOf(bless.getInt(0))};
							try {
								database.beginTransaction();
								database.update("bless", values, whereClause, whereArgs);
								database.setTransactionSuccessful();
							} finally {
								database.endTransaction();
							}
						}
					
					}
					if(verse != null) {
						verse.close();
					}
					if(bless != null) {
						bless.close();
					}

				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Retries by recursion while AppState.blessingRetries stays below 10. This class
				// only ever increments that counter, so the limit counts retries across all calls.
				if(blessed.isEmpty()) {
					if(++AppState.blessingRetries < 10) {
                        blessed = getRandomBlessing();
					}
				}			
			} else {
				if(!tableExists(database,"bless")) {
					importBlessings();
				}
			}
		}
		
		return blessed;
	}
	
	
	/**
	 * Uses a bound argument to query sqlite_master and returns true when any entry carries the
	 * given tbl_name.
	 */
	public boolean tableExists(SQLiteDatabase db, String tableName) {
	    Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {String.valueOf(tableName)});
	    if(cursor!=null) {
	        int tblCount = cursor.getCount();
	        cursor.close();
	        if(tblCount > 0) return true;
	    }
	    return false;
	}
	

	/**
	 * Caches the formatted name by book_number under the "hcairaDesfrut_" prefix, where null means
	 * not cached. A cached name keeps the text mode in force when it was stored. When the database
	 * is not open, it opens it.
	 */
	public String getBookName(int book_number) {
		String name = prefs.getString("hcairaDesfrut_" + book_number, null);
		if(name == null) {
			if(database == null || !database.isOpen()) {
                openDatabase();
			}
			if(database != null && database.isOpen()) {
				String sql = "SELECT nombre FROM libros WHERE book_number = " + book_number;
				Cursor cursor = database.rawQuery(sql,null);
				if(cursor != null && cursor.moveToFirst()) {
						name = codec.formatText(cursor.getString(0), AppState.textMode);
						prefs.edit().putString("hcairaDesfrut_" + book_number, name).apply();
				}
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return name;
	}

	
	/**
	 * Same lookup as getBookName but keyed by libros _id, cached under its own prefix.
	 */
	public String getBookNameById(int _id) {
		String name = prefs.getString("kfrustrRecom_" + _id, null);
		if(name == null) {
			if(database == null || !database.isOpen()) {
                openDatabase();
			}
			if(database != null && database.isOpen()) {
				String sql = "SELECT nombre FROM libros WHERE _id = " + _id;
				Cursor cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = codec.formatText(cursor.getString(0), AppState.textMode);
					prefs.edit().putString("kfrustrRecom_" + _id, name).apply();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return name;
	}
	
	/**
	 * Maps libros _id to book_number and caches the result; 0 stands for not cached, so a lookup
	 * that finds no row is queried again on the next call.
	 */
	public int getBookNumber(int _id) {
		int book_number = prefs.getInt("xcontudoAimaa_" + _id, 0);

		if(book_number == 0) {
			if(database == null || !database.isOpen()) {
                openDatabase();
			}
			if(database != null && database.isOpen()) {
				// Get the book number for the provided _id
				String sql = "SELECT book_number FROM libros WHERE _id = " + _id;
				Cursor cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					book_number = cursor.getInt(0);
					prefs.edit().putInt("xcontudoAimaa_" + _id, book_number).apply();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return book_number;	
	}

	
	/**
	 * Inverse of getBookNumber: maps book_number to libros _id, with 0 again meaning not cached or
	 * not found.
	 */
	public int getBookId(int book_number) {
		int book_id = prefs.getInt("aordenanPreste_" + book_number, 0);
		if(book_id == 0) {
			if(database == null || !database.isOpen()) {
                openDatabase();
			}
			if(database != null && database.isOpen()) {
				// Get the book id for the provided book number
				String sql = "SELECT _id FROM libros WHERE book_number = " + book_number;
				Cursor cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					book_id = cursor.getInt(0);
					prefs.edit().putInt("aordenanPreste_" + book_number, book_id).apply();
				}
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return book_id;	
	}


	/**
	 * Any nonzero mark counts as marked. The cursor is positioned on the first row, its text is
	 * not formatted, and the caller closes it.
	 */
	public Cursor getMarkedVerses() {
		String[] vColumns = new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };
		String vSelection = "mark != 0";
		
		Cursor vCursor = database.query("versiculos", vColumns, vSelection, null, null, null, null);
		if(vCursor != null) {
			vCursor.moveToFirst();
		}
		return vCursor;
	}	
	
	/**
	 * Only bis equal to 1 counts as blessed, matching the values toggleBlessed writes.
	 */
	public Cursor getBlessedVerses() {
		String[] vColumns = new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };
		String vSelection = "bis = 1";
		
		Cursor vCursor = database.query("versiculos", vColumns, vSelection, null, null, null, null);
		if(vCursor != null) {
			vCursor.moveToFirst();
		}
		return vCursor;
	}	
	
	
	/**
	 * The verse _id is bound as a string argument; an unknown id gives false.
	 */
	public boolean isMarked(String id) {
		boolean marked = false;
		String[] columns = new String[]{"mark"};
		
		String[] selectionArgs = new String[]{id};
	
		Cursor cursor = database.query("versiculos", columns, "_id = ?", selectionArgs, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			// Any nonzero stored value reads as marked, as in getMarkedVerses.
			if(cursor.getInt(0) != 0) {
				marked = true;
			}	
		}
		if(cursor != null) {
			cursor.close();
		}
		return marked;
	}
	
	
	public boolean isBlessed(String id) {
		boolean blessed = false;
		String[] projection = new String[]{"bis"};
		String[] selectionArgs = new String[]{id};
	
		Cursor cursor = database.query("versiculos", projection, "_id = ?", selectionArgs, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			// bis is compared as text, and an integer 1 stored in the column reads back through
			// getString as "1".
			if(cursor.getString(0).equals("1")) {
				blessed = true;
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		return blessed;
	}	
	
	
	/**
	 * Stores the given mark when the verse is unmarked and 0 when it is marked, ignoring the
	 * argument in that case, and returns the new state. For example, toggleMark(id, 3) on an
	 * unmarked verse stores 3 and returns true; calling it again stores 0 and returns false.
	 */
	public boolean toggleMark(String id, int mark) {
		boolean marked = false;
		
		ContentValues values = new ContentValues();
		if(!isMarked(id)) {
			values.put("mark", mark);
			marked = true;
		} else {
			values.put("mark", "0");
			marked = false;
		}
		try {
			String[] selectionArgs = new String[]{id};
        	database.beginTransaction();
        	database.update("versiculos", values, "_id = ?", selectionArgs);
        	database.setTransactionSuccessful();
        } finally {
        	database.endTransaction(); 	
        }
		return marked;
	}
	
	
	/**
	 * Flips bis between "1" and "0" from the current isBlessed result and returns the new state.
	 */
	public boolean toggleBlessed(String id) {
		boolean blessed = false;
		ContentValues values = new ContentValues();
		if(!isBlessed(id)) {
			values.put("bis", "1");
			blessed = true;
		} else {
			values.put("bis", "0");
			blessed = false;
		}
		try {
			String[] selectionArgs = new String[]{id};
        	database.beginTransaction();
        	database.update("versiculos", values, "_id = ?", selectionArgs);
        	database.setTransactionSuccessful();
        } finally {
        	database.endTransaction(); 	
        }
		return blessed;
	}
	
	
	/**
	 * Saves one note per verse reference: it inserts when findNoteId returns 0 and otherwise
	 * rewrites that row, including a fresh "yyyy-MM-dd HH:mm:ss" timestamp in the device locale.
	 */
	public void saveNote(int book_number, int chapter, int verse, String notes) {
		SimpleDateFormat sdf;
		Date noteDate;
		String formattedDate;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		noteDate = new Date();	

		int noteId = findNoteId(book_number, chapter, verse);
			
		ContentValues values = new ContentValues();			
		values.put("book_number", book_number);
		values.put("chapter", chapter);
		values.put("verse", verse);
		values.put("text", notes);
		formattedDate = sdf.format(noteDate);
		values.put("date", formattedDate);
		if(noteId == 0) {
			try {
	        	database.beginTransaction();
	        	database.insert("notas", null, values);
	        	database.setTransactionSuccessful();
	        } finally {
	        	database.endTransaction(); 	
	        }			
		} else {
			try {
	        	database.beginTransaction();
	        	database.update("notas", values, "_id = " + noteId, null);
	        	database.setTransactionSuccessful();
	        } finally {
	        	database.endTransaction(); 	
	        }
		}
	}
	
	
	/**
	 * Deleting an id that does not exist removes nothing and still commits.
	 */
	public void deleteNote(int noteId) {
		try {
        	database.beginTransaction();
        	database.delete("notas", "_id = " + noteId, null);
        	database.setTransactionSuccessful();
        } finally {
        	database.endTransaction(); 	
        }		
	}
	
	
	/**
	 * Returns the _id of the first note for the reference, or 0 when there is none.
	 */
	public int findNoteId(int book_number, int chapter, int verse) {
		int noteId = 0;
		String sql = "SELECT _id FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
		Cursor cursor = database.rawQuery(sql,null);
    	 if(cursor != null && cursor.moveToFirst()) {
    		 noteId = cursor.getInt(0);
    	 }
    	 if(cursor != null) {
    		 cursor.close();
    	 }		
		return noteId;
	}
	
    /**
     * Counts the distinct chapters of a book (libros _id) and caches the count. A count of 0 is
     * never cached, so a book with no verses is queried again every time.
     */
    public int getChapterCount(int book_id) {
    	int count = prefs.getInt("rvioleZjdbf_" + book_id, 0);
    	if(count == 0) {
        	if(database == null || !database.isOpen()) {
                openDatabase();
        	}
        	if(database != null && database.isOpen()) {
	        	 // Count the distinct chapters of the book and cache the result
				String sql = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book_id;
	        	 Cursor cursor = database.rawQuery(sql,null);
	        	 
	        	 if(cursor != null && cursor.moveToFirst()) {
	        		 count = cursor.getInt(0);
	        		 prefs.edit().putInt("rvioleZjdbf_" + book_id, count).apply();
	        	 }
	        	 if(cursor != null) {
	        		 cursor.close();
	        	 }
        	}
    	}
    	return count;
    }
    

    /**
     * Converts book_number to libros _id through the cached getBookId, then selects the one verse.
     * An unknown book_number gives id 0 and normally an empty cursor. The cursor is moved to the
     * first row and the caller closes it.
     */
    public Cursor getVerse(int book_number, int chapter, int verse) {
        int book_id = getBookId(book_number);
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "libro = " + book_id + " AND capitulo = " + chapter + " AND numero = " + verse;
        
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
        	cursor.moveToFirst();
        }
	return cursor;
    }
    
    
    public Cursor getVerseById(int id) {
        // Unlike getVerse, this projection has no mark column.
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String selection = "_id = " + id;
        
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
        	cursor.moveToFirst();
        }
	return cursor;
    }
    
    
    /**
     * BETWEEN is inclusive, so (1, 5) returns books with _id 1 to 5. The result is null when the
     * database could not be opened.
     */
    public Cursor getBooksInRange(int start, int end) {
        Cursor cursor = null;

    	if(database == null || !database.isOpen()) {
            openDatabase();
    	}
    	if(database != null && database.isOpen()) {	        
	        String[] cColumns = new String[]{"_id", "nombre"};
	        String cSelection = "_id BETWEEN " + start + " AND " + end;
	        
	        cursor = database.query("libros", cColumns, cSelection, null, null, null, null);
	        if(cursor != null) {
	            cursor.moveToFirst();
	        }
    	}
	
	return cursor;
    }


   	public void initialize() {
   		// The fast path marks setup ready at once when the file opens and the constructor-time
   		// upgrade flag is set; otherwise readiness is set later by InitTask on the main thread.
   		// Neither path opens the shared handle.
   		if(databaseExists() && upgraded) {
			prefs.edit().putBoolean("ufalouReban", true).apply();
			AppState.databaseReady = true;
   		} else {
   			new InitTask().execute();
   		}
   	}
	
   	/**
   	 * Returns 0 when the handle was never opened; callers open it first, as onPostExecute does.
   	 */
   	public int getBookCount() {
   		int books = 0;
       	 Cursor cursor = null;
       	if(database != null) {       
           // Count the books
    		String sql = "SELECT count(DISTINCT _id) FROM libros";
           cursor = database.rawQuery(sql,null);
           
           if(cursor != null && cursor.moveToFirst()) {
        	   books = cursor.getInt(0);
           }
           if(cursor != null) {
        	   cursor.close();
           }
       	}
	    return books;	
	}

	public boolean isDatabaseOpen() {
	    return database != null && database.isOpen();
	}


	/**
	 * The background step copies the asset when no usable file exists and then sets "isUpgraded",
	 * so importBlessings is skipped afterwards and blessings come only from the copied file.
	 * Otherwise it runs importBlessings, which does nothing once the flag is set.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if(!databaseExists()) {
				copyDatabaseFromAssets();
				prefs.edit().putBoolean("isUpgraded", true).apply();
			} else {
				importBlessings();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			prefs.edit().putBoolean("ufalouReban", true).apply();
			AppState.databaseReady = true;

			// A stored 0 means the book total is not yet cached; the open and release around the
			// count keep openCount balanced.
			if(prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
				prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
			}
		}
	}

    // Opens the shared database only on the first of nested open calls
    public synchronized void openDatabase() {
        if(openCount.incrementAndGet() == 1) {
            try {
                // On failure the error is logged, the count stays raised and database keeps its
                // previous value, which callers detect through isOpen.
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                // WAL journal mode lets reads proceed alongside a write transaction such as the
                // blessing import.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch(SQLiteException e) {
				logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
			}
        }
    }

    // Closes the shared database once every open call has been released
    public synchronized void releaseDatabase() {
        if(openCount.decrementAndGet() == 0) {
            // The field is left pointing at the closed handle, which isDatabaseOpen then reports
            // as closed.
            if(database != null) {
                database.close();
            }
        }
    }
    
}
