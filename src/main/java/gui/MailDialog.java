/*
 * Builds a modal dialog over the caller's window where the user ticks document sections, adds
 * files, picks a form stamp and enters a ZIP password. On send it packs these into an encrypted
 * ZIP and opens it as an unsent mail. The constructor reads and updates the shared WelveDor object
 * (attachments, attachment folder, form stamp, ZIP password), so these choices stay on it after
 * the dialog closes. send() validates the input, then its overload copies segment files into
 * numbered folders of a temporary directory, writes index.html, zips everything, writes an .eml
 * file, hands it to the desktop and may record the mail on the EVA server.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import util.MailIcons;
import util.Result;
import welvedor.IndexSection;
import welvedor.WelveDor;

/**
 * Der EVA-Mail-Dialog: Er packt die gewählten Dokumente mit einer Index-Datei und die manuellen Anhänge in ein
 * passwortgeschütztes ZIP-Archiv und übergibt es als neue Nachricht an das Mailprogramm des Benutzers.
 */
public class MailDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final WelveDor welveDor;

	/**
	 * Keyed by section in insertion order, so send() passes the ticked sections to the index in
	 * the order WelveDor listed them.
	 */
	private final Map<IndexSection, JCheckBox> sectionBoxes = new LinkedHashMap<>();

	private final JLabel formStampLabel = new JLabel();

	private final JComboBox<String> passwordBox;

	/**
	 * Stays CANCELLED when the dialog is closed with the cancel button or the window's close box;
	 * only send() changes it.
	 */
	private Result result = Result.CANCELLED;

	/**
	 * Zeigt den EVA-Mail-Dialog modal über dem Fenster des Aufrufs und kehrt nach dem Schließen zurück.
	 * 
	 * @param welveDor Der EVA-Mail-Aufruf mit seinen Einstellungen und Dokumenten.
	 */
	public MailDialog(WelveDor welveDor) {
		super(welveDor.getParent(), "EVA-Mail", ModalityType.APPLICATION_MODAL);
		this.welveDor = welveDor;

		JPanel sections = new JPanel(new GridLayout(0, 1, 2, 2));
		sections.setBorder(BorderFactory.createTitledBorder("Dokumente"));
		for (IndexSection section : welveDor.getIndexSections()) {
			// Every section starts ticked, as the third argument is true.
			JCheckBox box = new JCheckBox(section.getDisplayName(), section.getIcon(), true);
			box.setToolTipText(section.getToolTipText());
			box.setForeground(section.getForegroundColor());
			box.setBackground(section.getBackgroundColor());
			sectionBoxes.put(section, box);
			sections.add(box);
		}

		DefaultListModel<File> attachmentModel = new DefaultListModel<>();
		// The list model is filled from WelveDor's attachment list, and the button below appends
		// to both, so the files shown match the files send() zips.
		welveDor.getManualAttachment().forEach(attachmentModel::addElement);
		JButton attachButton = new JButton("Anhang hinzufügen…", MailIcons.getIcon("attachment"));
		attachButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(welveDor.getDefaultAttachmentPath(), WelveDor.fileSystemView);
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				for (File file : chooser.getSelectedFiles()) {
					welveDor.getManualAttachment().add(file);
					attachmentModel.addElement(file);
				}
				// Remembers the folder last browsed, so the next chooser opens there.
				welveDor.setDefaultAttachmentPath(chooser.getCurrentDirectory().getAbsolutePath());
			}
		});
		JPanel attachments = new JPanel(new BorderLayout(5, 5));
		attachments.setBorder(BorderFactory.createTitledBorder("Anhänge"));
		attachments.add(new JScrollPane(new JList<>(attachmentModel)), BorderLayout.CENTER);
		attachments.add(attachButton, BorderLayout.SOUTH);

		// Sets the label from WelveDor's current stamp before the panel is built.
		showFormStamp();
		JButton formStampButton = new JButton("Formularstempel…", MailIcons.getIcon("formstamp"));
		formStampButton.addActionListener(e -> {
			FormStampDialog.FormStamp formStamp = new FormStampDialog(this, welveDor).getResult();
			// The stamp dialog returns null on cancel or window close, which keeps the current
			// stamp.
			if (formStamp != null) {
				welveDor.setFormStamp(formStamp);
				showFormStamp();
			}
		});
		JPanel formStamp = new JPanel(new BorderLayout(5, 5));
		formStamp.setBorder(BorderFactory.createTitledBorder("Formularstempel"));
		formStamp.add(formStampLabel, BorderLayout.CENTER);
		formStamp.add(formStampButton, BorderLayout.EAST);

		passwordBox = new JComboBox<>(welveDor.getTextModulePasswords().toArray(new String[0]));
		passwordBox.setEditable(true);
		// Starts with an empty editor instead of the first stored password, so the user must pick
		// or type one.
		passwordBox.setSelectedItem("");
		JPanel password = new JPanel(new BorderLayout());
		password.setBorder(BorderFactory.createTitledBorder("ZIP-Passwort"));
		password.add(passwordBox);

		JButton sendButton = new JButton("Senden", MailIcons.getIcon("send"));
		sendButton.addActionListener(e -> send());
		JButton cancelButton = new JButton("Abbrechen", MailIcons.getIcon("cancel"));
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(sendButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(sections);
		content.add(attachments);
		content.add(formStamp);
		content.add(password);
		content.add(buttons);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		// Centred over the owner; setVisible(true) blocks here until dispose() because the dialog
		// is modal.
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * Gibt das Ergebnis des Dialogs zurück.
	 */
	public Result getResult() {
		return result;
	}

	private void showFormStamp() {
		FormStampDialog.FormStamp formStamp = welveDor.getFormStamp();
		formStampLabel.setText(formStamp != null ? formStamp.getName() : "(kein Formularstempel)");
	}

	private void send() {
		// Collects the sections whose box is ticked, in map order.
		List<IndexSection> sections = sectionBoxes.entrySet().stream().filter(e -> e.getValue().isSelected())
				.map(Map.Entry::getKey).collect(Collectors.toList());
		// Reads the editor's text rather than the selected item, so text that was typed but not
		// yet committed with Enter is used.
		String password = String.valueOf(passwordBox.getEditor().getItem());
		// Checks in order: something to send, a password, and a form stamp, which is needed only
		// if sections go into the index. A failed check shows a warning and returns without
		// dispose(), so the dialog stays open for the user to correct the input.
		if (sections.isEmpty() && welveDor.getManualAttachment().isEmpty()) {
			showMessage("Bitte wählen Sie mindestens ein Dokument oder einen Anhang aus.");
			return;
		} else if (password.isEmpty()) {
			showMessage("Bitte geben Sie ein ZIP-Passwort ein.");
			return;
		} else if (!sections.isEmpty() && welveDor.getFormStamp() == null) {
			showMessage("Bitte wählen Sie einen Formularstempel aus.");
			return;
		}
		// Stored before the attempt, so it stays on WelveDor even if sending fails.
		welveDor.setZIPPassword(password);

		try {
			result = send(sections, password);
		} catch (IOException | MessagingException | MumpsExecuteException | UnsupportedOperationException ex) {
			welveDor.getLogger().log(Level.SEVERE, "EVA-Mail konnte nicht gesendet werden", ex);
			showMessage("EVA-Mail konnte nicht gesendet werden:\n" + ex.getMessage());
			result = Result.FAILURE;
		}
		// Also reached when the overload returned FAILURE for the index, which it has already
		// reported itself.
		dispose();
	}

	private Result send(List<IndexSection> sections, String password)
			throws IOException, MessagingException, MumpsExecuteException {
		// Each call gets a fresh temporary directory that holds the copies, index.html, the ZIP
		// and the .eml file; nothing here deletes it.
		Path dir = Files.createTempDirectory("EVA-Mail");
		// Every entry is encrypted with this password; the encryption method comes from WelveDor's
		// settings.
		ZipFile zipFile = new ZipFile(dir.resolve("Dokumente.zip").toFile(), password.toCharArray());
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(welveDor.getZIPEncryptionMethod());

		Result indexResult = Result.SUCCESS;
		if (!sections.isEmpty()) {
			// One numbered folder per segment, so that equal file names of different segments do not collide.
			LinkedList<File> segmentDirs = new LinkedList<>();
			for (IndexSection section : sections) {
				for (IndexSection.IndexSectionSegment segment : section.getIndexSectionSegments()) {
					// Folders are numbered from 1 across all sections: two segments in one section
					// and one in the next get folders 1, 2 and 3.
					Path segmentDir = Files.createDirectory(dir.resolve(String.valueOf(segmentDirs.size() + 1)));
					segmentDirs.add(segmentDir.toFile());
					LinkedList<File> copies = new LinkedList<>();
					for (File file : segment.getFiles()) {
						Path copy = segmentDir.resolve(file.getName());
						// A missing source file is not copied, but its path in the folder is still
						// listed, so the index sees a nonexistent file and can report INCOMPLETE
						// or FAILURE.
						if (file.exists()) {
							Files.copy(file.toPath(), copy, StandardCopyOption.COPY_ATTRIBUTES);
						}
						copies.add(copy.toFile());
					}
					// Replaces the segment's files with the copies, so links in index.html are
					// relative to dir, such as 2/c.pdf; the IndexSection objects stay changed
					// after this call.
					segment.setFiles(copies);
				}
			}

			File indexFile = dir.resolve("index.html").toFile();
			indexResult = IndexSection.createIndexFile(sections, indexFile, welveDor.getFormStamp(),
					welveDor.getExportedFrom(), welveDor.getLogger());
			// Only FAILURE stops here; INCOMPLETE carries on and is returned at the end.
			if (indexResult == Result.FAILURE) {
				showMessage("Die Index-Datei konnte nicht erstellt werden.");
				return Result.FAILURE;
			}
			zipFile.addFile(indexFile, parameters);
			for (File segmentDir : segmentDirs) {
				// Each folder is added with its own copy of the parameters; its entries keep the
				// folder name, such as 1/a.pdf.
				zipFile.addFolder(segmentDir, new ZipParameters(parameters));
			}
		}
		for (File attachment : welveDor.getManualAttachment()) {
			// Manual attachments go in at the archive root under their bare file names.
			zipFile.addFile(attachment, parameters);
		}
		if (welveDor.isCopyAttachmentIntoTempDir()) {
			// The extra copy always has the same name in the system temporary directory and
			// overwrites an earlier one.
			Files.copy(zipFile.getFile().toPath(), Paths.get(System.getProperty("java.io.tmpdir"), "Dokumente.zip"),
					StandardCopyOption.REPLACE_EXISTING);
		}

		// The session has no mail server properties, because the message is only written to a
		// file.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		// X-Unsent: 1 is the header by which mail programs open an .eml file as a new, editable
		// draft rather than as a received message.
		message.setHeader("X-Unsent", "1");
		message.setSubject("Praxisdokumente", "UTF-8");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Im Anhang finden Sie Praxisdokumente als passwortgeschütztes ZIP-Archiv.", "UTF-8");
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.attachFile(zipFile.getFile());
		message.setContent(new MimeMultipart(text, attachment));
		Path eml = dir.resolve("EVA-Mail.eml");
		try (OutputStream out = Files.newOutputStream(eml)) {
			message.writeTo(out);
		}
		// Opens the file with the desktop's handler for .eml files.
		Desktop.getDesktop().open(eml.toFile());

		if (welveDor.isRecordMail()) {
			// Lists the archive entries without folder entries, comma-joined, for example
			// "index.html, 1/a.pdf, brief.txt".
			String files = zipFile.getFileHeaders().stream().filter(h -> !h.isDirectory()).map(FileHeader::getFileName)
					.collect(Collectors.joining(", "));
			// Builds a MUMPS D call in which the patient number goes in unquoted and the other
			// three arguments are quoted by quote().
			welveDor.getEVAConnector().executeCommand(welveDor.getUCI(),
					"D RecordMail^ARCHIV17(" + welveDor.getPatientNumber() + "," + quote(welveDor.getDocumentationAbbreviation())
							+ "," + quote(welveDor.getCallContext()) + "," + quote("EVA-Mail mit " + files) + ")");
		}
		return indexResult;
	}

	private static String quote(String text) {
		// Wraps the text in double quotes and doubles inner quotes, the MUMPS string-literal form:
		// Kontext "Test" becomes "Kontext ""Test""". A null text becomes "null".
		return "\"" + String.valueOf(text).replace("\"", "\"\"") + "\"";
	}

	private void showMessage(String message) {
		// Modal warning over this dialog; returns once it is closed.
		JOptionPane.showMessageDialog(this, message, "EVA-Mail", JOptionPane.WARNING_MESSAGE);
	}

}
