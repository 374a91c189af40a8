/*
 * Tests IndexSection.createIndexFile by writing index.html into a JUnit temporary directory and
 * checking its HTML text and the returned Result. The helpers create documents under docs/ and
 * give each file its own segment in one section, with a form stamp whose text forms the page
 * header.
 */
package welvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gui.FormStampDialog.FormStamp;
import util.Result;
import welvedor.IndexSection.IndexSectionSegment;

class IndexSectionTest {

	@TempDir
	Path dir;

	/**
	 * Each document holds its own name as content and sits in docs/, so links from index.html in
	 * dir are expected as docs/NAME.
	 */
	private File document(String name) throws IOException {
		Path file = dir.resolve("docs").resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, name).toFile();
	}

	/**
	 * One segment per file, all with the same date and a two-line description; the stamp's middle
	 * line carries the marker that the header is expected to drop.
	 */
	private Result create(Date date, String sectionName, File... files) {
		FormStamp stamp = new FormStamp();
		stamp.setText("Praxis Muster\nDr. A (ARZTNAME:1)\nHauptstrasse 1");
		LinkedList<IndexSectionSegment> segments = new LinkedList<>();
		for (File file : files) {
			segments.add(new IndexSectionSegment(new LinkedList<>(List.of(file)), date, "Zeile 1\nZeile 2"));
		}
		return IndexSection.createIndexFile(List.of(new IndexSection(sectionName, segments)),
				dir.resolve("index.html").toFile(), stamp, "EVA", Logger.getAnonymousLogger());
	}

	@Test
	void writesHeaderSectionAndRows() throws IOException {
		// Month index 0 is January, so the date cell is expected as a two-digit day and month and
		// a four-digit year joined by dots.
		Date date = new GregorianCalendar(2026, 0, 2).getTime();
		assertEquals(Result.SUCCESS, create(date, "Befunde&nbsp;<b>alt</b>", document("a.pdf"), document("O'Neil.pdf")));

		String html = Files.readString(dir.resolve("index.html"));
		// The first stamp line becomes the practice div, the marker line is left out, and later
		// lines follow a <br>.
		assertTrue(html.contains("<div id='practice'>Praxis Muster</div>\n<br>Hauptstrasse 1\n"), html);
		assertFalse(html.contains("ARZTNAME"));
		// Angle brackets in the section name are escaped, while the entity already in it is kept
		// as it is.
		assertTrue(html.contains(">Befunde&nbsp;&lt;b&gt;alt&lt;/b&gt;</div>"));
		// Line breaks in the description become <br> in the cell but stay raw in the title
		// attribute.
		assertTrue(html.contains("<tr><td title='Datum: 02.01.2026'>02.01.2026</td><td title='Beschreibung: Zeile 1\nZeile 2'>"
				+ "Zeile 1<br>Zeile 2</td><td><span title='a.pdf'>a.pdf</span></td><td><a href='docs/a.pdf' target='_blank'>"),
				html);
		// Apostrophes are escaped inside single-quoted attributes only, not in the element text.
		assertTrue(html.contains("<span title='O&apos;Neil.pdf'>O'Neil.pdf</span>"));
		assertTrue(html.contains("<a href='docs/O&apos;Neil.pdf'"));
	}

	@Test
	void missingFilesGiveIncompleteOrFailure() throws IOException {
		File index = dir.resolve("index.html").toFile();
		File missing = dir.resolve("docs/fehlt.pdf").toFile();
		// partial has one existing file and one missing file; empty has only the missing one.
		IndexSectionSegment partial = new IndexSectionSegment(new LinkedList<>(List.of(document("a.pdf"), missing)), null,
				"teilweise");
		IndexSectionSegment empty = new IndexSectionSegment(new LinkedList<>(List.of(missing)), null, "leer");
		FormStamp stamp = new FormStamp();
		stamp.setText("Praxis");

		assertEquals(Result.INCOMPLETE, IndexSection.createIndexFile(
				List.of(new IndexSection("S", new LinkedList<>(List.of(partial, empty)))), index, stamp, "EVA",
				Logger.getAnonymousLogger()));
		// With at least one file present, the index is written and INCOMPLETE is returned; the
		// null date of partial is filled in.
		assertTrue(index.exists());
		assertNotNull(partial.getDate());

		assertEquals(Result.FAILURE, IndexSection.createIndexFile(
				List.of(new IndexSection("S", new LinkedList<>(List.of(empty)))), index, stamp, "EVA",
				Logger.getAnonymousLogger()));
		// When no segment has any file left, the result is FAILURE and the index file is removed.
		assertFalse(index.exists());
	}

}
