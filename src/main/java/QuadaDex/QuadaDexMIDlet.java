package QuadaDex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class QuadaDexMIDlet extends MIDlet implements CommandListener {

	// maps.dat holds maps 0 to NB_OF_MAPS-1
	private static final int NB_OF_MAPS = 5;
	// the best time of map n is record 1 of the store BEST_TIME_STORE+n
	private static final String BEST_TIME_STORE = "QuadaDexBest";

	private GameScreen screen;
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command nextCommand = new Command("Next", Command.SCREEN, 1);
	private Command retryCommand = new Command("Retry", Command.SCREEN, 1);

	private int map;
	private long startTime;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
			screen.setCommandListener(this);
			screen.addCommand(exitCommand);
			Display.getDisplay(this).setCurrent(screen);
			startMap(true);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// any state above 0 ends the game loop
		if (screen != null) screen.setStateValue(5);
	}

	/////////////////////////////////////////////////
	//// loads the current map behind the wait screen and starts the game loop
	////////////////////////////////////////////////////////
	private void startMap(boolean load) {
		screen.setRepaintFlag(3);
		screen.repaint();
		screen.serviceRepaints();
		screen.initGame(map, load);
		startTime = System.currentTimeMillis();
		new Thread(screen).start();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(true);
			screen.Dispose();
			notifyDestroyed();
		} else if (c == nextCommand) {
			screen.removeCommand(nextCommand);
			map = (map + 1) % NB_OF_MAPS;
			startMap(true);
		} else if (c == retryCommand) {
			screen.removeCommand(retryCommand);
			startMap(false);
		} else if (c == List.SELECT_COMMAND && screen.getStateValue() == 3) {
			// turn time in tenths of a second
			int time = (int) ((System.currentTimeMillis() - startTime) / 100);
			screen.setTimeString(timeToString(time), timeToString(keepBestTime(time)));
			screen.addCommand(nextCommand);
		} else if (c == List.SELECT_COMMAND) {
			screen.addCommand(retryCommand);
		}
	}

	/////////////////////////////////////////////////
	//// stores time when it beats the map's best time, returns the best time
	////////////////////////////////////////////////////////
	private int keepBestTime(int time) {
		int best = time;
		try {
			RecordStore rs = RecordStore.openRecordStore(BEST_TIME_STORE + map, true);
			if (rs.getNumRecords() > 0) best = Integer.parseInt(new String(rs.getRecord(1)));
			if (rs.getNumRecords() == 0 || time < best) {
				screen.setRepaintFlag(4);
				screen.repaint();
				screen.serviceRepaints();
				byte[] data = Integer.toString(time).getBytes();
				if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
				else rs.setRecord(1, data, 0, data.length);
				best = time;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("QuadaDexMIDlet::keepBestTime failed\n" + e);
		}
		return best;
	}

	// converts tenths of a second to seconds with tenths, 123 to "12.3"
	private String timeToString(int time) {
		return time / 10 + "." + time % 10;
	}
}
