/*
 * Tests static helpers of Game directly: resource pack lookup, map loading with its region lists,
 * text wrapping, ordered insertion into and search of actor and cell vectors, and the starting
 * health a Sprite gets by kind and level. Lookups give null or -1 when nothing matches, and
 * findActorIndex with true gives the index where an absent actor would go.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The rules the jobs rest on: the packs, the maps and their regions, text wrapping, the sorted
 * actor and cell lists, and the health each kind of actor starts with. The game waits in its
 * menu meanwhile, which touches none of them.
 */
public class RulesTest extends GameHarness {

	@Test
	public void packLookupFindsEntriesByName() {
		byte[] png = Game.extractResource("pic_1", "/i");
		// Entries come back as raw bytes; a PNG entry begins with the standard 0x89 'P' signature.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		byte[] last = Game.extractResource("b22", "/89");
		// In a PNG the closing chunk's name sits 8 bytes from the end, ahead of its 4-byte
		// checksum.
		assertEquals("the last entry ends at the closing record", "IEND", new String(last, last.length - 8, 4));
		assertNull(Game.extractResource("pic_99", "/i"));
		// extractEntry reads from the bytes already held in resourceBytes.
		byte[] map = Game.extractEntry("map3", Game.resourceBytes);
		assertEquals(72, map[0]);
		assertEquals(36, map[1]);
	}

	@Test
	public void loadMapReadsTilesAndRegionLists() {
		// mapRows 40 times 16 pixels gives the width 640, and mapCols 24 times 12 gives the height
		// 288.
		Game.loadMap("map1", "/m");
		assertEquals(40, Game.mapRows);
		assertEquals(24, Game.mapCols);
		assertEquals(640, Game.mapPixelWidth);
		assertEquals(288, Game.mapPixelHeight);
		assertEquals(65, Game.mapData[2][7]);
		assertEquals(-65, Game.mapData[2][8]);
		assertEquals(1, Game.regionLists[0].size());
		// findRegion finds a region by its key cell; the statue region's first listed cell is the
		// passage at row 2, column 33.
		Region statue = Game.findRegion(Game.regionLists[2], new GridPos(30, 0));
		GridPos cell = (GridPos) statue.cells.elementAt(0);
		assertEquals(2, cell.row);
		assertEquals(33, cell.col);
		assertEquals(4, Game.findRegion(Game.regionLists[1], new GridPos(30, 9)).cells.size());
		// The same numbers in swapped order match nothing.
		assertNull(Game.findRegion(Game.regionLists[1], new GridPos(9, 30)));

		Game.loadMap("map2", "/m");
		assertEquals("lists are emptied for the next map", 0, Game.regionLists[0].size());
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndWidth() {
		// Each newline starts a new line, and an empty string still yields one empty line.
		Game.wrapText("ab\ncd", 100, 24);
		assertEquals(2, Game.textLines.size());
		assertEquals("cd", Game.textLines.elementAt(1));

		Game.wrapText("", 100, 24);
		assertEquals(1, Game.textLines.size());
		assertEquals("", Game.textLines.elementAt(0));

		String text = "一二三四五六七八九十一二三四五六七八九十";
		// With a width of five characters plus 10 pixels, the 20 characters wrap into lines of
		// six.
		int width = Game.font.stringWidth("一二三四五") + 10;
		Game.wrapText(text + "\nx", width, 24);
		assertEquals("一二三四五六", Game.textLines.elementAt(0));
		assertEquals("七八九十一二", Game.textLines.elementAt(1));
		assertEquals("the newline after a full line adds no empty line", "x",
				Game.textLines.elementAt(Game.textLines.size() - 1));
	}

	private static Sprite at(int row, int col, int x, int y) {
		Sprite s = new Sprite();
		s.row = row;
		s.col = col;
		s.posX = x;
		s.posY = y;
		return s;
	}

	@Test
	public void actorsStayOrderedByCell() {
		Vector list = new Vector();
		// Insertion orders by row, then column: b at row 1 first, then c at row 2, column 1, then
		// a at row 2, column 5.
		Sprite a = at(2, 5, 80, 24), b = at(1, 30, 480, 12), c = at(2, 1, 16, 24);
		Game.insertActor(list, a);
		Game.insertActor(list, b);
		Game.insertActor(list, c);
		assertSame(b, list.elementAt(0));
		assertSame(c, list.elementAt(1));
		// A present cell gives its index; an absent one gives -1, or with true the index where it
		// would go, 3 for row 3 after all three.
		assertEquals(2, Game.findActorIndex(list, at(2, 5, 0, 0), false));
		assertEquals(-1, Game.findActorIndex(list, at(3, 0, 0, 0), false));
		assertEquals(3, Game.findActorIndex(list, at(3, 0, 0, 0), true));

		Vector moved = new Vector();
		Sprite d = at(0, 3, 60, 0), e = at(0, 3, 50, 0);
		moved.addElement(a);
		moved.addElement(d);
		moved.addElement(e);
		// sortActors also orders by cell, and within one cell by position: e at x 50 before d at x
		// 60, both at row 0 ahead of a.
		Game.sortActors(moved);
		assertSame("same cell: by position", e, moved.elementAt(0));
		assertSame(d, moved.elementAt(1));
		assertSame(a, moved.elementAt(2));
	}

	@Test
	public void cellsStayOrderedByRowThenColumn() {
		Vector cells = new Vector();
		Game.insertCell(cells, new GridPos(30, 2));
		Game.insertCell(cells, new GridPos(4, 1));
		Game.insertCell(cells, new GridPos(7, 2));
		// The cells come out with row fields 4, 7 and 30 in that order, and the swapped pair (2,
		// 30) is not found.
		assertEquals(4, ((GridPos) cells.elementAt(0)).row);
		assertEquals(7, ((GridPos) cells.elementAt(1)).row);
		assertEquals(2, Game.findCellIndex(cells, new GridPos(30, 2), false));
		assertEquals(-1, Game.findCellIndex(cells, new GridPos(2, 30), false));
	}

	@Test
	public void cooldownFollowsKindAndLevel() {
		int level = Game.level;
		// Each row holds a level and then the starting health of kinds 0 to 8; kind 6, for one,
		// starts with 300 on level 3 and 0 on levels 1 and 5.
		int[][] expected = {
				// level, then kinds 0 to 8
				{1, 20, 20, 60, 20, 40, 40, 0, 600, 20},
				{3, 20, 20, 60, 20, 60, 40, 300, 600, 20},
				{5, 20, 40, 80, 20, 60, 80, 0, 600, 20},
		};
		for (int[] row : expected) {
			Game.level = row[0];
			for (int kind = 0; kind < 9; kind++) {
				assertEquals("kind " + kind + " on level " + row[0], row[kind + 1],
						new Sprite(0, 0, 0, 0, kind, true).health);
			}
		}
		// Restores the level, because the running game shares this static field.
		Game.level = level;
	}
}
