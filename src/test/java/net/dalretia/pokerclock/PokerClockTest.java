/*
 * Launches the PokerClock MIDlet headless in MicroEmulator and checks its screens by firing
 * commands by label and reading back the main form's texts. Every test begins with start, which
 * waits for the "PokerClock" title, and the @After method picks Exit. After any pick that changes
 * the screen, await must run before the next read, because screen changes arrive asynchronously.
 * All helpers reach the running MIDlet through MIDletBridge's static state, so tests depend on one
 * MIDlet running at a time.
 */
package net.dalretia.pokerclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the PokerClock MIDlet in MicroEmulator without a display and works its
 * screens through the commands by their labels, as a user does on the phone.
 */
public class PokerClockTest {
	private static final String MIDLET = "net.dalretia.pokerclock.PokerClock";
	/**
	 * Main screen items joined by spaces: level 1, blinds 10/20, 10:00 left, then next level 2
	 * with blinds 15/30.
	 */
	private static final String START_SCREEN = "1 10/20 10:00 2 15/30";

	static {
		// where "--rms file" keeps the record stores
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
	}

	@Test
	public void startsOnTheFirstLevelWithItsCommands() throws Exception {
		start("memory");
		assertEquals("PokerClock", current().getTitle());
		assertEquals(START_SCREEN, screen());
		assertTrue(has("Start") && has("Reset") && has("Current level") && has("Levels") && has("Exit"));
		assertFalse(has("Stop"));
	}

	@Test
	public void startCountsDownAndStopHaltsIt() throws Exception {
		start("memory");
		startClock();
		assertTrue(has("Stop"));
		assertFalse(has("Start") || has("Reset"));
		// Seeing 09:59 proves the clock ticked once, which a plain equality check right after
		// Start could miss.
		await("1 10/20 09:59 2 15/30");
		pick("Stop");
		assertTrue(has("Start") && has("Reset"));
		assertFalse(has("Stop"));
		String stopped = screen();
		// Waits past one tick so any leftover countdown would show up as a changed screen.
		Thread.sleep(1500);
		assertEquals(stopped, screen());
	}

	@Test
	public void timeRunningOutGoesToTheNextLevelAndStopsAfterTheLast() throws Exception {
		start("memory");
		// Two seconds left on level 18, so the countdown moves on to level 19 and shows its full
		// 10:00.
		setCurrentLevel("18", "2");
		startClock();
		await("19 5000/10000 10:00 20 6000/12000");
		pick("Stop");

		setCurrentLevel("20", "1");
		startClock();
		// On the last level the clock stops at 00:00; the next-blinds item is empty, and the space
		// join leaves "no more " with a trailing space.
		await("20 6000/12000 00:00 no more ");
		assertTrue(has("Start"));
		assertFalse(has("Stop"));
	}

	@Test
	public void resetGoesBackToTheFirstLevelWithItsFullTime() throws Exception {
		start("memory");
		setCurrentLevel("5", "30");
		pick("Reset");
		assertEquals(START_SCREEN, screen());
	}

	@Test
	public void currentLevelDialogSetsLevelAndSecondsOrCancels() throws Exception {
		start("memory");
		pick("Current level");
		await("Current level");
		assertEquals("1", field(0).getString());
		assertEquals("600", field(1).getString());
		field(0).setString("7");
		pick("Cancel");
		await("PokerClock");
		assertEquals(START_SCREEN, screen());

		setCurrentLevel("25", "90");
		// Level 25 shows as level 20 and level 0 as level 1 below, while the 90 seconds show as
		// 01:30.
		assertEquals("20 6000/12000 01:30 no more ", screen());
		setCurrentLevel("0", "90");
		assertEquals("1 10/20 01:30 2 15/30", screen());
	}

	@Test
	public void levelsFormAppliesEveryFieldOrCancels() throws Exception {
		start("memory");
		setCurrentLevel("3", "30");
		pick("Levels");
		await("Levels");
		Form levels = (Form) current();
		// 20 levels of 4 items each: a label, then small blind, big blind and minutes, so level
		// k's items begin at 4(k-1).
		assertEquals(80, levels.size());
		assertEquals("Level 20", ((StringItem) levels.get(76)).getText());
		assertEquals("6000 12000 10", field(77).getString() + " " + field(78).getString() + " " + field(79).getString());
		field(3).setString("5");
		field(5).setString("16");
		field(6).setString("32");
		pick("Cancel");
		await("PokerClock");
		// Cancel keeps level 3 with its 30 seconds and the unchanged blinds.
		assertEquals("3 25/50 00:30 4 50/100", screen());

		pick("Levels");
		await("Levels");
		assertEquals("10", field(3).getString());
		field(3).setString("5");
		field(5).setString("16");
		field(6).setString("32");
		pick("Ok");
		await("PokerClock");
		// Ok restarts at level 1 with the new 5 minutes and shows level 2's new 16/32.
		assertEquals("1 10/20 05:00 2 16/32", screen());
	}

