/*
 * Swing window that shows the chosen Bereich and input folder, lets the user pick which outputs to
 * produce and a Wohnkanton, and starts a batch grouping run. main parses the Bereich and language
 * flags and builds the window. The Gruppieren button calls runGrouping, which copies the
 * checkboxes and the combo box into a fresh RunConfig, fills in directories found relative to the
 * working directory, and runs SPLGBatchGrouper on a background thread. Progress text goes to the
 * text area through TextAreaOutput, and the button stays disabled until that thread ends.
 */
package splg.batchgrouper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import splg.data.fallzuteilung.Bereich;
import splg.util.TextAreaOutput;
import splg.util.Translations;
import splg.util2.VersionReader;

/**
 * Grafische Oberfläche für den Batch-Grouper
 * 
 */
public class SPLGBatchGrouperGUI extends JFrame {
	
	private Preferences prefs = Preferences.userNodeForPackage(SPLGBatchGrouperGUI.class);

	private String language;

	private Translations messages;
	
	private JLabel dataYearLabel;

	private JButton groupButton;

	private JCheckBox splgCheck;

	private JCheckBox mfzsCheck;

	private JCheckBox mfzoCheck;

	private JCheckBox gafCheck;

	private JCheckBox gafExtendedCheck;
	
	private JComboBox kantonCombo;
	
	public SPLGBatchGrouperGUI(Bereich bereich,String language) {
		
		// A null language keeps this.language null, which runGrouping later uses to pick the
		// RunConfig constructor without a language; otherwise both the window texts and the run's
		// texts use the given language.
		if(language==null) {
			this.messages = Translations.forCurrentLocale();
		}
		else {
			this.messages = Translations.forLanguage(language);
			this.language = language;
		}
		
		// The title joins the translated caption with the version returned by VersionReader.
		setTitle(messages.translate("gui_title")+" SPL23 "+VersionReader.readVersion());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
		contentPane.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());
		
