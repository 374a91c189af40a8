package gui;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Warnt modal davor, dass Patientendaten per E-Mail die Praxis verlassen.
 */
public class PrivacyWarningDialog {

	private static final String CONTINUE = "Fortfahren";

	private final boolean result;

	/**
	 * Zeigt die Datenschutzwarnung modal über dem übergebenen Fenster und kehrt nach ihrem Schließen zurück.
	 * 
	 * @param parent Das übergeordnete Fenster.
	 */
	public PrivacyWarningDialog(Window parent) {
		String[] options = { CONTINUE, "Abbrechen" };
		result = JOptionPane.showOptionDialog(parent,
				"Mit EVA-Mail verlassen Patientendaten die Praxis per E-Mail.\n"
						+ "Versenden Sie Dokumente nur an berechtigte Empfänger und nur verschlüsselt.",
				"EVA-Mail: Datenschutzwarnung", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
				options[1]) == 0;
	}

	/**
	 * Gibt zurück, ob der Benutzer "Fortfahren" gewählt hat.
	 */
	public boolean getResult() {
		return result;
	}

}
