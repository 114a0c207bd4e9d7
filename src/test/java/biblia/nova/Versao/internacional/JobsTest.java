/*
 * Robolectric tests of the database helper's queries and writes against the bundled data, run only
 * once the app's own start has finished. Each test waits for the start and opens the shared
 * helper. Afterwards it releases the helper and clears the singleton through Starts.forget, so the
 * next test builds a new one. Cursors are read through rows, which turns them into nested string
 * lists and closes them, so expected results are written as plain lists.
 */
package biblia.nova.Versao.internacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import storage.BibleDatabaseHelper;

/** Each job of the helper on the bundled bible.db, after the app has started. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Verse texts used by several tests; they must match the bundled data exactly, punctuation
	 * included.
	 */
	private static final String GENESIS_1_1 = "In the beginning God created the heaven and the earth.";
	private static final String JOHN_3_16 = "For God so loved the world, that he gave his only begotten Son,"
			+ " that whosoever believeth in him should not perish, but have everlasting life.";

	/**
	 * Helper for the current test, set in start and released in stop.
	 */
	private BibleDatabaseHelper helper;

	@Before
	public void start() throws InterruptedException {
		// Waiting first means the helper is only used after AppState.databaseReady has been set.
		Starts.awaitReady();
		helper = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		helper.openDatabase();
	}

	@After
	public void stop() throws ReflectiveOperationException {
		// Release and the closed check come before forget, so the instance that forget drops is
		// already closed.
		helper.releaseDatabase();
		assertFalse(helper.isDatabaseOpen());
		Starts.forget();
	}

	/** Each row's values in the named columns, as text. */
	private static List<List<String>> rows(Cursor cursor, String... columns) {
		List<List<String>> rows = new ArrayList<>();
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so an empty list
		// comes back.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			List<String> row = new ArrayList<>();
			for (String column : columns) {
				// A misspelt column throws rather than reading index -1, so a wrong name fails the
				// test at once.
				row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
			}
			rows.add(row);
		}
		// The cursor is closed here, so each cursor can be passed to rows only once.
		cursor.close();
		return rows;
	}

	@Test
	public void readsAChapterInOrder() {
		// Chapter 3 of book 3 holds verses 16 and 17, expected in verse-number order.
		assertEquals(Arrays.asList(
				Arrays.asList("16", JOHN_3_16),
				Arrays.asList("17", "For God sent not his Son into the world to condemn the world;"
						+ " but that the world through him might be saved.")),
				rows(helper.getVersesOfChapter(3, 3), "numero", "texto"));
	}

	@Test
	public void browsesBooksAndChapters() {
		// The range 2 to 3 includes both ends, giving two books; _id and nombre are the helper's
		// column names.
		assertEquals(Arrays.asList(Arrays.asList("2", "Psalms"), Arrays.asList("3", "John")),
				rows(helper.getBooksInRange(2, 3), "_id", "nombre"));
		assertEquals(3, helper.getBookCount());
		assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("3")), rows(helper.getChapters(3), "capitulo"));
		assertEquals(2, helper.getChapterCount(3));
		assertEquals(1, helper.getChapterCount(2));
		// Two numberings are in play: getBookName takes the book number (230 for Psalms),
		// getBookNameById the _id (3 for John), and getBookNumber and getBookId convert between
		// them, _id 3 to 500 and number 10 to _id 1.
		assertEquals("Psalms", helper.getBookName(230));
		assertEquals("John", helper.getBookNameById(3));
		assertEquals(500, helper.getBookNumber(3));
		assertEquals(1, helper.getBookId(10));
		// A second lookup of the same id must give the same name, as the message says it may come
		// from a cache.
		assertEquals("cached", "John", helper.getBookNameById(3));
	}

	@Test
	public void looksUpOneVerse() {
		// getVerse takes the book number 500, not the _id 3; John 3:16 is row 13.
		List<List<String>> john = rows(helper.getVerse(500, 3, 16), "_id", "texto");
		assertEquals(Arrays.asList(Arrays.asList("13", JOHN_3_16)), john);
		assertEquals(Arrays.asList(Arrays.asList("1", GENESIS_1_1)), rows(helper.getVerseById(1), "numero", "texto"));
	}

	@Test
	public void searchHighlightsEachMatchInAChapter() {
		// Exact markup the helper wraps around each match; the wrapped word keeps the verse's own
		// case although the query was upper case.
		String match = "<span style='background-color: #ffeb3b'><font color='#b71c1c'>earth</font></span>";
		assertEquals(Arrays.asList(
				Arrays.asList("1", GENESIS_1_1.replace("earth", match)),
				Arrays.asList("2", "And the " + match + " was without form, and void; and darkness was upon the face"
						+ " of the deep. And the Spirit of God moved upon the face of the waters.")),
				rows(helper.searchVerses(1, 1, "EARTH"), "numero", "texto"));
		// With no match the helper returns a cursor that is already closed rather than null, so
		// callers must check for that.
		assertTrue(helper.searchVerses(1, 1, "shepherd").isClosed());
	}

	@Test
	public void readsCommentsAndSubheadings() {
		// Comments and subheadings are keyed by book number, chapter and verse; a verse without
		// one gives null.
		assertEquals("God is the maker of all that is.", helper.getComment(10, 1, 1));
		assertEquals("The love of God is the source of eternal life.", helper.getComment(500, 3, 16));
		assertNull(helper.getComment(500, 1, 1));
		assertEquals("The LORD Is My Shepherd", helper.getSubheading(230, 23, 1));
		assertEquals("The Word Became Flesh", helper.getSubheading(500, 1, 1));
		assertNull(helper.getSubheading(500, 3, 16));
	}

	@Test
	public void keepsOneNoteAVerse() throws Exception {
		// The third save for Genesis 1:1 replaces the first, keeping one note per verse.
		helper.saveNote(10, 1, 1, "first");
		helper.saveNote(500, 3, 16, "loved");
		helper.saveNote(10, 1, 1, "again");
		int genesis = helper.findNoteId(10, 1, 1);
		// getNote packs the note text, saved date and note id into one string split on "|", such
		// as again|date|id.
		String[] note = helper.getNote(10, 1, 1).split("\\|");
		assertEquals(Arrays.asList("again", String.valueOf(genesis)), Arrays.asList(note[0], note[2]));
		// getAllNotes shows the date in brackets in the default date style; both notes are
		// expected to share it since they are saved in the same test.
		String shown = "(" + DateFormat.getDateInstance().format(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(note[1])) + ")";
		assertEquals(Arrays.asList(
				Arrays.asList("1", GENESIS_1_1, "again", shown),
				Arrays.asList("16", JOHN_3_16, "loved", shown)),
				rows(helper.getAllNotes(), "numero", "texto", "notas", "date"));

		// After deleting by id, the verse reads as having no note: null text and id 0.
		helper.deleteNote(genesis);
		assertNull(helper.getNote(10, 1, 1));
		assertEquals(0, helper.findNoteId(10, 1, 1));
		assertEquals(1, rows(helper.getAllNotes(), "notas").size());
	}

	@Test
	public void togglesMarks() {
		// Marks are keyed by verse id as a string; toggleMark returns true when it adds a mark and
		// false when it removes one.
		assertTrue(helper.toggleMark("1", 1));
		assertTrue(helper.toggleMark("13", 2));
		assertTrue(helper.isMarked("13"));
		assertFalse(helper.isMarked("2"));
		// Marked verses come back in id order, 1 before 13.
		assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("13")), rows(helper.getMarkedVerses(), "_id"));
		assertFalse(helper.toggleMark("1", 1));
		assertFalse(helper.isMarked("1"));
		assertEquals(Arrays.asList(Arrays.asList("13")), rows(helper.getMarkedVerses(), "_id"));
		assertFalse(helper.toggleMark("13", 2));
		assertFalse(helper.isMarked("13"));
	}

	@Test
	public void togglesBlessedVerses() {
		// Blessed verses follow the same toggle rule: true on adding, false on removing.
		assertTrue(helper.toggleBlessed("7"));
		assertTrue(helper.toggleBlessed("10"));
		assertTrue(helper.isBlessed("10"));
		assertFalse(helper.isBlessed("8"));
		assertEquals(Arrays.asList(Arrays.asList("7"), Arrays.asList("10")), rows(helper.getBlessedVerses(), "_id"));
		assertFalse(helper.toggleBlessed("7"));
		assertFalse(helper.isBlessed("7"));
		assertEquals(Arrays.asList(Arrays.asList("10")), rows(helper.getBlessedVerses(), "_id"));
	}

	@Test
	public void sendsEachBlessingOnceBeforeAnyAgain() {
		// Four calls against four blessings; the set equals all four only if no call repeats one.
		Set<List<String>> sent = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			sent.add(helper.getRandomBlessing());
		}
		assertEquals(new HashSet<>(Arrays.asList(
				Arrays.asList("1", "1", "1", "Genesis", GENESIS_1_1),
				Arrays.asList("1", "2", "23", "Psalms", "The LORD is my shepherd; I shall not want."),
				Arrays.asList("1", "3", "1", "John", "In the beginning was the Word, and the Word was with God,"
						+ " and the Word was God."),
				Arrays.asList("16", "3", "3", "John", JOHN_3_16))), sent);
	}
}
