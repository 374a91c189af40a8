/*
 * Runs WelveDor end to end with an EVAConnector built over a map of server values, checking
 * settings, screen rules and the Swing dialogs. showDialog blocks while its modal dialogs are
 * open, so each dialog test first starts user() on a background thread. That thread finds showing
 * components by polling Window.getWindows() and clicks buttons on the event thread. The map also
 * takes the server's output: a D call such as RecordMail appends its arguments under the routine
 * name, and the send test reads them back from there.
 */
package welvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import util.Result;
import welvedor.IndexSection.IndexSectionSegment;

class WelveDorTest {

	@TempDir
	Path dir;

	private static String setting(String name) {
		// Builds the global reference that a W $G(...) command looks up for the named setting.
		return "^PRM(\"WELVEDOR\",\"Einstellung\",\"" + name + "\")";
	}

	/** The server's data: the e-mail function on for every screen, no stamps or passwords, then the given pairs. */
	private static Map<String, String> server(String... pairs) {
		// Map.of gives an immutable map, so it is copied into a HashMap that later puts, a remove
		// and recorded D calls can change.
		Map<String, String> data = new HashMap<>(Map.of(setting("E-Mail-Funktion aktiviert"), "*",
				"$$GetFormStamps^ARCHIV17", "", "$$GetDefaultFormStamp^ARCHIV17", "",
				"$$GetTextModulePasswords^ARCHIV17", ""));
		// Pairs are read as key then value; a key that repeats a default replaces it.
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		return data;
	}

	private static WelveDor welveDor(Map<String, String> data, int screen, LinkedList<IndexSection> sections) {
		// No parent window, font factor 1.0, a context containing quotes so their escaping is
		// checked, patient number 4711 and abbreviation DOK.
		return new WelveDor(null, 1.0, new EVAConnector(data), "EVA", Logger.getAnonymousLogger(), screen,
				"Kontext \"Test\"", 4711, sections, null, "DOK");
	}

	private static WelveDor welveDor(Map<String, String> data, int screen) {
		return welveDor(data, screen, new LinkedList<>());
	}

	@Test
	void screenListsMatchWholeEntries() {
		// The range 15-25 includes both ends; screen 5 lies outside it, and showDialog then
		// returns FAILURE.
		Map<String, String> data = server(setting("E-Mail-Funktion aktiviert"), "15-25");
		assertTrue(welveDor(data, 15).isAllowed());
		assertTrue(welveDor(data, 25).isAllowed());
		WelveDor screen5 = welveDor(data, 5);
		assertFalse(screen5.isAllowed());
		assertEquals(Result.FAILURE, screen5.showDialog());
		// The default "*" allows every screen.
		assertTrue(welveDor(server(), 5).isAllowed());
	}

	@Test
	void failingServerCommandGivesFailure() {
		Map<String, String> data = server();
		// Without this routine the connector throws, which showDialog turns into FAILURE.
		data.remove("$$GetFormStamps^ARCHIV17");
		assertEquals(Result.FAILURE, welveDor(data, 1).showDialog());
	}

	@Test
	void readsSettings() {
		// X turns copying into TEMP on while x does not; recording follows whether the text group
		// is non-blank.
		WelveDor standard = welveDor(server(setting("ZIP-Verschlüsselung"), "ZipCrypto",
				setting("Anhang nach TEMP kopieren"), "X", setting("Textgruppe Ablage"), "Ablage"), 1);
		assertEquals(EncryptionMethod.ZIP_STANDARD, standard.getZIPEncryptionMethod());
		assertTrue(standard.isCopyAttachmentIntoTempDir());
		assertTrue(standard.isRecordMail());

		WelveDor aes = welveDor(server(setting("ZIP-Verschlüsselung"), "AES", setting("Anhang nach TEMP kopieren"), "x",
				setting("Textgruppe Ablage"), " "), 1);
		assertEquals(EncryptionMethod.AES, aes.getZIPEncryptionMethod());
		assertFalse(aes.isCopyAttachmentIntoTempDir());
		assertFalse(aes.isRecordMail());
	}

