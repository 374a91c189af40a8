package host;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import welvedor.IndexSection;
import welvedor.IndexSection.IndexSectionSegment;
import welvedor.WelveDor;

/**
 * Stand-in (stubs/) für das Host-Programm: startet WelveDor wie ein Host, mit dem Server-Stand-in.
 * <p>
 * Argumente: Serverdaten (Properties-Datei), Arbeitsplatznummer, Patientennummer, dann je Segment seine Dateien,
 * getrennt durch das Pfadtrennzeichen der Plattform.
 */
public class ExampleHost {

	/**
	 * Startet WelveDor und gibt das Ergebnis und die abgelegte Mail aus.
	 * 
	 * @param args Serverdaten, Arbeitsplatznummer, Patientennummer und die Segmente.
	 */
	public static void main(String[] args) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			properties.load(reader);
		}
		Map<String, String> data = new HashMap<>();
		properties.stringPropertyNames().forEach(key -> data.put(key, properties.getProperty(key)));

		LinkedList<IndexSectionSegment> segments = new LinkedList<>();
		for (int i = 3; i < args.length; i++) {
			LinkedList<File> files = new LinkedList<>();
			for (String path : args[i].split(File.pathSeparator)) {
				files.add(new File(path));
			}
			segments.add(new IndexSectionSegment(files, null, files.getFirst().getName()));
		}
		LinkedList<IndexSection> sections = new LinkedList<>();
		sections.add(new IndexSection("Dokumente", segments));

		WelveDor welveDor = new WelveDor(null, 1.0, new EVAConnector(data), "EVA", Logger.getLogger("WelveDor"),
				Integer.parseInt(args[1]), "Beispiel-Host", Integer.parseInt(args[2]), sections, null, "BSP");
		System.out.println("Ergebnis: " + welveDor.showDialog());
		System.out.println("RecordMail^ARCHIV17: " + data.get("RecordMail^ARCHIV17"));
		// The shared owner frame of option dialogs would keep the AWT thread alive.
		System.exit(0);
	}

}
