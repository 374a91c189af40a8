package de.abasoftgmbh.EVAJavaCouplingInterface.exceptions;

/**
 * Stand-in (stubs/), nicht die Kopplungsbibliothek des Herstellers: ein MUMPS-Befehl konnte nicht ausgeführt werden.
 */
public class MumpsExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Erstellt die Ausnahme mit einer Fehlermeldung.
	 * 
	 * @param message Die Fehlermeldung.
	 */
	public MumpsExecuteException(String message) {
		super(message);
	}

}
