/*
 * Runs QuadaDexMIDlet in a headless MicroEmulator and drives it with pen drags and commands. Each
 * test waits for the command listener to add Next, Retry or Exit, then checks the screen state (3
 * after a won level, 4 after a lost one), the time strings read by reflection and map 0's
 * best-time record.
 */
package QuadaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public class QuadaDexMIDletTest {

	private MIDlet midlet;
	private DisplayAccess display;
	private GameScreen screen;

	@Before
	public void startInEmulator() throws Exception {
		// Record stores are kept in memory rather than in files.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"QuadaDex.QuadaDexMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Polls up to 50 times at 100 ms, about 5 s, until startApp shows the GameScreen; screen
		// stays null if it never does.
		for (int i = 0; i < 50 && screen == null; i++) {
			Thread.sleep(100);
			if (Display.getDisplay(midlet).getCurrent() instanceof GameScreen)
				screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
		}
	}

	// drags the pen on cell (x, y) of the board by (dx, dy)
	private void drag(int x, int y, int dx, int dy) {
		// Cells are 21 pixels wide, and the +15 offset lands inside cell (x, y); cell (5, 5) is
		// pressed at (120, 120).
		display.pointerPressed(x * 21 + 15, y * 21 + 15);
		display.pointerReleased(x * 21 + 15 + dx, y * 21 + 15 + dy);
	}

	// waits for the level to end and the listener to offer the command labelled label
	private Command waitForCommand(String label) throws Exception {
		// Up to 150 polls of 100 ms, about 15 s, for the level to end.
		for (int i = 0; i < 150; i++) {
			for (Object c : display.getCurrentUI().getCommandsUI()) {
				Command command = ((CommandUI) c).getCommand();
				if (command.getLabel().equals(label)) return command;
			}
			Thread.sleep(100);
		}
		// The state in the message shows whether the level ended at all.
		throw new AssertionError("no " + label + " command, state " + screen.getStateValue());
	}

	private String screenText(String name) throws Exception {
		// turnTime and bestTime are private, so reflection is needed to read them.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(screen);
	}

	private String bestRecord() throws Exception {
		// The store name is QuadaDexBest plus map number 0, and record 1 holds tenths of a second
		// as decimal text.
		return new String(RecordStore.openRecordStore("QuadaDexBest0", false).getRecord(1));
	}

	@Test
	public void dragOnMapZeroArrowWinsAndStoresBestTime() throws Exception {
		// Dragging 15 pixels up on the arrow at (5, 5) turns it up, which is enough to win map 0.
		drag(5, 5, 0, -15);
		waitForCommand("Next");
		assertEquals(3, screen.getStateValue());
		String time = screenText("turnTime");
		assertTrue(time.matches("\\d+\\.\\d"));
		assertEquals(time, screenText("bestTime"));
		// The record holds tenths with no point, so "12.3" is stored as "123".
		assertEquals(time.replace(".", ""), bestRecord());
	}

	@Test
	public void slowerWinKeepsStoredBestTime() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("QuadaDexBest0", true);
		// A stored best of 1 tenth beats any real run, so keepBestTime keeps it and shows "0.1".
		rs.addRecord("1".getBytes(), 0, 1);
		rs.closeRecordStore();
		drag(5, 5, 0, -15);
		waitForCommand("Next");
		assertEquals("0.1", screenText("bestTime"));
		assertEquals("1", bestRecord());
	}

	@Test
	public void nextMapIsLostWhenLeftAloneAndRetryPlaysItAgain() throws Exception {
		drag(5, 5, 0, -15);
		// Next loads map 1, which is lost when no arrow is turned, so Retry appears.
		display.commandAction(waitForCommand("Next"), screen);
		waitForCommand("Retry");
		assertEquals(4, screen.getStateValue());

		display.commandAction(waitForCommand("Retry"), screen);
		// commandAction returns only after startMap has reset the map with initGame, so the state
		// is already 0.
		assertEquals(0, screen.getStateValue());
		drag(4, 4, 0, -15);
		waitForCommand("Next");
		assertEquals(3, screen.getStateValue());
	}

	@Test
	public void exitEndsGameLoop() throws Exception {
		display.commandAction(waitForCommand("Exit"), screen);
		assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
		// past the loop's last 100 ms pause, no loop is left to apply a pen turn
		Thread.sleep(300);
		// A 20-pixel upward drag on cell (5, 5); with no loop running, the pending arrow update is
		// never applied.
		screen.pointerPressed(120, 120);
		screen.pointerReleased(120, 100);
		Thread.sleep(500);
		assertTrue(screen.GetUpdateArrow());
	}
}
