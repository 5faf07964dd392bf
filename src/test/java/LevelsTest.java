/*
 * Covers moving between levels, the bosses of levels 2 and 5, and the ending screen, and each test
 * starts from a new game on level 1. goToLevel jumps straight to a level. killBoss moves the
 * player below a boss and fires until it dies, resetting health and hurt time each round so the
 * player cannot die first.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 12: the exit to the next level, the bosses and the ending. */
public class LevelsTest extends LevelOneHarness {

	/** Steps on the boss's story tile, then shoots the boss from below until it dies. */
	private static void killBoss(int kind, int storyRow, int storyCol) {
		placePlayer(storyRow, storyCol);
		waitFor("the boss's story", () -> Game.screen == 8);
		closeMessages();
		waitFor("the boss in view", () -> findActor(kind) != null);
		Sprite boss = findActor(kind);
		// Health 20 shortens the fight to a few arrows.
		boss.health = 20;
		long end = System.currentTimeMillis() + 15000;
		// The loop ends when the boss leaves the actor list or shows animFrame 5.
		while (Game.actorList.contains(boss) && boss.animFrame != 5) {
			assertTrue("the boss still stands", System.currentTimeMillis() < end);
			closeMessages();
			// posX is rounded down to a multiple of 4, so a boss at x 227 puts the player at 224,
			// 24 pixels below it.
			Game.player.posX = boss.posX / 4 * 4;
			Game.player.posY = boss.posY + 24;
			Game.player.health = 100;
			Game.player.stateIndex = 3;
			Game.hurtTicks = 0;
			press(fire);
			frames(3);
		}
	}

	/** FIRE on the ending screen, once its text has scrolled through. */
	private static void endingToMenu() {
		int lines = Game.textLines.size();
		// With 15 lines, for example, this waits for screenTicks above (15 - 9) * 5 + 20 = 50.
		waitFor("the whole text shown", () -> Game.screenTicks > (lines - 9) * 5 + 20);
		pressUntil(fire, "the menu", () -> Game.screen == 0);
	}

	@Test
	public void walkingLeftIntoTheExitLoadsTheNextLevel() {
		placePlayer(20, 1);
		canvas.keyPressed(left);
		// screenTicks below 20 means the new level's loading screen is still running; play begins
		// at 20.
		waitFor("level 2", () -> Game.level == 2 && Game.screenTicks < 20);
		canvas.keyReleased(left);
		waitFor("play on level 2", () -> Game.screen == 1 && Game.screenTicks == 20);
		assertEquals(40, Game.mapData.length);
		// Level 2 puts the player at 496, 393 on a map of 40 rows.
		assertEquals(496, Game.player.posX);
		assertEquals(393, Game.player.posY);
		assertEquals("lives carry over", 2, Game.lives);
	}

	@Test
	public void bossDeathOpensTheGateToTheExit() {
		goToLevel(2);
		placePlayer(37, 16);
		// While the boss lives, walking left stops at 224 against the gate.
		walk(left, "the gate", () -> Game.player.posX <= 224);
		frames(8);
		assertEquals("the gate blocks", 224, Game.player.posX);

		killBoss(6, 36, 17);
		// Both gate tiles in column 13 clear once the boss dies.
		waitFor("the gate open", () -> Game.mapData[37][13] == 0 && Game.mapData[38][13] == 0);
		assertNull(findActor(6));
	}

	@Test
	public void lastBossShowsTheEndingThenTheMenu() {
		goToLevel(5);
		killBoss(7, 10, 14);
		waitFor("the ending", () -> Game.screen == 100 && firstLine().startsWith("好一只凶险的怪物"));
		endingToMenu();
	}

	@Test
	public void leavingLevelFiveEndsTheGame() {
		goToLevel(5);
		placePlayer(4, 4);
		canvas.keyPressed(left);
		// Leaving level 5 sets level 6 and shows the ending on screen 100.
		waitFor("the ending screen", () -> Game.screen == 100);
		canvas.keyReleased(left);
		assertEquals(6, Game.level);
		waitFor("the ending text", () -> firstLine().startsWith("好一只凶险的怪物"));
		endingToMenu();
	}
}
