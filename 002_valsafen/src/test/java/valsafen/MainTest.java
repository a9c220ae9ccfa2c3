/*
 * Drives the show editor through its action commands and through mouse events built in the test,
 * with a Dialogs thread answering each option dialog that a command opens. Each test starts from
 * an emptied shows folder and a fresh Main, whose content pane supplies the Editor grid and the
 * DetailEditor panel. Most tests build a show from one template fixture, then check the title, the
 * saved file's lines, cell positions and whether a press selects.
 */
package valsafen;

import valsafen.fixtures.Fixture;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {

	private Main main;
	private Editor edit;
	private DetailEditor detail;

	@Before
	public void start() {
		// Deleting every show first keeps open and new from seeing files left behind by earlier
		// tests.
		File[] shows = new File("shows").listFiles();
		if(shows != null) for(File f : shows) f.delete();
		main = new Main();
		main.go();
		// Editor and DetailEditor are found by type among the content pane's children; either
		// stays null if absent, which the first test checks.
		for(Component c : main.getContentPane().getComponents()) {
			if(c instanceof Editor) edit = (Editor)c;
			if(c instanceof DetailEditor) detail = (DetailEditor)c;
		}
	}

	@After
	public void stop() {
		main.dispose();
	}

	/**
	 * The answering thread starts before actionPerformed because a command blocks on its modal
	 * dialogs; messages() then waits up to 20 seconds and returns the dialog texts in the order
	 * they were shown.
	 */
	private List<String> command(String command, Object... answers) throws Exception {
		Dialogs dialogs = Dialogs.answer(answers);
		main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, command));
		return dialogs.messages();
	}

	// A 20x10 grid, DMX in on universe 2 from address 10, with one template fixture
	private Fixture newShowWith(int template) throws Exception {
		// The five answers fill the name, width, height, universe and address prompts in turn, as
		// the saved line "My Show,20,10,2,10" shows.
		command("new", "My Show", "20", "10", "2", "10");
		command("insert", main.templateFixtures.get(template));
		return edit.getFixtures().get(0);
	}

	private void mouse(int id, int button, int x, int y) {
		// Events go straight to the editor's listeners through dispatchEvent with a click count of
		// 1, so no real pointer or screen is needed.
		edit.dispatchEvent(new MouseEvent(edit, id, 0, 0, x, y, 1, false, button));
	}

	// The wheel turned by notches at (5, 5): up is negative
	private void wheel(int notches) {
		edit.dispatchEvent(new MouseWheelEvent(edit, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
	}

	// Left press at (pixel, pixel): whether it selects the fixture
	private boolean selects(Fixture fix, int pixel) {
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, pixel, pixel);
		return fix.selected;
	}

	@Test
	public void startShowsMenusGridAndDetails() {
		JMenuBar bar = main.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Tools", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		assertNotNull(edit);
		assertNotNull(detail);
	}

	@Test(timeout = 60000)
	public void newShowSetsTheTitleAndStartsEmpty() throws Exception {
		newShowWith(3);
		command("new", "Next Show", "20", "10", "2", "10");
		assertEquals(".Matrix Show Editor - [Next Show]", main.getTitle());
		assertTrue(edit.getFixtures().isEmpty());

		// cancelled, or given a width that is not a number, the show stays as it was
		command("new", (Object)null);
		// The first new is cancelled with null, the second gets a width that is not a number and
		// shows its error as the third message; the save below proves Next Show is unchanged.
		assertEquals("No new show: the grid size, universe and address must be numbers.",
			command("new", "Other Show", "wide", null).get(2));
		command("save");
		// A space in the show name becomes ~ in the file name.
		assertEquals("Next Show,20,10,2,10", Files.readAllLines(Paths.get("shows/Next~Show.shw")).get(1));
	}

	@Test
	public void insertPlacesACopyOfTheTemplate() throws Exception {
		Fixture template = main.templateFixtures.get(3);
		assertEquals("Stagebar 54 (RGB 6 cells) (6 cells, 18 channels)", template.toString());
		Fixture fix = newShowWith(3);
		assertNotSame(template, fix);
		assertEquals(6, fix.cells.size());
		assertEquals(5, fix.cells.get(5).gridX);
	}

	@Test
	public void savedShowsOpenWhole() throws Exception {
		Fixture fix = newShowWith(3);
		fix.rotation = 30;
		command("insert", main.templateFixtures.get(0));
		command("save");
		List<String> lines = Files.readAllLines(Paths.get("shows/My~Show.shw"));
		// The fixture line carries the rotation of 30 as its third field, and the first pixel line
		// maps cell (0, 0) to channels 0, 1 and 2.
		assertEquals(Arrays.asList("-- Show --", "My Show,20,10,2,10", "-- Fixture --",
			"Stagebar 54 (RGB 6 cells),18,30,1,0", "-- Pixels --", "0,0,0,1,2"), lines.subList(0, 6));
		// The second fixture, from template 0, ends with one fixed channel: channel 60 held at
		// 255.
		assertEquals(Arrays.asList("-- Fixed --", "60,255", "-- Fixture Done --", "-- Show Done --"),
			lines.subList(lines.size() - 4, lines.size()));

		command("saveas", (Object)null);
		assertEquals(".Matrix Show Editor - [My Show]", main.getTitle());
		command("saveas", "Other Show");
		// Open lists shows by file name, so the answer includes .shw.
		assertEquals(Arrays.asList("Choose a Show to Open"), command("open", "Other Show.shw"));
		assertEquals(".Matrix Show Editor - [Other Show]", main.getTitle());
		List<Fixture> fixtures = edit.getFixtures();
		assertEquals(2, fixtures.size());
		assertNotSame(fix, fixtures.get(0));
		assertEquals("Stagebar 54 (RGB 6 cells)", fixtures.get(0).name);
		assertEquals(30, fixtures.get(0).rotation);
		assertEquals(6, fixtures.get(0).cells.size());
		assertEquals(18, fixtures.get(1).cells.size());
		assertEquals(60, fixtures.get(1).fixed.get(0).channel);

		// a file where the shows folder should be: Save says it failed
		for(File f : new File("shows").listFiles()) f.delete();
		// A plain file put where the shows folder should be makes the save fail; the finally
		// deletes it so it does not stand in for the folder in later tests.
		new File("shows").delete();
		new File("shows").createNewFile();
		try {
			assertTrue(command("save", (Object)null).get(0).startsWith("Could not save Other~Show.shw"));
		} finally {
			new File("shows").delete();
		}
	}

	@Test
	public void openWithNoShowsSaysSo() throws Exception {
		assertEquals(Arrays.asList("No Shows to Open"), command("open", (Object)null));
	}

	@Test
	public void mouseSelectsDragsTurnsAndPans() throws Exception {
		Fixture fix = newShowWith(3);
		// A press at (12, 2) lands on the bar, and a drag of 10 pixels each way moves cell 0 to
		// (4, 2).
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 12, 2);
		assertTrue(fix.selected);
		assertEquals(fix.name, ((JTextField)detail.getComponent(0)).getText());
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 22, 12);
		assertEquals(4, fix.cells.get(0).gridX);
		assertEquals(2, fix.cells.get(0).gridY);

		// 20 right clicks turn it 20 degrees, kept when the selection ends; at 1 degree the cells still stand apart
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 22, 12);
		assertEquals(5, fix.cells.get(1).gridX);
		for(int i = 1; i < 20; i++) mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 22, 12);
		// The press at (90, 90) misses the fixture, ending the selection; the 20 degrees then show
		// in rotation, with cell 5 moved to (9, 4).
		assertFalse(selects(fix, 90));
		assertEquals(20, fix.rotation);
		assertEquals(9, fix.cells.get(5).gridX);
		assertEquals(4, fix.cells.get(5).gridY);

		// the middle button pans the view by 10 pixels
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2, 0, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON2, 10, 10);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON2, 10, 10);
		// After the 10-pixel pan, the point that was at (22, 12) is at (32, 22), so a press there
		// selects again.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 32, 22);
		assertTrue(fix.selected);
	}

	@Test
	public void detailsApplyWhenTheSelectionEnds() throws Exception {
		Fixture fix = newShowWith(2);
		// Components 2, 4 and 6 are the spinners for universe, start address and rotation; their
		// values reach the fixture only after the press at (90, 90) deselects it.
		assertTrue(selects(fix, 2));
		((JTextField)detail.getComponent(0)).setText("Left Bar");
		((JSpinner)detail.getComponent(2)).setValue(3);
		((JSpinner)detail.getComponent(4)).setValue(100);
		((JSpinner)detail.getComponent(6)).setValue(90);
		assertFalse(selects(fix, 90));
		assertEquals("Left Bar", fix.name);
		assertEquals(3, fix.universe);
		assertEquals(100, fix.startAddress);
		assertEquals(90, fix.rotation);
		// Turned 90 degrees, cell 7 ends at (0, 7).
		assertEquals(0, fix.cells.get(7).gridX);
		assertEquals(7, fix.cells.get(7).gridY);
	}

	@Test
	public void zoomResetAboutAndExit() throws Exception {
		// a single cell at (0, 0): pixel 5 is on it from zoom 6 up
		Fixture fix = newShowWith(1);
		// One zoomIn, or one wheel notch up, puts pixel 5 on the cell; zoomOut or resetView takes
		// it off again.
		assertFalse(selects(fix, 5));
		command("zoomIn");
		assertTrue(selects(fix, 5));
		command("zoomOut");
		assertFalse(selects(fix, 5));
		wheel(-1);
		assertTrue(selects(fix, 5));
		command("resetView");
		assertFalse(selects(fix, 5));
		// the wheel zooms out no further than 1
		for(int i = 0; i < 5; i++) wheel(1);
		// After five notches down the zoom is 1, so the cell covers pixel 0 but not pixel 1.
		assertTrue(selects(fix, 0));
		assertFalse(selects(fix, 1));

		assertTrue(command("about", (Object)null).get(0).startsWith(".Matrix Editor"));

		// The security manager turns System.exit into a SecurityException, so the exit command can
		// be observed without ending the test JVM; the finally removes it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if(p.getName().startsWith("exitVM")) throw new SecurityException("exit");
			}
		});
		try {
			assertThrows(SecurityException.class, () -> command("exit"));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
