/*
 * Checks the values start-up reads from the JAD, cursor movement on the main menu, the sound on
 * and off setting, and paging in help. These tests share one running game, so each one that moves
 * the cursor leaves it back on item 0 for the next test.
 */
import org.junit.Test;

import com.nokia.mid.sound.Sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2, 16 and 17: start, the main menu, the sound setting and help. */
public class MenuTest extends GameHarness {

	@Test
	public void startReadsTheJadAndLoadsToTheMenu() {
		assertEquals("10000", Game.smsPort);
		assertEquals("9SERVICE_ID01", Game.smsContent);
		assertEquals("2", Game.smsPrice);
		// the loading bar advanced once per image loaded before the menu came up
		assertTrue(Game.loadProgress > 50);
		assertEquals(0, Game.screen);
	}

	@Test
	public void menuCursorSkipsItemFourAndWraps() {
		// soundSetting 0 is sound on; stopping the player first means a playing state seen after
		// the move comes from that move's cue.
		Game.soundSetting = 0;
		Game.soundPlayer.stop();
		moveCursor(down);
		assertEquals(1, Game.cursorIndex);
		assertEquals("a cue plays with sound on", Sound.SOUND_PLAYING, Game.soundPlayer.getState());
		// Three more DOWNs go 2, 3, then 5, skipping item 4; DOWN from 5 wraps to 0, and UP goes
		// back to 5 and then to 3.
		moveCursor(down);
		moveCursor(down);
		moveCursor(down);
		assertEquals(5, Game.cursorIndex);
		moveCursor(down);
		assertEquals(0, Game.cursorIndex);
		moveCursor(up);
		assertEquals(5, Game.cursorIndex);
		moveCursor(up);
		assertEquals(3, Game.cursorIndex);
		cursorTo(0, up);
	}

	/** Menu item 2, then UP for on (0) or DOWN for off (1), confirmed with FIRE. */
	private static void setSound(int choice) {
		// Goes down from items 0 and 1 and up from the rest, the shorter way to item 2.
		cursorTo(2, Game.cursorIndex < 2 ? down : up);
		menuKey(fire, "the sound setting", () -> Game.screen == 3);
		pressUntil(choice == 0 ? up : down, "the choice", () -> Game.soundCursor == choice);
		pressUntil(fire, "the menu", () -> Game.screen == 0);
		assertEquals(choice, Game.soundSetting);
	}

	@Test
	public void soundSettingTurnsCuesOff() {
		setSound(1);
		Game.soundPlayer.stop();
		moveCursor(up);
		assertNotEquals("no cue with sound off", Sound.SOUND_PLAYING, Game.soundPlayer.getState());
		setSound(0);
		cursorTo(0, up);
	}

	@Test
	public void helpPagesBySevenLinesAndGoesBack() {
		cursorTo(3, down);
		menuKey(fire, "help", () -> Game.screen == 4);
		assertTrue(Game.textLines.size() > 14);
		assertEquals(0, Game.textScroll);
		// Each DOWN scrolls help by seven lines, so more than 14 lines give at least two pages.
		pressUntil(down, "the next page", () -> Game.textScroll == 7);
		pressUntil(up, "the first page", () -> Game.textScroll == 0);
		pressUntil(RIGHT_SOFT, "the menu", () -> Game.screen == 0);
		cursorTo(0, up);
	}
}