	@Test
	void readsFormStampsAndPasswords() {
		WelveDor welveDor = welveDor(server("$$GetFormStamps^ARCHIV17",
				"3$&Praxis A$&1$&LANR$&11$%22$&A$%Weg 1$&7$&Praxis B$&2$&LANR$&33$&B$&9",
				"$$GetDefaultFormStamp^ARCHIV17", "7", "$$GetTextModulePasswords^ARCHIV17", "eins\u0017zwei"), 1);
		assertEquals(List.of(3, 7), List.copyOf(welveDor.getFormStamps().keySet()));
		assertEquals("A\nWeg 1", welveDor.getFormStamps().get(3).getText());
		assertEquals("Praxis B", welveDor.getFormStamp().getName());
		assertEquals(List.of("eins", "zwei"), welveDor.getTextModulePasswords());

		// Empty server answers give no stamps, no default stamp and no passwords.
		WelveDor none = welveDor(server(), 1);
		assertTrue(none.getFormStamps().isEmpty());
		assertNull(none.getFormStamp());
		assertTrue(none.getTextModulePasswords().isEmpty());
	}

	@Test
	void defaultAttachmentPathIsKept() {
		welveDor(server(), 1).setDefaultAttachmentPath(dir.toString());
		// A fresh instance sees the path set on another, so the path is kept in
		// WelveDor.preferences; the key is removed to leave nothing behind for other runs.
		assertEquals(dir.toString(), welveDor(server(), 1).getDefaultAttachmentPath());
		WelveDor.preferences.remove("default_mail_attachment_path");
	}

	@Test
	void cancelGivesCancelled() {
		// Started before showDialog, which blocks; the first Abbrechen closes the privacy warning.
		CompletableFuture<Void> user = user(() -> click("Abbrechen"));
		assertEquals(Result.CANCELLED, welveDor(server(), 1).showDialog());
		user.join();

		// Without the warning for this screen, the mail dialog opens first.
		user = user(() -> {
			find(JButton.class, b -> b.getText().equals("Senden"));
			click("Abbrechen");
		});
		// The range 1-2 disables the warning for screen 2, so finding Senden proves that the mail
		// dialog opened first.
		assertEquals(Result.CANCELLED, welveDor(server(setting("Datenschutzwarnung deaktiviert"), "1-2"), 2).showDialog());
		user.join();
	}

	@Test
	void sendsEncryptedZipToMailProgram() throws Exception {
		// The test expects the .eml file opened by the dialog to appear in the folder named by
		// WELVEDOR_OUTBOX; old files are deleted so the search below finds the mail from this run.
		Path outbox = Paths.get(System.getenv("WELVEDOR_OUTBOX"));
		Files.createDirectories(outbox);
		try (Stream<Path> old = Files.list(outbox)) {
			old.forEach(path -> path.toFile().delete());
		}
		LinkedList<IndexSectionSegment> segments = new LinkedList<>();
		segments.add(new IndexSectionSegment(files("a.pdf", "b.pdf"), null, "Brief"));
		segments.add(new IndexSectionSegment(files("c.pdf", "fehlt.pdf"), null, "Befund"));
		// Deleting fehlt.pdf after it was created leaves the second segment with a missing file,
		// so the expected result is INCOMPLETE.
		Files.delete(dir.resolve("fehlt.pdf"));
		Map<String, String> data = server("$$GetFormStamps^ARCHIV17", "1$&Praxis A$&1$&$&$&Praxis A$&2$&Praxis B$&2$&$&$&Praxis B$%Weg 2",
				"$$GetDefaultFormStamp^ARCHIV17", "1", setting("Textgruppe Ablage"), "Ablage");

		CompletableFuture<Void> user = user(() -> {
			// The first Senden has no password and is refused; the warning is closed, the second
			// stamp is chosen and its name checked on the label, the password is typed, and Senden
			// is pressed again.
			click("Fortfahren");
			click("Senden");
			JOptionPane refusal = find(JOptionPane.class, p -> p.getMessage().equals("Bitte geben Sie ein ZIP-Passwort ein."));
			SwingUtilities.invokeLater(find(refusal, JButton.class, b -> true)::doClick);
			click("Formularstempel…");
			JList<?> stamps = find(JList.class, l -> l.getModel().getSize() == 2);
			// Component changes are made on the event thread, and the test waits for them.
			SwingUtilities.invokeAndWait(() -> stamps.setSelectedIndex(1));
			click("Übernehmen");
			find(JLabel.class, l -> l.getText().equals("Praxis B"));
			JComboBox<?> password = find(JComboBox.class, JComboBox::isEditable);
			SwingUtilities.invokeAndWait(() -> password.getEditor().setItem("Geheim"));
			click("Senden");
		});
		LinkedList<IndexSection> sections = new LinkedList<>(List.of(new IndexSection("Dokumente", segments)));
		WelveDor welveDor = welveDor(data, 1, sections);
		Files.createDirectories(dir.resolve("anhang"));
		welveDor.getManualAttachment().add(Files.writeString(dir.resolve("anhang/brief.txt"), "Brief").toFile());
		assertEquals(Result.INCOMPLETE, welveDor.showDialog());
		user.join();

		// Polls until the .eml file appears.
		Path mail = find(() -> Files.list(outbox).filter(p -> p.toString().endsWith(".eml")).findFirst().orElse(null));
		MimeMessage message;
		try (InputStream in = Files.newInputStream(mail)) {
			message = new MimeMessage(null, in);
		}
		assertEquals("1", message.getHeader("X-Unsent")[0]);
		File zip = dir.resolve("mail.zip").toFile();
		((MimeBodyPart) ((MimeMultipart) message.getContent()).getBodyPart(1)).saveFile(zip);
		// A wrong password must make extraction fail.
		assertThrows(ZipException.class, () -> new ZipFile(zip, "falsch".toCharArray()).extractAll(dir.resolve("x").toString()));
		try (ZipFile zipFile = new ZipFile(zip, "Geheim".toCharArray())) {
			zipFile.getFileHeaders().stream().filter(h -> !h.isDirectory())
					.forEach(h -> assertEquals(EncryptionMethod.AES, h.getEncryptionMethod()));
			zipFile.extractAll(dir.resolve("zip").toString());
		}
		// Segment folders are numbered from 1; the manual attachment sits at the archive root.
		assertEquals("a.pdf", Files.readString(dir.resolve("zip/1/a.pdf")));
		assertEquals("Brief", Files.readString(dir.resolve("zip/brief.txt")));
		String html = Files.readString(dir.resolve("zip/index.html"));
		assertTrue(html.contains("<div id='practice'>Praxis B</div>"), html);
		assertTrue(html.contains("<a href='2/c.pdf'"), html);
		// The patient number is bare, the other arguments are quoted with inner quotes doubled,
		// and the files are listed in archive order without folder entries.
		assertEquals("4711,\"DOK\",\"Kontext \"\"Test\"\"\",\"EVA-Mail mit index.html, 1/a.pdf, 1/b.pdf, 2/c.pdf, brief.txt\"",
				data.get("RecordMail^ARCHIV17"));
	}

