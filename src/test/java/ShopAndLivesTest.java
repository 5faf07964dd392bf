/*
 * Covers losing lives, the revive dialog at game over, and the shop dialog opened with STAR, whose
 * purchase goes unpaid here and grants nothing. dieOnSpikes puts the player on row 10, column 23
 * with 60 health and leaves the spikes to finish it.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 7 and 15: lives, game over with the revive dialog, and the SMS shop. */
public class ShopAndLivesTest extends LevelOneHarness {

	/** Stands the player on the spikes until they kill it. */
	private static void dieOnSpikes() {
		Game.player.health = 60;
		placePlayer(10, 23);
	}

	@Test
	public void shopPurchaseFailsUnpaidAndGrantsNothing() {
		int[] inventory = Game.inventory.clone();
		int lives = Game.lives;
		pressUntil(STAR, "the shop", () -> Game.dialogShown);
		assertEquals(0, Game.dialogKind);
		// Each LEFT_SOFT moves dialogStep on: 0, then 1 for the price, then 3 for the answer.
		assertEquals(0, Game.dialogStep);
		pressUntil(down, "the second item", () -> Game.shopCursor == 1);
		pressUntil(LEFT_SOFT, "the price", () -> Game.dialogStep == 1);
		pressUntil(LEFT_SOFT, "the answer", () -> Game.dialogStep == 3);
		assertArrayEquals(inventory, Game.inventory);
		assertEquals(lives, Game.lives);
		pressUntil(RIGHT_SOFT, "play", () -> !Game.dialogShown);
		assertEquals(1, Game.screen);
	}

	@Test
	public void deathsSpendLivesThenTheReviveDialogEndsTheGame() {
		Game.lives = 1;
		dieOnSpikes();
		waitFor("a life spent", () -> Game.lives == 0);
		// A death with a life left spends that life and returns play with health at 100.
		assertEquals(100, Game.player.health);
		assertEquals(1, Game.screen);
		assertFalse(Game.dialogShown);

		dieOnSpikes();
		waitFor("the revive dialog", () -> Game.dialogShown);
		assertEquals(1, Game.dialogKind);
		pressUntil(LEFT_SOFT, "the price", () -> Game.dialogStep == 1);
		pressUntil(LEFT_SOFT, "the answer", () -> Game.dialogStep == 3);
		// With no paid revive, lives falls below 0, and the next LEFT_SOFT leads to screen 44 or
		// straight to the menu.
		assertTrue(Game.lives < 0);
		// the screen lasts 20 frames, then the menu comes with runOver set
		pressUntil(LEFT_SOFT, "mission failed", () -> Game.screen == 44 || Game.runOver);
		menuInput();
		press(RIGHT_SOFT);
		frames(3);
		assertEquals("the failed run cannot be resumed", 0, Game.screen);
	}
}
