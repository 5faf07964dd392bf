/*
 * Drives the item panel and each usable item on level 1, and each test starts from a new game
 * through LevelOneHarness. Tests set inventory counts, story flags or the player's cell directly,
 * then press keys through the harness and check the tiles, actors and messages that follow. The
 * dropped helper asks whether a used cell was recorded in Game.changedCells, the list a save
 * carries so that a load can replay the change.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 10: the item panel and each item's use on level 1. */
public class ItemsTest extends LevelOneHarness {

	/**
	 * dropped takes the map column, then the row, the order these tests pass to GridPos, so
	 * dropped(7, 2) checks the cell at mapData[2][7]; findCellIndex with false gives -1 when the
	 * cell is absent.
	 */
	private static boolean dropped(int col, int row) {
		return Game.findCellIndex(Game.changedCells, new GridPos(col, row), false) != -1;
	}

	@Test
	public void batToothOpensTheKeyhole() {
		// Flag 0 is the one set once the first story line has shown; setting it and flag 1 first
		// keeps story boxes from stopping the walk to the keyhole.
		Game.keysPressed[0] = true;
		Game.keysPressed[1] = true;
		stepDown();
		// At 16 pixels a cell, posX 112 is column 7, the keyhole column.
		walk(right, "the keyhole", () -> Game.player.posX >= 112);
		closeMessages();
		assertEquals(1, Game.inventory[1]);
		useItem();
		assertEquals(0, Game.inventory[1]);
		// The tooth clears both keyhole tiles, the 65 and -65 pair that loadMap reads at [2][7]
		// and [2][8].
		assertEquals(0, Game.mapData[2][7]);
		assertEquals(0, Game.mapData[2][8]);
		assertNotNull("the door's box", findActor(64));
		assertTrue(dropped(7, 2));
		// With those tiles cleared, the player can walk down through them to row 4.
		walk(down, "room A", () -> Game.player.row == 4);
	}

	@Test
	public void panelMovesOverHeldItemsAndScrollsTheTip() {
		// Two held items in slots 2 and 6 give the cursor somewhere to move; nothing is used, so
		// slot 2 still holds one at the end.
		Game.inventory[2] = 1;
		Game.inventory[6] = 1;
		Game.itemColumn = 0;
		Game.itemRow = 0;
		pressUntil(KEY_9, "the item panel", () -> Game.screen == 9);
		// tipScroll counts up while the panel is open; after the move it must be no larger than
		// the frames run since before the move, so the tip restarted for the new slot instead of
		// carrying on.
		int tick = Game.tipScroll;
		waitFor("the tip scrolling", () -> Game.tipScroll > tick + 3);
		int before = canvas.frame;
		pressUntil(right, "the second slot", () -> Game.itemColumn == 1);
		assertTrue("its tip from the start", Game.tipScroll <= canvas.frame - before);
		pressUntil(left, "the first slot", () -> Game.itemColumn == 0);
		// LEFT from column 0 wraps round to column 3.
		pressUntil(left, "wrapped to the last column", () -> Game.itemColumn == 3);
		pressUntil(down, "the second row", () -> Game.itemRow == 1);
		pressUntil(RIGHT_SOFT, "play", () -> Game.screen == 1);
		assertEquals(1, Game.inventory[2]);
	}

	@Test
	public void bloodPackHealsUpToFull() {
		// From 50, the blood pack raises health to 100.
		Game.player.health = 50;
		Game.inventory[2] = 1;
		useItem();
		assertEquals(100, Game.player.health);
		assertEquals(0, Game.inventory[2]);
	}

	@Test
	public void holyWaterActsAtOnceThenWearsOff() {
		Game.inventory[5] = 1;
		useItem();
		waitFor("the message", () -> firstLine().equals("使用圣水，力气加倍！"));
		assertTrue(Game.holyWaterOn);
		assertEquals(0, Game.inventory[5]);
		closeMessages();
		// Cutting the remaining ticks to 3 makes the effect end within a few frames.
		Game.holyWaterTicks = 3;
		waitFor("worn off", () -> firstLine().equals("圣水失效了！"));
		assertEquals(false, Game.holyWaterOn);
	}

