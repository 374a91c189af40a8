package util;

/**
 * Das Ergebnis eines EVA-Mail-Vorgangs.
 */
public enum Result {

	/**
	 * Es liegt noch kein Ergebnis vor.
	 */
	NOT_SET,

	/**
	 * Der Vorgang ist vollständig gelungen.
	 */
	SUCCESS,

	/**
	 * Der Vorgang ist gelungen, aber mindestens ein Segment enthielt nicht mehr existierende Dateien.
	 */
	INCOMPLETE,

	/**
	 * Der Vorgang wurde vom Benutzer abgebrochen.
	 */
	CANCELLED,

	/**
	 * Der Vorgang ist fehlgeschlagen.
	 */
	FAILURE

}
