package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import util.MailIcons;
import welvedor.WelveDor;

/**
 * Ein modaler Dialog zur Auswahl des Formularstempels, dessen Text im Kopf der Index-Datei steht.
 */
public class FormStampDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private FormStamp result;

	/**
	 * Zeigt die geladenen Formularstempel modal über dem übergebenen Fenster, den aktuellen vorausgewählt, und kehrt nach
	 * dem Schließen zurück.
	 * 
	 * @param owner Das übergeordnete Fenster.
	 * @param welveDor Der EVA-Mail-Aufruf mit den geladenen Formularstempeln.
	 */
	public FormStampDialog(Window owner, WelveDor welveDor) {
		super(owner, "EVA-Mail: Formularstempel", ModalityType.APPLICATION_MODAL);

		JList<FormStamp> stampList = new JList<>(welveDor.getFormStamps().values().toArray(new FormStamp[0]));
		stampList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultListCellRenderer renderer = new DefaultListCellRenderer();
		stampList.setCellRenderer((list, stamp, index, selected, focused) -> renderer
				.getListCellRendererComponent(list, stamp.getName(), index, selected, focused));

		JTextArea textArea = new JTextArea(6, 40);
		textArea.setEditable(false);
		stampList.addListSelectionListener(
				e -> textArea.setText(stampList.getSelectedValue() != null ? stampList.getSelectedValue().getText() : ""));
		stampList.setSelectedValue(welveDor.getFormStamp(), true);

		JButton applyButton = new JButton("Übernehmen", MailIcons.getIcon("apply"));
		applyButton.addActionListener(e -> {
			result = stampList.getSelectedValue();
			dispose();
		});
		JButton cancelButton = new JButton("Abbrechen", MailIcons.getIcon("cancel"));
		cancelButton.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(applyButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JScrollPane(stampList), BorderLayout.NORTH);
		content.add(new JScrollPane(textArea), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Gibt den gewählten Formularstempel zurück, oder null, falls abgebrochen wurde.
	 */
	public FormStamp getResult() {
		return result;
	}

	/**
	 * Ein Formularstempel der Praxis.
	 */
	public static class FormStamp {

		private String number;

		private String name;

		private String bsnr;

		private String lanrText;

		private String[] lanrs;

		private String text;

		/**
		 * Gibt die Nummer des Formularstempels zurück.
		 */
		public String getNumber() {
			return number;
		}

		/**
		 * Setzt die Nummer des Formularstempels.
		 */
		public void setNumber(String number) {
			this.number = number;
		}

		/**
		 * Gibt den Namen des Formularstempels zurück.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Setzt den Namen des Formularstempels.
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Setzt die Betriebsstättennummer.
		 */
		public void setBsnr(String bsnr) {
			this.bsnr = bsnr;
		}

		/**
		 * Setzt den Text zu den lebenslangen Arztnummern.
		 */
		public void setLanrText(String lanrText) {
			this.lanrText = lanrText;
		}

		/**
		 * Setzt die lebenslangen Arztnummern.
		 */
		public void setLanrs(String[] lanrs) {
			this.lanrs = lanrs;
		}

		/**
		 * Gibt den Text des Formularstempels zurück, Zeilen durch Zeilenumbrüche getrennt.
		 */
		public String getText() {
			return text;
		}

		/**
		 * Setzt den Text des Formularstempels.
		 */
		public void setText(String text) {
			this.text = text;
		}

	}

}