	@Test
	public void itemWithNoTargetStaysHeld() {
		// Item 7 has no target at the start cell, so the game refuses it and the count stays 1.
		Game.inventory[7] = 1;
		useItem();
		waitFor("the message", () -> firstLine().equals("该地方不能使用该物品!"));
		assertEquals(1, Game.inventory[7]);
	}

	@Test
	public void shroudOnTheRingLowersARopeToTheFloor() {
		// Next to the ring at row 11, column 28, the shroud turns [12][28] into tile 5; the rope
		// then grows down while ropeCol is set, leaving tile 6 in rows 13 to 19 and the end tile 7
		// at row 20.
		placePlayer(11, 28);
		Game.inventory[4] = 1;
		useItem();
		assertEquals(5, Game.mapData[12][28]);
		waitFor("the rope down", () -> Game.ropeCol == -1);
		for (int row = 13; row < 20; row++) {
			assertEquals(6, Game.mapData[row][28]);
		}
		assertEquals(7, Game.mapData[20][28]);
		assertTrue(dropped(28, 12));
		walk(down, "the bottom", () -> Game.player.row == 19);
	}

	@Test
	public void ropeDownToTheBottomRowStopsThere() {
		placePlayer(11, 28);
		// Copies the row 13 cell of column 28 into every lower row, so the shaft runs to the map's
		// bottom and the rope stops at the last row, which holds tile 6 and not the end tile.
		for (int row = 20; row < Game.mapData.length; row++) {
			Game.mapData[row][28] = Game.mapData[13][28];
		}
		Game.inventory[4] = 1;
		useItem();
		waitFor("the rope down", () -> Game.ropeCol == -1);
		assertEquals(6, Game.mapData[Game.mapData.length - 1][28]);
	}

	/** Uses the item facing up from the cell, and waits for the map change it starts. */
	private static void useFacingUp(int row, int col, int item) {
		// UP sets stateIndex 3, and the item then acts on the cell above the player.
		placePlayer(row, col);
		pressUntil(up, "facing up", () -> Game.player.stateIndex == 3);
		Game.inventory[item] = 1;
		useItem();
		// mapChangeTicks goes back to -1 once the timed map change has finished.
		waitFor("the sequence over", () -> Game.mapChangeTicks == -1);
	}

	@Test
	public void shroudOnTheStatueOpensItsPassage() {
		// From row 1, column 30, the shroud changes the statue at [0][30] and opens the passage at
		// [2][33] and [2][34], the cell loadMap lists in the statue's region.
		useFacingUp(1, 30, 4);
		assertEquals(72, Game.mapData[0][30]);
		assertEquals(8, Game.mapData[2][33]);
		assertEquals(-8, Game.mapData[2][34]);
		assertTrue(dropped(30, 0));
	}

	@Test
	public void beetleShellStopsTheSpikes() {
		// The shell on the target above row 10, column 30 turns spike columns 23 and 24 in rows 10
		// and 11 into tile 74.
		useFacingUp(10, 30, 6);
		assertEquals(76, Game.mapData[9][30]);
		for (int row = 10; row < 12; row++) {
			assertEquals(74, Game.mapData[row][23]);
			assertEquals(74, Game.mapData[row][24]);
		}
	}

	@Test
	public void legBoneOnTheSkullSlidesItsDoorOpen() {
		// The leg bone acts from row 1, column 19 with no turn to face up first.
		placePlayer(1, 19);
		Game.inventory[7] = 1;
		useItem();
		waitFor("the sequence over", () -> Game.mapChangeTicks == -1);
		assertEquals(73, Game.mapData[0][19]);
		assertEquals(0, Game.mapData[2][22]);
		assertEquals(0, Game.mapData[2][23]);
		// The two door halves move outward over several frames and come to rest as tile 23 at
		// columns 21 and 24.
		waitFor("the halves landed", () -> Game.mapData[2][21] == 23 && Game.mapData[2][24] == 23);
		// The recorded cell is the skull at [0][19], passed column first.
		assertNotEquals(-1, Game.findCellIndex(Game.changedCells, new GridPos(19, 0), false));
	}
}