	@Test
	public void changeTimeFillsEveryTimeFieldOrCancels() throws Exception {
		start("memory");
		pick("Levels");
		await("Levels");
		pick("Change Time");
		await("Change Time");
		field(0).setString("7");
		pick("Cancel");
		await("Levels");
		// Item 79 is level 20's minutes, still 10 after Cancel.
		assertEquals("10", field(79).getString());

		pick("Change Time");
		await("Change Time");
		pick("Ok");
		await("Levels");
		// Items 3, 7, … 79 are the 20 minutes fields.
		for (int i = 3; i < 80; i += 4) {
			assertEquals("7", field(i).getString());
		}
		pick("Ok");
		await("PokerClock");
		assertEquals("1 10/20 07:00 2 15/30", screen());
	}

	@Test
	public void resetToDefaultsBringsBackTheDefaultLevels() throws Exception {
		start("memory");
		pick("Levels");
		await("Levels");
		field(1).setString("11");
		field(3).setString("3");
		// Item 78 is level 20's big blind; the check at the end shows it back at 12000.
		field(78).setString("9");
		pick("Ok");
		await("1 11/20 03:00 2 15/30");
		setCurrentLevel("20", "30");

		pick("Levels");
		await("Levels");
		pick("Reset to Defaults");
		await("PokerClock");
		assertEquals(START_SCREEN, screen());
		setCurrentLevel("20", "30");
		assertEquals("20 6000/12000 00:30 no more ", screen());
	}

	@Test
	public void exitSavesTheLevelsAndTheClockForTheNextStart() throws Exception {
		// "file" record stores survive the restart below, unlike "memory".
		start("file");
		pick("Levels");
		await("Levels");
		field(1).setString("12");
		field(2).setString("24");
		field(7).setString("4");
		pick("Ok");
		await("PokerClock");
		setCurrentLevel("3", "100");
		pick("Exit");

		start("file");
		// 100 seconds shows as 01:40, and the level is kept across restarts.
		assertEquals("3 25/50 01:40 4 50/100", screen());
		pick("Reset");
		assertEquals("1 12/24 10:00 2 15/30", screen());
		pick("Levels");
		await("Levels");
		assertEquals("4", field(7).getString());
		pick("Cancel");
		await("PokerClock");
	}

	@After
	public void exit() {
		// Picks Exit only when PokerClock is the bridge's current MIDlet.
		if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals(MIDLET)) pick("Exit");
	}

	private static void start(String rms) throws Exception {
		Headless.main(new String[] {"--rms", rms, MIDLET});
		await("PokerClock");
	}

	/**
	 * Picks Start, and Stop and Start once more when the clock has not moved after two seconds:
	 * MicroEmulator's MIDletTimer can miss the notify of a task scheduled just as its thread starts,
	 * and then waits for ever.
	 */
	private static void startClock() throws Exception {
		String before = screen();
		pick("Start");
		// Polls every 20 ms, at most 100 times, for about two seconds.
		for (int i = 0; i < 100 && before.equals(screen()); i++) {
			Thread.sleep(20);
		}
		if (before.equals(screen())) {
			pick("Stop");
			pick("Start");
		}
	}

	private static void setCurrentLevel(String level, String seconds) throws Exception {
		pick("Current level");
		await("Current level");
		field(0).setString(level);
		field(1).setString(seconds);
		pick("Ok");
		await("PokerClock");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current() {
		return display().getCurrent();
	}

	private static TextField field(int index) {
		// The index must name a TextField; label items throw ClassCastException here.
		return (TextField) ((Form) current()).get(index);
	}

	/** The main screen's texts: level, blinds, time, next level, next blinds. */
	private static String screen() {
		Form form = (Form) current();
		String texts = "";
		for (int i = 0; i < form.size(); i++) {
			// Every item must be a StringItem, so this only reads the main screen.
			texts += (i > 0 ? " " : "") + ((StringItem) form.get(i)).getText();
		}
		return texts;
	}

	private static Command command(String label) {
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			// Returns the first command with this label, or null when the current screen has none.
			if (command.getLabel().equals(label)) return command;
		}
		return null;
	}

	private static boolean has(String label) {
		return command(label) != null;
	}

	private static void pick(String label) {
		assertTrue("no command " + label, has(label));
		// Delivers the command as if the user chose it on the current screen.
		display().commandAction(command(label), current());
	}

	/** Waits for a screen title, or for the main screen to show these texts. */
	private static void await(String expected) throws Exception {
		// 250 polls of 20 ms give each screen change about five seconds.
		for (int i = 0; i < 250; i++) {
			Displayable now = current();
			if (now != null && (expected.equals(now.getTitle())
					|| "PokerClock".equals(now.getTitle()) && expected.equals(screen()))) return;
			Thread.sleep(20);
		}
		// On timeout this fails with the title and texts in the message.
		assertEquals(expected, current().getTitle() + ": " + screen());
	}
}
