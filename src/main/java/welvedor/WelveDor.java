/*
 * Builds the mail feature's state once, when the object is constructed. The constructor reads the
 * settings, the form stamps and the text-module passwords through the connector into fields.
 * showDialog then checks, in order, that loading succeeded, that this screen is allowed, and that
 * any privacy warning was accepted, before it opens MailDialog with this object. The dialog reads
 * and changes the shared state through the getters and setters, and the outcome is kept in result.
 * The default attachment path is also stored in user Preferences so that it lasts between runs.
 */
package welvedor;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import gui.FormStampDialog;
import gui.MailDialog;
import gui.PrivacyWarningDialog;

import java.awt.Window;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileSystemView;

import net.lingala.zip4j.model.enums.EncryptionMethod;

import util.MailIcons;
import util.Result;

public class WelveDor {

	/**
	 * Die EVA-Mail-Einstellungen des EVA-Clients.
	 */
	public static final Preferences preferences = Preferences.userRoot().node("/de/abasoftgmbh/EVAClient/WelveDor");

	public static final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

	/**
	 * Die Patientennummer, bei der keine Datenschutzwarnung angezeigt wird.
	 */
	public static int ABASOFT_PATIENT = -1;

	private final Window parent;

	private final double fontSize;

	private final EVAConnector evaConnector;

	private final String uci;

	private final Logger logger;

	private final int screenNumber;

	private final String callContext;

	private final int patientNumber;

	private final LinkedList<IndexSection> indexSections;

	private final File evaArchivDir;

	private final String documentationAbbreviation;

	private final String exportedFrom;

	/**
	 * Form stamps keyed by their parsed number; when two stamps share a number, the later one
	 * replaces the earlier.
	 */
	private final HashMap<Integer, FormStampDialog.FormStamp> formStamps = new HashMap<>();

	/**
	 * Set to the default stamp if there is one; it stays null when there is no default or the
	 * default number is not in formStamps.
	 */
	private FormStampDialog.FormStamp formStamp;

	private LinkedList<File> manualAttachment = new LinkedList<>();

	private String zipPassword;

	/**
	 * Holds AES until loadSettings reads the stored setting.
	 */
	private EncryptionMethod zipEncryptionMethod = EncryptionMethod.AES;

	private final boolean isInit;

	private boolean isAllowed;

	private boolean isShowPrivacyWarning;

	private final ArrayList<String> textModulePasswords = new ArrayList<>();

	private boolean isCopyAttachmentIntoTempDir;

	private boolean isRecordMail;

	private String defaultAttachmentPath;

	/**
	 * Stays NOT_SET until showDialog has run, and after that holds its latest return value.
	 */
	private Result result = Result.NOT_SET;

	public WelveDor(Window parent, double fontSize, EVAConnector evaConnector, String uci, Logger logger,
			int screenNumber, String callContext, int patientNumber, LinkedList<IndexSection> indexSections,
			File evaArchivDir, String documentationAbbreviation) {
		this.parent = parent;
		this.fontSize = fontSize;
		this.evaConnector = evaConnector;
		this.uci = uci;
		this.logger = logger;
		this.screenNumber = screenNumber;
		this.callContext = callContext;
		this.patientNumber = patientNumber;
		this.indexSections = indexSections;
		this.evaArchivDir = evaArchivDir;

		this.documentationAbbreviation = documentationAbbreviation != null ? documentationAbbreviation : "";
		this.exportedFrom = evaArchivDir != null ? "EVA Archiv" : "EVA";

		// && short-circuits, so after the first loader fails the later ones are skipped and isInit
		// is false. showDialog then returns FAILURE without opening any dialog.
		this.isInit = loadSettings() && loadFormStamps() && loadTextModulePasswords();
	}

	private boolean loadSettings() {
		String allowed;
		String dataPrivacyWarning;
		try {
			// $G yields an empty string for an unset setting. The hyphens around the value let the
			// checks below match whole screen numbers only: "3-12" becomes "-3-12-", which
			// contains "-12-" but not "-2-".
			allowed = "-" + evaConnector.executeCommand(uci,
					"W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Funktion aktiviert\"))") + "-";

			dataPrivacyWarning = "-" + evaConnector.executeCommand(uci,
					"W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\"))") + "-";

			// ZIP_STANDARD is chosen only when the value starts with "ZipCrypto"; any other value,
			// including empty, gives AES.
			zipEncryptionMethod = evaConnector.executeCommand(uci,
					"W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"ZIP-Verschlüsselung\"))").startsWith("ZipCrypto")
							? EncryptionMethod.ZIP_STANDARD
							: EncryptionMethod.AES;

			// Only the exact value "X" turns copying on.
			isCopyAttachmentIntoTempDir = evaConnector.executeCommand(uci,
					"W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Anhang nach TEMP kopieren\"))").equals("X");

			// Any non-blank value turns mail recording on.
			isRecordMail = !evaConnector.executeCommand(uci,
					"W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Textgruppe Ablage\"))").trim().isEmpty();
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "EVA-Mail-Einstellungen konnten nicht abgerufen werden", ex);
			return false;
		}

		// "*" in the list allows every screen.
		isAllowed = allowed.contains("-" + screenNumber + "-") || allowed.contains("-*-");

		// The warning is shown unless this screen, or "*", is in the disabled list.
		isShowPrivacyWarning = !dataPrivacyWarning.contains("-" + screenNumber + "-")
				&& !dataPrivacyWarning.contains("-*-");

		// Null when no path has ever been saved with setDefaultAttachmentPath.
		defaultAttachmentPath = preferences.get("default_mail_attachment_path", null);

