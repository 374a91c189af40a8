package welvedor;

import gui.FormStampDialog;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.text.StringEscapeUtils;

import util.Result;

/**
 * Eine Klasse zur Erstellung der Index-Datei.
 * 
 * Diese Klasse enthält den Namen der Sektion, den Anzeigenname, den Tooltip-Text, die Segmentdateien, das Icon und die Farben.
 * Der Name wird gleichzeitig als Beschriftung für die Segmenttabelle in der Index-Datei benutzt.
 */
public class IndexSection {

	private final String name;
	private final String displayName;
	private final String toolTipText;
	private final LinkedList<IndexSectionSegment> indexSectionSegments;
	private final ImageIcon icon;
	private final Color foregroundColor;
	private final Color backgroundColor;

	/**
	 * Erstellt ein Objekt der Klasse {@link IndexSection}.
	 * 
	 * @param name Die Bezeichnung der Sektion, die als Beschriftung für die Segmenttabelle in der Index-Datei benutzt wird.
	 * @param displayName Der Anzeigename der Sektion.
	 * @param toolTipText Der Tooltip-Text der Sektion.
	 * @param indexSectionSegments Die Segmente, die mit den Dateien gefüllt sind, die in Index-Datei in der korrekten Reihenfolge angezeigt werden sollen.
	 * @param icon Das Icon der Sektion.
	 * @param foregroundColor Die Vordergrundfarbe der Sektion.
	 * @param backgroundColor Die Hintergrundfarbe der Sektion.
	 */
	public IndexSection(String name, String displayName, String toolTipText, LinkedList<IndexSectionSegment> indexSectionSegments,
			ImageIcon icon, Color foregroundColor, Color backgroundColor) {
		this.name = name;
		this.displayName = displayName;
		this.toolTipText = toolTipText;
		this.indexSectionSegments = indexSectionSegments;
		this.icon = icon;
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Erstellt ein Objekt der Klasse {@link IndexSection} ohne Icon und mit Standardfarben.
	 * 
	 * @param name Der Name, Anzeigename und Tooltip-Text der Sektion sowie Beschriftung für die Segmenttabelle in der Index-Datei.
	 * @param indexSectionSegments Die Segmente, die mit den Dateien gefüllt sind, die in Index-Datei in der korrekten Reihenfolge angezeigt werden sollen.
	 */
	public IndexSection(String name, LinkedList<IndexSectionSegment> indexSectionSegments) {
		this(name, name, name, indexSectionSegments, null, Color.WHITE, new Color(72, 138, 199));
	}

	/**
	 * Gibt die Bezeichnung der Sektion zurück, die als Beschriftung für die Segmenttabelle in der Index-Datei benutzt wird.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gibt den Anzeigenamen der Sektion zurück.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Gibt den Tooltip-Text der Sektion zurück.
	 */
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * Gibt die Segmente, die mit den Dateien gefüllt sind, die in Index-Datei in der korrekten Reihenfolge angezeigt werden sollen, zurück.
	 */
	public LinkedList<IndexSectionSegment> getIndexSectionSegments() {
		return indexSectionSegments;
	}

	/**
	 * Gibt das Icon der Sektion zurück.
	 */
	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * Gibt die Vordergrundfarbe der Sektion zurück.
	 */
	public Color getForegroundColor() {
		return foregroundColor;
	}

	/**
	 * Gibt die Hintergrundfarbe der Sektion zurück.
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Erstellt eine Index-Datei.
	 * 
	 * @param indexSections Die Index-Sektionen, wessen Dateien in Index-Datei aufgelistet werden müssen.
	 * @param indexFile Die zu erstellte Index-Datei.
	 * @param formStamp Der Formularstempel, wessen Text im Header von Index-Datei angezeigt werden muss.
	 * @param exportedFrom Der Exportort der resultierenden Dateien.
	 * @param logger Der Logger.
	 * 
	 * @return 
	 *   <ul>
	 *   <li>{@link Result#SUCCESS}: Falls die Index-Datei erfolgreich erstellt ist, und die Segmente vollständig sind.</li>
	 *   <li>{@link Result#INCOMPLETE}: Falls die Index-Datei erstellt ist, aber mindestens ein Segment mit nicht mehr existierenden Dateien erhalten ist.</li>
	 *   <li>{@link Result#FAILURE} : Falls die Index-Datei nicht erstellt werden konnte, oder ein Segment keine Dateien hat und kein Segment unvollständig ist.</li>
	 *   </ul>
	 */
	public static Result createIndexFile(List<IndexSection> indexSections, File indexFile,
			FormStampDialog.FormStamp formStamp, String exportedFrom, Logger logger) {
		// Overwrites an existing file. Files.newBufferedWriter writes UTF-8, which matches the
		// charset declared in the head.
		try (BufferedWriter bw = Files.newBufferedWriter(indexFile.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING)) {
			bw.write("<!DOCTYPE html>\n"//
					+ "<html lang=\"de\">\n"//
					+ "\n"//
					+ "<head>\n"//
					+ "    <meta charset=\"utf-8\" />\n"//
					+ "    <meta name=\"Softwarehersteller\" content=\"Beispiel Software GmbH\" />\n"//
					+ "    <meta name=\"Software\" content=\"EVA-Archiv\" />\n"//
					+ "    <title>Praxisdokumente</title>\n"//
					+ "</head>\n"//
					+ "\n"//
					+ "<body>\n"//
					+ "    <article id=\"page\">\n"//
					+ "        <div id=\"main-banner\" class=\"banner\">\n");

			// formStamp must not be null. Its first text line always becomes the practice heading.
			String[] lines = formStamp.getText().split("\n");
			bw.write("<div id='practice'>" + StringEscapeUtils.escapeHtml4(lines[0]) + "</div>\n");

			// Lines containing a doctor placeholder such as "(ARZTNAME:" are left out. The second
			// line has no leading break because it directly follows the practice div.
			if (lines.length >= 2) {
				if (!lines[1].contains("(ARZTNAME:") && !lines[1].contains("(ARZTLANR:")
						&& !lines[1].contains("(ARZTFACHBEZ:") && !lines[1].contains("(ARZTBSNR:")) {
					bw.write(StringEscapeUtils.escapeHtml4(lines[1]) + "\n");
				}

				for (int i = 2; i < lines.length; ++i) {
					if (!lines[i].contains("(ARZTNAME:") && !lines[i].contains("(ARZTLANR:")
							&& !lines[i].contains("(ARZTFACHBEZ:") && !lines[i].contains("(ARZTBSNR:")) {
						bw.write("<br>" + StringEscapeUtils.escapeHtml4(lines[i]) + "\n");
					}
				}
			}

			bw.write("</div>\n\n");

			// Day and month as two digits and the year as four digits, separated by dots.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			int incompleteSegments = 0;
			int skippedSegments = 0;

			for (IndexSection indexSection : indexSections) {
				// Escaping turns "&nbsp;" into "&amp;nbsp;", so it is restored here. This lets
				// section names keep non-breaking spaces, while all other markup stays escaped.
				bw.write("<div class='segment-banner banner'>"
						+ StringEscapeUtils.escapeHtml4(indexSection.getName()).replace("&amp;nbsp;", "&nbsp;")
						+ "</div><table class='documents'>\n"//
						+ "<colgroup><col class='col-date'/><col class='col-description'/><col class='col-fileName'/><col class='col-choice'/></colgroup>\n"//
						+ "<tr><th>Datum</th><th>Beschreibung</th><th>Dateiname</th><th>Auswahl</th></tr>\n");

				for (IndexSectionSegment indexSectionSegment : indexSection.getIndexSectionSegments()) {
					// Files that no longer exist are logged and left out of the row.
					List<File> files = indexSectionSegment.getFiles().stream().filter(f -> {
						if (f.exists()) {
							return true;
						}

						logger.log(Level.WARNING, "Indexsektionsdatei existiert nicht: " + f.getAbsolutePath());
						return false;
					}).collect(Collectors.toList());

					// A segment without any existing file writes no row. It only counts toward the
					// result.
					if (files.isEmpty()) {
						logger.log(Level.WARNING,
								"Indexsektionssegment enthält keine Dateieinträge:\n"
										+ indexSectionSegment.getDescription());
						skippedSegments++;
						continue;
					} else if (files.size() < indexSectionSegment.getFiles().size()) {
						incompleteSegments++;
					}

					// The date is taken from the first existing file, using the later of its
					// creation and modification time. If the attributes cannot be read, the
					// current time is used.
					if (indexSectionSegment.getDate() == null) {
						Date fileDate;
						try {
							BasicFileAttributes attributes = Files.readAttributes(files.get(0).toPath(),
									BasicFileAttributes.class);
							fileDate = new Date(Math.max(attributes.creationTime().toMillis(),
									attributes.lastModifiedTime().toMillis()));
						} catch (IOException ex) {
							logger.log(Level.FINE,
									"Dateiattribute konnten nicht gelesen werden: " + files.get(0).getAbsolutePath(),
									ex);
							fileDate = new Date();
						}

						// Stored in the segment itself, so later calls with the same segment reuse
						// this date.
						indexSectionSegment.setDate(fileDate);
					}

					StringBuilder fileNames = new StringBuilder();
					StringBuilder fileLinks = new StringBuilder();
					for (File f : files) {
						fileNames.append("<span title='").append(StringEscapeUtils.escapeHtml4(f.getName()).replace("'", "&apos;")).append("'>")
								.append(StringEscapeUtils.escapeHtml4(f.getName())).append("</span><br>");

						// Links are relative to the directory of the index file, so the export can
						// be moved as a whole. indexFile therefore needs a parent directory.
						Path filePath = indexFile.toPath().getParent().relativize(f.toPath());
						// The href is single-quoted, so apostrophes in the path are written as
						// "&apos;".
						fileLinks.append("<a href='").append(filePath.toString().replace("'", "&apos;"))
								.append("' target='_blank'>") //
								.append("wählen").append("</a><br>");
					}

					// trailing "<br>" entfernen
					fileNames.delete(fileNames.length() - 4, fileNames.length());
					// files is non-empty at this point, so both builders end in "<br>" and
					// removing four characters is safe.
					fileLinks.delete(fileLinks.length() - 4, fileLinks.length());

					// escapeHtml4 leaves apostrophes unescaped, so they are replaced for the
					// single-quoted title. In the cell, newlines become "<br>" before escaping and
					// are restored afterwards. A literal "<br>" in a description therefore also
					// renders as a break.
					bw.write("<tr><td title='Datum: " + dateFormat.format(indexSectionSegment.getDate()) + "'>"//
							+ dateFormat.format(indexSectionSegment.getDate())//
							+ "</td><td title='Beschreibung: "
							+ StringEscapeUtils.escapeHtml4(indexSectionSegment.getDescription()).replace("'", "&apos;")
							+ "'>"//
							+ StringEscapeUtils.escapeHtml4(indexSectionSegment.getDescription().replaceAll("\n\r?", "<br>"))
									.replace("&lt;br&gt;", "<br>")
							+ "</td><td>"//
							+ fileNames //
							+ "</td><td>"//
							+ fileLinks //
							+ "</td></tr>\n");
				}

				bw.write("</table>\n\n");
			}

			bw.write("        <div id=\"footnote\">Exportiert aus " + exportedFrom + "</div>\n"//
					+ "    </article>\n"//
					+ "</body>\n"//
					+ "<style>\n"//
					+ "    * {\n"//
					+ "        line-height: 1.4;\n"//
					+ "        font-family: \"Arial\";\n"//
					+ "        font-size: 18px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    body {\n"//
					+ "        margin: 0px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    #page {\n"//
					+ "        width: 45%;\n"//
					+ "        min-width: 850px;\n"//
					+ "        margin: 30px auto;\n"//
					+ "        padding: 5px;\n"//
					+ "        border: 1px solid gray;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .banner,\n"//
					+ "    .banner a {\n"//
					+ "        background-color: #E11F1D;\n"//
					+ "        color: white;\n"//
					+ "        text-align: center;\n"//
					+ "        text-decoration: none;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .banner div {\n"//
					+ "        width: 70%;\n"//
					+ "        margin: 0px auto;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    #main-banner {\n"//
					+ "        margin-bottom: 30px;\n"//
					+ "        padding: 15px 0px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    #practice {\n"//
					+ "        font-size: 25px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    #practice,\n"//
					+ "    #doctors,\n"//
					+ "    #address {\n"//
					+ "        margin-bottom: 5px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .segment-banner {\n"//
					+ "        padding: 7px 0px;\n"//
					+ "        margin-bottom: 45px;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents {\n"//
					+ "        table-layout: fixed;\n"//
					+ "        border-collapse: collapse;\n"//
					+ "        margin: 0px auto;\n"//
					+ "        margin-bottom: 90px;\n"//
					+ "        width: 80%;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .col-date {\n"//
					+ "        width: 15%;\n"//
					+ "    }\n"//
					+ "    .col-description {\n"//
					+ "        width: 45%;\n"//
					+ "    }\n"//
					+ "    .col-fileName: {\n"//
					+ "        width: 25%;\n"//
					+ "    }\n"//
					+ "    .col-choice {\n"//
					+ "        width: 15%;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents th,\n"//
					+ "    .documents td {\n"//
					+ "        border: 1px solid gray;\n"//
					+ "        padding: 5px;\n"//
					+ "        vertical-align: top;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents td:nth-child(2) {\n"//
					+ "        word-wrap: break-word;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents td:nth-child(3) {\n"//
					+ "        text-overflow: ellipsis;\n"//
					+ "        overflow: hidden;\n"//
					+ "        white-space: nowrap;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents td:nth-child(3) span {\n"//
					+ "        cursor: default;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "    .documents td:nth-child(4) {\n"//
					+ "        text-align: center;\n"//
					+ "    }\n"//
					+ "    \n"
					+ "    #page table:last-of-type {\n"//
					+ "        margin-bottom: 70px;\n"//
					+ "    }\n"
					+ "\n"//
					+ "    #footnote {\n"//
					+ "        font-size: 11px;\n"//
					+ "        color: gray;\n"//
					+ "    }\n"//
					+ "\n"//
					+ "</style>\n"//
					+ "\n"//
					+ "</html>");

			// Any incomplete segment gives INCOMPLETE and keeps the file, even when other segments
			// were skipped. For example, 1 incomplete and 2 skipped segments give INCOMPLETE.
			if (incompleteSegments == 0 && skippedSegments == 0) {
				return Result.SUCCESS;
			}

			if (incompleteSegments > 0) {
				return Result.INCOMPLETE;
			} else {
				try {
					// Only skipped segments, with none incomplete, count as failure, and the file
					// is deleted.
					Files.delete(indexFile.toPath());
				} catch (IOException ex) {
					logger.log(Level.WARNING,
							"Kaputte Index-Datei konnte nicht gelöscht werden: " + indexFile.getAbsolutePath(), ex);
				}

				return Result.FAILURE;
			}
		} catch (IOException ex) {
			// A write error deletes the partly written file. If deletion fails, this is only
			// logged, and the result is FAILURE either way.
			logger.log(Level.SEVERE, "Erstellung der Index-Datei fehlgeschlagen: " + indexFile.getAbsolutePath(), ex);

			try {
				Files.delete(indexFile.toPath());
			} catch (IOException ex2) {
				logger.log(Level.WARNING,
						"Kaputte Index-Datei konnte nicht gelöscht werden: " + indexFile.getAbsolutePath(), ex2);
			}

			return Result.FAILURE;
		}
	}

	/**
	 * Ein Segment einer Index-Sektion mit Dateien, Datum und Beschreibung.
	 */
	public static class IndexSectionSegment {

		private LinkedList<File> files;

		/**
		 * Null until createIndexFile fills it in from the first existing file.
		 */
		private Date date;

		private String description;

		/**
		 * Erstellt ein Objekt der Klasse {@link IndexSectionSegment}.
		 * 
		 * @param files Die einzutragende Dateien im Segment.
		 * @param date Das Datum des Segments. (Falls null, aus der ersten Datei erfassen)
		 * @param description Die Beschreibung der einzutragenden Dateien.
		 */
		public IndexSectionSegment(LinkedList<File> files, Date date, String description) {
			this.files = files;
			this.date = date;
			this.description = description;
		}
		
		/**
		 * Gibt die Dateien dieses Segments zurück.
		 */
		public LinkedList<File> getFiles() {
			return files;
		}
		
		
		/**
		 * Setzt die Dateien dieses Segments.
		 * 
		 * @param files Die neue Dateien dieses Segments.
		 */
		public void setFiles(LinkedList<File> files) {
			this.files = files;
		}

		/**
		 * Gibt das Datum des Segments zurück, welches in der Index-Datei angezeigt wird. 
		 * (Falls null, wird das Datum als Erstellungsdatum oder letzte Änderungsdatum der ersten Datei registriert).
		 */
		public Date getDate() {
			return date;
		}

		/**
		 * Setzt das Datum des Segments, welches in der Index-Datei angezeigt wird. 
		 */
		public void setDate(Date date) {
			this.date = date;
		}


		/**
		 * Gibt die Beschreibung der einzutragenden Dateien zurück.
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Setzt die Beschreibung der einzutragenden Dateien.
		 * 
		 * @param description Die neue Beschreibung der einzutragenden Dateien.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

	}

}
