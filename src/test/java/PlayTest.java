/*
 * Exercises play on level 1: the starting state, walls and view scrolling, shooting, enemies,
 * pick-ups, the battery, story tiles, leaving and resuming, and pausing while the canvas is
 * hidden. Each test begins on a fresh level 1. It moves the player with held keys or by setting
 * its position, then waits on state that the loop updates each frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 5, 6, 8, 9, 11, 18 and 19: play on level 1. */
public class PlayTest extends LevelOneHarness {

	@Test
	public void newGameStartsLevelOne() {
		assertEquals(1, Game.level);
		assertEquals(24, Game.mapData.length);
		assertEquals(40, Game.mapData[0].length);
		// Start position 16, 12 is column 1, row 1 at 16 by 12 pixels a cell; placePlayer adds 3
		// to y, so that is how it reaches 15.
		assertEquals(16, Game.player.posX);
		assertEquals(12, Game.player.posY);
		assertEquals(2, Game.lives);
		assertEquals(20, Game.arrows);
		// lightRadius is 0 with a charged battery and 54 with a spent one, as
		// batteryLightsUpThenRunsOut shows.
		assertEquals("a new battery lights level one", 0, Game.lightRadius);
		assertTrue(Game.batteryTime > 0);
		assertTrue(Game.actorList.contains(Game.player));
	}

	@Test
	public void wallsBlockAndTheViewScrolls() {
		// After one step down, holding LEFT for 8 frames leaves posX at 16, since column 0 is
		// wall.
		stepDown();
		canvas.keyPressed(left);
		frames(8);
		canvas.keyReleased(left);
		assertEquals("the wall in column 0 blocks", 16, Game.player.posX);

		Game.keysPressed[4] = true;
		placePlayer(2, 37);
		walk(down, "the lower shaft", () -> Game.player.row >= 16);
		// The view follows the player down until viewY is above 0 and equals targetViewY, and
		// viewX is also above 0 by then.
		waitFor("the view scrolled down", () -> Game.viewY > 0 && Game.viewY == Game.targetViewY);
		assertTrue(Game.viewX > 0);
	}

	@Test
	public void arrowsKillAnEnemyThatDropsItsItem() {
		placePlayer(21, 17);
		// One step right brings the bat into the actor list.
		pressUntil(right, "a step right", () -> Game.player.posX > 17 * 16);
		waitFor("the bat in view", () -> findActor(1) != null);
		Sprite bat = findActor(1);
		int arrows = Game.arrows;
		long end = System.currentTimeMillis() + 15000;
		while (bat.kind == 1 && Game.actorList.contains(bat)) {
			assertTrue("the bat still lives", System.currentTimeMillis() < end);
			closeMessages();
			// Each round puts the player at y 255 (row 21, 21 * 12 + 3) with stateIndex 0 and full
			// health, then fires; the loop ends once the bat's kind changes or it leaves the list.
			Game.player.posY = 255;
			Game.player.health = 100;
			Game.player.stateIndex = 0;
			press(fire);
			frames(3);
		}
		assertTrue(Game.arrows < arrows);
		// The killed bat stays in the list as kind 34, the dropped tooth.
		assertEquals("the bat turned into its bat tooth", 34, bat.kind);
	}

	@Test
	public void enemiesChaseAndHurtThePlayer() {
		// the enemy's moves are random, so reaching the player takes a few seconds
		placePlayer(21, 10);
		waitFor("the enemy in view", () -> findActor(5) != null);
		Sprite enemy = findActor(5);
		int startX = enemy.posX;
		waitFor("the player hurt", () -> Game.player.health < 100);
		// Passes if the enemy's x has left its start value or its y is no longer 240.
		assertTrue(enemy.posX != startX || enemy.posY != 240);
	}

	@Test
	public void pickUpsFillTheInventoryAndArrows() {
		Game.keysPressed[0] = true;
		Game.keysPressed[1] = true;
		stepDown();
		canvas.keyPressed(right);
		waitFor("the first pick-up", () -> firstLine().equals("得到蝙蝠牙一个。"));
		canvas.keyReleased(right);
		// Screen 88 is the message box the pick-up opens, and slot 1 now holds the tooth.
		assertEquals(88, Game.screen);
		assertEquals(1, Game.inventory[1]);

		walk(right, "the arrows", () -> Game.arrows > 20);
		// The first arrow pick-up leaves between 35 and 49 arrows, and the refill further on
		// brings the count to exactly 50.
		assertTrue(Game.arrows >= 35 && Game.arrows < 50);
		walk(right, "the arrow refill", () -> Game.arrows == 50);
		waitFor("the refill message", () -> firstLine().equals("取满了弓箭50支！"));
	}

	@Test
	public void batteryLightsUpThenRunsOut() {
		Game.inventory[0] = 1;
		int before = canvas.frame;
		useItem();
		int left = Game.batteryTime;
		assertEquals(0, Game.lightRadius);
		// batteryTime starts at 300 and drops by at most one a frame, so it lies between 300 minus
		// the frames run and 300.
		assertTrue("full, and running down since", left <= 300 && left >= 300 - (canvas.frame - before));
		assertEquals(0, Game.inventory[0]);
		// Setting 5 spends the battery within a few frames; the message box then opens and
		// lightRadius becomes 54.
		Game.batteryTime = 5;
		waitFor("the battery spent", () -> firstLine().equals("电池用完了！"));
		assertEquals(88, Game.screen);
		assertEquals(54, Game.lightRadius);
	}

	@Test
	public void storyTileShowsItsLineOnce() {
		stepDown();
		canvas.keyPressed(right);
		waitFor("the story", () -> firstLine().startsWith("想不到在胡夫古墓中"));
		canvas.keyReleased(right);
		assertEquals(8, Game.screen);
		// keysPressed[0] records that this story line has been shown, and the second visit checks
		// that it does not show again.
		waitFor("the line marked shown", () -> Game.keysPressed[0]);
		pressUntil(down, "scrolled", () -> Game.textScroll > 0);
		pressUntil(fire, "closed", () -> Game.screen == 1);

		canvas.keyPressed(left);
		frames(12);
		canvas.keyReleased(left);
		assertEquals(16, Game.player.posX);
		canvas.keyPressed(right);
		// After going back to column 1, walking right reaches the story tile at column 3 once
		// more.
		waitFor("the tile again", () -> Game.player.col == 3);
		canvas.keyReleased(right);
		frames(3);
		assertEquals("no story the second time", 1, Game.screen);
	}

	@Test
	public void leavingKeepsTheRunToResume() {
		stepDown();
		leavePlay();
		// RIGHT_SOFT on the menu resumes the run at the same spot, posY 15 from the step down.
		menuKey(RIGHT_SOFT, "play resumed", () -> Game.screen == 1);
		assertEquals(1, Game.level);
		assertEquals(16, Game.player.posX);
		assertEquals(15, Game.player.posY);
	}

	@Test
	public void hiddenCanvasPausesUntilTheRightSoftKey() {
		Display display = Display.getDisplay(game);
		// Showing another Form hides the canvas, which sets interrupted; play stays paused after
		// the canvas comes back, until RIGHT_SOFT.
		display.setCurrent(new Form("call"));
		waitFor("paused", () -> canvas.interrupted);
		display.setCurrent(canvas);
		assertNotNull(display.getCurrent());
		pressUntil(RIGHT_SOFT, "resumed", () -> !canvas.interrupted);
		assertFalse(Game.dialogShown);
		assertEquals(1, Game.screen);
	}
}
