import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once per test JVM the way a phone does, in MicroEmulator's headless mode, and
 * drives it through the canvas's key handlers. Surefire forks a JVM for each test class.
 */
class GameHarness {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48, KEY_9 = 57, STAR = 42;
	static int up, down, left, right, fire;

	static Game game;
	static GameCanvas canvas;

	@BeforeClass
	public static synchronized void start() {
		if (game != null) {
			return;
		}
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--propertiesjad", "Game.jad", "Game"});
		game = (Game) MIDletBridge.getCurrentMIDlet();
		canvas = game.canvas;
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
		fire = canvas.getKeyCode(Canvas.FIRE);
		menuInput();
	}

	/** Waits until the main menu takes keys: its frame count passes 24. */
	static void menuInput() {
		waitFor("menu input", () -> Game.screen == 0 && Game.screenTicks > 24);
	}

	/**
	 * Polls until the condition holds, then lets the game end the frame that brought it about, as
	 * the loop may still be setting what goes with it (the text after the screen, say).
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		poll(what, condition);
		int at = canvas.frame;
		poll("the frame over", () -> canvas.frame > at || MIDletBridge.getCurrentMIDlet() != game);
	}

	/** Polls until the condition holds, at most 15 seconds of game time. */
	private static void poll(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " on screen " + Game.screen + ", frame "
					+ Game.screenTicks, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game loop has run n more frames. */
	static void frames(int n) {
		int start = canvas.frame;
		poll(n + " frames", () -> canvas.frame >= start + n);
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/**
	 * Presses the key until the condition holds: the loop takes one key a frame and empties the
	 * queue, and the dialogs read flags that it clears every frame, so a press can be lost. A
	 * press is over once three frames have run after it, and the key is pressed again.
	 */
	static void pressUntil(int key, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " on screen " + Game.screen,
					System.currentTimeMillis() < end);
			press(key);
			int pressedAt = canvas.frame;
			while (!condition.getAsBoolean() && canvas.frame < pressedAt + 3
					&& System.currentTimeMillis() < end) {
				sleep(10);
			}
		}
		waitFor(what, condition);
	}

	/** A menu key, pressed once the menu takes input again until the condition holds. */
	static void menuKey(int key, String what, BooleanSupplier condition) {
		menuInput();
		pressUntil(key, what, condition);
	}

	/** Moves the menu cursor one step with the key. */
	static void moveCursor(int key) {
		int was = Game.cursorIndex;
		menuKey(key, "the cursor moved", () -> Game.cursorIndex != was);
	}

	/** Moves the menu cursor with the key until it stands on the item. */
	static void cursorTo(int item, int key) {
		while (Game.cursorIndex != item) {
			moveCursor(key);
		}
	}

	/** From the main menu, starts a new game on level 1. */
	static void newGame() {
		cursorTo(0, up);
		menuKey(fire, "a new game", () -> Game.screen != 0);
		waitFor("level 1", () -> Game.screen == 1 && Game.screenTicks == 20);
	}

	/** From play, back to the main menu. */
	static void leavePlay() {
		pressUntil(LEFT_SOFT, "back in the menu", () -> Game.screen == 0);
	}

	/** Puts the player on a map cell of the current level, as standing there in a corridor. */
	static void placePlayer(int row, int col) {
		Game.player.posX = col * 16;
		Game.player.posY = row * 12 + 3;
		frames(3);
	}

	/** Holds the key until the condition holds, closing story and message boxes on the way. */
	static void walk(int key, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		canvas.keyPressed(key);
		while (!condition.getAsBoolean()) {
			assertTrue("timed out walking to " + what, System.currentTimeMillis() < end);
			if (Game.screen == 8 || Game.screen == 88) {
				canvas.keyReleased(key);
				closeMessages();
				canvas.keyPressed(key);
			}
			sleep(10);
		}
		canvas.keyReleased(key);
	}

	/** Opens the item panel and uses the only item held. */
	static void useItem() {
		Game.itemColumn = 0;
		Game.itemRow = 0;
		pressUntil(KEY_9, "the item panel", () -> Game.screen == 9);
		pressUntil(fire, "the item used", () -> Game.screen != 9);
	}

	/** Closes story and message boxes until play goes on. */
	static void closeMessages() {
		pressUntil(fire, "the messages closed", () -> Game.screen != 8 && Game.screen != 88);
	}

	/** The first line of the text on screen, as the loop may be wrapping it right now. */
	static String firstLine() {
		try {
			return (String) Game.textLines.elementAt(0);
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	static Sprite findActor(int kind) {
		for (int i = 0; i < Game.actorList.size(); i++) {
			Sprite s = (Sprite) Game.actorList.elementAt(i);
			if (s.kind == kind) {
				return s;
			}
		}
		return null;
	}
}