	private LinkedList<File> files(String... names) throws Exception {
		LinkedList<File> files = new LinkedList<>();
		for (String name : names) {
			files.add(Files.writeString(dir.resolve(name), name).toFile());
		}
		return files;
	}

	private interface Steps {
		/**
		 * Like Runnable, but allowed to throw checked exceptions.
		 */
		void run() throws Exception;
	}

	/** Runs what the user does beside the modal dialogs; a failed step closes them, so that showDialog returns. */
	private static CompletableFuture<Void> user(Steps steps) {
		// Runs on the common pool, beside the event thread that the modal dialogs keep busy.
		return CompletableFuture.runAsync(() -> {
			try {
				steps.run();
			} catch (Throwable ex) {
				// Disposal is queued with invokeLater because this is not the event thread; the
				// CompletionException makes join() rethrow the cause.
				SwingUtilities.invokeLater(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
				throw new CompletionException(ex);
			}
		});
	}

	private static <T> T find(Callable<T> step) throws Exception {
		// Up to 100 tries, 100 ms apart, so about ten seconds pass before the search fails.
		for (int i = 0; i < 100; i++) {
			T found = step.call();
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nicht gefunden");
	}

	private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
		return find(() -> Stream.of(Window.getWindows()).map(w -> find(w, type, test)).filter(c -> c != null)
				.findFirst().orElse(null));
	}

	private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
		// Searches depth-first, and only showing components count, so disposed or hidden windows
		// are skipped.
		if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
			return type.cast(component);
		}
		Component[] children = component instanceof Container ? ((Container) component).getComponents()
				: new Component[0];
		return Stream.of(children).map(c -> find(c, type, test)).filter(c -> c != null).findFirst().orElse(null);
	}

	private static void click(String text) throws Exception {
		// The button is found on the test thread and clicked later on the event thread;
		// invokeLater is needed because a click that opens a modal dialog does not return until
		// that dialog closes.
		SwingUtilities.invokeLater(find(JButton.class, b -> text.equals(b.getText()))::doClick);
	}

}
