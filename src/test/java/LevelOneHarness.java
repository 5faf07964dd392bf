import org.junit.Before;

/** Each test starts a new game on level 1 from the main menu. */
abstract class LevelOneHarness extends GameHarness {

	@Before
	public void startLevelOne() {
		waitFor("the map change over", () -> Game.lastMenuIndex == -1 && Game.menuSelection == -1);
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
		Game.difficulty = level - 1;
		Game.isPaused = true;
		waitFor("level " + level, () -> Game.difficulty == level && Game.screenTicks < 20);
		waitFor("play on level " + level, () -> Game.screen == 1 && Game.screenTicks == 20);
	}
}
