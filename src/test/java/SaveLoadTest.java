/*
 * Tests saving a run from play into one of three slots and loading it back through the menu. It
 * checks the record's layout, map changes replayed from changedCells, and a level 2 boss present
 * after a load even with its cell in spawnedCells. saveToSlot opens the save slots with KEY_0,
 * loadFromSlot goes through the menu's load item, and both choose the slot by pressing DOWN until
 * slotCursor matches.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 13 and 14: saving to the record store and loading back with the map changes. */
public class SaveLoadTest extends LevelOneHarness {

	/** DOWN on the save or load slots until the slot (0 to 2) is chosen. */
	private static void chooseSlot(int slot) {
		while (Game.slotCursor != slot) {
			int was = Game.slotCursor;
			// Each pass presses DOWN until slotCursor changes, then checks the slot again.
			pressUntil(down, "the next slot", () -> Game.slotCursor != was);
		}
	}

	/** `0` in play, then the slot (0 to 2) chosen with DOWN and saved with FIRE. */
	private static void saveToSlot(int slot) {
		pressUntil(KEY_0, "the save slots", () -> Game.screen == 11);
		chooseSlot(slot);
		pressUntil(fire, "saved", () -> Game.screen == 1);
	}

	/** From play: the menu's load game, the slot chosen with DOWN and loaded with FIRE. */
	private static void loadFromSlot(int slot) {
		leavePlay();
		cursorTo(1, down);
		menuKey(fire, "the load slots", () -> Game.screen == 2);
		chooseSlot(slot);
		pressUntil(fire, "loaded", () -> Game.screen == 1);
		// screenTicks 20 marks play begun after the loaded level's loading screen.
		waitFor("play", () -> Game.screenTicks == 20);
	}

	private static void openKeyhole() {
		placePlayer(1, 7);
		Game.inventory[1] = 1;
		useItem();
		// The tooth clears the keyhole tile at [2][7], a change the save has to keep.
		assertEquals(0, Game.mapData[2][7]);
	}

	@Test
	public void saveWritesTheRunToItsSlot() throws Exception {
		placePlayer(1, 9);
		saveToSlot(1);

		RecordStore store = RecordStore.openRecordStore("rssave3", false);
		assertEquals(3, store.getNumRecords());
		byte[] record = null;
		// The loop keeps the last record that has data, as getRecord gives null for a record
		// without bytes.
		for (int id = 1; id <= 3; id++) {
			byte[] r = store.getRecord(id);
			if (r != null) {
				record = r;
			}
		}
		store.closeRecordStore();
		assertNotNull(record);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(1, in.readByte());
		// posX 144 is column 9 at 16 pixels, and posY 15 is row 1 as placePlayer sets it (1 * 12 +
		// 3).
		assertEquals(144, in.readShort());
		assertEquals(15, in.readShort());
		assertEquals(2, in.readByte());
	}

	@Test
	public void loadRestoresTheRunAndItsMapChanges() {
		openKeyhole();
		placePlayer(1, 12);
		// Three of item 6, flag 3 and the opened keyhole all go into slot 2 with the position.
		Game.inventory[6] = 3;
		Game.keysPressed[3] = true;
		saveToSlot(2);

		leavePlay();
		newGame();
		// A new game brings back the keyhole tile 65, so the 0 seen after loading comes from the
		// load.
		assertEquals(65, Game.mapData[2][7]);
		loadFromSlot(2);
		assertEquals(1, Game.level);
		assertEquals(192, Game.player.posX);
		assertEquals(15, Game.player.posY);
		assertEquals(3, Game.inventory[6]);
		assertTrue(Game.keysPressed[3]);
		assertEquals(0, Game.mapData[2][7]);
		assertEquals(0, Game.mapData[2][8]);
	}

	@Test
	public void emptySlotStartsLevelOne() {
		// No test here saves to slot 0, and loading it starts level 1 at its start position, not
		// where the player stood.
		placePlayer(1, 12);
		loadFromSlot(0);
		assertEquals(1, Game.level);
		assertEquals(16, Game.player.posX);
		assertEquals(12, Game.player.posY);
	}

	@Test
	public void loadReplaysEveryItemChange() throws IOException {
		// Each pair is column first: the ring, the statue, the skull and the beetle target cells
		// the item tests use.
		int[][] used = {{28, 12}, {30, 0}, {19, 0}, {30, 9}};
		for (int[] cell : used) {
			Game.insertCell(Game.changedCells, new GridPos(cell[0], cell[1]));
		}
		saveToSlot(1);
		loadFromSlot(1);
		// The load applies each item's whole change at once, including the rope and door halves
		// that take frames to appear in play.
		assertEquals("ring", 5, Game.mapData[12][28]);
		assertEquals("rope", 6, Game.mapData[19][28]);
		assertEquals("rope end", 7, Game.mapData[20][28]);
		assertEquals("statue", 0x4F, Game.mapData[0][30]);
		assertEquals("statue's passage", 8, Game.mapData[2][33]);
		assertEquals("skull", 0x49, Game.mapData[0][19]);
		assertEquals("skull's door", 0, Game.mapData[2][22]);
		assertEquals("door half", 23, Game.mapData[2][21]);
		assertEquals("door half", 23, Game.mapData[2][24]);
		assertEquals("beetle target", 0x4C, Game.mapData[9][30]);
		assertEquals("spikes stopped", 74, Game.mapData[11][24]);
	}

	@Test
	public void loadBringsBackABossKilledBeforeTheSave() {
		goToLevel(2);
		// The cell goes into spawnedCells before the save; after the load the level 2 boss stands
		// at that cell and the cell's tile reads 0.
		Game.insertCell(Game.spawnedCells, new GridPos(17, 31));
		saveToSlot(1);
		loadFromSlot(1);
		assertEquals(2, Game.level);
		Sprite boss = findActor(6);
		assertNotNull(boss);
		assertEquals(31, boss.row);
		assertEquals(17, boss.col);
		assertEquals(0, Game.mapData[31][17]);
	}
}
