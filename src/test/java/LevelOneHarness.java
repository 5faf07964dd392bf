import org.junit.Before;

/** Each test starts a new game on level 1 from the main menu. */
abstract class LevelOneHarness extends GameHarness {

	@Before
	public void startLevelOne() {
		waitFor("the map change over", () -> Game.mapChangeTicks == -1 && Game.ropeCol == -1);
		closeMessages();
		if (Game.screen == 1) {
			leavePlay();
		}
		newGame();
	}

	/** DOWN on the start cell: one step down. */
	static void stepDown() {
		pressUntil(down, "a step down", () -> Game.player.posY == 15);
	}

	/** Goes on from the level before, as walking into its exit does. */
	static void goToLevel(int level) {
		Game.level = level - 1;
		Game.nextLevelPending = true;
		waitFor("level " + level, () -> Game.level == level && Game.screenTicks < 20);
		waitFor("play on level " + level, () -> Game.screen == 1 && Game.screenTicks == 20);
	}
}
