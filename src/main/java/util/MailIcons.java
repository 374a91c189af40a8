package util;

import java.awt.Image;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Lädt die Icons der EVA-Mail-Dialoge aus {@code util/icons}, skaliert mit dem Schriftgrößenfaktor.
 */
public final class MailIcons {

	private static double fontSizeFactor = 1.0;

	private static Logger logger = Logger.getLogger(MailIcons.class.getName());

	private MailIcons() {
	}

	/**
	 * Setzt den Faktor, mit dem die Icons skaliert werden.
	 * 
	 * @param fontSizeFactor Der Schriftgrößenfaktor.
	 */
	public static void setFontSizeFactor(double fontSizeFactor) {
		MailIcons.fontSizeFactor = fontSizeFactor;
	}

	/**
	 * Setzt den Logger, der fehlende Icons meldet.
	 * 
	 * @param logger Der Logger.
	 */
	public static void setLogger(Logger logger) {
		MailIcons.logger = logger;
	}

	/**
	 * Gibt das Icon {@code util/icons/NAME.png} zurück, skaliert mit dem Schriftgrößenfaktor.
	 * 
	 * @param name Der Name des Icons ohne Endung.
	 * @return Das Icon, oder null, falls es nicht existiert.
	 */
	public static ImageIcon getIcon(String name) {
		URL url = MailIcons.class.getResource("icons/" + name + ".png");
		if (url == null) {
			logger.log(Level.WARNING, "Icon nicht gefunden: " + name);
			return null;
		}

		ImageIcon icon = new ImageIcon(url);
		return new ImageIcon(icon.getImage().getScaledInstance((int) Math.round(icon.getIconWidth() * fontSizeFactor),
				(int) Math.round(icon.getIconHeight() * fontSizeFactor), Image.SCALE_SMOOTH));
	}

}
