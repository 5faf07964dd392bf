import org.junit.Before;

/** Each test starts a new game on level 1 from the main menu. */
abstract class LevelOneHarness extends GameHarness {

	@Before
	public void startLevelOne() {
		waitFor("the map change over", () -> Game.lastMenuIndex == -1 && Game.menuSelection == -1);
		closeMessages();
		if (Game.spawnCount == 1) {
			leavePlay();
		}
		newGame();
	}
}
