package QuadaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameBoardTest {

	private GameBoard board = new GameBoard();

	// loads a map in LoadMap's format: cells {x, y, code} on an empty board, animals {x, y, dir},
	// switches as lists of {x, y}; animals not given are removed as GameScreen.initGame does
	private void load(int[][] cells, int[][] animals, int[][][] switches) {
		byte[] map = new byte[256];
		int p = 0;
		map[p++] = (byte) switches.length;
		for (int[][] links : switches) {
			map[p++] = (byte) links.length;
			for (int[] l : links) map[p++] = (byte) (l[1] * 11 + l[0]);
		}
		for (int i = 0; i < 4; i++) {
			if (i < animals.length) {
				map[p++] = (byte) (animals[i][1] * 11 + animals[i][0]);
				map[p++] = (byte) animals[i][2];
			} else p += 2;
		}
		for (int[] c : cells) map[p + c[1] * 11 + c[0]] = (byte) c[2];
		board.initBoard(map, true);
		for (int i = animals.length; i < 4; i++) board.GetAnimals()[i].bDestroyed = true;
	}

	// runs the game loop's moves until a result or the frame limit
	private int play(int frames) {
		int s = 0;
		for (int f = 0; f < frames && s == 0; f++) {
			s = board.ManageMoves();
			board.SetNbSwitchDisplay((short) 0);
		}
		return s;
	}

	private int cell(int x, int y) {
		return board.GetMapdata()[y * 11 + x];
	}

	@Test
	public void cellCodesDecodeIntoObjectStateAndInfo() {
		load(new int[][] { { 0, 0, 1 }, { 1, 0, 5 }, { 2, 0, 42 }, { 3, 0, 55 }, { 4, 0, 56 },
				{ 5, 0, 61 }, { 6, 0, 66 }, { 7, 0, 105 } }, new int[0][], new int[0][][]);
		assertEquals(0, cell(0, 1));
		assertEquals(1, cell(0, 0));
		assertEquals(8, cell(1, 0));
		assertEquals(2 + (3 << 8) + (2 << 16), cell(2, 0));
		assertEquals(4, cell(3, 0));
		assertEquals(4 + (1 << 8), cell(4, 0));
		assertEquals(5 + (1 << 8), cell(5, 0));
		assertEquals(7 + (1 << 8), cell(6, 0));
		assertEquals(6 + (1 << 8) + (2 << 16), cell(7, 0));
	}

	@Test
	public void wallsAndEdgeTurnAnimalsAndArrowsTurnThemOnlyTowardAnOpenCell() {
		// animal 0 runs right over an up arrow facing a wall, then a down arrow facing an open cell;
		// animal 1 walks left off the board and animal 2 walks right into a wall
		load(new int[][] { { 2, 5, 10 + 10 }, { 2, 4, 1 }, { 5, 5, 10 + 30 + 1 }, { 9, 1, 1 } },
				new int[][] { { 0, 5, 2 }, { 0, 10, 0 }, { 8, 1, 2 } }, new int[0][][]);
		Animal[] animals = board.GetAnimals();
		assertEquals(0, play(16));
		assertTrue(animals[0].vx == 0 && animals[0].vy > 0);
		assertEquals(5 * 21 * 16, animals[0].x);
		assertTrue(animals[1].vx == 0 && animals[1].vy < 0);
		assertTrue(animals[2].vx == 0 && animals[2].vy > 0);
	}

	@Test
	public void penDragSetsArrowToNextAllowedDirection() {
		load(new int[][] { { 5, 5, 10 }, { 5, 4, 1 } }, new int[0][], new int[0][][]);
		int x = 10 + 5 * 21 + 5, y = 5 + 5 * 21 + 5;
		board.SetPenStart(x, y);
		board.SetPenEnd(x + 4, y + 9);
		board.TurnArrowByPen();
		assertEquals(3, cell(5, 5) >> 8);
		// up is walled, so the arrow goes on to right
		board.SetPenEnd(x - 2, y - 9);
		board.TurnArrowByPen();
		assertEquals(2, cell(5, 5) >> 8);
		assertEquals(5 * 11 + 5, board.GetLastArrow());
	}

	@Test
	public void closedDoorBlocksSwitchTogglesLinksAndJumperCarriesThroughOneBlockedCell() {
		// animal 0 crosses switch 0 linked to a door and a trap; animal 1 meets a closed door;
		// animal 2 jumps over a wall
		load(new int[][] { { 2, 1, 100 }, { 9, 9, 55 }, { 9, 10, 65 }, { 4, 4, 55 },
				{ 2, 7, 2 }, { 3, 7, 1 } },
				new int[][] { { 0, 1, 2 }, { 0, 4, 2 }, { 0, 7, 2 } },
				new int[][][] { { { 9, 9 }, { 9, 10 } } });
		Animal[] animals = board.GetAnimals();
		assertEquals(0, play(14));
		assertEquals(6 + (1 << 8), cell(2, 1));
		assertEquals(4 + (1 << 8), cell(9, 9));
		assertEquals(7 + (1 << 8), cell(9, 10));
		assertTrue(animals[1].vx == 0 && animals[1].x < 4 * 21 * 16);
		assertTrue(animals[2].vx > 0 && animals[2].x > 3 * 21 * 16);
	}

	@Test
	public void ownTargetWinsWhileMeetingOrActiveTrapLoses() {
		load(new int[][] { { 3, 5, 60 } }, new int[][] { { 0, 5, 2 } }, new int[0][][]);
		assertEquals(3, play(20));
		assertTrue(board.GetAnimals()[0].bDestroyed);

		load(new int[0][], new int[][] { { 0, 5, 2 }, { 8, 5, 0 } }, new int[0][][]);
		assertEquals(4, play(20));

		// the inactive trap is crossed, the active one loses
		load(new int[][] { { 2, 5, 65 }, { 5, 5, 66 } }, new int[][] { { 0, 5, 2 } }, new int[0][][]);
		assertEquals(4, play(20));
		assertEquals(5, board.GetAnimals()[0].gridx);
	}
}
