package de.abasoftgmbh.EVAJavaCouplingInterface;

import java.rmi.RemoteException;
import java.util.Map;

import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

/**
 * Stand-in (stubs/), nicht die Kopplungsbibliothek des Herstellers: statt eines EVA-Servers hält es die Serverdaten in
 * einer Map und wertet nur die Befehlsformen aus, die WelveDor sendet.
 */
public class EVAConnector {

	private final Map<String, String> data;

	/**
	 * Erstellt den Stand-in über den übergebenen Serverdaten.
	 * 
	 * @param data Die Serverdaten: Globals wie {@code ^PRM("WELVEDOR",...)} und Routinen wie
	 *            {@code $$GetFormStamps^ARCHIV17}, jeweils mit ihrem Wert. {@code D}-Aufrufe werden hier abgelegt.
	 */
	public EVAConnector(Map<String, String> data) {
		this.data = data;
	}

	/**
	 * Führt einen MUMPS-Befehl aus: {@code W $G(ref)} gibt den Wert unter ref oder "" zurück, {@code W $$Label^ROUTINE}
	 * den Wert unter {@code $$Label^ROUTINE}, und {@code D Label^ROUTINE(args)} hängt args als Zeile an den Wert unter
	 * {@code Label^ROUTINE} an.
	 * 
	 * @param uci Die UCI, in der der Befehl läuft.
	 * @param command Der Befehl.
	 * @return Die Ausgabe des Befehls.
	 * @throws MumpsExecuteException Falls die Routine das Label nicht hat oder der Befehl nicht unterstützt wird.
	 */
	public String executeCommand(String uci, String command) throws MumpsExecuteException, RemoteException {
		if (command.startsWith("W $G(") && command.endsWith(")")) {
			return data.getOrDefault(command.substring(5, command.length() - 1), "");
		} else if (command.startsWith("W $$")) {
			String value = data.get(command.substring(2));
			if (value == null) {
				throw new MumpsExecuteException("Label nicht vorhanden: " + command.substring(4));
			}
			return value;
		} else if (command.startsWith("D ") && command.endsWith(")") && command.indexOf('(') > 2) {
			int open = command.indexOf('(');
			data.merge(command.substring(2, open), command.substring(open + 1, command.length() - 1),
					(lines, line) -> lines + "\n" + line);
			return "";
		}
		throw new MumpsExecuteException("Befehl nicht unterstützt: " + command);
	}

}