		// Row counter shared by the blocks below: each block takes the next GridBagLayout row in
		// column 0, so their order in the code is their order on screen.
		int y = 0;
		
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			infoPanel.add(new JLabel(messages.translate("gui_bereich")+": " + bereich), c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			// Shows the folder name that defaultInputDir resolves at construction; runGrouping
			// resolves it again at each run.
			infoPanel.add(new JLabel(messages.translate("gui_dateien") + ": " + defaultInputDir().getName()), c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			infoPanel.add(new JLabel(messages.translate("gui_datenjahr")), c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 0, 2, 10);
			// Fixed text, matching the defVersion that runGrouping puts into the config.
			dataYearLabel = new JLabel("2019_spl23");
			infoPanel.add(dataYearLabel, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			splgCheck = new JCheckBox(messages.translate("gui_mit_splg"));
			splgCheck.setSelected(true);
			infoPanel.add(splgCheck, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			mfzsCheck = new JCheckBox(messages.translate("gui_mit_mfzs"));
			mfzsCheck.setSelected(true);
			infoPanel.add(mfzsCheck, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			mfzoCheck = new JCheckBox(messages.translate("gui_mit_mfzo"));
			mfzoCheck.setSelected(true);
			infoPanel.add(mfzoCheck, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			gafCheck = new JCheckBox(messages.translate("gui_mit_gaf"));
			gafCheck.setSelected(true);
			infoPanel.add(gafCheck, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			gafExtendedCheck = new JCheckBox(messages.translate("gui_gaf_erweitert"));
			// Unlike the other options, the extended option starts unchecked.
			gafExtendedCheck.setSelected(false);
			infoPanel.add(gafExtendedCheck, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			infoPanel.add(new JLabel(messages.translate("gui_wohnkanton")), c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 0, 2, 10);
			kantonCombo = new JComboBox();
			// The empty first entry is selected by default and is passed on as an empty kanton
			// string when no canton is picked.
			kantonCombo.addItem("");
			kantonCombo.addItem("ZH");
			kantonCombo.addItem("BE");
			kantonCombo.addItem("LU");
			kantonCombo.addItem("UR");
			kantonCombo.addItem("SZ");
			kantonCombo.addItem("OW");
			kantonCombo.addItem("NW");
			kantonCombo.addItem("GL");
			kantonCombo.addItem("ZG");
			kantonCombo.addItem("FR");
			kantonCombo.addItem("SO");
			kantonCombo.addItem("BS");
			kantonCombo.addItem("BL");
			kantonCombo.addItem("SH");
			kantonCombo.addItem("AR");
			kantonCombo.addItem("AI");
			kantonCombo.addItem("SG");
			kantonCombo.addItem("GR");
			kantonCombo.addItem("AG");
			kantonCombo.addItem("TG");
			kantonCombo.addItem("TI");
			kantonCombo.addItem("VD");
			kantonCombo.addItem("VS");
			kantonCombo.addItem("NE");
			kantonCombo.addItem("GE");
			kantonCombo.addItem("JU");
			infoPanel.add(kantonCombo, c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 0, 2, 10);
			groupButton = new JButton(messages.translate("gui_gruppieren"));
			infoPanel.add(groupButton, c);
		}
		
		topPanel.add(infoPanel, BorderLayout.NORTH);
		
		contentPane.add(topPanel, BorderLayout.WEST);
		
		JPanel outputPanel = new JPanel();
		outputPanel.setLayout(new BorderLayout());
		
		final JTextArea output = new JTextArea();
		output.setEditable(false);
		output.setFont(new Font("Courier New", Font.PLAIN, 14));
		JScrollPane scrollPane = new JScrollPane(output);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		outputPanel.add(scrollPane, BorderLayout.CENTER);
		
		contentPane.add(outputPanel, BorderLayout.CENTER);
		
		// The Bereich given to the constructor is captured here, so every run started from this
		// window uses the same Bereich.
		groupButton.addActionListener((ActionEvent e) -> {
			runGrouping(output,bereich);
		});
		
		setContentPane(contentPane);
		
		setSize(800, 700);
		// A null argument centres the window on the screen.
		setLocationRelativeTo(null);
		
	}
	
	private void runGrouping(final JTextArea output, final Bereich bereich) {
		// Disabled before the worker starts so a second click cannot launch a parallel run; the
		// finally block re-enables it on the event thread, whether the run ends normally or with
		// an exception.
		groupButton.setEnabled(false);
		// The run goes on its own thread so the event thread stays free to repaint the output area
		// while the grouper writes to it.
		new Thread(() -> {
			try {
				output.setText("");
				TextAreaOutput textAreaOutput = new TextAreaOutput(output);
				RunConfig config;
				if(this.language==null) {
					config = new RunConfig(bereich);
				}
				else {
					config = new RunConfig(bereich, this.language);
				}
				// Only these options come from the window; header and footer texts keep the
				// translated defaults from the RunConfig constructor.
				config.splg = splgCheck.isSelected();
				config.mfzs = mfzsCheck.isSelected();
				config.mfzo = mfzoCheck.isSelected();
				config.gaf = gafCheck.isSelected();
				config.kanton = (String)kantonCombo.getSelectedItem();
				config.inputDir = defaultInputDir();
				config.outputDir = defaultOutputDir();
				config.libDir = libDir(bereich);
				config.defVersion = "2019_spl23";
				SPLGBatchGrouper grouper = new SPLGBatchGrouper(config);
				grouper.setOutput(textAreaOutput);
				// The extended checkbox does not set config.gafExtended; it switches the grouper
				// to verbose output before run is called.
				if(gafExtendedCheck.isSelected()) {
					grouper.enableVerbose();
				}
				grouper.run();
			} catch (Exception ex) {
				// Any exception from the setup or the run is appended, as a full stack trace, to
				// the text already in the output area, on the event thread.
				SwingUtilities.invokeLater(() -> {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					output.setText(output.getText() + "\r\nFehler: " + sw.toString() + "\r\n");
				});
			} finally {
				SwingUtilities.invokeLater(() -> groupButton.setEnabled(true));
			}
		}).start();
	}
	
	/**
	 * Checks 1_input, then 10_Daten/1_input, both relative to the working directory, and returns
	 * the first that exists as a directory; if neither does, it still returns 1_input without
	 * creating it.
	 */
	private File defaultInputDir() {
		File f = new File("1_input");
		if (f.exists() && f.isDirectory()) {
			return f;
		} 
		f  = new File("10_Daten/1_input");
		if (f.exists() && f.isDirectory()) {
			return f;
		} 		
		return new File("1_input");
	}

	/**
	 * Same lookup order as defaultInputDir, for 2_output and 10_Daten/2_output, with 2_output as
	 * the fallback.
	 */
	private File defaultOutputDir() {
		File f = new File("2_output");
		if (f.exists() && f.isDirectory()) {
			return f;
		} 
		f  = new File("10_Daten/2_output");
		if (f.exists() && f.isDirectory()) {
			return f;
		} 		
		return new File("2_output");
	}
	
	/**
	 * Tries the Bereich subfolder of 4_lib, then 4_lib itself, then the Bereich subfolder under
	 * 07_Definitions/Release, and falls back to 4_lib. Any Bereich other than Akutsomatik and
	 * Rehabilitation maps to the Psy subfolder; for example, Rehabilitation first tries
	 * 4_lib/Reha.
	 */
	private File libDir(Bereich bereich) {
		File f = new File("4_lib/"+(bereich==Bereich.Akutsomatik ? "Akut":(bereich==Bereich.Rehabilitation ? "Reha" : "Psy")));
		if (f.exists() && f.isDirectory()) {
			return f;
		} 
		f = new File("4_lib");
		if (f.exists() && f.isDirectory()) {
			return f;
		} 
		f = new File("07_Definitions/Release/"+(bereich==Bereich.Akutsomatik ? "Akut":(bereich==Bereich.Rehabilitation ? "Reha" : "Psy")));
		if (f.exists() && f.isDirectory()) {
			return f;
		} 	
		return new File("4_lib");
	}

	/**
	 * Liest den Bereich aus den Kommandozeilen-Argumenten:
	 * 
	 * --akut für den Bereich somatische Akutpatienten 
	 * --reha für den Bereich Rehabilitation 
	 * --psy für den Bereich psychiatrische und psychotherapeutische Patienten
	 * 
	 * @param args    Kommandozeilen-Argumente
	 * @return        Bereich aus den Kommandozeilen-Argumenten ausgelesen oder {@link Bereich#Akutsomatik} als Default
	 */
	private static Bereich parseBereich(String[] args) {
		// Later flags override earlier ones: with --reha --psy the loop ends on Psychiatrie.
		// Arguments that match no flag are ignored, and with no flag at all the result stays
		// Akutsomatik.
		Bereich b = Bereich.Akutsomatik;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--akut")) {
				b = Bereich.Akutsomatik;
			} else if (args[i].equals("--reha")) {
				b = Bereich.Rehabilitation;
			} else if (args[i].equals("--psy")) {
				b = Bereich.Psychiatrie;
			}
		}
		return b;
	}

	/**
	 * Liest die Sprache aus den Kommandozeilen-Argumenten:
	 * 
	 * --de für Deutsch
	 * --fr für Französisch
	 * --en für Englisch
	 * 
	 * @param args    Kommandozeilen-Argumente
	 * @return        Sprache aus den Kommandozeilen-Argumenten ausgelesen oder null für die Default Locale
	 */
	private static String parseLanguage(String[] args) {
		// As in parseBereich, the last language flag wins; with none, null is returned and the
		// window uses the current locale.
		String l = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--de")) {
				l = "de";
			} else if (args[i].equals("--fr")) {
				l = "fr";
			} else if (args[i].equals("--en")) {
				l = "en";
			}
		}
		return l;
	}
	
	/**
	 * Startet das Programm mit der Benutzeroberfläche
	 * 
	 * @param args Optionen für die Sprache und den Bereich
	 * 
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws UnsupportedLookAndFeelException
	 */
	public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
		// The look and feel is set before the window is built, so its components take the system
		// style.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		SPLGBatchGrouperGUI gui = new SPLGBatchGrouperGUI(parseBereich(args),parseLanguage(args));
		gui.setVisible(true);
	}
	
}
