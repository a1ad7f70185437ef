/*
 * Drives the Swing window end to end. setUp deletes earlier 1_input, 2_output and 4_lib folders in
 * the working directory, writes one text case and opens the window on the event thread. Each test
 * then changes settings, clicks Gruppieren through group, and checks the log text and the files
 * written. Every read or change of a component goes through SwingUtilities.invokeAndWait, so it
 * runs on the event thread. Without a display the tests are skipped rather than failed.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import splg.data.fallzuteilung.Bereich;

/**
 * The window, run in the working directory (target/test-home) that holds a copy of the test home.
 * Needs a display, such as Xvfb.
 */
class GuiTest {

	SPLGBatchGrouperGUI gui;

	TestHome home;

	@BeforeEach
	void setUp() throws Exception {
		// When the environment is headless, assumeFalse ends the test as skipped; gui stays null,
		// so tearDown has nothing to dispose.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// The home is built in the working directory itself, because the window works in that
		// directory.
		Path cwd = Paths.get("").toAbsolutePath();
		for (String folder : new String[] {"1_input", "2_output", "4_lib"}) {
			if (Files.exists(cwd.resolve(folder))) {
				try (Stream<Path> paths = Files.walk(cwd.resolve(folder))) {
					// Reverse path order removes children before their directory, since
					// Files.delete fails on a directory that is not empty.
					for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(p);
					}
				}
			}
		}
		home = new TestHome(cwd);
		home.write("1_input/faelle.txt", TestHome.textCase("burnr=71291845;plz=8091;wohnkanton=BE;fallid=F1;agey=70;falltyp=A:3:1",
				"T840", "815411[[7601000000031:1]]"));
		SwingUtilities.invokeAndWait(() -> {
			gui = new SPLGBatchGrouperGUI(Bereich.Akutsomatik, "de");
			gui.setVisible(true);
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		if (gui != null) {
			SwingUtilities.invokeAndWait(() -> gui.dispose());
		}
	}

	/**
	 * Collects components depth-first, each parent before its children and containers included;
	 * this order decides which match find returns first.
	 */
	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				all.addAll(components((Container) c));
			}
		}
		return all;
	}

	private <T extends Component> T find(Class<T> type, String text) {
		for (Component c : components(gui.getContentPane())) {
			// The text check casts to AbstractButton, so a non-null text only works for button
			// types. With null text, the first component of the type wins.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/**
	 * Clicks Gruppieren and waits until the button is enabled again; returns the log text.
	 */
	private String group() throws Exception {
		JButton button = find(JButton.class, "Gruppieren");
		SwingUtilities.invokeAndWait(button::doClick);
		// One-element arrays let the lambdas that run on the event thread hand their results back
		// to the test thread.
		boolean[] enabled = {false};
		// Polls every 100 ms, up to 600 times (about 60 seconds), before the assertion below
		// reports a run that never ended.
		for (int i = 0; i < 600 && !enabled[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> enabled[0] = button.isEnabled());
		}
		assertTrue(enabled[0], "the run did not end");
		String[] text = {null};
		SwingUtilities.invokeAndWait(() -> text[0] = find(JTextArea.class, null).getText());
		return text[0];
	}

	@Test
	void groupingWritesTheTickedReportsWithTheChosenCanton() throws Exception {
		// Unticks two report options and picks ZH in the first combo box found.
		SwingUtilities.invokeAndWait(() -> {
			find(AbstractButton.class, "MFZ Spital").setSelected(false);
			find(AbstractButton.class, "GAF").setSelected(false);
			find(JComboBox.class, null).setSelectedItem("ZH");
		});
		String log = group();
		assertTrue(log.contains("SPLG Grouper erfolgreich beendet"), log);
		assertTrue(log.contains("faelle.txt..."), log);
		for (String report : new String[] {"1_SPLG.txt", "2_SPLG_Klinik.csv", "4_MFZ_Operateur.csv", "6_log.txt", "7_OperateureNachweis.txt"}) {
			assertTrue(home.exists("2_output/" + report), report);
		}
		// The two unticked options leave their reports, 3_MFZ_Klinik.csv and 5_GAF.csv, unwritten.
		assertFalse(home.exists("2_output/3_MFZ_Klinik.csv"));
		assertFalse(home.exists("2_output/5_GAF.csv"));
		// The case lives in BE; the chosen canton ZH finds the hospital's list.
		assertEquals("0", home.splg().get("F1")[6]);
	}

	@Test
	void aFailingRunShowsTheErrorAndEnablesTheButtonAgain() throws Exception {
		// Removing the Akut definition file makes the run fail. group already asserts that the
		// button is enabled again, so only the error text in the log is left to check here.
		Files.delete(home.lib("Akut").resolve("def2019.1.dat"));
		String log = group();
		assertTrue(log.contains("Fehler: "), log);
	}
}