		return true;
	}

	private boolean loadFormStamps() {
		String stampString;
		String defaultStamp;
		try {
			stampString = evaConnector.executeCommand(uci, "W $$GetFormStamps^ARCHIV17");
			defaultStamp = evaConnector.executeCommand(uci, "W $$GetDefaultFormStamp^ARCHIV17");
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Abruf der Fomularstempel fehlgeschlagen", ex);
			return false;
		}

		// The stamps arrive as one flat list split on "$&", with six fields per stamp. The i + 5 <
		// length test drops an incomplete group at the end: with 13 fields, stamps start at 0 and
		// 6, and at 12 the test 17 < 13 fails.
		String[] stampsArray = stampString.split("\\$\\&");
		for (int i = 0; i + 5 < stampsArray.length; i += 6) {
			FormStampDialog.FormStamp stamp = new FormStampDialog.FormStamp();
			stamp.setNumber(stampsArray[i]);
			stamp.setName(stampsArray[i + 1]);
			stamp.setBsnr(stampsArray[i + 2]);
			stamp.setLanrText(stampsArray[i + 3]);
			// Inside the fifth field the LANRs are split on "$%", and in the sixth field "$%"
			// marks a line break.
			stamp.setLanrs(stampsArray[i + 4].split("\\$%"));
			stamp.setText(stampsArray[i + 5].replace("$%", "\n"));
			// Integer.parseInt throws NumberFormatException for a non-numeric number; only the
			// connector exceptions are caught in this method.
			formStamps.put(Integer.parseInt(stamp.getNumber()), stamp);
		}

		if (!defaultStamp.isEmpty()) {
			formStamp = formStamps.get(Integer.parseInt(defaultStamp));
		}

		return true;
	}

	private boolean loadTextModulePasswords() {
		try {
			String passwords = evaConnector.executeCommand(uci, "W $$GetTextModulePasswords^ARCHIV17");
			// The list is cleared first, so calling this again replaces the entries instead of
			// adding to them.
			textModulePasswords.clear();
			textModulePasswords.addAll(Arrays.asList(passwords.split("\u0017")));
			// remove("") removes only the first empty entry. String.split has already dropped the
			// trailing empty entries, so this clears the one left by a leading separator.
			textModulePasswords.remove("");
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.SEVERE, "Passworter der EVA-Mail-Textbausteine konnten nicht abgerufen werden", ex);
			return false;
		}

		return true;
	}

	public Result showDialog() {
		if (isInit) {
			if (isAllowed) {
				logger.log(Level.FINE, "EVA-Mail gestartet");

				MailIcons.setFontSizeFactor(fontSize);
				MailIcons.setLogger(logger);

				// When the user declines the warning, the method returns CANCELLED and the mail
				// dialog never opens.
				if (isShowPrivacyWarning && patientNumber != ABASOFT_PATIENT) {
					logger.log(Level.FINE, "EVA-Mail: Zeige Datenschutzwarnung an");
					if (!new PrivacyWarningDialog(parent).getResult()) {
						return result = Result.CANCELLED;
					}
				}

				logger.log(Level.FINE, "EVA-Mail: Starte EVA-Mail-Dialog");

				// MailDialog gets this object and reads its state through the getters; its result
				// is kept so getResult can return it later.
				return result = new MailDialog(this).getResult();
			}

			logger.log(Level.WARNING, "EVA-Mail ist für Arbeitsplatz " + screenNumber + " nicht aktiv");
			return result = Result.FAILURE;
		}

		logger.log(Level.WARNING, "EVA-Mail wird nicht gestartet");
		return result = Result.FAILURE;
	}

	public Window getParent() {
		return parent;
	}

	public double getFontSize() {
		return fontSize;
	}

	public EVAConnector getEVAConnector() {
		return evaConnector;
	}

	public String getUCI() {
		return uci;
	}

	public Logger getLogger() {
		return logger;
	}

	public int getScreenNumber() {
		return screenNumber;
	}

	public String getCallContext() {
		return callContext;
	}

	public int getPatientNumber() {
		return patientNumber;
	}

	public List<IndexSection> getIndexSections() {
		return indexSections;
	}

	public File getEVAArchivDir() {
		return evaArchivDir;
	}

	public String getDocumentationAbbreviation() {
		return documentationAbbreviation;
	}

	public String getExportedFrom() {
		return exportedFrom;
	}

	public HashMap<Integer, FormStampDialog.FormStamp> getFormStamps() {
		return formStamps;
	}

	public FormStampDialog.FormStamp getFormStamp() {
		return formStamp;
	}

	public void setFormStamp(FormStampDialog.FormStamp formStamp) {
		this.formStamp = formStamp;
	}

	public ArrayList<String> getTextModulePasswords() {
		return textModulePasswords;
	}

	public boolean isCopyAttachmentIntoTempDir() {
		return isCopyAttachmentIntoTempDir;
	}

	public boolean isRecordMail() {
		return isRecordMail;
	}

	public LinkedList<File> getManualAttachment() {
		return manualAttachment;
	}

	public void setManualAttachment(LinkedList<File> manualAttachment) {
		this.manualAttachment = manualAttachment;
	}

	public String getZIPPassword() {
		return zipPassword;
	}

	public void setZIPPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}

	public EncryptionMethod getZIPEncryptionMethod() {
		return zipEncryptionMethod;
	}

	public boolean isAllowed() {
		return isAllowed;
	}

	public String getDefaultAttachmentPath() {
		return defaultAttachmentPath;
	}

	public void setDefaultAttachmentPath(String defaultAttachmentPath) {
		this.defaultAttachmentPath = defaultAttachmentPath;
		// Saving to Preferences makes loadSettings pick up this path on the next construction.
		preferences.put("default_mail_attachment_path", defaultAttachmentPath);
	}

	public Result getResult() {
		return result;
	}

}
