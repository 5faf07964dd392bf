/*
 * Runs a tile-based action game on a 176x208 full-screen canvas. A thread started by the
 * constructor advances the screen chosen by Game.screen, with a 30 ms sleep per frame, and
 * repaints; paint picks its draw methods by the same value. Nearly all state lives in static Game
 * fields shared by drawing, input and updates. keyPressed queues one action code or sets flags,
 * and run hands the queue to handleInput and the per-screen handlers. During play each frame runs
 * tick, update, updateSprites and showTileMessage, and drawMap also turns placed map codes into
 * actors. saveGame and loadGame keep three slots in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the constructor can start run on its own thread. That thread both updates
 * state and requests paints through repaint followed by serviceRepaints, which waits until the
 * paint has run.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Map cells are 16 px wide and 12 px high. drawMap turns a column and row into pixels with
	 * these constants, but most other methods use the literals 16 and 12 for the same purpose, so
	 * a size change has to cover both.
	 */
	private static final int CELL_HEIGHT = 12;
	private static final int CELL_WIDTH = 16;
	// The ending, shown when the last boss dies or the player leaves level 5.
	static final String ENDING_TEXT = "好一只凶险的怪物！要真让“731-E”拿到它的尸毒，后果不堪设想……沙杰环顾四周，突然发现墙角下有些异样：一个陌生脚印！难道还有一个人？刚才怪物身体里的，真的是小田吗？一股寒意从沙杰心底悚然生起……预知后事如何，敬请期待续作！";

	/**
	 * Owner passed to the constructor. This class calls only its quit method, when the main menu's
	 * exit entry is confirmed.
	 */
	Game game;
	/**
	 * Holds action codes queued by keyPressed, either raw key codes or game actions. handleInput
	 * takes the first entry and then clears the queue, so at most one queued key acts per pass.
	 * Several handlers also clear it themselves.
	 */
	Vector keyQueue = new Vector();
	int counter;


	/**
	 * Called once with the owner. It sets the splash state, loads that state's images, prepares
	 * the region lists and starts the frame thread.
	 */
	public GameCanvas(Game mainGame) {
		try {
            System.out.println("gameCanavs construct called!");
			game = mainGame;
			// The state must be set before loadStateImages, which picks images and screenLength by
			// screen; -3 loads the splash set.
			Game.screen = -3;
			Game.loadPack("/m");
			loadStateImages();
			// Every Game.regionLists entry must be a Vector before convertMapTiles or
			// computePathDistances reads it.
			initLists();
			// The frame thread starts only after the images and lists above exist. If anything
			// earlier in the constructor throws, the exception is printed and the thread is never
			// started.
			new Thread(this).start();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces each Game.regionLists entry with a new empty Vector. The array itself must already
	 * exist with its final length.
	 */
	void initLists() {
		for (int i = 0; i < Game.regionLists.length; i++)
			Game.regionLists[i] = new Vector();
	}

	// Framed text box above baseY; full width in state 8, otherwise sized to the first line
	public void drawMessageBox(Graphics g, int x, int baseY) {
		// Leaves room for two text lines. With a 12 px font that is 24 px, so the box top y lands
		// 34 px above baseY.
		int textLines = 2;
		int height = Game.font.getHeight() * textLines;
		int y = baseY - height - 10;
		g.setClip(0, 0, getWidth(), getHeight());


		g.setColor(0x925F03);
		final int index = 0;
		int width;
		String line = null;
		if (index < Game.textLines.size()) {
			line = ((String) Game.textLines.elementAt(index));
		} else {
			line = "得到骷髅腿骨一个。";
		}
		// Distance from the box top to the 208 px screen bottom. Only the full-width branch for
		// state 8 uses it, for the fill height and for the number of side pieces.
		int boxHeight = 208 - y;

		if (Game.screen == 8) {
			g.fillRect(1 + x, 1 + y, 176 - 2, boxHeight - 2);
			// frames[2] is a strip of border pieces: a 12x14 vertical edge at (0,0), a 12x14
			// horizontal edge at (0,14), and four 14x14 corners at (12,0), (26,0), (12,14) and
			// (26,14). The full-width box fixes its bottom corners at y 194 instead of deriving
			// them from its height.
			Game.drawImageClipped(g, frames[2], x, y, new Rect(12, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + 176 - 14, y, new Rect(12 + 14, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + 176 - 14, 194, new Rect(12 + 14, 14, 14, 14));
			Game.drawImageClipped(g, frames[2], x, 194, new Rect(12, 14, 14, 14));


			// Thirteen 12 px edge pieces start at x+14. The last one is pulled 8 px left, so with
			// x 0 it spans 150 to 162 and ends where the right corner starts at 176 - 14.
			int loop = 13;
			for (int j = 0; j < loop; j++) {
				if (j != loop - 1) {
					Game.drawImageClipped(g, frames[2], x + j * 12 + 14, y - 5, new Rect(0, 14, 12, 14));
					Game.drawImageClipped(g, frames[2], x + j * 12 + 14, 198, new Rect(0, 14, 12, 14));

				} else {
					Game.drawImageClipped(g, frames[2], x + j * 12 + 6, y - 5, new Rect(0, 14, 12, 14));
					Game.drawImageClipped(g, frames[2], x + j * 12 + 6, 198, new Rect(0, 14, 12, 14));
				}
			}

			// Adds one side piece per 24 px of box height, stepped 12 px apart from y+12; a 60 px
			// box gets two per side.
			loop = boxHeight / 24;
			for (int j = 0; j < loop; j++) {
				Game.drawImageClipped(g, frames[2], x - 4, y + j * 12 + 12, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], x + 176 - 9, y + j * 12 + 12, new Rect(0, 0, 12, 14));
			}

		} else {
			// The compact box is as wide as the first line's text. For a 100 px line the right
			// corners sit at x+100, and the fill is 108 px wide starting at x+3.
			width = Game.font.stringWidth(line);
			g.fillRect(3 + x, 3 + y, 8 + width, height / 2 + 10);
			Game.drawImageClipped(g, frames[2], x, y, new Rect(12, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + width, y, new Rect(12 + 14, 0, 14, 14));

			Game.drawImageClipped(g, frames[2], x + width, y + height / 2, new Rect(12 + 14, 14, 14, 14));
			Game.drawImageClipped(g, frames[2], x, y + height / 2, new Rect(12, 14, 14, 14));

			// Draws width / 12 pieces on the top and bottom edges. The last piece is placed at
			// x+width-12 so it meets the right corner whatever the remainder. A 100 px line gives
			// 8 pieces, the eighth at x+88.
			int loop = width / 12;
			for (int j = 0; j < loop; j++) {
				if (j != loop - 1) {
					Game.drawImageClipped(g, frames[2], x + j * 12 + 14, y - 5, new Rect(0, 14, 12, 14));
					Game.drawImageClipped(g, frames[2], x + j * 12 + 14, y + height / 2 + 4, new Rect(0, 14, 12, 14));

				} else {
					Game.drawImageClipped(g, frames[2], x + width - 12, y - 5, new Rect(0, 14, 12, 14));
					Game.drawImageClipped(g, frames[2], x + width - 12, y + height / 2 + 4, new Rect(0, 14, 12, 14));
				}
			}

			// Side pieces for the compact box. With a 12 px font height is 24, so 24 / 24 - 1
			// gives none, and only the corners close the sides.
			loop = height / 24 - 1;
			for (int j = 0; j < loop; j++) {
				Game.drawImageClipped(g, frames[2], x - 4, y + j * 12 + 12, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], x + width + 3, y + j * 12 + 12, new Rect(0, 0, 12, 14));
			}
		}

		int rowHeight = Game.font.getHeight();
		int start = Game.textScroll;
		int total = Game.textLines.size();
		// At most two lines show, starting at Game.textScroll. handleStoryKeys moves textScroll by
		// two, so each key press shows the next pair.
		int end = Math.min(start + 2, total);
		g.setColor(0x0FFFFFFF);
		for (int i = Game.textScroll; i < end; i++) {
			// maxLines is 2 for any font, because height was built from two rows. Page line k (k =
			// i - textScroll) sits at baseY + (k - 2) * rowHeight - 5. With rowHeight 12 and baseY
			// 208 the two lines land at 179 and 191.
			int maxLines = height / rowHeight;
			String str = ((String) Game.textLines.elementAt(i));

			if (i < total) {
				if (Game.screen == 8)
					Game.drawOutlinedText(g, str, x + 14 + 7, baseY + (i - Game.textScroll - maxLines) * rowHeight - 5, 0, 0xFFC338);
				else
					Game.drawOutlinedText(g, str, x + 4 + 7, baseY + (i - Game.textScroll - maxLines) * rowHeight - 5 + 2, 0, 0xFFC338);
			}
		}
		// More lines below: blinking arrow
		if (start < total - 2) {
			// The arrow shows while at least one line lies beyond the visible pair. Adding frame %
			// 2 to y makes it bob 1 px on alternate frames.
			g.drawImage(arrowImage, 160, 196 + (frame % 2), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Runs on the UI thread after run calls repaint and then serviceRepaints, once per frame.
	 * Exceptions are printed and swallowed, so a failed draw leaves that frame partly drawn but
	 * painting continues on the next frame.
	 */
	public void paint(Graphics g) {
		g.setFont(Game.font);
		try {
			g.setFont(Game.font);

			// Each screen value selects a screen. A value with no branch draws nothing but the
			// interrupted overlay.
			if (Game.screen == -3) {
				drawSplash(g);
			} else if (Game.screen == -2) {
				drawIntro(g);
			} else if (Game.screen == -1) {
				drawIcon(g);
			} else if (Game.screen == 0) {
				if (Game.loadingImages) {
					drawLoadingBar(g);
				} else {
					drawMenu(g, true);
				}
			} else if (Game.screen == 1) {
				// While a purchase dialog is open, screen 1 shows only the dialog, which fills the
				// whole canvas, instead of the stage.
				if (!Game.dialogShown) {
					drawStage(g);
				} else {
					drawDialog(g);
				}
			} else if (Game.screen == 8) {
				drawStage(g);
				// State 8 anchors the full-width box to the screen bottom at 208.
				drawMessageBox(g, 0, 208);
			} else if (Game.screen == 88) {
				drawStage(g);
				// With two wrapped lines, totalHeight equals the box's two-row text area, so the
				// box top lands 2 px below the player's on-screen y and follows the player as the
				// view scrolls.
				int totalHeight = Game.textLines.size() * Game.font.getHeight();
				drawMessageBox(g, 22, Game.player.posY - Game.viewY + totalHeight + 12);
			} else if (Game.screen == 9) {
				drawStage(g);
				drawInventory(g, 25, 24);
			} else if (Game.screen == 11) {
				drawSaveMenu(g, 25, 24);
			} else if (Game.screen == 2) {
				drawLoadMenu(g, 25, 24);
			} else if (Game.screen == 3) {
				drawSoundSetting(g);
			} else if (Game.screen == 4 || Game.screen == 5) {
				drawListScreen(g);
			} else if (Game.screen == 44) {
				drawStage(g);
				drawFramedText(g, "任务失败");
			} else if (Game.screen == 100) {
				drawStage(g);
				drawEnding(g);
			}

			// Drawn after the selected screen so the resume prompt sits on top of it. hideNotify
			// sets interrupted, and a right soft key read by handleInput clears it.
			if (interrupted) {
				int maxChars = 7;
				String text = "按右功能键继续！";
				final int left = (176 - Game.font.stringWidth("报") * maxChars) / 2;
				final int top = 104;
				Game.drawOutlinedText(g, text, left, top, 0, 0x0FFFFFFF);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void drawEnding(Graphics g) {
		int maxChars7 = 20;
		// The box grows with screenTicks below 13 (screenTicks 5 gives 12, so left = 52 and top = 52),
		// otherwise it uses 20 (left = 28, top = 24).
		if (Game.screenTicks < 13) {
			maxChars7 = Game.screenTicks + 7;
		}

		// offY shifts the whole box 20 px down, and boxHeight 188 is the area the box is centred
		// in. With maxChars7 20, top is 94 - 70 = 24, so the frame starts at y 44.
		int offY = 20;
		int boxHeight = 208 - offY;
		int left = 88 - 6 * maxChars7 / 2;
		int top = boxHeight / 2 - maxChars7 * 7 / 2;
		Game.drawImageClipped(g, frames[2], left, top + offY, new Rect(12, 0, 14, 14));
		Game.drawImageClipped(g, frames[2], 176 - left - 14, top + offY, new Rect(12 + 14, 0, 14, 14));

		Game.drawImageClipped(g, frames[2], 176 - left - 14, boxHeight - top + offY - 2, new Rect(12 + 14, 14, 14, 14));
		Game.drawImageClipped(g, frames[2], left, boxHeight - top + offY - 2, new Rect(12, 14, 14, 14));


		// loop2 counts the 12 px edge pieces in each half of the top and bottom edges, and the
		// pieces are mirrored about x 88. With left 28 it is (88 - 28 - 14) / 12 = 3, and the loop
		// runs j 0 to 3, so each half gets four pieces.
		int loop2 = (88 - left - 14) / 12;
		int loop3 = (boxHeight / 2 - top) / 12;
		// When the box is too narrow for a full piece per half, four pieces centred on x 88 (76 to
		// 100) close the gap instead.
		if (loop2 == 0) {
			Game.drawImageClipped(g, frames[2], 88 - 12, top - 5 + offY, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[2], 88, top - 5 + offY, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[2], 88, boxHeight - top + 2 + offY, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[2], 88 - 12, boxHeight - top + 2 + offY, new Rect(0, 14, 12, 14));
		} else {
			for (int j = 0; j <= loop2; j++) {
				Game.drawImageClipped(g, frames[2], left + j * 12 + 14, top - 5 + offY, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[2], 176 - (left + j * 12 + 14) - 12, top - 5 + offY, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[2], left + j * 12 + 14, boxHeight - top + 4 + offY - 2, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[2], 176 - (left + j * 12 + 14) - 12, boxHeight - top + 4 + offY - 2, new Rect(0, 14, 12, 14));
			}
		}

		// loop3 counts side pieces per half height. They are drawn downward from the top and
		// upward from the bottom so they meet in the middle. With top 24 it is (94 - 24) / 12 = 5,
		// giving six pieces per half.
		if (loop3 == 0) {
			Game.drawImageClipped(g, frames[2], left - 4, top + 12 + 2, new Rect(0, 0, 12, 14));
			Game.drawImageClipped(g, frames[2], 176 - left - 8, top + 12 + 2, new Rect(0, 0, 12, 14));
		} else {
			for (int j = 0; j <= loop3; j++) {
				Game.drawImageClipped(g, frames[2], left - 4, top + j * 12 + 12 + offY, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], 176 - left - 9, top + j * 12 + 12 + offY, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], left - 4, boxHeight - (top + j * 12 + 14) + offY - 2, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], 176 - left - 9, boxHeight - (top + j * 12 + 14) + offY - 2, new Rect(0, 0, 12, 14));
			}
		}
		// From here offY is 16, so the text and the clip start 4 px higher than the frame offset.
		offY -= 4;


		// The full-size box gets 8 px more clip height, enough for the ninth row. The clip width
		// is 5 px per unit, 100 px at full size.
		if (maxChars7 == 20) {
			g.setClip(left + 12 - 2, top + offY + 12 + 2, 5 * maxChars7, maxChars7 * 6 + 6 + 8);
		} else {
			g.setClip(left + 12 - 2, top + offY + 12 + 2, 5 * maxChars7, maxChars7 * 6 + 6);
		}

		int lineH = Game.font.getHeight();
		int topIndex = Game.textScroll;
		// When scrolled near the end, the top index is held back so a full page of nine lines
		// still shows, and a text of fewer lines starts at 0.
		topIndex = Math.max(0, Math.min(Game.textLines.size() - 9, topIndex));
		int bottomIndex = Math.min(topIndex + 9, Game.textLines.size());
		for (int i = topIndex; i < bottomIndex; i++) {
			int yhh = top + offY;
			String str = ((String) Game.textLines.elementAt(i));

			// Every line starts at x 38 whatever the box size. Rows step by the font height from
			// 14 px below the clip top.
			Game.drawOutlinedText(g, str, 38, yhh + (i - topIndex) * lineH + 12 + 2, 0, 0xFFC338);
		}
	}

	/**
	 * Pages hold seven lines, the same page size handleListKeys steps by. Lines start at x 28 and
	 * y 64.
	 */
	public void drawListScreen(Graphics g) {
		drawFrame(g);

		int lineH = Game.font.getHeight();
		int bottomIndex = Math.min(Game.textScroll + 7, Game.textLines.size());
		g.setColor(0x0FFFFFFF);
		for (int i = Game.textScroll; i < bottomIndex; i++) {
			String str = ((String) Game.textLines.elementAt(i));
			Game.drawOutlinedText(g, str, 18 + 10, 48 + 16 + (i - Game.textScroll) * lineH, 0, -1);
		}

	}

	public void drawSoundSetting(Graphics g) {

		drawBackground(g);
		drawFrame(g);


		// Two knobs sit 43 px apart: the upper one uses the knob cell at x 15 and the lower one
		// the cell at x 0.
		Game.drawImageClipped(g, knobImage, 80, 76, new Rect(15, 0, 15, 18));
		Game.drawImageClipped(g, knobImage, 80, 76 + 43, new Rect(0, 0, 15, 18));

		// soundCursor 0 highlights the upper option at y 76; otherwise the one 43 px lower is
		// highlighted.
		if (Game.soundCursor == 0) {

			// hudImages[6] holds two 23 px cursor cells. frame / 4 % 2 swaps them every four
			// frames, so frames 0 to 3 show cell 0 and frames 4 to 7 show cell 1.
			int index = (frame / 4) % 2;
			Game.drawImageClipped(g, hudImages[6], 76, 70 + 3, new Rect(index * 23, 0, 23, 23));
		} else {
			int index = (frame / 4) % 2;
			Game.drawImageClipped(g, hudImages[6], 76, 70 + 3 + 43, new Rect(index * 23, 0, 23, 23));
		}

	}

	public void drawLoadMenu(Graphics g, final int pageWidthIcons, final int dy) {
		drawFrame(g);

		int h = Game.font.getHeight();
		// Centres five characters, the length of each slot name, on x 88; with 12 px glyphs startX
		// is 58.
		int startX = 88 - Game.font.stringWidth("保") * 5 / 2;
		int startY = 60;

		String[] strs = {"游戏进度一", "游戏进度二", "游戏进度三"};
		int normalColor = 0x000000;
		int normalColor2 = 0xD68A31;
		int selectedColor = 0xFFD491, selectedColor2 = 0xBE651B;


		// slotCursor is used as the selected slot, 0 to 2. Rows sit at 1.5, 3 and 4.5 font heights
		// below startY.
		if (Game.slotCursor == 0) {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, normalColor2, normalColor);
		}
		if (Game.slotCursor == 1) {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, normalColor2, normalColor);
		}
		if (Game.slotCursor == 2) {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, normalColor2, normalColor);
		}


		hudImages[4].getWidth();
	}


	public void drawFrame(Graphics g) {
		drawBackground(g);


		g.setColor(0x925F03);
		g.setColor(0xFF00);
		// The panel fill is 18 strips of backImage 8 px apart from y 36. Around it go 14 px
		// corners at (15,32), (149,32), (15,166) and (149,166), and ten 12 px pieces per edge from
		// frames[2].
		for (int j = 0; j < 18; j++) {
			g.drawImage(backImage, 18, 36 + j * 8, Graphics.TOP | Graphics.LEFT);
		}
		Game.drawImageClipped(g, frames[2], 15, 32, new Rect(12, 0, 14, 14));
		Game.drawImageClipped(g, frames[2], 149, 32, new Rect(26, 0, 14, 14));
		Game.drawImageClipped(g, frames[2], 15, 166, new Rect(12, 14, 14, 14));
		Game.drawImageClipped(g, frames[2], 149, 166, new Rect(26, 14, 14, 14));
		for (int j = 0; j < 10; j++) {
			Game.drawImageClipped(g, frames[2], 29 + j * 12, 27, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[2], 29 + j * 12, 170, new Rect(0, 14, 12, 14));
		}
		for (int j = 0; j < 10; j++) {
			Game.drawImageClipped(g, frames[2], 11, 44 + j * 12, new Rect(0, 0, 12, 14));
			Game.drawImageClipped(g, frames[2], 154, 44 + j * 12, new Rect(0, 0, 12, 14));
		}

		// The title plate carries the current menu label. menuLabels rows are 13 px tall, so
		// cursorIndex 3 draws rows 39 to 51.
		g.drawImage(frames[0], 57, 22, Graphics.TOP | Graphics.LEFT);
		Game.drawImageClipped(g, menuLabels, 64, 27, new Rect(0, Game.cursorIndex * 13, 49, 13));

		// hudImages[5] holds two 31x18 soft-key labels side by side. The left label is left out on
		// list screens 4 and 5, where only the right key acts; the right label always shows at x
		// 140.
		if (Game.screen != 4 && Game.screen != 5) {
			Game.drawImageClipped(g, hudImages[5], 6, 185, new Rect(0, 0, 31, 18));
		}

		Game.drawImageClipped(g, hudImages[5], 140, 185, new Rect(31, 0, 31, 18));
	}

	public void drawSaveMenu(Graphics g, final int pageWidthIcons, final int dy) {
		g.setColor(0x925F03);
		int charWidth = Game.font.stringWidth("保");
		int h = Game.font.getHeight();
		int startX = 88 - charWidth * 5 / 2;
		int startY = 60;

		String[] strs = {"游戏进度一", "游戏进度二", "游戏进度三"};
		int normalColor = 0x000000;
		int normalColor2 = 0xD68A31;
		int selectedColor = 0xFFD491, selectedColor2 = 0xBE651B;


		// The four-character title starts two glyph widths left of x 88, so it is centred.
		Game.drawOutlinedText(g, "保存游戏", 88 - charWidth * 2, startY + 2, selectedColor2, selectedColor);


		g.setColor(0x5A5200);
		// Each slot gets a dark backing bar 2 px larger than the five-glyph text on every side, at
		// the same rows the load menu uses.
		g.fillRect(startX - 2, startY + 3 * h / 2 - 2, charWidth * 5 + 4, h + 4);
		g.fillRect(startX - 2, startY + 3 * h - 2, charWidth * 5 + 4, h + 4);
		g.fillRect(startX - 2, startY + 9 * h / 2 - 2, charWidth * 5 + 4, h + 4);
		if (Game.slotCursor == 0) {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, normalColor2, normalColor);
		}
		if (Game.slotCursor == 1) {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, normalColor2, normalColor);
		}
		if (Game.slotCursor == 2) {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, normalColor2, normalColor);
		}


		// The soft-key labels are placed against the left and right edges of a panel as wide as
		// hudImages[4], starting at pageWidthIcons.
		int sw = hudImages[4].getWidth();

		Game.drawImageClipped(g, hudImages[5], 0 + pageWidthIcons, 172, new Rect(0, 0, 31, 18));
		Game.drawImageClipped(g, hudImages[5], 0 + sw - 31 + pageWidthIcons, 172, new Rect(31, 0, 31, 18));

	}


	/**
	 * Called from drawStage with offsets 3 and 4, which are added to x and y before anything is
	 * drawn. It draws lives, health, arrows and, for two light states, the light icon with its
	 * remaining time.
	 */
	public void drawStatusBar(Graphics g, int x, int y, int pageWidthIcons, int dy) {
		x += pageWidthIcons;
		y += dy;
		g.setClip(0, 0, getWidth(), getHeight());


		g.drawImage(hudImages[0], x, y, Graphics.TOP | Graphics.LEFT);


		// The digit strip holds 7 px cells for 0 to 9; lives of 10 or more shows 9.
		int dIdx = Game.lives >= 10 ? 9 : Game.lives;
		Game.drawImageClipped(g, hudImages[3], x + 20, y - 2, new Rect(dIdx * 7, 0, 7, 9));


		x += 17;
		y += 6;

		// Draws the five empty health cells first, then filled 8 px cells 1 px in over them.
		for (int i = 0; i < 5; i++) {
			Game.drawImageClipped(g, hudImages[1], x + i * 10, y, new Rect(0, 0, 10, 8));
		}
		int count = 0;

		// Every 20 points of health fills one of five 10 px slots; for example, 60 gives three.
		int n = Game.player.health / 20;
		for (int i = 0; i < n; i++) {
			Game.drawImageClipped(g, hudImages[1], x + i * 10 + 1, y, new Rect(10, 0, 8, 8));
		}


		x += 50;
		y -= 6;

		g.drawImage(hudImages[7], x + 2, y, Graphics.TOP | Graphics.LEFT);

		x += 20;
		y = y + 2 * 5;


		// Arrows show as up to two digits 10 px apart, with the tens digit left out when it is
		// zero. 7 draws only the units digit at x+10, and 23 draws 2 and then 3.
		int draw2 = Game.arrows / 10;
		int draw3 = Game.arrows % 10;
		if (draw2 != 0) {
			Game.drawImageClipped(g, hudImages[3], x, y, new Rect(draw2 * 7, 0, 7, 9));
		}
		Game.drawImageClipped(g, hudImages[3], x + 10, y, new Rect(draw3 * 7, 0, 7, 9));

		x += 15;
		y -= 6;

		// lightRadius 78 or 0 picks icon cell 3 or 0. Any other value draws no icon or count.
		if (Game.lightRadius == 78) {
			Game.drawImageClipped(g, itemIcons, x, y, new Rect(15 * 3, 0, 15, 15));
			// batteryTime is shown divided by 10; for example, 345 shows "34".
			int draw = Game.batteryTime / 10;
			x += 16;
			y += 6;
			draw2 = draw / 10;
			draw3 = draw % 10;
			if (draw2 != 0) {
				Game.drawImageClipped(g, hudImages[3], x, y, new Rect(draw2 * 7, 0, 7, 9));
			}
			Game.drawImageClipped(g, hudImages[3], x + 10, y, new Rect(draw3 * 7, 0, 7, 9));
		} else if (Game.lightRadius == 0) {
			Game.drawImageClipped(g, itemIcons, x, y, new Rect(15 * 0, 0, 15, 15));
			int draw = Game.batteryTime / 10;
			x += 16;
			y += 6;
			draw2 = draw / 10;
			draw3 = draw % 10;
			if (draw2 != 0) {
				Game.drawImageClipped(g, hudImages[3], x, y, new Rect(draw2 * 7, 0, 7, 9));
			}
			Game.drawImageClipped(g, hudImages[3], x + 10, y, new Rect(draw3 * 7, 0, 7, 9));
		}

	}

	/**
	 * Per-state image setup, called when a screen group starts. The splash, intro and icon states
	 * load only the panel images they draw. State 0 loads the menu art and calls refresh between
	 * loads so the loading bar can advance. Any other state loads nothing and keeps the images
	 * already held.
	 */
	void loadStateImages() {
		Game.screenTicks = 0;
		// screenTicks restarts at 0, and screenLength takes a per-state value.
		Game.screenLength = Game.screen == -3 ? 36 : Game.screen == -2 ? 5 : Game.screen == -1 ? 12 : Game.screen == 0 ? 48 : Game.screen == 1 ? 32 : 8;

		// The screenLength set just above gives the splash (-3) 36 ticks, the intro (-2) 5, the
		// icon screen (-1) 12, state 0 48, state 1 32, and every other state 8.
		if (Game.screen == -3) {
			menuPanel = Game.loadImage("m", "/l");
		} else if (Game.screen == -2) {
			menuPanel = Game.loadImage("n", "/l");
		} else if (Game.screen == -1) {
			menuPanel = Game.loadImage("c_logo", "/l");
			titleImage = Game.loadImage("f", "/l");
			screenImage = Game.loadImage("sc", "/l");
		} else if (Game.screen == 0) {
			menuBackground = Game.loadImage("bk_m", "/l");
			refresh();
			// Clearing screenImage and titleImage drops the icon-screen images that the menu no
			// longer draws, so they can be collected.
			screenImage = null;
			menuPanel = Game.loadImage("l", "/l");
			titleImage = null;
			// frames is rebuilt here with five menu images. The border-piece strip at index 2 is
			// also used by every framed box in this class.
			frames = new Image[5];
			frames[0] = Game.loadImage("lb", "/l");
			refresh();
			frames[1] = Game.loadImage("ls", "/l");
			refresh();
			frames[2] = Game.loadImage("sk", "/l");
			refresh();
			frames[3] = Game.loadImage("s+", "/l");
			refresh();
			frames[4] = Game.loadImage("sp", "/l");
			refresh();
			background2 = Game.loadImage("cp", "/l");
			refresh();
			backImage = Game.loadImage("fk", "/l");

			refresh();
		}
	}

	Image menuPanel;
	Image titleImage;
	Image screenImage;
	Image background2;
	Image menuBackground;
	Image[] frames;
	Image[] iconImages;
	/**
	 * Picture sets indexed [set][picture]. drawMap uses the map code's band (code / 16) as the set
	 * and its low four bits as a 1-based picture. drawActor uses set 5 by actor kind, drawObject
	 * uses set 9 by kind - 17, and effects use set 8. Set 3 is never loaded, because band-3 codes
	 * become actors instead of pictures.
	 */
	Image[][] tileImages;
	Image stageBackground;

	/**
	 * Indexed by use: 0 is the status bar back, 1 the health cells, 3 the 7 px digit strip, 4 the
	 * inventory panel, 5 the soft-key labels, 6 the two-cell cursor and 7 the arrow icon.
	 */
	Image[] hudImages;
	/**
	 * Strip of 49x13 labels with one row per main-menu entry, indexed by Game.cursorIndex.
	 */
	Image menuLabels;
	/**
	 * Spotlight pictures drawn around the player: lightBig when lightRadius is 78, lightSmall for
	 * any other non-zero radius.
	 */
	Image lightBig;
	Image lightSmall;
	/**
	 * Grid of 15 px item pictures, four per row. Inventory slot i and pickup kind 33 + i share
	 * cell i.
	 */
	Image itemIcons;
	Image blastImage;

	Image borderImage;
	Image knobImage;
	Image flashImage;
	Image arrowImage;
	Image backImage;

	Image effectImageTwo;
	Image dialogImage;
	Image background3;
	Image bufferImage;
	Image overlayImage;
	Image iconImage;

	void drawLoadingBar(Graphics g) {

		drawBackground(g);


		String text = "载入中...";
		Game.drawOutlinedText(g, text, 88 - Game.font.stringWidth(text) / 2, 87, 0, 0xFFD991);

		final Rect rect = new Rect(46, 104, 90 - 9, 7);

		g.setColor(0x858585);
		g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 3, 3);
		g.setColor(0xE58D00);
		g.fillRoundRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2, 2, 2);

		g.setColor(0x8C5100);
		// loadProgress is the fill width in pixels. 77 fills to 2 px short of the bar's right edge;
		// the middle row is lighter.
		g.fillRect(rect.x + 2, rect.y + 2 + 0, Game.loadProgress, 1);
		g.fillRect(rect.x + 2, rect.y + 2 + 2, Game.loadProgress, 1);
		g.setColor(0xAB6400);
		g.fillRect(rect.x + 2, rect.y + 2 + 1, Game.loadProgress, 1);
	}

	// Fills the screen with 32x32 tiles; the map picks the tile variant
	void drawBackground(Graphics g) {
		// Seven rows of six 32 px tiles cover 192x224, more than the 176x208 screen. Each value
		// picks the source x, 0 or 32, within menuBackground.
		int[][] map = {
				{0, 1, 0, 0, 1, 0},
				{0, 0, 0, 1, 0, 0},
				{0, 0, 0, 0, 0, 0},
				{1, 0, 1, 0, 1, 0},
				{0, 0, 0, 1, 0, 0},
				{0, 1, 0, 0, 1, 0},
				{1, 0, 0, 1, 0, 0},
		};


		for (int j = 0; j < 7; j++) {
			for (int k = 0; k < 6; k++) {
				int xxx = map[j][k];
				Game.drawImageClipped(g, menuBackground, k * 32, j * 32, new Rect(xxx * 32, 0, 32, 32));

			}
		}
	}

	void drawSplash(Graphics g) {
		Game.fillRectColor(g, new Rect(0, 0, 176, 208), 0x0FFFFFFF);
		// The logo is the top 96x51 of menuPanel; the strip revealed below it comes from y 60 of
		// the same image.
		Game.drawImageClipped(g, menuPanel, 40, 67, new Rect(0, 0, 96, 51));

		if (Game.screenTicks < 32) {
			// screenTicks * 8 / 8 * 3 equals screenTicks * 3 px. At 31 that is 93; from 32 on, the full
			// 96 px strip shows.
			Game.drawImageClipped(g, menuPanel, 40, 135, new Rect(0, 60, Game.screenTicks * 8 / 8 * 3, 14));
		} else {
			Game.drawImageClipped(g, menuPanel, 40, 135, new Rect(0, 60, 12 * 8, 14));
		}
	}

	void drawIntro(Graphics g) {
		Game.fillRectColor(g, new Rect(0, 0, 176, 208), 0xFFFFFFFF);
		// Draws the whole panel at (53,66) on white; loadStateImages gives this state 5 ticks.
		g.drawImage(menuPanel, 56 - 3, 66, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Frame loop flag; run keeps looping while it is true.
	 */
	boolean running = true;
	boolean paused = false;
	/**
	 * While this is true, run neither updates nor repaints. It clears the key flags and calls
	 * handleInput, which only looks for the right soft key (-7) to clear this flag.
	 */
	boolean interrupted = false;
	/**
	 * Last key action pressed during play, reset to 0 by keyReleased. processInput reads it as a
	 * held direction or fire, so the player keeps moving while a key stays down, even after the
	 * queue is emptied.
	 */
	int selection = 0;
	/**
	 * Frame counter, raised once per pass of run and reset to 0 after 9999999. Animations read it
	 * modulo small periods.
	 */
	int frame;


	// Draws the startup panel and the animated icon
	void drawIcon(Graphics g)
	{
		g.drawImage(menuPanel, 0, 0, Graphics.TOP | Graphics.LEFT);

		int iconOffsetY = 0;
		int iconH = 9;
		int iconW = 8;
		int spriteX, spriteY;
		int[] iconX = { 1, 8, 15, 21, 24, 27, 30, 32, 33, 34, 35, 36, 37 };
		int i = Game.screenTicks;
		// Cycles through 7 frames 8px wide as Game.screenTicks counts up: screenTicks 10 gives 10 % 7 =
		// 3, source x 24.
		spriteX = i % 7 * iconW;
		spriteY = iconOffsetY;
		Game.drawImageClipped(g, background3, 26 + 48 + 17 + 4, 50 + 12 + 10,
				new Rect(spriteX, spriteY, iconW, iconH));
	}

	// Draw the menu screen. Three layout stages keyed by Game.screenTicks:
	// sliding in, nudging the arrow in the direction of Game.menuMove, and idle.
	void drawMenu(Graphics g, boolean isEnglish)
	{
		g.setClip(0, 0, 176, 208);
		drawBackground(g);
		// Slide-in curve with one entry per tick of Game.screenTicks. The panel sits at yPos - 26
		// (-88 at first, 24 at rest) and the frame parts rise at half that rate. The closing 50,
		// 49, 50 makes a small settle.
		int yPos[] = { -62, -50, -38, -28, -19, -10, -1, 7, 15, 21, 27, 32, 36, 39, 42,
				44, 46, 48, 49, 50, 49, 50 };

		String[] menuTexts = isEnglish
				? new String[] { "StartGame", "LoadGame", "GameSet", "Help", "Bao", "Exit" }
				: new String[] { "开始游戏", "游戏设置", "关卡选择", "游戏帮助", "寻宝行动", "退出游戏" };
		// Anchor for the menu parts is x 28, y 164. The arrows and label move by half the panel's
		// offset, so at rest (yPos 50) the label row sits at 164 + 21 - 25 = 160.
		int x = 48 - 20, y = 200 - 36;

		// Stage one covers the first 22 ticks, one yPos entry per tick.
		if(Game.screenTicks < yPos.length)
		{
			g.setClip(0, 0, 176, 208);
			g.drawImage(menuPanel, x + 1, yPos[Game.screenTicks] - 26, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[Game.screenTicks] / 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[3], x + 43, y - yPos[Game.screenTicks] / 2 + 1, Graphics.TOP | Graphics.LEFT);
			Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[Game.screenTicks] / 2,
					new Rect(0, 0, 15, 12));
			Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[Game.screenTicks] / 2,
					new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			// Each menu label is a 13px row of the menuLabels strip: cursorIndex 2 shows rows 26
			// to 38.
			Game.drawImageClipped(g, menuLabels, x + 36, y + 21 - yPos[Game.screenTicks] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));

		} else if(Game.screenTicks < yPos.length + 7)
		{
			// Stage two covers the seven ticks after the slide. j goes 0, 1, 2, 3, 2, 1, 0, so the
			// arrow on the side of the last move steps out up to 3 px and back. handleMainMenuKeys
			// sets screenTicks to 22 on each move to replay this.
			int i = Game.screenTicks - yPos.length;
			g.setClip(0, 0, 176, 208);
			g.drawImage(menuPanel, x + 1, yPos[yPos.length - 1] - 26, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[yPos.length - 1] / 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[3], x + 43, y - yPos[yPos.length - 1] / 2 + 1, Graphics.TOP | Graphics.LEFT);
			int j;
			if(i < 4)
				j = i;
			else
				j = 6 - i;
			// menuMove -1 nudges the left arrow and uses its second cell (x 15). menuMove 1 does the
			// same to the right arrow with cell x 45.
			if(Game.menuMove == -1)
				Game.drawImageClipped(g, frames[1], x + 16 - j, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(15, 0, 15, 12));
			else
				Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(0, 0, 15, 12));
			if(Game.menuMove == 1)
				Game.drawImageClipped(g, frames[1], x + 92 + j, y + 23
						- yPos[yPos.length - 1] / 2, new Rect(45, 0, 15, 12));
			else
				Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			Game.drawImageClipped(g, menuLabels, x + 36, y + 21 - yPos[yPos.length - 1] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));
		} else
		{
			// Idle layout from tick 29 on. run's state-0 branch wraps screenTicks back to 29 after
			// screenLength, so the menu stays here without sliding again.
			g.drawImage(menuPanel, x + 1, yPos[yPos.length - 1] - 26, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[yPos.length - 1] / 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frames[3], x + 43, y - yPos[yPos.length - 1] / 2 + 1, Graphics.TOP | Graphics.LEFT);
			Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[yPos.length - 1] / 2,
					new Rect(0, 0, 15, 12));
			Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[yPos.length - 1] / 2,
					new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			Game.drawImageClipped(g, menuLabels, x + 36, y + 21 - yPos[yPos.length - 1] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));
		}

	}

	// Draw the in-game stage and the level-name splash
	void drawStage(Graphics g)
	{
		// Layer order matters. The map and its actors come first, then the spotlight's black mask
		// over them, then the status bar so it stays visible in the dark.
		g.drawImage(stageBackground,0,0,Graphics.TOP | Graphics.LEFT);
		drawMap(g,-Game.viewX,-Game.viewY,0,0);
		drawSpotlight(g,-Game.viewX,-Game.viewY,0,0);
		drawStatusBar(g,0,0,3,4);
		// The splash is skipped at Game.screenTicks 20, where drawFramedText's box is back at its
		// smallest size.
		if(Game.screenTicks!=20 && Game.screen==1) {
			String[] strings={"第一层：堕落之室","第二层：束缚之室","第三层：面壁之室","第四层：蛊惑之室","第五层：轮回之室"};
			// Game.level must be 1 to 5, since it indexes the five floor names from 1.
			drawFramedText(g,strings[Game.level-1]);
		}

	}

	// Route to the shop or revive dialog
	void drawDialog(Graphics g)
	{
		// Game.dialogKind holds the dialog kind set by openDialog: 0 is the shop and 1 is revive. Any
		// other value draws nothing.
		if(0 == Game.dialogKind)
			drawShopDialog(g);
		else if(1 == Game.dialogKind)
			drawReviveDialog(g);

	}

	/**
	 * Called by run in place of the play updates while Game.dialogShown is set. The dialog kind
	 * decides which handler reads the soft-key and arrow flags.
	 */
	void updateDialogInput()
	{
		if(0 == Game.dialogKind)
			updateShopInput();
		else if(1 == Game.dialogKind)
			updateReviveInput();

	}

	/**
	 * Draws the shop step held in Game.dialogStep: 0 is the item list, 1 the confirm with price, 2
	 * success, 3 failure.
	 */
	void drawShopDialog(Graphics g)
	{
		{
			// Both dialogs clear the whole canvas to white and draw their own bars, so nothing of
			// the stage shows while they are open.
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			int dw = 140;
			int dh = 18;
			Font font = g.getFont();
			int fontHeight = font.getHeight();

			if(0 == Game.dialogStep)
			{
				for(int i = 0; i < Game.itemNames.length; ++i)
				{
					if(Game.shopCursor != i)
						g.setColor(0x3EA1FF);
					else
						g.setColor(0xFFAC08);
					// Rows are fontHeight + 3 apart from y 18, so with fontHeight 12 row i starts
					// at 18 + 15i. The row equal to Game.shopCursor is orange.
					g.fillRect((getWidth() - dw) / 2, dh + i * (fontHeight + 3), dw, fontHeight + 1);
					g.setColor(0xffffff);
					g.drawString(Game.itemNames[i], getWidth() / 2, dh + i * (fontHeight + 3) + 1, Graphics.HCENTER | Graphics.TOP);
				}

			} else if(1 == Game.dialogStep)
			{
				// Steps 1 to 3 use a two-row bar at y 78: the item name or purchase line goes in
				// the first row, and the price or the result in the second.
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString("购买 \"" + Game.itemNames[Game.shopCursor] + "\"", getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			} else if(2 == Game.dialogStep)
			{
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString(Game.itemNames[Game.shopCursor], getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("购买成功", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			} else if(3 == Game.dialogStep)
			{
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString(Game.itemNames[Game.shopCursor], getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("购买失败", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			}

			if(0 == Game.dialogStep || 1 == Game.dialogStep)
			{
				// Soft-key captions sit in boxes sized to the text plus 4 px, at the bottom-left
				// and bottom-right corners. Steps 0 and 1 offer buy and cancel, and steps 2 and 3
				// offer buy again and cancel.
				String leftSoftkey2 = "购买";
				g.setColor(0x3EA1FF);
				g.fillRect(0, getHeight() - fontHeight - 1, font.stringWidth(leftSoftkey2) + 4, fontHeight + 1);
				g.setColor(0xffffff);
				g.drawString(leftSoftkey2, 0 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
				String rightSoftkey2 = "取消";
				g.setColor(0x3EA1FF);
				g.fillRect(getWidth() - font.stringWidth(rightSoftkey2) - 4, getHeight() - fontHeight - 1, font.stringWidth(rightSoftkey2) + 4, fontHeight + 1);
				g.setColor(0xffffff);
				g.drawString(rightSoftkey2, getWidth() - font.stringWidth(rightSoftkey2) - 4 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
			} else if(2 == Game.dialogStep || 3 == Game.dialogStep)
			{
				String leftSoftkey2 = "继续购买";
				g.setColor(0x3EA1FF);
				g.fillRect(0, getHeight() - fontHeight - 1, font.stringWidth(leftSoftkey2) + 4, fontHeight + 1);
				g.setColor(0xffffff);
				g.drawString(leftSoftkey2, 0 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
				String rightSoftkey2 = "取消";
				g.setColor(0x3EA1FF);
				g.fillRect(getWidth() - font.stringWidth(rightSoftkey2) - 4, getHeight() - fontHeight - 1, font.stringWidth(rightSoftkey2) + 4, fontHeight + 1);
				g.setColor(0xffffff);
				g.drawString(rightSoftkey2, getWidth() - font.stringWidth(rightSoftkey2) - 4 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Only the first set flag in each chain acts per call. downPressed and upPressed move the
	 * cursor, leftSoftPressed confirms, and rightSoftPressed backs out.
	 */
	void updateShopInput()
	{
		if(0 == Game.dialogStep)
		{
			if(Game.downPressed)
			{
				// Down and up wrap around the list: down from the last name goes to 0, and up from
				// 0 goes to the last.
				Game.shopCursor = (Game.shopCursor + 1);
				if(Game.shopCursor >= Game.itemNames.length)
					Game.shopCursor = 0;
			} else if(Game.upPressed)
			{
				Game.shopCursor = (Game.shopCursor - 1);
				if(Game.shopCursor < 0)
					Game.shopCursor = Game.itemNames.length - 1;
			} else if(Game.leftSoftPressed)
			{
				// The left soft key moves to the confirm step without spending anything; only the
				// left soft key at step 1 sends the message.
				Game.dialogStep = 1;
			} else if(Game.rightSoftPressed)
			{
				Game.dialogShown = false;
			}
		} else if(1 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				// grantItem reads Game.shopCursor, so the cursor must still point at the chosen
				// item here. The item is granted only when sendSms reports success.
				if(Game.sendSms(Game.smsPort, Game.smsContent))
				{
					grantItem();
					Game.dialogStep = 2;
				} else
				{
					Game.dialogStep = 3;
				}
			} else if(Game.rightSoftPressed)
			{
				// Cancelling at confirm returns to the list with the cursor unchanged.
				Game.dialogStep = 0;
			}
		} else if(2 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				// The left soft key after a result returns to the list to buy again; the right
				// soft key closes the dialog.
				Game.dialogStep = 0;
			} else if(Game.rightSoftPressed)
			{
				Game.dialogShown = false;
			}
		} else if(3 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				Game.dialogStep = 0;
			} else if(Game.rightSoftPressed)
			{
				Game.dialogShown = false;
			}
		}
	}

	/**
	 * Same layout as the shop dialog, but for the single revive item, whose caption is fixed.
	 */
	void drawReviveDialog(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		int dw = 140;
		int dh = 18;
		Font font = g.getFont();
		int fontHeight = font.getHeight();

		String string = "复活";
		if(0 == Game.dialogStep)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			// Step 0 shows only the caption, about half a row down, so it sits near the middle of
			// the two-row bar.
			g.drawString(string, getWidth() / 2, dh + (fontHeight + 3) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
		} else if(1 == Game.dialogStep)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString("购买 \"" + string + "\"", getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		} else if(2 == Game.dialogStep)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString(string, (getWidth()) / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("购买成功", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		} else if(3 == Game.dialogStep)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString(string, (getWidth()) / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("购买失败", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		}

		if(0 == Game.dialogStep || 1 == Game.dialogStep)
		{
			String leftSoftkey2 = "购买";
			g.setColor(0x3EA1FF);
			g.fillRect(0, getHeight() - fontHeight - 1, font.stringWidth(leftSoftkey2) + 4, fontHeight + 1);
			g.setColor(0xffffff);
			g.drawString(leftSoftkey2, 0 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
			String rightSoftkey2 = "取消";
			g.setColor(0x3EA1FF);
			g.fillRect(getWidth() - font.stringWidth(rightSoftkey2) - 4, getHeight() - fontHeight - 1, font.stringWidth(rightSoftkey2) + 4, fontHeight + 1);
			g.setColor(0xffffff);
			g.drawString(rightSoftkey2, getWidth() - font.stringWidth(rightSoftkey2) - 4 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
		} else if(2 == Game.dialogStep || 3 == Game.dialogStep)
		{
			// Result steps show only a left soft-key caption, matching updateReviveInput, which
			// ignores the right soft key there.
			String leftSoftkey2 = "确定";
			g.setColor(0x3EA1FF);
			g.fillRect(0, getHeight() - fontHeight - 1, font.stringWidth(leftSoftkey2) + 4, fontHeight + 1);
			g.setColor(0xffffff);
			g.drawString(leftSoftkey2, 0 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Declining at step 0, or acknowledging a failure, closes the dialog and sets Game.screen
	 * 44 and Game.screenTicks 0. Acknowledging a success only closes it.
	 */
	void updateReviveInput()
	{
		if(0 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				Game.dialogStep = 1;
			} else if(Game.rightSoftPressed)
			{
				// Declining a revive ends the run. State 44 shows the failure caption for 20
				// frames, then returns to the menu with runOver set.
				Game.dialogShown = false;
				Game.screen = 44;
				Game.screenTicks = 0;
			}
		} else if(1 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				if(Game.sendSms(Game.smsPort, Game.smsContent))
				{
					// On success grantItem sets lives to 1, and acknowledging step 2 closes the
					// dialog so play resumes.
					grantItem();
					Game.dialogStep = 2;
				} else
				{
					Game.dialogStep = 3;
				}
			} else if(Game.rightSoftPressed)
			{
				Game.dialogStep = 0;
			}
		} else if(2 == Game.dialogStep)
		{
			// Steps 2 and 3 ignore rightSoftPressed, and only leftSoftPressed leaves them.
			if(Game.leftSoftPressed)
			{
				Game.dialogShown = false;
			}
		} else if(3 == Game.dialogStep)
		{
			if(Game.leftSoftPressed)
			{
				Game.dialogShown = false;
				Game.screen = 44;
				Game.screenTicks = 0;
			}
		}
	}

	// Opens the shop (0) or revive (1) dialog
	void openDialog(int mode)
	{
		// Resets the step and cursor so each opening starts at the list. run calls this with 0
		// when the star key is pressed during play, and with 1 when an update set state 44.
		Game.dialogKind = mode;
		Game.dialogShown = true;
		Game.dialogStep = 0;
		Game.shopCursor = 0;
	}

	/**
	 * Adds itemCounts[shopCursor][1] of the chosen item. Items 3 to 5 land in inventory slots 4, 6
	 * and 7, item 6 goes to Game.lives, and any index past 6 grants nothing. A revive sets
	 * Game.lives to 1.
	 */
	void grantItem()
	{
		if(0 == Game.dialogKind)
			switch(Game.shopCursor)
			{
				case 0:
					// itemCounts[i][1] is the amount bought for entry i. Entries 0 to 2 map
					// straight to inventory slots 0 to 2.
					Game.inventory[0] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 1:
					Game.inventory[1] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 2:
					Game.inventory[2] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 3:
					Game.inventory[4] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 4:
					Game.inventory[6] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 5:
					Game.inventory[7] += Game.itemCounts[Game.shopCursor][1];
					break;
				case 6:
					Game.lives += Game.itemCounts[Game.shopCursor][1];
					break;
			}
		else if(1 == Game.dialogKind)
		{
			Game.lives = 1;
		}
	}

	// Draws a framed box that grows and shrinks with Game.screenTicks, with the text centred in it
	void drawFramedText(Graphics g, String string)
	{
		int canvasW =176, canvasH = 208;
		int p = 14;
		// i rises by 2 from 0 to 18 for screenTicks 0..9, peaks at 20 at screenTicks 10 and falls to 0
		// at 20. Each unit widens the box by 3px per side.
		int i = Game.screenTicks<10? Game.screenTicks*2 : 40-Game.screenTicks*2;

		int borderIndex = 2;
		int x, y, w, h;
		int frameW = 12;

		// x,y is the top-left corner and w,h the bottom-right corner, not sizes. For example,
		// screenTicks 5 gives i 10, x 44, w 118, y 90, h 104.
		x = canvasW / 2 - p - i*3;
		y = canvasH / 2 - p;
		w = canvasW - x - p;
		h = canvasH - y - p;

		g.setColor(0x493f00);
		// The fill and clip cover the box from just inside the top-left corner to the far corners.
		// With the example values the fill is 118 - 44 + 14 - 2 = 86 px wide.
		g.setClip(x + 1, y + 1, w - x + p - 2, h - y + p - 1);
		g.fillRect(x + 1, y + 1, w - x + p - 2, h - y + p - 1);

		Game.drawImageClipped(g, frames[borderIndex], x, y, new Rect(12, 0, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], w, y, new Rect(26, 0, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], w, h, new Rect(26, 14, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], x, h, new Rect(12, 14, 14, 14));
		// borderGap is the edge length from the left corner to the centre, 88 - x - 14, so 30 px
		// at x 44.
		int borderGap = canvasW / 2 - x - p;

		// When less than one 12 px piece fits per half, only the four centre pieces are drawn.
		if(borderGap < frameW){
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, h + 4, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, h + 4, new Rect(0, 14, 12, 14));
			
		}else{
			
			// Otherwise pieces are laid inward from both corners, borderGap / 12 per half (2 for a
			// 30 px gap), and the centre pieces cover what is left.
			int framesHori = borderGap / frameW;
			for(int j = 0; j < framesHori; ++j)
			{
				Game.drawImageClipped(g, frames[borderIndex], x + p + j * frameW, y - 5, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[borderIndex], x + p + j * frameW, h + 4, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[borderIndex], w - (j + 1) * frameW, y - 5, new Rect(0, 14, 12, 14));
				Game.drawImageClipped(g, frames[borderIndex], w - (j + 1) * frameW, h + 4, new Rect(0, 14, 12, 14));
			}
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, h + 4, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, h + 4, new Rect(0, 14, 12, 14));

		}

		// The text clip is 2 px inside the fill on each side, so the caption is cut off while the
		// box is still small.
		g.setClip(x + 3, y + 1, w - x + p - 6, h - y + p - 2);
		int singleYiW = Game.font.stringWidth("一"), singleYiH = Game.font.getHeight();
		// Captions are full-width characters, so half the character count times one glyph width
		// centres the string. An 8-character caption starts 4 glyph widths left of x 88.
		int numYi = string.length() / 2;
		Game.drawOutlinedText(g, string, canvasW / 2 - singleYiW * numYi, canvasH / 2 - singleYiH / 2, 0, 0xFFC338);

	}


	// Map tiles, the actors standing on them and the inventory panel.


	public void drawMap(Graphics g, int x, int y, int xbase, int ybase) {
		// Draws the map cells row by row inside a window of columns and rows. After each cell it
		// draws every actor that sorts into that cell, so actors on lower rows cover those above.
		// While no map change runs, it also spawns actors from the object bands it meets. x and y
		// are the negated view origin, and xbase and ybase add a screen offset.
		int leftCol, topRow, rightCol, bottomRow;

		if (Game.lightRadius != 0 && Game.mapChangeTicks == -1) {
			Sprite playerRef = Game.player;
			int temp;
			// With a light radius the window follows the player instead of the scroll offset.
			leftCol = (playerRef.posX - Game.lightRadius + CELL_WIDTH/2)
					/ CELL_WIDTH;
			// Example: lightRadius 54 and posX 200 give (200 - 54 + 8) / 16 = 9, then 6 after the
			// 3-column margin. The right column is 6 + 5 + 108 / 16 = 17.
			leftCol = (leftCol - 3) < 0 ? 0 : leftCol - 3;
			temp = (playerRef.posY - Game.lightRadius)
					/ CELL_HEIGHT;
			topRow = (temp - 1) < 0 ? 0 : temp - 1;
			rightCol = (leftCol + 5 + (Game.lightRadius * 2 / CELL_WIDTH));
			rightCol =  Math.min(rightCol, Game.mapData[0].length);
			bottomRow = topRow + 4 + (Game.lightRadius * 2 / CELL_HEIGHT);
			bottomRow =  Math.min(bottomRow, Game.mapData.length);

		} else {
			int temp;
			// Without the light, the window is 14 columns starting 3 left of the view's first
			// column and 20 rows from the view's first row. That is wider than the 11 columns and
			// 17 rows the 176x208 screen needs.
			temp = -x / CELL_WIDTH;
			leftCol = temp - 3 < 0 ? 0 : temp - 3;
			temp = -y / CELL_HEIGHT;
			topRow = temp < 0 ? 0 : temp;
			rightCol = leftCol + 11 + 3;
			rightCol = Math.min(rightCol, Game.mapData[0].length);
			bottomRow = topRow + 17 + 3;
			bottomRow = Math.min(bottomRow, Game.mapData.length);
		}

		Rect r ;
		int actorIdx;

		for (int j = topRow; j < bottomRow; ++j) {
			for (int i = leftCol; i < rightCol; ++i) {
				// Codes of 0 and below draw nothing here; negative codes are the second cells of
				// pairs such as 8 and -8. For a positive code, code / 16 is the band and code % 16
				// is the 1-based picture within it.
				byte mapCode = Game.mapData[j][i];
				if (mapCode > 0) {
					int type = mapCode / 16;
					Rect[] tiles = Game.tileDefs[type];

					if (type < 8) {
						iconImages = tileImages[type];
						int tidx = mapCode % 16;
						// Some band-4 codes share pictures: 79 and 72 use picture 6, 78 and 73
						// picture 2, 77 picture 4, 76 picture 3 and 74 picture 7.
						if (mapCode == 16 * 4 +15) {
							tidx = 6;
						} else if (mapCode == 16 * 4 +14) {
							tidx = 2;
						} else if (mapCode == 16 * 4 +9) {
							tidx = 2;
						} else if (mapCode == 16 * 4 +13) {
							tidx = 4;
						} else if (mapCode == 16 * 4 +8) {
							tidx = 6;
						} else if (mapCode == 16 * 4 +12) {
							tidx = 3;
						} else if (mapCode == 16 * 4 +10) {
							tidx = 7;
						}
						// tiles[tidx-1] gives the picture's anchor offset (x, y) and its size. The
						// picture's top-left is the cell's pixel position minus that offset, and
						// rw and rh are the full frame size used to cut animation frames.
						r = tiles[tidx-1];
						int tx = i * CELL_WIDTH - r.x + x + xbase;
						int ty = j * CELL_HEIGHT - r.y + y + ybase;
						int rw = r.x + r.width;
						int rh = r.y + r.height;
						// Bands 0 to 2 (codes 1 to 47) are plain pictures.
						if (mapCode < 16 * 3) {
							g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
						} else if (mapCode < 16 * 4) {
							// placed objects become actors the first time their cell is seen
							if (Game.mapChangeTicks == -1) {
								// Band 3 (codes 48 to 63) becomes kind code - 16, so code 49
								// becomes kind 33, the first pickup drawn by drawActorIcon.
								Sprite obsSprite = new Sprite(i
										* CELL_WIDTH, j * CELL_HEIGHT,
										0, 0, mapCode - 16, true);
								obsSprite.col = i;
								obsSprite.row = j;
								GridPos ce = new GridPos(i, j);
								// spawnedCells records every cell that has already spawned an
								// actor, so a cell seen again never spawns a duplicate.
								if(Game.findCellIndex(Game.spawnedCells,ce,false)==-1){
									Game.insertActor(Game.actorList,obsSprite);
									Game.insertCell(Game.spawnedCells,ce);
								}									
								// The cell is cleared even when it had already spawned, so the
								// code is never read again in this level.
								Game.mapData[j][i]=0;
							}
						} else if (mapCode < 16 * 5) {
							if (mapCode == 16 * 4 + 5) {
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 6) {
								// Code 70 alternates rows 0 and 1 every frame; code 79 uses rows 2
								// and 3 the same way.
								int flytrapIdx = frame % 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, rh * flytrapIdx,
										rw, rh));
							
							} else if (mapCode == 16 * 4 + 15) {
								int spikeIdx = frame % 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, rh * (spikeIdx+2),
										rw, rh));
							
							} else if (mapCode == 16 * 4 + 2) {
                                Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
                            } else if ( mapCode == 16 * 4 + 14) {
								// Code 78 is written by tick at map-change tick 8. Its frame is
								// (ticks - 9) / 3 capped at 3, so ticks 9, 12 and 15 show frames
								// 0, 1 and 2, and from tick 18 on it shows frame 3.
								int idx = Math.min(3, (Game.mapChangeTicks - 9) / 3);
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(idx * rw, 0, rw, rh));
                            } else if ( mapCode == 16 * 4 + 9) {
                                Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(3 * rw, 0, rw, rh));
                            } else if (mapCode == 16 * 4 + 4) {
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 13) {
								// Code 77 is written by handleStep, which stores the write tick in
								// lastStepTick. From there the frame steps every 2 ticks through 0
								// to 3 and repeats every 8 ticks.
								int idx = (Game.mapChangeTicks - Game.lastStepTick) % 8 / 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(idx * rw, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 8) {
								// Code 72 always shows row 3.
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 3 * rh, rw, rh));
							} else if (mapCode == 16 * 4 + 3) {
                                int ovalIdx = frame % 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, rh * ovalIdx,
										rw, rh));
							
							} else if ( mapCode == 16 * 4 + 12) {
                                Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
                            } else if ( mapCode == 16 * 4 + 7) {
                                // Code 71 bobs over a 16-frame cycle. musicOn picks the raised
                                // pose: it is set on frame 8 of a cycle when sfxIndex is non-zero,
                                // and sfxIndex 0 clears it.
                                if (frame % 16 == 8
                                        && !Game.musicOn
                                        && Game.sfxIndex != 0) {
                                    Game.musicOn = true;
                                } else if (Game.sfxIndex == 0)
                                    Game.musicOn = false;
								if (!Game.musicOn) {
									// bobbing image with a shadow that shrinks as it rises
									int oscidx = frame % 16;
									// oscidx rises from 0 to 8 and falls back over 16 frames. tick
									// hurts a player on code 71 when |frame % 16 - 8| > 3, which
									// is exactly when oscidx is 4 or less.
									oscidx = oscidx > 8 ? 16 - oscidx : oscidx;
									g.drawImage(iconImages[tidx - 1], tx, ty - oscidx * 3 - CELL_HEIGHT - 15, Graphics.TOP
											| Graphics.LEFT);
									g.setColor(0);
									// The shadow shrinks as the picture rises: oscidx 4 gives an
									// 8x6 block, and oscidx 8 gives none.
									int rw2 = CELL_WIDTH - 2 * oscidx;
									int rh2 = CELL_HEIGHT - 2 * oscidx * 3/4;
									g.fillRect(tx + CELL_WIDTH / 2 - rw2 / 2, 
											ty + 21 -  rh2 / 2, rw2, rh2);
								} else {
									g.drawImage(iconImages[tidx - 1], tx, ty - 2 * CELL_HEIGHT - 27, Graphics.TOP
											| Graphics.LEFT);
									g.setColor(0);
									g.fillRect(tx + 7, ty + 3, 2, 2);
								}
							} else if ( mapCode == 16 * 4 + 10) {
                                // Code 74 is drawn in the raised pose from picture 7, with its 2x2
                                // mark 2 px lower than code 71's.
                                g.drawImage(iconImages[6], tx, ty - 2 * CELL_HEIGHT - 27, Graphics.TOP
										| Graphics.LEFT);
								g.setColor(0);
								g.fillRect(tx + 7, ty + 5, 2, 2);
                            } else if ( mapCode == 16 * 4 + 1) {
                                g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
                            } else
								g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
						} else if (mapCode < 16 * 6) {
							if (Game.mapChangeTicks == -1) {
								if (mapCode == 16 * 5 + 5) {
									// Code 85 spawns kind 4 in a buried state: animFrame 50 with a
									// timer of randomInt(32) - 96, which tickState counts up
									// toward 0 before the creature rises. If the cell had already
									// spawned, the 29 and -29 pair is restored instead, the same
									// pair drawActor writes while the creature is buried.
									Sprite obsSprite = new Sprite(i * CELL_WIDTH, j
											* CELL_HEIGHT + 3,
											0, 0, mapCode - (16 * 5 + 1), false);
									obsSprite.animFrame = 7 * 7+1;
									obsSprite.animTimer = Game.randomInt(8 * 4) - 8 * 12;
									GridPos cell = new GridPos(i, j);
									actorIdx = Game.findCellIndex(
											Game.spawnedCells, cell, false);
									if (actorIdx == -1) {
										Game.insertActor(Game.actorList,obsSprite);
										Game.insertCell(Game.spawnedCells,cell);
										Game.mapData[j][i] = 0;
									} else {
										GridPos restoreCell = (GridPos) Game.spawnedCells
												.elementAt(actorIdx);
										Game.mapData[restoreCell.row][restoreCell.col] = 16*1+13;
										Game.mapData[restoreCell.row][restoreCell.col+1] = -16*1-13;
									}
								} else {
									// Other band-5 codes become kind code - 81 with active false.
									// Kind 6 is switched on and faces down (stateIndex 2).
									Sprite obsSprite = new Sprite(i
											* CELL_WIDTH, j * CELL_HEIGHT,
											0, 0, mapCode - (16 * 5 + 1), false);
									if(obsSprite.kind ==6){
										obsSprite.active = true;
										obsSprite.stateIndex = 2;
									}
									obsSprite.col = i;
									obsSprite.row = j;
									GridPos cell = new GridPos(i, j);
									if(Game.findCellIndex(Game.spawnedCells,cell,false)==-1){
										Game.insertActor(Game.actorList,obsSprite);
										Game.insertCell(Game.spawnedCells,cell);
									}
									Game.mapData[j][i]=0;
								}
							}
						} else if (mapCode < 16 * 7) {
							// Band 6 (codes 96 to 111) becomes kind code - 97 with active true.
							// This runs even during a map change, and the cell is cleared only
							// when the actor is new.
							Sprite obsSprite = new Sprite(i * CELL_WIDTH, j
									* CELL_HEIGHT + 3,
									0, 0, mapCode - (16 * 6 + 1), true);
							obsSprite.col = i;
							obsSprite.row = j;
							if(obsSprite.kind ==6){
								obsSprite.stateIndex = 2;
							}
							GridPos cell = new GridPos(i, j);
							if(Game.findCellIndex(Game.spawnedCells,cell,false)==-1){
								Game.insertActor(Game.actorList,obsSprite);
								Game.insertCell(Game.spawnedCells,cell);
								Game.mapData[j][i]=0;
							}
						} else if (mapCode >= 16 * 8) {
							g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// draw every actor standing on this cell: find the run of matching entries around the found one
				Sprite keySprite = new Sprite();
				keySprite.row = j;
				keySprite.col = i;
				if ((actorIdx = Game.findActorIndex(Game.actorList,
						keySprite, false)) != -1) {
					int lastIdx = actorIdx;
					boolean flag = false;
					// lastIdx walks forward while entries still match the cell, stopping at the
					// list end; flag starts true when the found entry is already the last one.
					if(actorIdx == Game.actorList.size()-1) flag = true;
					while(!flag){
						lastIdx++;
						Sprite actor = (Sprite) Game.actorList.elementAt(lastIdx);
						if (actor.col != i || actor.row != j) {
							flag = true;
							lastIdx--;
						}
						if(lastIdx == Game.actorList.size()-1) break;
						
					}
					flag = false;
					if(actorIdx==0) flag =true;
					while(!flag){
						actorIdx--;
						Sprite actor = (Sprite) Game.actorList.elementAt(actorIdx);
						if (actor.col != i|| actor.row != j) {
							flag = true;
							actorIdx++;
						}
						if(actorIdx==0) break;
					}
					// Kind picks the painter: creatures below 16 go to drawActor, 16 to 31 to
					// drawObject, pickups 32 to 47 to drawActorIcon, and 48 to 79, which covers
					// kinds 64, 66 and 68, to drawActorOverlay.
					for(int k = actorIdx; k <= lastIdx; k++){
						Sprite actor = (Sprite) Game.actorList.elementAt(k);
						if (actor.kind < 16) {
							drawActor(g, actor, x , y ,
									xbase , ybase);
						} else if (actor.kind < 32) {
							drawObject(g, actor, x,
									y , xbase,
									ybase);
						} else if (actor.kind < 48) {
							drawActorIcon(g, actor, x,
									y , xbase,
									ybase);
						} else if (actor.kind < 16 * 5) {
							drawActorOverlay(g, actor, x, y ,
									xbase, ybase);
						}
					}
				}
			}
		}
		
		// animFrame 7 is the pose on tiles 5 and 6. The player is drawn again after all cells so
		// later rows cannot cover it.
		if(Game.player.animFrame == 1*7){
			drawActor(g, Game.player, x, y,xbase, ybase);
		}
	}
	/**
	 * Kinds 64 (the box pushed off a code-65 tile) and 68 use band-4 pictures 1 and 5. Kind 66,
	 * made by handleStep, uses band-1 picture 7 raised 5 px. Other kinds draw nothing.
	 */
	public void drawActorOverlay(Graphics g, Sprite sprite, int x, int y, int xbase, int ybase) {
		int tx = sprite.posX + x + xbase;
		int ty = sprite.posY + y + ybase;
		g.setClip(0, 0, getWidth(), getHeight());
		switch (sprite.kind) {
		case 64:
			{
				g.drawImage(tileImages[4][0], tx, ty,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 66:
			{
				g.drawImage(tileImages[1][6], tx, ty-5,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 68:
			{
				g.drawImage(tileImages[4][4], tx, ty,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
	}
	public void drawActorIcon(Graphics g, Sprite sprite, int x, int y, int xbase, int ybase) {
		g.setClip(0, 0, getWidth(), getHeight());
		// Pickup kinds 33 to 47 map to idx 0 to 14, and tileDefs[3][idx] supplies the anchor
		// offset.
		int idx = sprite.kind - 33;
		Rect r = Game.tileDefs[3][idx];
		int tx = sprite.posX - r.x + x + xbase;
		int ty = sprite.posY - r.y + y + ybase;
		int rw = r.x + r.width;
		int rh = r.y + r.height;
		// itemIcons is a grid of 15 px cells, four per row; idx 5 reads from (15, 15).
		Rect src = new Rect(idx % 4 * 15, idx / 4 * 15, 15, 15);

		Game.drawImageClipped(g, itemIcons, tx, ty + 4, src);
	}
	/**
	 * Draws the inventory panel over the stage for state 9: held items with their counts, the
	 * blinking cursor, the scrolling description of the selected item, and the soft-key labels.
	 */
	public void drawInventory(Graphics g, int x, int y) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(hudImages[4], x,y, Graphics.TOP | Graphics.LEFT);
		int[] inventory = Game.inventory;
		int j = 0;
		int hudw = hudImages[4].getWidth();
		int gap0 = 14;
		int gap1 = 36;
		int tw = 24;
		int th = 34;
		// Only non-zero slots are shown, packed in slot order into a four-wide grid of 24x34
		// cells, so grid position j need not equal slot i. The icon still comes from cell i of
		// itemIcons.
		for (int i = 0; i < inventory.length; i++)
			if (inventory[i] !=0){
				g.setClip(0, 0, getWidth(), getHeight());
				int tx = j % 4 * tw + gap0 +x;	
				int ty = j / 4 * th + gap1 +y;
				Game.drawImageClipped(g, itemIcons, tx+2,
						ty+2, new Rect(i % 4 * 15, i / 4 * 15, 15, 15));
				// item count, capped at a single digit
				int idx = inventory[i] >= 10 ? 9 : inventory[i];
				Game.drawImageClipped(g, hudImages[3], tx+6,
						ty+ 21, new Rect(idx*7, 0, 7, 9));
				j++;
			}
		// The cursor's column is itemColumn and its row is itemRow; the slot number is row * 4 +
		// column.
		int hpicon = Game.itemColumn + Game.itemRow * 4;
		int selpos = frame / 4 % 2;
		int sx =  x + gap0 + Game.itemColumn * tw;
		int sy = Game.itemRow * th + y + gap1;
		Game.drawImageClipped(g, hudImages[6], sx-1, sy-1,
				new Rect(selpos*23, 0, 23, 23));
		// indexOfNthActive turns the cursor's grid position back into a slot index using the same
		// packing order, or returns -1 past the last held item.
		int id = indexOfNthActive(hpicon);
		if (id != -1) {
			String[] descriptions = {
					"强力蓄电池，光线强劲，但太过沉重。","血蝙蝠的牙，细长尖锐，有剧毒！"
					,"血包，急救必备！","普通干电池，电量持久，但照明范围稍小。",
					"木乃伊的裹尸布，又臭又长……","圣水，在饮用期间内力气加倍！",
					"甲虫壳，泛着绿光，质地坚硬。","骷髅腿骨，略带惨白，有点骨质疏松。"
			};
			// The description scrolls left through a 90x13 window, 3 px per step of tipScroll,
			// starting at x 132. run wraps tipScroll at tipScrollEnd, which showTip sizes so the
			// whole line passes.
			g.setClip(x+16,y + 110, 90,
                    13);
			Game.drawOutlinedText(g, descriptions[id], 132 - Game.tipScroll * 3, 2
                            + (108) + y, 0, 0xffc338);
		}
		Game.drawImageClipped(g, hudImages[5], x,172, new Rect(0, 0, 31, 18));
		Game.drawImageClipped(g, hudImages[5], x + hudw - 31, 172, new Rect(31, 0, 31, 18));

	}

    /**
     * Draws a creature (kind below 16) from picture set 5, whose frames sit in columns by
     * animation step and rows by facing (stateIndex). Special paths cover the buried state
     * (animFrame 50), the freeze of kind 7 (10), deaths (5) and the pose on tiles 5 and 6 (7).
     * Some of these paths also change the actor or the map.
     */
    public void drawActor(Graphics g, Sprite actor, int viewX, int viewY, int originX, int originY) {
        // A timer of 8 is held at 7, so timer / 4 stays at 1 and step stays within its group.
        if (actor.animTimer == 8) {
            actor.animTimer = 7;
        }
        // step picks the column group: idle alternates steps 0 and 1 each tick, walking uses 2 and
        // 3, attacking 4 and 5, dying 6 and 7, and any other frame step 6. stageMap[kind][step]
        // then gives the picture column.
        int step = actor.animFrame == 0 ? actor.animTimer % 2 : (actor.animFrame == 1 ? actor.animTimer / 4 + 2 : (actor.animFrame == 2 ? actor.animTimer / 4 + 4 : (actor.animFrame == 5 ? actor.animTimer / 4 + 6 : 6)));
        int column;
        if (actor.kind != 7 || actor.animFrame != 5) {
            column = Game.stageMap[actor.kind][step];
        } else {
            column = 0;
        }
        int row = actor.stateIndex;
        // tileDefs[5][kind] gives the anchor offset and visible size. A full frame is offset plus
        // size, so frames are cut on that grid.
        Rect box = Game.tileDefs[5][actor.kind];
        int x = actor.posX - box.x + viewX + originX;
        int y = actor.posY - box.y + viewY + originY;
        int cellW = box.x + box.width;
        int cellH = box.y + box.height;
        if (actor.animFrame != 5) {
            // The buried kind 4 from code 85. While the timer is -16 or lower, it writes the 29
            // and -29 pair into its cell and draws only the first frame.
            if (actor.animFrame == 50) {
                if (actor.animTimer <= -16) {
                    Game.mapData[actor.posY / 12][actor.posX / 16] = 29;
                    Game.mapData[actor.posY / 12][actor.posX / 16 + 1] = -29;
                    Game.drawImageClipped(g, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                } else if (actor.animTimer >= 0) {
                    int effectX = 0;
                    int effectY = 0;
                    // Once the timer reaches 0 the creature comes up: timers 0 and 1 draw the rise
                    // picture with the creature over it, and timers 2 to 7 draw row 2 of its set.
                    switch (actor.animTimer) {
                        case 6: // '\006'
                        case 7: // '\007'
                            if (Game.screen == 1) {
                                // Only during play (screen 1) this moves the actor itself, not
                                // just its picture, so every draw in timers 4 to 7 adds 6 to posY
                                // and every draw in timers 2 and 3 subtracts 6.
                                actor.posY += 6;
                            }
                            effectX = actor.animTimer == 6 ? 3 : 6;
                            effectY = 16;
                            Game.drawImageClipped(g, tileImages[5][4], x, y, new Rect(0, 2 * cellH, cellW, cellH));
                            break;
                        case 4: // '\004'
                        case 5: // '\005'
                            if (Game.screen == 1) {
                                actor.posY += 6;
                            }
                            effectX = actor.animTimer == 4 ? 12 : 16;
                            effectY = actor.animTimer == 4 ? 3 : 0;
                            Game.drawImageClipped(g, tileImages[5][4], x, y, new Rect(0, 2 * cellH, cellW, cellH));
                            break;
                        case 2: // '\002'
                        case 3: // '\003'
                            if (Game.screen == 1) {
                                actor.posY -= 6;
                            }
                            effectX = actor.animTimer == 2 ? 4 : 8;
                            effectY = actor.animTimer == 2 ? 3 : 6;
                            Game.drawImageClipped(g, tileImages[5][4], x, y, new Rect(0, 2 * cellH, cellW, cellH));
                            break;
                        case 0: // '\000'
                        case 1: // '\001'
                            Game.drawImageClipped(g, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                            Game.drawImageClipped(g, tileImages[5][4], x, y, new Rect(0, 0, cellW, cellH));
                            break;
                    }
                } else {
                    // Timers -15 to -1 play frames 0 to 3 of the rise picture through (timer + 16)
                    // / 4: -12 gives 1 and -4 gives 3.
                    Game.drawImageClipped(g, tileImages[8][4], x, y, new Rect(32 * ((actor.animTimer + 16) / 4), 0, 32, 27));
                }
            } else if (actor.animFrame == 10) {
                // The freeze of kind 7, started with timer -30 by attackTarget. phase = timer / 2
                // + 14, so -22 gives 3 and -12 gives 8. Phases 0 to 3 overlay effectImageTwo, 8 to
                // 12 overlay dialogImage 6 px higher, and from 13 (timer -2) the normal frame
                // returns.
                int phase = actor.animTimer / 2 + 14;
                if (phase < 13) {
                    Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(5 * cellW, row * cellH, cellW, cellH));
                } else {
                    Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(0, row * cellH, cellW, cellH));
                }
                if (phase < 4) {
                    Game.drawImageClipped(g, effectImageTwo, x, y, new Rect(phase * 32, 0, 32, 32));
                } else if (phase > 7 && phase < 13) {
                    Game.drawImageClipped(g, dialogImage, x, y - 6, new Rect((phase - 8) * 32, 0, 32, 32));
                }
            } else if (actor.kind < 16) {
                if (actor.kind == 6) {
                    if (actor.animFrame == 2) {
                        // Kind 6 attacking uses a fixed column for each timer tick from 0 to 8.
                        int[] frameTable = {1, 2, 3, 3, 3, 3, 3, 1, 1};
                        int frameCol = frameTable[actor.animTimer];
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(frameCol * cellW, row * cellH, cellW, cellH));
                    } else if (actor.animFrame == 3) {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                        int dx = 0;
                        int dy = 0;
                        // The hit spark is offset by facing: right (0) at x+27, left (1) at x+12,
                        // down (2) at x+6, and up (3) at x+6 but 20 px above.
                        if (actor.stateIndex == 0) {
                            dx = 27;
                            dy = -10;
                        } else if (actor.stateIndex == 1) {
                            dx = 12;
                            dy = -10;
                        } else if (actor.stateIndex == 2) {
                            dx = 6;
                            dy = -10;
                        } else {
                            dx = 6;
                            dy = -20;
                        }
                        Game.drawImageClipped(g, blastImage, x + dx, y + dy, new Rect(column * 9, 0, 9, 9));
                    } else {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    }
                } else if (actor.kind == 7) {
                    if (actor.animFrame == 1) {
                        // Kind 7 walking shows column 0 for timers 0 and 1, column 3 for 2 to 5
                        // and column 0 after that; column 3 gets a black 26x6 ellipse under it.
                        int frameCol = actor.animTimer < 2 ? 0 : (actor.animTimer < 6 ? 3 : 0);
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(frameCol * cellW, row * cellH, cellW, cellH));
                        if (frameCol == 3) {
                            g.setColor(0);
                            g.setClip(0, 0, 176, 208);
                            g.fillArc(x + 6, y + 26, 26, 6, 0, 360);
                        }
                    } else if (actor.animFrame == 2) {
                        int frameCol = actor.animTimer < 2 ? 2 : (actor.animTimer < 6 ? 4 : 0);
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(frameCol * cellW, row * cellH, cellW, cellH));
                    } else if (actor.animFrame == 3) {
                        int dx = 0;
                        int dy = 0;
                        switch (actor.stateIndex) {
                            case 1: // '\001'
                                dx = 12;
                                dy = 0;
                                break;
                            case 2: // '\002'
                                dx = 0;
                                dy = 10;
                                break;
                            case 3: // '\003'
                                dx = 0;
                                dy = 10;
                                break;
                            case 0: // '\000'
                                dx = 0;
                                dy = 0;
                                break;
                        }
                        // Three sparks jitter by up to 12 px around x+16, and each spark's cell
                        // cycles with frame plus jitter.
                        int count = 3;
                        for (int n = 0; n < count; ++n) {
                            int jitter = Game.randomInt(count * 8);
                            Game.randomInt(count * 8);
                            jitter -= count * 4;
                            Game.drawImageClipped(g, blastImage, x + 16 + jitter + dx, y + dy, new Rect((frame + jitter) % 3 * 10, 0, 10, 10));
                        }
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    } else {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    }
                } else if ((actor.kind == 0 && Game.hurtTicks % 2 == 0) || actor.kind != 0) {
                    // The player is skipped on odd hurtTicks, so it blinks while hurtTicks counts
                    // up from 0 to 32 after a hit. At rest (32) it always draws.
                    if (actor.animFrame != 7) {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    } else {
                        // On tiles 5 and 6 (animFrame 7) the player uses two fixed parts at x 96,
                        // swapping at timer 4.
                        Rect part = actor.animTimer < 4 ? new Rect(96, 24, 16, 24) : new Rect(96, 48, 16, 24);
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, part);
                    }
                    if (actor.animFrame == 2 && actor.kind == 0) {
                        // While the player attacks right or left, picture 1 of set 8 is drawn
                        // beside it, using frame step - 4 (0 or 1) and a row chosen by side. Up
                        // and down add nothing.
                        Rect part = Game.tileDefs[8][0];
                        int frameCol;
                        int frameRow;
                        int dx;
                        if (actor.stateIndex == 0) {
                            dx = 16;
                            frameCol = step - 4;
                            frameRow = 0;
                        } else if (actor.stateIndex == 1) {
                            dx = -part.width;
                            frameCol = step - 4;
                            frameRow = 1;
                        } else {
                            return;
                        }
                        Game.drawImageClipped(g, tileImages[8][0], x + dx, y + part.y, new Rect(frameCol * part.width, frameRow * part.height, part.width, part.height));
                    }
                }
            }
        } else {
            if (actor.kind == 0) {
                // Player death: attackTarget starts the timer at -8. Timers -8 to 3 cycle through
                // four pictures at x 80 in the repeating row order 0, 48, 24, 72, and timers 4 and
                // 5 show the two flashImage frames.
                if (actor.animTimer == 0 || actor.animTimer == -4 || actor.animTimer == -8) {
                    Game.drawImageClipped(g, tileImages[5][0], x, y, new Rect(80, 0, 16, 24));
                } else if (actor.animTimer == 1 || actor.animTimer == -3 || actor.animTimer == -7) {
                    Game.drawImageClipped(g, tileImages[5][0], x, y, new Rect(80, 48, 16, 24));
                } else if (actor.animTimer == 2 || actor.animTimer == -2 || actor.animTimer == -6) {
                    Game.drawImageClipped(g, tileImages[5][0], x, y, new Rect(80, 24, 16, 24));
                } else if (actor.animTimer == 3 || actor.animTimer == -1 || actor.animTimer == -5) {
                    Game.drawImageClipped(g, tileImages[5][0], x, y, new Rect(80, 72, 16, 24));
                } else if (actor.animTimer == 4) {
                    Game.drawImageClipped(g, flashImage, x, y, new Rect(0, 0, 16, 24));
                } else if (actor.animTimer == 5) {
                    Game.drawImageClipped(g, flashImage, x, y, new Rect(16, 0, 16, 24));
                }
            }
            if (actor.kind == 1) {
                // Kind 1's death starts at timer 4 (set by attackTarget), so (timer - 4) / 2 gives
                // frames 0 and 1 of its set-8 picture over timers 4 to 7.
                int frameCol = (actor.animTimer - 4) / 2;
                Rect part = Game.tileDefs[8][1];
                Game.drawImageClipped(g, tileImages[8][1], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 2) {
                Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
            } else if (actor.kind == 3) {
                int frameCol = actor.animTimer / 4;
                Rect part = Game.tileDefs[8][5];
                Game.drawImageClipped(g, tileImages[8][5], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 4) {
                int frameCol = actor.animTimer / 4;
                Rect part = Game.tileDefs[8][2];
                Game.drawImageClipped(g, tileImages[8][2], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 5) {
                int frameCol = actor.animTimer / 3;
                Rect part = Game.tileDefs[8][3];
                Game.drawImageClipped(g, tileImages[8][3], x + 3, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 7) {
                // Kind 7's death starts at timer -18. The spark count (16 + timer) / 3 grows as
                // the timer climbs: 0 at -18 and 5 at -1.
                Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(5 * box.width, 0, cellW, cellH));
                int count = (16 + actor.animTimer) / 3;
                for (int n = 0; n < count; ++n) {
                    int jitter = Game.randomInt(count * 8);
                    int rise = Game.randomInt(count * 8);
                    jitter -= count * 4;
                    Game.drawImageClipped(g, borderImage, x + 16 + jitter, y + rise, new Rect((frame + jitter) % 3 * 10, 0, 10, 10));
                }
            }
        }
    }

    /**
     * Draws kinds 17 to 31 from picture set 9 at index kind - 17: arrows, enemy shots and the
     * falling kind 24. stateIndex usually picks the facing row. health holds the shooter's kind,
     * which shifts kinds 21 and 23 2 px right when it is 7.
     */
    public void drawObject(Graphics g, Sprite obj, int viewX, int viewY, int originX, int originY) {
        int markX = 0;
        int markY = 0;
        int type = obj.kind - 17;
        Rect box = Game.tileDefs[9][type];
        int x = obj.posX + viewX + originX - box.x;
        int y = obj.posY + viewY + originY - box.y;
        int cellW = box.x + box.width;
        int cellH = box.y + box.height;
        if (type == 0) {
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect(0, obj.stateIndex * cellH, cellW, cellH));
        } else if (type == 1) {
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect((frame / 4 % 2) * cellW, obj.stateIndex * cellH, cellW, cellH));
        } else if (type == 2) {
            Game.drawImageClipped(g, tileImages[9][type], x - 2, y, new Rect((frame / 4 % 2) * cellW, 0, cellW, cellH));
        } else if (type == 3) {
            if (obj.stateIndex == 0) {
                // Kind 20's horizontal frames use row stateIndex * 2 plus the frame's parity.
                // Vertical directions use the rotated frames below row 4, where width and height
                // swap.
                Game.drawImageClipped(g, tileImages[9][type], x + box.x, y - 15, new Rect(0, (obj.stateIndex * 2 + frame % 2) * cellH, cellW, cellH));
            } else if (obj.stateIndex == 1) {
                Game.drawImageClipped(g, tileImages[9][type], x + box.x - 12, y - 15, new Rect(0, (obj.stateIndex * 2 + frame % 2) * cellH, cellW, cellH));
            } else {
                Game.drawImageClipped(g, tileImages[9][type], x + box.x + 2, y - 21, new Rect((frame % 2) * cellH, cellH * 4 + (obj.stateIndex - 2) * cellW, cellH, cellW));
            }
        } else if (type == 4) {
            if (obj.animTimer >= 0) {
                // Kind 21 stays hidden while its timer is negative. fireWeapon starts it at -4, so
                // it appears four ticks in, and updateSprites turns it into a kind-1 creature when
                // the timer reaches 8.
                Game.drawImageClipped(g, tileImages[9][type], x - box.x - 4 + (obj.health == 7 ? 2 : 0), y, new Rect(obj.animTimer / 4 * cellW, 0, cellW, cellH));
            }
        } else if (type == 5) {
            if (obj.animTimer > 0) {
                int frameCol = obj.animTimer / 4;
                Game.drawImageClipped(g, tileImages[9][type], x - box.x, y - 3, new Rect(frameCol * cellW, obj.stateIndex * cellH, cellW, cellH));
            }
        } else if (type == 6) {
            // Kind 23 starts at timer -8: frame 3 below -4, frame 2 below 0, frame 1 below 4, then
            // frame 0.
            int frameCol = obj.animTimer < -4 ? 3 : (obj.animTimer < 0 ? 2 : (obj.animTimer < 4 ? 1 : 0));
            Game.drawImageClipped(g, tileImages[9][type], x - box.x + (obj.health == 7 ? 2 : 0), y + 3, new Rect(frameCol * cellW, 0, cellW, cellH));
        } else if (type == 7) {
            if (obj.animFrame == 0) {
                int frameCol = obj.animTimer / 4;
                Game.drawImageClipped(g, tileImages[9][type], x + box.x, y - 6, new Rect(frameCol * cellW, 0, cellW, cellH));
                markX = obj.col * 16 + originX + viewX;
                markY = obj.row * 12 + originY + viewY;
                g.setColor(0);
                // Shadow size depends on the height above the tile row, and is at least 2.
                int height = obj.row * 12 - obj.posY;
                int size = 0;
                // Example: 30 px above its row gives size 2, and touching the row gives 12, so the
                // shadow grows as kind 24 falls.
                if (height < 48) {
                    size = Math.max((36 - height) / 3, 2);
                } else {
                    size = 2;
                }
                g.fillArc(markX + 10 - size / 2, markY + size / 3, size, size * 2 / 3, 0, 360);
            } else {
                // After landing, updateSprites sets frame 5 with timer 4, so (timer - 4) / 2 plays
                // the two frames from column 2.
                int frameCol = (obj.animTimer - 4) / 2;
                Game.drawImageClipped(g, tileImages[9][type], x - box.x, y, new Rect((2 + frameCol) * cellW, 0, cellW, cellH));
            }
        } else if (type == 8) {
            // Kind 25 swaps between two frames every frame.
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect(frame % 2 * cellW, 0, cellW, cellH));
        }
    }

    void drawSpotlight(Graphics g, int viewX, int viewY, int originX, int originY) {
        Sprite player = Game.player;
        // Drawn only when mapChangeTicks is -1 and lightRadius is non-zero. lightRadius is the
        // half-width of the lit square, so 54 gives a 108-pixel hole.
        if (Game.mapChangeTicks == -1 && Game.lightRadius != 0) {
            int radius = Game.lightRadius;
            int spriteW = 16;
            int spriteH = 24;
            g.setClip(originX, originY, 176, 208);
            int holeX = player.posX + viewX - radius + spriteW / 2;
            int holeY = player.posY - 20 + viewY - radius + spriteH / 2;
            if (radius == 78) {
                g.drawImage(lightBig, originX + holeX, originY + holeY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(lightSmall, originX + holeX, originY + holeY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0);
            // Four black rectangles mask everything outside the 2 * radius square: above it, below
            // it, and to its left and right at its own height.
            g.fillRect(originX, originY, 176, holeY);
            g.fillRect(originX, originY + holeY + 2 * radius, 176, 208 - holeY - 2 * radius);
            g.fillRect(originX, originY + holeY, holeX, 2 * radius);
            g.fillRect(originX + holeX + 2 * radius, originY + holeY, 176 - holeX - 2 * radius, 2 * radius);
        }
    }

    /**
     * Loads the art for play, called once from run behind the loading bar. refresh between loads
     * advances loadProgress and repaints, so the bar grows while images load. It also clears the
     * inventory, the actor list and the key queue.
     */
    void loadImages() {
        refresh();
        this.menuLabels = Game.loadImage("font", "/l");
        refresh();
        this.knobImage = Game.loadImage("sp", "/l");
        refresh();
        this.tileImages = new Image[Game.tileDefs.length][];
        refresh();
        this.stageBackground = Game.loadImage("b", "/0");
        refresh();
        // Sets 0 to 5, except 3, come from folder /<set> as pic_1 onward, one picture per tileDefs
        // entry; refresh runs on every second picture.
        for (int set = 0; set < 6; ++set) {
            if (set != 3) {
                this.tileImages[set] = new Image[Game.tileDefs[set].length];
                for (int n = 0; n < this.tileImages[set].length; ++n) {
                    this.tileImages[set][n] = Game.loadImage(new StringBuffer().append("pic_").append(n + 1).toString(),
                            new StringBuffer().append("/").append(set).toString());
                    if (n % 2 == 0) {
                        refresh();
                    }
                }
            }
        }
        // Sets 8 and 9 share folder /89, with names 8n and 9n.
        this.tileImages[8] = new Image[Game.tileDefs[8].length];
        for (int n = 0; n < this.tileImages[8].length; ++n) {
            this.tileImages[8][n] = Game.loadImage(new StringBuffer().append("8").append(n + 1).toString(), "/89");
            refresh();
        }
        this.tileImages[9] = new Image[Game.tileDefs[9].length];
        for (int n = 0; n < this.tileImages[9].length; ++n) {
            this.tileImages[9][n] = Game.loadImage(new StringBuffer().append("9").append(n + 1).toString(), "/89");
            refresh();
        }
        this.arrowImage = Game.loadImage("d", "/89");
        refresh();
        this.flashImage = Game.loadImage("pcd", "/89");
        refresh();
        this.itemIcons = Game.loadImage("3", "/0");
        refresh();
        // hudImageCount HUD images, pic_1 onwards.
        this.hudImages = new Image[Game.hudImageCount];
        for (int n = 0; n < this.hudImages.length; ++n) {
            this.hudImages[n] = Game.loadImage(new StringBuffer().append("pic_").append(n + 1).toString(), "/i");
            refresh();
        }
        for (int n = 0; n < Game.inventory.length; ++n) {
            Game.inventory[n] = 0;
        }
        this.lightSmall = Game.loadImage("light-small", "/0");
        refresh();
        this.lightBig = Game.loadImage("light-big", "/0");
        refresh();
        this.blastImage = Game.loadImage("b1", "/89");
        refresh();
        this.borderImage = Game.loadImage("b2", "/89");
        refresh();
        this.effectImageTwo = Game.loadImage("b21", "/89");
        refresh();
        this.dialogImage = Game.loadImage("b22", "/89");
        Game.actorList.removeAllElements();
        this.keyQueue.removeAllElements();
    }

    void initLevel() {
        Game.loadMap(new StringBuffer().append("map").append(Game.level).toString(), "/m");
        // Starting pixel positions, one pair per level.
        int[][] startPositions = {{16, 12}, {496, 393}, {252, 825}, {264, 387}, {236, 261}};
        int[][] secondPositions = {{400, 483}, {272, 471}, {212, 357}, {136, 489}, {132, 513}};
        // level must be 1 to 5, because it indexes these tables from level - 1.
        Game.player.posX = startPositions[Game.level - 1][0];
        Game.player.posY = startPositions[Game.level - 1][1];
        // tick reads the player's cell before updateSprites runs on the level's first frame
        updateSpritePosition(Game.player);
        // Levels after the first start with radius 54 and no battery time: a small light with no
        // countdown. Level 1 instead starts with radius 0, so drawSpotlight masks nothing, and 300
        // ticks that tick counts down before the light drops to 54. Level 1 also resets lives,
        // health and arrows.
        Game.lightRadius = 54;
        Game.batteryTime = 0;
        if (Game.level == 1) {
            Game.lightRadius = 0;
            Game.batteryTime = 300;
            Game.lives = 2;
            Game.player.health = 100;
            Game.arrows = 20;
        }
        // A loaded game keeps its own stateIndex. gameLoaded is cleared at the end, so later levels
        // get the default.
        if (!Game.gameLoaded) {
            Game.player.stateIndex = Game.level == 1 ? 2 : (Game.level == 2 ? 1 : (Game.level == 3 ? 3 : (Game.level == 4 ? 3 : 3)));
        }
        Game.holyWaterTicks = 0;
        Game.shotTicks = 0;
        // hurtTicks at its cap of 32 means the player can be hit at once. shotTicks 0 delays the
        // first shot until it climbs back to 12.
        Game.hurtTicks = 32;
        Game.player.animFrame = 0;
        Game.player.animTimer = 0;
        Game.holyWaterOn = false;
        // The view is centred on the player, snapped to 16 px and clamped to the map. Level 1's
        // start (16,12) gives (16 - 80) / 16 * 16 = -64, clamped to 0.
        int viewLeft = (Game.player.posX - 88 + 8) / 16 * 16;
        int viewTop = (Game.player.posY - 104 + 12) / 16 * 16;
        Game.viewX = Math.max(0, Math.min(viewLeft, Game.mapPixelWidth - 176));
        Game.viewY = Math.max(0, Math.min(viewTop, Game.mapPixelHeight - 208));
        Game.targetViewX = Game.viewX;
        Game.targetViewY = Game.viewY;
        // Only the player stays in actorList. Since spawnedCells is also emptied, drawMap spawns
        // the map's actors again as their cells come into view.
        Game.actorList.removeAllElements();
        Game.actorList.addElement(Game.player);
        Game.spawnedCells.removeAllElements();
        Game.changedCells.removeAllElements();
        // keysPressed holds the one-time dialogue flags set by showTileMessage; they are cleared
        // for each level.
        for (int n = 0; n < 10; ++n) {
            Game.keysPressed[n] = false;
        }
        // Level 1 empties all eight slots; later levels keep slots 0, 2, 3 and 5 and empty 1, 4, 6
        // and 7.
        if (Game.level == 1) {
            for (int n = 0; n < 8; ++n) {
                Game.inventory[n] = 0;
            }
        } else {
            Game.inventory[1] = 0;
            Game.inventory[4] = 0;
            Game.inventory[6] = 0;
            Game.inventory[7] = 0;
        }
        Game.gameLoaded = false;
    }

    void refresh() {
        // Each call advances loadProgress and forces an immediate repaint, so the screen can change
        // between long image loads.
        ++Game.loadProgress;
        repaint();
        serviceRepaints();
    }

    /**
     * Soft keys (-6, -7) and the number keys 9, 7 and 0 (57, 55, 48) are queued as raw codes.
     * Every other key is queued as its game action, where Canvas uses 1 for up, 6 down, 2 left, 5
     * right and 8 fire.
     */
    protected void keyPressed(int keyCode) {
        int action = keyCode;
        if (!Game.dialogShown) {
            if (action != -6 && action != -7 && action != 57 && action != 55 && action != 48) {
                action = getGameAction(keyCode);
            }
            if (Game.screen == 1) {
                // During play the action is also kept in selection as a held key until release.
                this.selection = action;
            }
            this.keyQueue.addElement(new Integer(action));
        }
        // These flags are set even when Game.dialogShown blocks queuing.
        if (-6 == keyCode) {
            Game.leftSoftPressed = true;
        } else if (-7 == keyCode) {
            Game.rightSoftPressed = true;
        } else if (42 == keyCode) {
            Game.starPressed = true;
        }
        // The up and down flags come from the game action, so any key the device maps to up or
        // down sets them.
        if (1 == getGameAction(keyCode)) {
            Game.upPressed = true;
        } else if (6 == getGameAction(keyCode)) {
            Game.downPressed = true;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the held key, even when another key is still down.
        this.selection = 0;
    }

    public void run() {
        try {
            long startTime = 0;
            while (this.running) {
                startTime = System.currentTimeMillis();
                this.frame = this.frame < 9999999 ? this.frame + 1 : 0;
                if (!this.interrupted) {
                    // nextLevelPending is set by resolveHorizontal when the player walks left into
                    // a tile of magnitude 40. The level change happens here, at the start of the
                    // next frame.
                    if (Game.nextLevelPending) {
                        this.nextLevel();
                        Game.nextLevelPending = false;
                    }
                    // On the first pass the mode becomes 0 and screenTicks becomes screenLength, so the
                    // increment below passes screenLength at once and the images reload in that same
                    // frame.
                    if (Game.screen < 0) {
                        if (!Game.splashDone) {
                            Game.screenTicks = Game.screenLength;
                            Game.screen = 0;
                            Game.splashDone = true;
                        }
                        ++Game.screenTicks;
                        if (Game.screenTicks > Game.screenLength) {
                            this.keyQueue.removeAllElements();
                            // Still true after the reset above, so loadingImages is set only around
                            // this first reload.
                            if (Game.screen == 0) {
                                Game.loadingImages = true;
                                this.loadStateImages();
                                this.loadImages();
                            }
                            this.loadStateImages();
                            Game.loadingImages = false;
                            this.refresh();
                        }
                    } else if (Game.screen == 0) {
                        // In mode 0, screenTicks counts frames: at 20 pending keys are dropped, above
                        // 24 input is handled, and after screenLength it restarts at 29.
                        ++Game.screenTicks;
                        if (Game.screenTicks > Game.screenLength) {
                            Game.screenTicks = 29;
                        } else if (Game.screenTicks == 20) {
                            this.keyQueue.removeAllElements();
                        } else if (Game.screenTicks > 24) {
                            this.handleInput();
                        }
                    } else if (Game.screen == 1) {
                        // screenTicks rises by one per frame to 20, and play updates run only once it
                        // reaches 20.
                        Game.screenTicks = Game.screenTicks < 20 ? Game.screenTicks + 1 : 20;
                        // actorList is sorted every frame; drawMap's cell search and the neighbour
                        // scans in updateEntity rely on that order.
                        Game.sortActors(Game.actorList);
                        // Plays a random sound only when randomInt(10000) is below 1000, sound is
                        // on and no sound is playing.
                        if (Game.randomInt(10000) < 1000 && Game.soundSetting == 0 && Game.soundPlayer.getState() != Sound.SOUND_PLAYING) {
                            Game.playRandomSound();
                        }
                        if (Game.screenTicks == 20) {
                            if (!Game.dialogShown) {
                                // The star key opens the shop instead of running this frame's
                                // updates.
                                if (Game.starPressed) {
                                    this.openDialog(0);
                                } else {
                                    // hurtTicks and shotTicks count up one per frame to their caps
                                    // of 32 and 12, which the hit and fire checks test for.
                                    Game.hurtTicks = Game.hurtTicks < 32 ? Game.hurtTicks + 1 : 32;
                                    Game.shotTicks = Game.shotTicks < 12 ? Game.shotTicks + 1 : 12;
                                    // holyWaterTicks counts down only while mapChangeTicks is -1.
                                    if (Game.mapChangeTicks == -1) {
                                        Game.holyWaterTicks = Game.holyWaterTicks > 0 ? Game.holyWaterTicks - 1 : 0;
                                    }
                                    // When holyWaterTicks reaches 0 with holyWaterOn set, the mode
                                    // becomes 88 and a message is wrapped. holyWaterOn is cleared
                                    // so this happens once.
                                    if (Game.holyWaterTicks == 0 && Game.holyWaterOn) {
                                        Game.screen = 88;
                                        Game.textScroll = 0;
                                        Game.wrapText("圣水失效了！", 132, Game.font.getHeight() * 2);
                                        Game.holyWaterOn = false;
                                    }
                                    // The update calls run in this order, and a mode of 44 set by
                                    // any of them sends play back to mode 1 with openDialog(1).
                                    this.tick();
                                    this.update();
                                    this.updateSprites();
                                    this.showTileMessage(Game.player);
                                    if (44 == Game.screen) {
                                        Game.screen = 1;
                                        Game.screenTicks = 20;
                                        this.openDialog(1);
                                    }
                                }
                            } else {
                                this.updateDialogInput();
                            }
                        } else {
                            // During the level-name splash (screenTicks below 20) only the left
                            // soft key acts, returning to the menu with a 40-tick state; all other
                            // keys are dropped.
                            Game.sortActors(Game.actorList);
                            Integer pressed = Game.popFirst(this.keyQueue);
                            if (pressed != null && pressed.intValue() == -6) {
                                Game.screen = 0;
                                Game.screenTicks = 0;
                                Game.screenLength = 40;
                            }
                            this.keyQueue.removeAllElements();
                        }
                    } else if (Game.screen == 44) {
                        // Mode 44 lasts 20 frames, then switches to mode 0 and sets runOver.
                        ++Game.screenTicks;
                        if (Game.screenTicks == 20) {
                            Game.screen = 0;
                            Game.screenTicks = 0;
                            Game.runOver = true;
                        }
                    } else if (Game.screen == 100) {
                        ++Game.screenTicks;
                        if (Game.screenTicks > 20) {
                            // The ending scrolls one line every 5 ticks after tick 20, and
                            // handleInput acts only once the text has run out.
                            if (Game.screenTicks % 5 == 0) {
                                ++Game.textScroll;
                            }
                            this.handleInput();
                        }
                    } else if (Game.screen == 9) {
                        ++Game.tipScroll;
                        // tipScroll cycles from 0 to tipScrollEnd inclusive.
                        if (Game.tipScroll > Game.tipScrollEnd) {
                            Game.tipScroll = 0;
                        }
                        this.handleInput();
                    } else {
                        this.handleInput();
                    }
                    Game.clearKeyFlags();
                    // The frame period is this 30 ms sleep plus the time the update and the paint
                    // take.
                    this.pause(30L);
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    // While interrupted there is no sleep, update or repaint; handleInput only
                    // watches for the right soft key.
                    Game.clearKeyFlags();
                    this.handleInput();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理输入

    void handleInput() {
        // Only one key is taken per call, and the queue is cleared at the end, so keys pressed in
        // the same frame are dropped. Game.screen selects the active screen.
        Integer key = Game.popFirst(this.keyQueue);
        if (interrupted) {
            if (key != null && key.intValue() == -7)
                interrupted = false;
        } else if (Game.screen == 1) {
            processInput(key);
        } else if (Game.screen == 0) {
            handleMainMenuKeys(key);
        } else if ((Game.screen == 8) || (Game.screen == 88) || (Game.screen == 9)) {
            if (Game.screen == 9) {
                handleItemKeys(key);
            } else if (Game.screen == 8) {
                handleStoryKeys(key);
            } else if (Game.screen == 88) {
                handleMessageKeys(key);
            }
        } else if (Game.screen == 11) {
            handleSaveKeys(key);
        } else if (Game.screen == 2) {
            handleLoadKeys(key);
        } else if (Game.screen == 3) {
            handleSoundKeys(key);
        } else if ((Game.screen == 4) || (Game.screen == 5)) {
            handleListKeys(key);
        } else if (Game.screen == 100) {
            // The page reacts only once screenTicks passes a size taken from the line count. Example:
            // 29 lines gives (29 - 9) * 5 + 20 = 120.
            int h = (Game.textLines.size() - 9) * 5 + 20;
            if (Game.screenTicks > h) {
                handleEndingKeys(key);
            }
        }
        this.keyQueue.removeAllElements();
    }

    public void hideNotify() {
        if (Game.screen > 0) {
            interrupted = true;
        }
        // This runs after the screen check, so Game.dialogShown overrides it and leaves the canvas
        // unpaused.
        if (Game.dialogShown) {
            interrupted = false;
        }
    }

    /**
     * Fire on the ending returns to the main menu.
     */
    private void handleEndingKeys(Integer key) {
        if ((key != null) && (key.intValue() == 8)) {
            Game.screen = 0;
            Game.screenTicks = 0;
        }
    }

    private void handleListKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            // Up steps back seven lines, stopping at 0.
            Game.textScroll = Game.textScroll > 6 ? Game.textScroll - 7
                    : 0;
            Game.targetIndex = -1;
        } else if (code == 6) {
            int n = Game.textLines.size();
            // Pages are 7 lines. The last page starts at (n - 1) / 7 * 7. Example: 20 lines gives
            // page starts 0, 7 and 14, and 14 lines 0 and 7.
            Game.textScroll = Game.textScroll < (n - 1) / 7 * 7 - 7 ? Game.textScroll + 7
                    : (n - 1) / 7 * 7;
            Game.targetIndex = 1;
        } else if (code == -7) { // 右软键返回
            Game.screen = 0;
            Game.screenTicks = 0;
        }
    }

    private void handleSaveKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            Game.slotCursor = Game.slotCursor > 0 ? Game.slotCursor - 1 : 0;
        } else if (code == 6) {
            Game.slotCursor = Game.slotCursor < 2 ? Game.slotCursor + 1 : 0;
        } else if ((code == -6) || (code == 8)) {
            // The left soft key or fire saves to the highlighted slot, and saveGame then returns
            // to play.
            saveGame();
        } else if (code == -7) {
            Game.screen = 1;
        }
    }

    private void handleLoadKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            Game.slotCursor = Game.slotCursor > 0 ? Game.slotCursor - 1 : 2;
        } else if (code == 6) {
            Game.slotCursor = Game.slotCursor < 2 ? Game.slotCursor + 1 : 0;
        } else if ((code == -6) || (code == 8)) {
            // An empty slot starts level 1; a restored one replays the recorded tile changes. Both
            // paths then sort the actors and enter screen 1.
            if (!loadGame()) {
                Game.level = 1;
                initLevel();
                Game.screen = 1;
                Game.screenTicks = 0;
            } else {
                convertMapTiles();
            }
            Game.sortActors(Game.actorList);
            // runOver is cleared so the right soft key on the menu can resume this run.
            Game.runOver = false;
            Game.screen = 1;
            Game.screenTicks = 0;
            Game.player.animFrame = 0;
        } else if (code == -7) {
            Game.screen = 0;
            Game.screenTicks = 0;
        }
    }

    private void handleSoundKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            Game.soundCursor = 0;
            // The cue plays only while soundSetting is 0. Confirm copies the choice into soundSetting, and
            // back leaves soundSetting unchanged.
            if (Game.soundSetting == 0) {
                Game.playCueL();
            }
        } else if (code == 6) {
            Game.soundCursor = 1;
        } else if ((code == -6) || (code == 8)) {
            Game.soundSetting = Game.soundCursor;
            Game.screen = 0;
            Game.screenTicks = 0;
        } else if (code == -7) {
            Game.screen = 0;
            Game.screenTicks = 0;
        }
    }

    private void convertMapTiles() {
        // This is the same array as Game.mapData, so later reads in the scan see tiles rewritten
        // earlier. For each cell listed in Game.changedCells, the tile is replaced with the value the
        // matching item branch of handleItemKeys writes: 70 becomes 0x4F, 69 becomes 0x05, 67
        // becomes 0x4C, and 65 is cleared together with its right neighbour.
        byte[][] mapData = Game.mapData;

        // lineCount is the column count and columnCount the row count, so tx walks columns and ty
        // walks rows, one column at a time.
        int lineCount = mapData[0].length;
        int columnCount = mapData.length;
        for (int tx = 0; tx < lineCount; tx++) {
            for (int ty = 0; ty < columnCount; ty++) {
                byte tileID = mapData[ty][tx];

                if ((tileID < 80) && (tileID > 64)) {
                    if (tileID == 69) {
                        if (Game.findCellIndex(Game.changedCells, new GridPos(tx,
                                ty), false) != -1) {
                            Game.mapData[ty][tx] = 0x05;
                            ty++;
                            // Walks down from the converted cell, turning every cell whose
                            // absolute value exceeds 16 into 0x06 and the first one at or below 16
                            // into 0x07, if the walk stops above the bottom edge.
                            // Because ty advances inside the loop, the rows rewritten here are
                            // skipped by the outer scan.
                            while (ty < columnCount && Math.abs(mapData[ty][tx]) > 16) {
                                Game.mapData[ty][tx] = 0x06;
                                ty++;
                            }
                            if (ty < columnCount)
                                Game.mapData[ty][tx] = 0x07;
                        }
                    } else {
                        if ((tileID == 70)) {
                            if (Game.findCellIndex(Game.changedCells, new GridPos(
                                    tx, ty), false) != -1) {
                                Game.mapData[ty][tx] = (byte) 0x4F;
                                // Each changed tile reads the region list tick uses for that
                                // change: 70 reads regionLists[2], 66 reads [0] and 67 reads [1].
                                // Every cell of the region gets the 8 and -8 pair, as handleStep
                                // leaves them for code 70.
                                Vector positions = Game.findRegion(
                                        Game.regionLists[2], new GridPos(tx,
                                                ty)).cells;
                                for (int i = 0; i < positions.size(); i++) {
                                    GridPos pos = (GridPos) positions
                                            .elementAt(i);
                                    Game.mapData[pos.row][pos.col] = (byte) 0x08;
                                    Game.mapData[pos.row][pos.col + 1] = (byte) -0x08;
                                }

                            }
                        } else if (tileID == 66) {
                            if (Game.findCellIndex(Game.changedCells, new GridPos(
                                    tx, ty), false) != -1) {

                                // 0x49 (73) is the value tick writes into the region's cell at
                                // map-change tick 20 for this change.
                                Game.mapData[ty][tx] = 0x49;
                                Vector positions = Game.findRegion(
                                        Game.regionLists[0], new GridPos(tx,
                                                ty)).cells;
                                for (int i = 0; i < positions.size(); i++) {
                                    GridPos pos = (GridPos) positions
                                            .elementAt(i);
                                    // Even cells take the 23 on their left and odd cells on their
                                    // right, with the cell itself cleared. handleStep clears both
                                    // cells, and the falling pieces it spawns leave 23 when they
                                    // are removed.
                                    if (i % 2 == 0) {
                                        Game.mapData[pos.row][pos.col - 1] = (byte) 0x17;
                                        Game.mapData[pos.row][pos.col] = 0x00;
                                    } else {
                                        Game.mapData[pos.row][pos.col] = 0x00;
                                        Game.mapData[pos.row][pos.col + 1] = (byte) 0x17;
                                    }
                                }
                            }
                        } else if (tileID == 68) {

                            if (Game.findCellIndex(Game.changedCells, new GridPos(
                                    tx, ty), false) != -1) {
                                // A changed 68 is replaced by the 8 and -8 pair.
                                Game.mapData[ty][tx] = (byte) 0x08;
                                Game.mapData[ty][tx + 1] = (byte) -0x08;
                            }
                        } else if (tileID == 67) {
                            if (Game.findCellIndex(Game.changedCells, new GridPos(
                                    tx, ty), false) != -1) {

                                // 0x4C (76) for the target and 0x4a (74) for the region cells are
                                // the values tick and handleStep write for this change.
                                Game.mapData[ty][tx] = (byte) 0x4C;

                                Vector positions = Game.findRegion(
                                        Game.regionLists[1], new GridPos(tx,
                                                ty)).cells;
                                for (int i = 0; i < positions.size(); i++) {
                                    GridPos pos = (GridPos) positions
                                            .elementAt(i);
                                    Game.mapData[pos.row][pos.col] = (byte) 0x4a;
                                }
                            }
                        } else if ((tileID == 65) && (Game.findCellIndex(
                                Game.changedCells, new GridPos(tx, ty), false) != -1)) {
                            Game.mapData[ty][tx] = 0x00;
                            Game.mapData[ty][tx + 1] = 0x00;
                        }
                    }
                } else if (((tileID == 102) || (tileID == 103))
                        && (Game.findCellIndex(Game.spawnedCells, new GridPos(
                                tx, ty), false) != -1) && (!hasPendingEnemies())) {
                    // Boss tiles 102 and 103 still standing in a cell that had spawned before the
                    // save bring their bosses back, unless one is already in actorList.
                    spawnEnemies();
                }
            }
        }
    }

    /**
     * After a load, brings back the actors of boss tiles 102 and 103 whose cells had already
     * spawned before the save, the way drawMap turns the 96..111 band into actors.
     */
    private void spawnEnemies() {
        byte[][] mapData = Game.mapData;
        for (int j = 0; j < mapData.length; j++) {
            for (int i = 0; i < mapData[j].length; i++) {
                if ((mapData[j][i] == 102 || mapData[j][i] == 103)
                        && Game.findCellIndex(Game.spawnedCells, new GridPos(i, j), false) != -1) {
                    // kind is code - 97, so 102 gives 5 and 103 gives 6, matching drawMap's band-6
                    // rule. The tile is cleared so it cannot spawn twice.
                    Sprite boss = new Sprite(i * 16, j * 12 + 3, 0, 0, mapData[j][i] - (16 * 6 + 1), true);
                    boss.col = i;
                    boss.row = j;
                    if (boss.kind == 6) {
                        boss.stateIndex = 2;
                    }
                    Game.insertActor(Game.actorList, boss);
                    Game.mapData[j][i] = 0;
                }
            }
        }
    }

    /**
     * True when a kind 6 or 7 actor exists, which stops convertMapTiles from spawning a second
     * boss.
     */
    private boolean hasPendingEnemies() {
        Vector q = Game.actorList;
        for (int i = 0; i < q.size(); i++) {
            Sprite sp = (Sprite) q.elementAt(i);

            if ((sp.kind == 6) || (sp.kind == 7)) {
                return true;
            }
        }
        return false;
    }

    private void handleStoryKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();

        if ((code == 8) || (code == 6)) {
            int height = 2 * Game.font.getHeight();
            // max is the last scroll value that still fills the two-row box: the line count minus
            // 2.
            int max = Game.textLines.size() - height / Game.font.getHeight();
            Game.textScroll += 2;
            Game.textScroll = Game.textScroll < max ? Game.textScroll : max;
            Game.textScroll = Math.max(Game.textScroll, 0);
            // The close test runs before storyAtEnd is set. The press that reaches the end
            // therefore only marks it, and the next key 8 closes the screen. Key 6 scrolls but
            // never closes. Example: with 5 lines, max is 3, the scroll goes 0, 2, 3, and the
            // following key 8 closes.
            if ((Game.storyAtEnd) && (code == 8)) {
                Game.screen = 1;
                Game.textScroll = 0;
                Game.storyAtEnd = false;
            }
            if (Game.textScroll >= max)
                Game.storyAtEnd = true;
        }
        this.keyQueue.removeAllElements();
    }

    /**
     * Only fire closes a message box and returns to play; other keys are dropped.
     */
    private void handleMessageKeys(Integer key) {
        if ((key != null) && (key.intValue() == 8)) {
            Game.screen = 1;
        }
        this.keyQueue.removeAllElements();
    }

    /**
     * Key handling for the item menu (state 9). Left and right move the cursor along a row with
     * wrapping, up and down swap rows, and fire or the left soft key uses the selected item.
     * Consumables act at once; other items need a matching tile next to the player.
     */
    private void handleItemKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == -1) {
            this.keyQueue.removeAllElements();
            return;
        }
        if (code == 2) {
            Game.itemColumn = Game.itemColumn > 0 ? Game.itemColumn - 1 : 3;
            // The selected slot is itemColumn (0..3, wrapping) plus 4 * itemRow (0 or 1), giving
            // 8 slots in two rows of four. -1 means no item sits in that slot.
            int ni = indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
            if (ni != -1)
                showTip(ni);
        } else if (code == 5) {
            Game.itemColumn = Game.itemColumn < 3 ? Game.itemColumn + 1 : 0;
            int ni = indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
            if (ni != -1)
                showTip(ni);
        } else if (code == 1) {
            Game.itemRow = Game.itemRow == 0 ? 1 : 0;
            int ni = indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
            if (ni != -1) {
                showTip(ni);
            }
        } else if (code == 6) {
            Game.itemRow = Game.itemRow == 0 ? 1 : 0;
            int ni = indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
            if (ni != -1) {
                showTip(ni);
            }
        } else if ((code == -6) || (code == 8)) {
            int index = indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
            if (index == -1) {
                return;
            }
            // Slot 0 removes the mask (radius 0) for 300 ticks, and slot 3 gives the large 78
            // radius for 450. tick counts both down and drops the radius to 54 at 0.
            if (index == 0) {
                if (Game.soundSetting == 0) {
                    Game.playCueR();
                }
                Game.inventory[index] -= 1;
                Game.lightRadius = 0;
                Game.batteryTime = 300;
                Game.screen = 1;
            } else if (index == 3) {
                if (Game.soundSetting == 0) {
                    Game.playCueR();
                }
                Game.inventory[index] -= 1;
                Game.lightRadius = 78;
                Game.batteryTime = 450;
                Game.screen = 1;
            } else if (index == 2) {
                if (Game.soundSetting == 0) {
                    Game.playCueR();
                }
                Game.inventory[index] -= 1;
                // A blood pack adds 60 health, capped at 100, so 70 becomes 100.
                Game.player.health += 60;
                Game.player.health = Math.min(Game.player.health, 100);
                Game.screen = 1;
            } else if (index == 5) {
                Game.inventory[index] -= 1;
                if (Game.soundSetting == 0) {
                    Game.playCueR();
                }
                Game.holyWaterOn = true;
                // Holy water lasts 200 ticks; run counts it down and shows a message when it ends.
                // While it is on, fireWeapon adds a second arrow.
                Game.holyWaterTicks = 200;
                Game.screen = 88;
                Game.wrapText("使用圣水，力气加倍！", 132, 2 * Game.font.getHeight());
            } else {
                // Other slots act on a map tile next to the player. findTarget takes the slot
                // index and returns a Rect whose x is a flag and whose width and height hold the
                // tile's row and column, or null when no matching tile is near.
                Rect g2 = findTarget(index);
                if (g2 == null) {
                    Game.wrapText("该地方不能使用该物品!", 132, 2 * Game.font.getHeight());
                    Game.screen = 88;
                } else {
                    Game.inventory[index] = Game.inventory[index] > 0 ? Game.inventory[index] - 1
                            : 0;
                    final int h = g2.width;
                    final int w = g2.height;
                    // Each tile code starts its own change. 70, 67 and 66 start a timed map change
                    // of kind 1, 3 or 2 that tick and handleStep play out, 69 starts the rope drop
                    // that tick extends every 4 frames, and 65 pushes a box.
                    switch (Game.mapData[h][w]) {
                        case 70:
                            if (Game.soundSetting == 0) {
                                Game.playCueL();
                            }
                            Game.mapData[h][w] = (byte) 0x4F;
                            Game.mapChangeTarget = g2;
                            Game.mapChangeTicks = 0;
                            Game.screen = 1;
                            Game.mapChangeKind = 1;
                            Game.showHud = false;
                            break;
                        case 69:
                            // g2.x is 0 only when findTarget found the 69 below the player rather
                            // than a 70 beside it.
                            if (g2.x == 0) {
                                if (Game.soundSetting == 0) {
                                    Game.playCueV();
                                }
                                Game.mapData[h][w] = 0x05;
                                Game.ropeCol = w;
                                Game.ropeRow = h;
                                Game.screen = 1;
                            }
                            break;
                        case 67:
                            Game.mapData[g2.width][g2.height] = (byte) 0x4C;
                            Game.screen = 1;
                            Game.mapChangeTarget = g2;
                            Game.mapChangeKind = 3;
                            Game.mapChangeTicks = 0;
                            Game.showHud = false;
                            break;
                        case 66:
                            Game.mapChangeTicks = 0;
                            Game.showHud = false;
                            Game.mapChangeTarget = g2;
                            // For 66 the player is also set moving down at 3 px per tick, with
                            // stateIndex 3.
                            Game.player.speedY = 3;
                            Game.player.stateIndex = 3;
                            Game.player.animFrame = 1;
                            Game.screen = 1;
                            Game.mapChangeKind = 2;
                            break;
                        case 65:
                            if (Game.soundSetting == 0) {
                                Game.playCueV();
                            }
                            Game.mapData[h][w] = 0x00;
                            Game.mapData[h][w + 1] = 0x00;
                            // Tiles are 16 pixels wide and 12 high. The box is placed at column w
                            // and 19 pixels above row h. Its cell goes into Game.changedCells, so
                            // convertMapTiles clears the same pair of tiles again.
                            Sprite box = new Sprite(w * 16, h * 12 - 19,
                                    frame % 2 == 0 ? -4 : -4, 0, 64, false);
                            box.row = h;
                            box.col = w;
                            Game.insertActor(Game.actorList, box);
                            Game.insertCell(Game.changedCells, new GridPos(w, h));
                            Game.screen = 1;
                            box.animFrame = 5;
                    }
                }
            }
        } else if ((code == -7) || (code == 57)) {
            Game.screen = 1;
        }
        this.keyQueue.removeAllElements();
    }

    void handleMainMenuKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();

        if (Game.screen == 0) {
            if ((code == 1) || (code == 2)) {
                // Up and left move the cursor back, wrapping from 0 to 5 and skipping 4, so the
                // reachable entries are 0, 1, 2, 3 and 5.
                Game.cursorIndex = (Game.cursorIndex > 0) ? Game.cursorIndex - 1 : 5;
                if (Game.cursorIndex == 4) {
                    Game.cursorIndex = 3;
                }
                // menuMove stores the move direction (-1 up, 1 down, 0 confirm) and screenTicks is set
                // to 22 for the move.
                Game.screenTicks = 22;
                Game.menuMove = -1;
                if (Game.soundSetting == 0) {
                    Game.playCueL();
                }
            } else if ((code == 6) || (code == 5)) {
                Game.cursorIndex = (Game.cursorIndex < 5) ? Game.cursorIndex + 1 : 0;
                if (Game.cursorIndex == 4) {
                    Game.cursorIndex = 5;
                }
                Game.screenTicks = 22;
                Game.menuMove = 1;
                if (Game.soundSetting == 0) {
                    Game.playCueL();
                }
            } else if ((code == -6) || (code == 8)) { // OK键
                Game.screenTicks = 0;
                Game.screenLength = 48;
                // The entry picks the next state: entry 0 starts a game (7), and entries 1, 2, 3
                // and 5 open states 2 (load), 3 (sound), 4 (help) and 6 (exit).
                Game.screen = Game.cursorIndex == 0 ? 7 : Game.cursorIndex + 1;
                Game.menuMove = 0;
                if (Game.screen == 7) {
                    Game.runOver = false;
                    // Level 0 plus nextLevel's increment starts level 1 through initLevel.
                    Game.level = 0;
                    nextLevel();
                } else if (Game.screen == 2) {
                    Game.slotCursor = 0;
                } else if (Game.screen == 3) {
                    Game.soundCursor = Game.soundSetting;
                } else if (Game.screen == 4) {
                    // 游戏帮助
                    Game.textScroll = 0;
                    Game.wrapText(
                            "     为阻止神秘组织“731-E”夺取“尸毒之母”，王牌小兵身陷埃及胡夫古墓神秘底层，机关、迷雾、骷髅、鬼怪，沙杰这次的行动出乎意料的棘手！\n      游戏中需要搜集各式破解机关的道具，还要记得为手电装备足够强劲的电池，为弓弩装备足够数目的弩箭，否则，当你发现暗中向你逼近的木乃伊时，一切都太迟了……\n友情提示：本游戏关灯进行，效果更佳！\n按键设定：\n方向键上：向上移动\n方向键下：向下移动\n方向键左：向左移动\n方向键右：向右移动\nOK键：弩箭攻击\n9：打开物品菜单\n0: 保存游戏\n*: 进入购买界面",
                            120, 96);
                } else if (Game.screen == 5) {
                    Game.textScroll = 0;
                    Game.wrapText(
                            "      毫不迟疑，加入“星光俱乐部”，即刻获赠新星光最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n手机网址：\nwww.starlight.example\n互联网站：\nwww.starlight.example\n\n最劲精品推介\n*王牌小兵系列*：\n正义之矛\n3D坦克大战\n3D机甲特勤\n3D特种精英\n火星任务\n敌后武工队\n王牌小兵\n*坏企鹅系列*：\n3D光子隧道\n泰坦尼克\n极地运动家\n太空骇客\n炼狱魔龙\n冰岛惊魂\n坏企鹅\n坏企鹅II\n*西游三部曲*：\n悟空传\n*双人对战*：\n楚汉争霸\n*十三姨探案系列*：\n孤岛迷案\n*角色扮演*：\n魔龙传奇\n*恶搞游戏*：\n魔兔之月\n*益智游戏*：\n千里走单骑\n\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com\n\n*敬请期待*：\n水浒战纪\n七彩瀑传说\n海洋之光\n厦门麻将\n魔鬼教官\n俏食神\n密室逃脱\n绝地求生\n",
                            120, 96);
                } else if (Game.screen == 6) {
                    this.game.quit();
                }
            } else if ((code == -7) && !Game.runOver) {
                Game.screen = 1;
                Game.screenTicks = 0;
            }
        }
    }


    // Saving and loading, key handling, the per-frame actor update and the tile search used by
    // actions.

    private void saveGame() {
        // Serialises the run into a byte array, writes it over the record for Game.slotCursor,
        // then returns to play.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        int index;

        try {
            // Record layout: level; player x and y as shorts; lives, health and arrows; view x and
            // y in 16 px units; light radius; battery and holy-water time in tens; eight slots;
            // both cell lists as counted row/col byte pairs; the kept actors; then the dialogue
            // flags as an int. loadGame reads in exactly this order.
            out.writeByte(Game.level);

            out.writeShort(Game.player.posX);
            out.writeShort(Game.player.posY);
            out.writeByte(Game.lives);
            out.writeByte(Game.player.health);
            out.writeByte(Game.arrows);
            // Fields divided by 16 or 10 are stored as one byte and multiplied back on load, so
            // they lose precision. For example, viewX 37 is written as 2 and restored as
            // 32. writeByte keeps only the low 8 bits and readByte sign-extends, so a stored value
            // above 127 comes back negative.
            out.writeByte(Game.viewX / 16);
            out.writeByte(Game.viewY / 16);
            out.writeByte(Game.lightRadius);
            out.writeByte(Game.batteryTime / 10);
            out.writeByte(Game.holyWaterTicks / 10);

            for (index = 0; index < 8; ++index) {
                out.writeByte(Game.inventory[index]);
            }

            Vector list;
            int count;
            int bits;
            GridPos cell;

            list = Game.spawnedCells;
            // Each list is prefixed with its size as one byte. loadGame reads it back with & 255,
            // so up to 255 entries survive.
            out.writeByte(list.size());

            for (index = 0; index < list.size(); ++index) {
                cell = (GridPos) list.elementAt(index);
                out.writeByte(cell.row);
                out.writeByte(cell.col);
            }

            list = Game.changedCells;
            out.writeByte(list.size());

            for (index = 0; index < list.size(); ++index) {
                cell = (GridPos) list.elementAt(index);
                out.writeByte(cell.row);
                out.writeByte(cell.col);
            }

            // only actors of kind below 16 or from 33 to 47 are stored
            list = Game.actorList;
            count = 0;
            for (index = 0; index < list.size(); ++index) {
                Sprite actor = (Sprite) list.elementAt(index);
                // Creatures (kinds below 16) and pickups (33 to 47) are saved; shots, effects and
                // map pieces are not.
                if (actor.kind < 16 || actor.kind > 32 && actor.kind < 48)
                    ++count;
            }
            out.writeByte(count);
            for (index = 0; index < list.size(); ++index) {
                Sprite actor = (Sprite) list.elementAt(index);
                if (actor.kind < 16 || actor.kind > 32 && actor.kind < 48) {
                    out.writeShort(actor.posX);
                    out.writeShort(actor.posY);
                    out.writeByte(actor.kind);
                    out.writeBoolean(actor.active);
                    // Health is stored in tens: 95 is written as 9 and restored as 90.
                    out.writeByte(actor.health / 10);
                }
            }

            // pack the ten flags into one int, flag i at bit i
            bits = 0;
            // Example: with only flag 0 set the loop ends with bits 2, and the final shift gives
            // 1. With only flag 9 set it ends with 1024, then 512.
            for (int i = 9; i >= 0; --i) {
                if (Game.keysPressed[i])
                    bits = bits | 1;
                bits = bits << 1;
            }
            out.writeInt(bits >> 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        index = 0;
        byte[] data = byteOut.toByteArray();
        byte[] empty = new byte[0];
        try {
            // All three slots live in one record store. The first open seeds three empty records
            // so every slot position exists.
            RecordStore store = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.numRecords() == 0) {
                for (index = 0; index < 3; ++index) {
                    store.addRecord(empty, 0, empty.length);
                }
            }

            records.reset();
            index = 0;

            // Game.slotCursor picks the slot by its position in the enumeration. An index past the
            // last record makes nextRecordId throw; the catch below handles it and nothing is
            // written.
            while (true) {
                int recordId = records.nextRecordId();
                if (index == Game.slotCursor) {
                    store.setRecord(recordId, data, 0, data.length);
                    records.destroy();
                    store.closeRecordStore();
                    break;
                }

                ++index;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        Game.screen = 1;
    }

    /**
     * Restores the slot picked by Game.slotCursor. It returns false when that slot is still an empty
     * seeded record or the store can't be read; every other path returns true.
     */
    boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            int index = 0;
            if (records.numRecords() == 0) {
                byte[] empty = new byte[0];
                for (index = 0; index < 3; ++index) {
                    store.addRecord(empty, 0, empty.length);
                }
            }

            records.reset();
            index = 0;

            while (true) {

                int recordId = records.nextRecordId();
                if (index == Game.slotCursor) {
                    // A record with no data comes back from getRecord as null, so a slot that was
                    // never saved loads as false.
                    if (store.getRecord(recordId) == null) {
                        return false;
                    }

                    ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream in = new DataInputStream(byteIn);

                    try {
                        int bits = 0;
                        // gameLoaded is set before initLevel so initLevel leaves the player's
                        // facing alone; initLevel clears it again at its end.
                        Game.gameLoaded = true;

                        Game.level = in.readByte();
                        // initLevel runs after level is known and before the remaining fields
                        // are assigned, so the level setup cannot overwrite the restored values.
                        initLevel();

                        Game.player.posX = in.readShort();
                        Game.player.posY = in.readShort();
                        Game.lives = in.readByte();
                        Game.player.health = in.readByte();
                        Game.arrows = in.readByte();
                        // View offsets come back in whole 16 px units and times in tens, the
                        // precision saveGame kept.
                        Game.viewX = in.readByte() * 16;
                        Game.viewY = in.readByte() * 16;
                        Game.lightRadius = in.readByte();
                        Game.batteryTime = in.readByte() * 10;
                        Game.holyWaterTicks = in.readByte() * 10;
                        Game.targetViewX = Game.viewX;
                        Game.targetViewY = Game.viewY;

                        for (int i = 0; i < 8; ++i) {
                            Game.inventory[i] = in.readByte();
                        }

                        int cellCount = in.readByte() & 255;
                        for (int i = 0; i < cellCount; ++i) {
                            // Java evaluates arguments left to right, so row is read before col,
                            // which matches the write order.
                            Game.insertCell(Game.spawnedCells, new GridPos(in.readByte(), in.readByte()));
                        }

                        cellCount = in.readByte() & 255;
                        for (int i = 0; i < cellCount; ++i) {
                            Game.insertCell(Game.changedCells, new GridPos(in.readByte(), in.readByte()));
                        }

                        byte actorCount = in.readByte();
                        for (int i = 0; i < actorCount; ++i) {
                            // By the same left-to-right rule, posX, posY, kind and active are
                            // consumed in the order saveGame wrote them. The health byte
                            // follows.
                            Sprite actor = new Sprite(in.readShort(), in.readShort(), 0, 0, in.readByte(), in.readBoolean());
                            actor.health = in.readByte() * 10;
                            // Kind 0 is skipped because initLevel already put the player back into
                            // actorList; the saved position was read into Game.player above.
                            if (actor.kind != 0)
                                Game.insertActor(Game.actorList, actor);

                        }

                        bits = in.readInt();
                        for (int i = 0; i < 10; ++i) {
                            if ((1 << i & bits) != 0)
                                Game.keysPressed[i] = true;
                            else
                                Game.keysPressed[i] = false;
                        }

                        Game.screenTicks = 40;
                    } catch (EOFException e) {
                        // A record that ends early keeps whatever fields were read, and the method
                        // still returns true.
                        e.printStackTrace();
                    }

                    records.destroy();
                    store.closeRecordStore();
                    return true;
                }

                ++index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Input only takes effect while mapChangeTicks is -1. The key queue is emptied on every call
     * either way.
     */
    void processInput(Integer keyCode) {
        Sprite player = Game.player;

        if (Game.mapChangeTicks == -1) {
            // Outside the hit and death frames the player stops each frame and snaps to a 4 x 3 px
            // grid: posX 23 becomes 20 and posY 14 becomes 12. A key or the held selection below
            // sets the speed again.
            if (player.animFrame < 3) {
                if (player.animTimer == 0) {
                    player.animFrame = 0;
                }

                player.posX = player.posX / 4 * 4;
                player.posY = player.posY / 3 * 3;
                player.speedX = 0;
                player.speedY = 0;
            } else if (player.animFrame == 7) {
                player.speedX = 0;
                player.speedY = 0;
            }

            int key = 0;

            if (keyCode != null)
                key = keyCode;

            // A held key in selection keeps driving movement when the queue is empty. Direction
            // keys set the speed, the facing and the walk animation.
            if (key != 0 || selection != 0) {
                if (Game.player.animFrame != 3 && Game.player.animFrame != 5) {

                    if (key == 1 || selection == 1) {
                        Game.player.speedY = -3;
                        Game.player.stateIndex = 3;
                        Game.screenCenterX = 85;
                        Game.screenCenterY = 160;
                        updatePlayerAnimation();

                    } else if (key == 6 || selection == 6) {
                        Game.player.speedY = 3;
                        Game.player.stateIndex = 2;
                        Game.screenCenterX = 85;
                        Game.screenCenterY = 76;
                        updatePlayerAnimation();

                    } else if (key == 2 || selection == 2) {
                        if (Game.player.animFrame != 7) {
                            Game.player.speedX = -4;
                            Game.player.stateIndex = 1;
                            Game.screenCenterX = 133;
                            Game.screenCenterY = 124;
                            updatePlayerAnimation();
                        }

                    } else if ((key == 5 || selection == 5) && Game.player.animFrame != 7) {
                        Game.player.speedX = 4;
                        Game.player.stateIndex = 0;
                        Game.screenCenterX = 37;
                        Game.screenCenterY = 124;
                        updatePlayerAnimation();

                    }
                }

                // Other keys: 9 opens the item menu, the left soft key returns to the menu and
                // stops any sound, and 0 opens the save menu. The item and save menus are refused
                // while the player is dying.
                if (key != 8 && selection != 8) {
                    if (key == 57) {
                        if (Game.player.animFrame != 5) {
                            Game.screen = 9;
                            int itemIndex = this.indexOfNthActive(Game.itemColumn + Game.itemRow * 4);
                            if (itemIndex != -1) {
                                this.showTip(itemIndex);
                            }
                        }
                    } else if (key == -6) {
                        if (Game.soundPlayer.getState() == Sound.SOUND_PLAYING)
                            Game.soundPlayer.stop();
                        Game.screen = 0;
                        Game.screenTicks = 0;
                        Game.screenLength = 40;

                    } else if (key == 48) {
                        if (Game.player.animFrame != 5) {
                            Game.screen = 11;
                            Game.slotCursor = 0;
                        }
                    }
                } else {
                    // FIRE acts only when animFrame is neither 7 nor 5 and shotTicks is 12.
                    if (Game.player.animFrame != 7 && Game.player.animFrame != 5 && Game.shotTicks == 12) {
                        this.performAction(Game.player);
                    }
                }
            }
        }

        this.keyQueue.removeAllElements();
    }

    /**
     * index must be between 0 and 7, the size of items. tipScrollEnd is the text width plus 90,
     * divided by 3; a 150-pixel line gives 80.
     */
    void showTip(int index) {
        String[] items = {"强力蓄电池，光线强劲，但太过沉重。", "血蝙蝠的牙，细长尖锐，有剧毒！", "血包，急救必备！", "普通干电池，电量持久，但照明范围稍小。", "木乃伊的裹尸布，又臭又长……", "圣水，饮用之后气力倍增！", "甲虫壳，泛着绿光，质地坚硬。", "骷髅腿骨，略带惨白，有点骨质疏松。"};

        Game.tipScroll = 0;
        Game.tipScrollEnd = (Game.font.stringWidth(items[index]) + 90) / 3;
    }

    private void update() {
        // Runs input and then the camera. The player actually moves later in the frame, in
        // updateSprites through moveSprite.
        this.handleInput();
        this.scrollCamera();
    }

    /**
     * Per-frame pass over actorList in order: landing of kind 24, cell update, AI, collision,
     * blocked-turn handling, movement and the animation timer, then what happens when an actor's
     * final frame ends. Removals decrement i and size so the next actor is not skipped. The list
     * is sorted again at the end.
     */
    private void updateSprites() {
        Vector actors = Game.actorList;
        int size = actors.size();

        for (int i = 0; i < size; i++) {
            Sprite actor = (Sprite) actors.elementAt(i);
            // Kind 24 lands once posY reaches row * 12 + 6. Its row never changes, because
            // updateSpritePosition skips kind 24. Landing starts frame 5 at timer 4 and may hurt a
            // player in the same cell for 40.
            if (actor.kind == 24 && actor.row == (actor.posY - 6) / 12 && actor.layer != 1) {
                actor.animFrame = 5;
                actor.animTimer = 4;
                actor.layer = 1;
                Sprite player = Game.player;
                if (player.row == actor.row && (player.col == actor.col || player.col == actor.layer) && Game.hurtTicks == 32) {
                    this.attackTarget(actor, player, 40);
                }
            }

            this.updateSpritePosition(actor);

            // Kinds 6 and 7 run their AI only on difficulties 2 to 5, each gated by its own
            // keysPressed flag. On any other level they run no AI.
            if (actor.kind == 6 || actor.kind == 7) {
                if (Game.level == 2 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                } else if (Game.level == 3 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                } else if (Game.level == 4 && Game.keysPressed[5]) {
                    this.updateAI(actor);
                } else if (Game.level == 5 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                }
            } else {
                this.updateAI(actor);
            }

            // hitFlags are cleared before updateEntity recomputes them: [0] means blocked by a
            // wall or edge, and [1] means the actor hit something.
            actor.hitFlags[0] = false;
            actor.hitFlags[1] = false;
            updateEntity(actor);

            if (this.updateEnemy(actor, i)) {
                i--;
                size--;
            }

            this.moveSprite(actor);

            // tickState returns true when a death frame ends (for the player, only after the last
            // life), and the block below decides what the actor becomes.
            if (tickState(actor, 1, 8)) {
                if (actor.kind < 16) {
                    Game.deathCount--;
                    if (Game.deathCount < 0) {
                        Game.deathCount = 0;
                    }
                }

                int roll = Game.randomInt(100);

                if (actor.active) {
                    switch (actor.kind) {
                        case 0:
                            // The player's final death leaves the loop at once; run sees state 44
                            // and opens the revive dialog.
                            Game.screen = 44;
                            Game.screenTicks = 0;
                            Game.player.animTimer = 6;
                            return;
                        case 1:
                            // Defeated creatures of kinds 1, 3, 4 and 5 become pickups 34, 40, 37
                            // and 39 that pop up in place.
                            resetSprite(actor, 34);
                            break;
                        case 3:
                            resetSprite(actor, 40);
                            break;
                        case 4:
                            resetSprite(actor, 37);
                            break;
                        case 5:
                            resetSprite(actor, 39);
                            break;
                        case 6:
                            // Killing kind 6 opens the level's fixed gate cells through
                            // clearGates.
                            clearGates();
                            actors.removeElement(actor);

                            i--;
                            size--;
                            break;
                        case 7:
                            // Killing kind 7 shows the ending and marks the run over.
                            Game.screen = 100;
                            Game.screenTicks = 0;
                            Game.wrapText(ENDING_TEXT, 100, 90);
                            Game.runOver = true;
                            actors.removeElement(actor);

                            i--;
                            size--;
                            break;
                        case 21:
                            // Kind 21 turns into a kind-1 creature with 20 health and active
                            // false, so that creature's own death takes the inactive path below.
                            actor.kind = 1;
                            actor.animFrame = 0;
                            actor.health = 20;
                            actor.active = false;
                            break;
                        case 23:
                            // Kind 23 repeats: each expiry decrements stateIndex and restarts the
                            // timer. The stateIndex of 5 or more set by fireWeapon therefore gives
                            // at least six cycles, the last removing it.
                            actor.stateIndex--;
                            if (actor.stateIndex < 0) {
                                Game.deathCount--;
                                actors.removeElement(actor);

                                i--;
                                size--;

                                break;
                            }
                            actor.animTimer = 0;
                            break;
                        case 24:
                            actors.removeElement(actor);

                            i--;
                            size--;

                            actor.active = false;
                            break;
                        default:
                            actors.removeElement(actor);
                            i--;
                            size--;
                            actor.active = false;
                            break;
                    }
                } else {
                    // A falling piece (kind 66) leaves tile 23 in the cell below it; kind 64 is
                    // simply removed.
                    if (actor.kind == 66) {
                        actors.removeElement(actor);
                        Game.mapData[actor.row + 1][actor.col] = 23;
                        i--;
                        size--;
                    } else if (actor.kind == 64) {
                        actors.removeElement(actor);

                        i--;
                        size--;
                    } else {
                        // The threshold rises as arrows falls: arrows 20 gives 11, or 16 with
                        // needsReload. With a threshold of 11, a roll of 0 to 10 turns the actor
                        // into kind 41, 11 to 15 into kind 35, and anything higher removes it.
                        int threshold = (50 - Game.arrows) / 5 + 5;
                        if (Game.needsReload)
                            threshold += 5;
                        if (roll < threshold) {
                            this.resetSprite(actor, 41);
                        } else if (roll < threshold * 3 / 2) {
                            this.resetSprite(actor, 35);
                        } else {
                            actors.removeElement(actor);

                            i--;
                            size--;
                        }
                    }
                }
            }
        }

        Game.sortActors(actors);
    }

    /**
     * Zeroes two adjacent map cells whose positions are fixed per level. Other levels
     * leave the map unchanged.
     */
    public void clearGates() {
        if (Game.level == 2) {
            Game.mapData[38][13] = 0;
            Game.mapData[37][13] = 0;
        } else if (Game.level == 3) {
            Game.mapData[25][12] = 0;
            Game.mapData[24][12] = 0;
        } else if (Game.level == 4) {
            Game.mapData[36][4] = 0;
            Game.mapData[37][4] = 0;
        }
    }

    /**
     * Searches the cells around the player for the tile an item acts on, with the inventory slot
     * as the case. Slot 1 looks for 65 above or below, 4 for 69 below or 70 in the facing
     * direction, 6 for 67 in the facing direction, and 7 for 66 above. Other slots find nothing.
     */
    private Rect findTarget(int action) {
        Rect result = null;

        if (action != -1) {
            Sprite player = Game.player;

            int tile;
            int absTile;
            switch (action) {
                case 1:
                    if (player.row > 0) {
                        tile = Game.mapData[player.row - 1][player.col];
                        if (tile == 65) {
                            return new Rect(0, 0, player.row - 1, player.col);
                        }

                        if (player.col > 0) {
                            tile = Game.mapData[player.row - 1][player.col - 1];
                            if (tile == 65) {
                                return new Rect(0, 0, player.row - 1, player.col - 1);
                            }
                        }
                    }

                    if (player.row < Game.mapData.length - 1) {
                        tile = Game.mapData[player.row + 1][player.col];
                        if (tile == 65) {
                            return new Rect(0, 0, player.row + 1, player.col);
                        }

                        if (player.col > 0) {
                            tile = Game.mapData[player.row + 1][player.col - 1];
                            if (tile == 65) {
                                return new Rect(0, 0, player.row + 1, player.col - 1);
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                case 5:
                default:
                    break;
                case 4:
                    if (player.row > 0) {
                        tile = Game.mapData[player.row + 1][player.col];
                        absTile = Math.abs(tile);
                        if (absTile == 69) {
                            return new Rect(0, 0, player.row + 1, player.col);
                        }
                    }

                    if (player.stateIndex == 1) {
                        // Facing left looks two columns over, facing right one column over, and up
                        // or down the row beyond, including its diagonal neighbours.
                        tile = Game.mapData[player.row][player.col - 2];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row, player.col - 2);
                        }
                        if (player.row > 0) {
                            tile = Game.mapData[player.row - 1][player.col - 2];
                            if (tile == 70) {
                                return new Rect(1, 0, player.row - 1, player.col - 2);
                            }
                        }

                        if (player.row < Game.mapCols) {
                            tile = Game.mapData[player.row + 1][player.col - 2];
                            if (tile == 70) {
                                return new Rect(1, 0, player.row + 1, player.col - 2);
                            }
                        }
                    } else if (player.stateIndex == 0) {
                        tile = Game.mapData[player.row][player.col + 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row, player.col + 1);
                        }

                        tile = Game.mapData[player.row - 1][player.col + 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row - 1, player.col + 1);
                        }

                        tile = Game.mapData[player.row + 1][player.col + 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row + 1, player.col + 1);
                        }
                    } else if (player.stateIndex == 2) {
                        tile = Game.mapData[player.row + 1][player.col];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row + 1, player.col);
                        }

                        tile = Game.mapData[player.row + 1][player.col - 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row + 1, player.col - 1);
                        }

                        tile = Game.mapData[player.row + 1][player.col + 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row + 1, player.col + 1);
                        }
                    } else if (player.stateIndex == 3) {
                        tile = Game.mapData[player.row - 1][player.col];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row - 1, player.col);
                        }

                        tile = Game.mapData[player.row - 1][player.col - 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row - 1, player.col - 1);
                        }

                        tile = Game.mapData[player.row - 1][player.col + 1];
                        if (tile == 70) {
                            return new Rect(1, 0, player.row - 1, player.col + 1);
                        }
                    }
                    break;
                case 6:
                    if (player.stateIndex == 1) {
                        tile = Game.mapData[player.row][player.col - 2];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row, player.col - 2);
                        }
                        if (player.row > 0) {
                            tile = Game.mapData[player.row - 1][player.col - 2];
                            if (tile == 67) {
                                return new Rect(1, 0, player.row - 1, player.col - 2);
                            }
                        }

                        if (player.row < Game.mapCols) {
                            tile = Game.mapData[player.row + 1][player.col - 2];
                            if (tile == 67) {
                                return new Rect(1, 0, player.row + 1, player.col - 2);
                            }
                        }
                    } else if (player.stateIndex == 0) {
                        tile = Game.mapData[player.row][player.col + 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row, player.col + 1);
                        }

                        tile = Game.mapData[player.row - 1][player.col + 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row - 1, player.col + 1);
                        }

                        tile = Game.mapData[player.row + 1][player.col + 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row + 1, player.col + 1);
                        }
                    } else if (player.stateIndex == 2) {
                        tile = Game.mapData[player.row + 1][player.col];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row + 1, player.col);
                        }

                        tile = Game.mapData[player.row + 1][player.col - 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row + 1, player.col - 1);
                        }

                        tile = Game.mapData[player.row + 1][player.col + 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row + 1, player.col + 1);
                        }
                    } else if (player.stateIndex == 3) {
                        tile = Game.mapData[player.row - 1][player.col];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row - 1, player.col);
                        }

                        tile = Game.mapData[player.row - 1][player.col - 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row - 1, player.col - 1);
                        }

                        tile = Game.mapData[player.row - 1][player.col + 1];
                        if (tile == 67) {
                            return new Rect(1, 0, player.row - 1, player.col + 1);
                        }
                    }
                    break;
                case 7:
                    if (player.row > 0) {
                        tile = Game.mapData[player.row - 1][player.col];
                        if (tile == 66) {
                            return new Rect(0, 0, player.row - 1, player.col);
                        }
                    }
            }
        }

        return result;
    }
	/**
	 * Handles an actor whose hitFlags[0] was set this frame. Creatures turn toward the player on
	 * the other axis, while shots and pieces of kind 16 and up are removed; the player branch
	 * instead tries to slide around a corner. Returns true when the actor was removed, so
	 * updateSprites can adjust its index.
	 */
	private boolean updateEnemy(Sprite enemy, int tick) {
        if (enemy.hitFlags[0]) {
            Sprite player = Game.player;
            Game.randomInt(100);
            int dc = player.layer - enemy.layer;
            int dr = player.row - enemy.row;

            if (enemy.speedY != 0) {
                // Vertical movement - try horizontal flip or wall-scan for player
                if (enemy != Game.player) {
                    if (enemy.kind >= 16) {
                        Game.actorList.removeElement(enemy);
                        return true;
                    }

                    // A creature blocked while moving vertically turns horizontally toward the
                    // player's column, and updateEntity re-checks the new direction.
                    enemy.speedX  = (dc > 0) ? 4 : -4;
                    enemy.speedY = 0;
                    enemy.stateIndex   = (enemy.speedX > 0) ? 0
                                       : (enemy.speedX < 0) ? 1
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                } else {
                    // Player is in a vertical pass; scan for a safe side
                    int subX = player.posX - (player.posX / 16) * 16; // pixel X mod 16
                    if (subX != 4 && subX != 12) {
                        return false;
                    }

                    int liveVal  = 100;
                    // A magnitude of 100 is not below 16, so a neighbour outside the map leaves
                    // speedX unchanged.
                    byte edgeVal  = 100;

                    if (subX == 4) {
                        // Player is near left edge of tile
                        if (enemy.speedY < 0) {
                            // Moving up — check tile diagonally above-left
                            if (player.row > 0 && player.col > 0) {
                                edgeVal = Game.mapData[player.row - 1][player.col - 1];
                            }
                        } else {
                            // Moving down — check tile diagonally below-left
                            if (player.row < Game.mapCols - 1 && player.col > 0) {
                                edgeVal = Game.mapData[player.row + 1][player.col - 1];
                            }
                        }
                        if (Math.abs(edgeVal) < 16) {
                            // Safe tile to the left — flip enemy leftward
                            enemy.speedX = -4;
                        }

                    } else if (subX == 12) {
                        // Player is near right edge of tile
                        if (enemy.speedY < 0) {
                            // Moving up — check tile diagonally above-right
                            if (player.row > 0 && player.col < Game.mapRows - 1) {
                                edgeVal = Game.mapData[player.row - 1][player.col + 1];
                            }
                        } else {
                            // Moving down — check tile diagonally below-right
                            if (player.row < Game.mapCols - 1 && player.col < Game.mapRows - 1) {
                                edgeVal = Game.mapData[player.row + 1][player.col + 1];
                            }
                        }
                        if (Math.abs(edgeVal) < 16) {
                            // Safe tile to the right — flip enemy rightward
                            enemy.speedX = 4;
                        }
                    }

                    // The vertical move is cancelled even when neither side tile passed. In that
                    // case speedX keeps its earlier value, and stateIndex changes only if
                    // that value is non-zero.
                    enemy.speedY = 0;
                    enemy.stateIndex   = (enemy.speedX > 0) ? 0
                                       : (enemy.speedX < 0) ? 1
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                }

            } else if (enemy.speedX != 0) {
                // Horizontal movement - try a vertical flip or wall-scan for player
                byte wallHigh = 0;  // tile at player's row offset
                byte midVal   = 0;
                byte wallLow  = 0;

                if (enemy != Game.player) {
                    if (enemy.kind >= 16 && enemy.kind <= 48) {
                        Game.actorList.removeElement(enemy);
                        return true;
                    }

                    // A creature blocked while moving horizontally turns vertically toward the
                    // player's row.
                    enemy.speedY = (dr > 0) ? 3 : -3;
                    enemy.speedX  = 0;
                    enemy.stateIndex   = (enemy.speedY > 0) ? 2
                                       : (enemy.speedY < 0) ? 3
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                } else {
                    byte wallA = 100;
                    byte wallB = 100;

                    if (enemy.speedX < 0) {
                        // Moving left — check column to the left of player
                        if (player.row > 0 && player.col > 0) {
                            wallA = Game.mapData[player.row - 1][player.col - 1];
                        }
                        if (player.col > 0) {
                            if (player.row > -1) {
                                wallHigh = Game.mapData[player.row][player.col - 1];
                            }
                            if (player.row < Game.mapCols - 1) {
                                wallLow = Game.mapData[player.row + 1][player.col - 1];
                            }
                            if (player.row > 0) {
                                midVal = Game.mapData[player.row - 1][player.col - 1];
                            }
                        }
                        if (isSafeTile(wallA) && isDangerous(wallHigh, wallLow)) {
                            enemy.speedY = -3;
                        }
                        if (player.row < Game.mapCols - 1 && player.col > 0) {
                            wallB = Game.mapData[player.row + 1][player.col - 1];
                        }
                        if (isSafeTile(wallB) && isDangerous(wallHigh, midVal)) {
                            enemy.speedY = 3;
                        }

                    } else {
                        // Moving right — check column to the right of player
                        if (player.row > 0 && player.col < Game.mapRows - 1) {
                            wallA = Game.mapData[player.row - 1][player.col + 1];
                        }
                        if (player.col < Game.mapRows - 1) {
                            if (player.row > -1) {
                                wallHigh = Game.mapData[player.row][player.col + 1];
                            }
                            if (player.row < Game.mapCols - 1) {
                                wallLow = Game.mapData[player.row + 1][player.col + 1];
                            }
                            if (player.row > 0) {
                                midVal = Game.mapData[player.row - 1][player.col + 1];
                            }
                        }
                        if (isSafeTile(wallA) && isDangerous(wallHigh, wallLow)) {
                            enemy.speedY = -3;
                        }
                        if (player.row < Game.mapCols - 1 && player.col < Game.mapRows - 1) {
                            wallB = Game.mapData[player.row + 1][player.col + 1];
                        }
                        if (isSafeTile(wallB) && isDangerous(wallHigh, midVal)) {
                            enemy.speedY = 3;
                        }
                    }

                    if (enemy.speedY != 0) {
                        enemy.speedX = 0;
                        enemy.stateIndex  = (enemy.speedY > 0) ? 2
                                          : (enemy.speedY < 0) ? 3
                                          : enemy.stateIndex;
                        enemy.hitFlags[0] = false;
                        updateEntity(enemy);
                    }
                    // If neither vertical move is possible, hitFlags[0] stays set.
                }
            }
        }

        // Kinds above 16 are removed once hitFlags[1] is set
        if (enemy.kind > 16 && enemy.hitFlags[1]) {
            Game.actorList.removeElement(enemy);
            return true;
        }

        return false;
    }
	
	// -------------------------------------------------------------------------
    // Helper predicates
    // -------------------------------------------------------------------------

    /** Returns true if either tile value has magnitude 25 or 30. */
    private boolean isDangerous(int a, int b) {
        return Math.abs(a) == 30 || Math.abs(b) == 30
            || Math.abs(a) == 25 || Math.abs(b) == 25;
    }

    /** Returns true for tile values below 16 in magnitude or between 113 and 127. */
    private boolean isSafeTile(int value) {
        return Math.abs(value) < 16 || (value > 112 && value < 128);
    }
    
    
    /**
     * Spawns the projectile for weaponType from the shooter's facing. Most branches require the
     * shooter not to be in frame 2 already, then set frame 2 with timer 0, so only one shot is
     * fired until tickState returns it to frame 0. Before spawning, a probe sprite with the base
     * speed goes through resolveHorizontal and resolveVertical, and a blocked probe cancels the
     * shot.
     */
    private void fireWeapon(Sprite player, int weaponType) {
        // ---------------------------------------------------------------
        // Fire variants — most are guarded by a busy-state check
        // ---------------------------------------------------------------

        if (weaponType == 0x15) {
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX = 0, cannonY = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 24; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX - 24; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX + (player.kind == 7 ? 6 : 0); cannonY = player.posY + 12;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX + (player.kind == 7 ? 6 : 0); cannonY = player.posY - 12;
                }

                // For horizontal facings kind 21 appears two columns ahead (24 px); the shot is
                // made stationary below.
                Sprite boss_bullet = new Sprite(cannonX, cannonY, spreadDx * 2, spreadDy * 2, weaponType, false);

                // Check if the first couple of tiles in the fire direction are solid
                int clearShot = 1;
                byte[][] mapData = Game.mapData;

                // For horizontal facings the two cells ahead must also be free of tiles of
                // magnitude 17 to 95.
                if (player.stateIndex == 0) {
                    int tileCol = (player.posX + 20) / 16;
                    byte wall1 = mapData[player.row][tileCol];
                    byte wall2 = (tileCol < mapData[0].length - 1) ? mapData[player.row][tileCol + 1] : wall1;
                    if ((Math.abs(wall1) > 16 && Math.abs(wall1) < 96) ||
                        (Math.abs(wall2) > 16 && Math.abs(wall2) < 96)) {
                        clearShot = 0;
                    }
                } else if (player.stateIndex == 1) {
                    int tileCol = (player.posX - 16) / 16;
                    byte wall1 = mapData[player.row][tileCol];
                    byte wall2 = (tileCol > 0) ? mapData[player.row][tileCol - 1] : wall1;
                    if ((Math.abs(wall1) > 16 && Math.abs(wall1) < 96) ||
                        (Math.abs(wall2) > 16 && Math.abs(wall2) < 96)) {
                        clearShot = 0;
                    }
                }

                // Probe the shot path with a test sprite
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0] && clearShot != 0) {
                    Game.deathCount++;
                    // The spawned kind 21 stands still in frame 5 with timer -4, and updateSprites
                    // turns it into a creature when that frame ends.
                    boss_bullet.stateIndex = player.stateIndex;
                    // health carries the firing sprite's kind.
                    boss_bullet.health   = player.kind;
                    boss_bullet.speedX  = 0;
                    boss_bullet.speedY = 0;
                    boss_bullet.animFrame    = 5;
                    boss_bullet.animTimer    = -4;
                    boss_bullet.active       = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else if (weaponType == 0x16) {
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 4; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX - 12; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX - 4; cannonY = player.posY;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX - 4; cannonY = player.posY;
                }

                Sprite boss_bullet = new Sprite(cannonX, cannonY, spreadDx * 2, spreadDy * 2, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0]) {
                    boss_bullet.stateIndex  = player.stateIndex;
                    boss_bullet.animTimer   = -4;
                    boss_bullet.active      = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else if (weaponType == 0x17) {
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 16; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX - 12; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX + (player.kind == 7 ? 6 : 0); cannonY = player.posY + 12;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX + (player.kind == 7 ? 6 : 0); cannonY = player.posY - 12;
                }

                Sprite boss_bullet = new Sprite(cannonX, cannonY, spreadDx * 2, spreadDy * 2, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0]) {
                    // stateIndex, randomInt(10) + 5, sets how many times this kind-23 shot repeats
                    // before removal (see updateSprites).
                    boss_bullet.stateIndex  = Game.randomInt(10) + 5;
                    Game.deathCount++;
                    boss_bullet.health    = player.kind;
                    boss_bullet.speedX = 0;
                    boss_bullet.speedY = 0;
                    boss_bullet.animFrame   = 5;
                    boss_bullet.animTimer   = -8;
                    boss_bullet.active      = true;
                    Game.deathCount++;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else if (weaponType == 0x13) {
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 16; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX - 12; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX; cannonY = player.posY;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX; cannonY = player.posY;
                }

                Sprite boss_bullet = new Sprite(cannonX, cannonY, spreadDx, spreadDy, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0]) {
                    boss_bullet.stateIndex = player.stateIndex;
                    boss_bullet.active     = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else if (weaponType == 0x14) {
            // Random-direction bullet
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;
                // The direction is random among stateIndex 0, 1 and 2: right, left and down.
                player.stateIndex = Game.randomInt(100) % 3;
                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;
                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 12; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX - 12; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX; cannonY = player.posY + 12;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX; cannonY = player.posY - 12;
                }
                Sprite boss_bullet = new Sprite(cannonX - spreadDx * 2, cannonY - spreadDy * 2,
                		spreadDx * 2, spreadDy * 2, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);
                if (!blockingEnemy.hitFlags[0]) {
                    boss_bullet.stateIndex = player.stateIndex;
                    boss_bullet.active     = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else if (weaponType == 0x11) {
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;
                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 4; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX; cannonY = player.posY - 3;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX; cannonY = player.posY - 12;
                }

                // Arrows start 8 px behind the muzzle point and move 16 px per tick horizontally
                // or 12 px vertically.
                Sprite boss_bullet = new Sprite(cannonX - spreadDx * 2, cannonY - spreadDy * 2,
                		spreadDx * 4, spreadDy * 4, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0]) {
                    boss_bullet.stateIndex = player.stateIndex;
                    boss_bullet.active     = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }

                // With holyWaterOn set, a second shot spawns 12 px further in the facing direction
                // and travels at half the first shot's speed.
                if (Game.holyWaterOn) {
                    // Spawn additional offset bullets depending on direction
                    switch (player.stateIndex) {
                        case 0: {
                            Sprite boss_bullet_off = new Sprite(cannonX + 12 - spreadDx * 2, cannonY - spreadDy * 2,
                            		spreadDx * 2, spreadDy * 2, weaponType, false);
                            Sprite blockingOff = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                            resolveHorizontal(blockingOff);
                            resolveVertical(blockingOff);
                            if (!blockingEnemy.hitFlags[0]) {
                                boss_bullet_off.stateIndex = player.stateIndex;
                                boss_bullet_off.active     = true;
                                Game.insertActor(Game.actorList, boss_bullet_off);
                            }
                            break;
                        }
                        case 1: {
                            Sprite boss_bullet_off = new Sprite(cannonX - 12 - spreadDx * 2, cannonY - spreadDy * 2,
                            		spreadDx * 2, spreadDy * 2, weaponType, false);
                            Sprite blockingOff = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                            resolveHorizontal(blockingOff);
                            resolveVertical(blockingOff);
                            if (!blockingEnemy.hitFlags[0]) {
                                boss_bullet_off.stateIndex = player.stateIndex;
                                boss_bullet_off.active     = true;
                                Game.insertActor(Game.actorList, boss_bullet_off);
                            }
                            break;
                        }
                        case 2: {
                            Sprite boss_bullet_off = new Sprite(cannonX - spreadDx * 2, cannonY - spreadDy * 2 + 12,
                            		spreadDx * 2, spreadDy * 2, weaponType, false);
                            Sprite blockingOff = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                            resolveHorizontal(blockingOff);
                            resolveVertical(blockingOff);
                            if (!blockingEnemy.hitFlags[0]) {
                                boss_bullet_off.stateIndex = player.stateIndex;
                                boss_bullet_off.active     = true;
                                Game.insertActor(Game.actorList, boss_bullet_off);
                            }
                            break;
                        }
                        case 3: {
                            Sprite boss_bullet_off = new Sprite(cannonX - spreadDx * 2, cannonY - spreadDy * 2 - 12,
                            		spreadDx * 2, spreadDy * 2, weaponType, false);
                            Sprite blockingOff = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                            resolveHorizontal(blockingOff);
                            resolveVertical(blockingOff);
                            if (!blockingEnemy.hitFlags[0]) {
                                boss_bullet_off.stateIndex = player.stateIndex;
                                boss_bullet_off.active     = true;
                                Game.insertActor(Game.actorList, boss_bullet_off);
                            }
                            break;
                        }
                    }
                }
            }

        } else if (weaponType == 0x18) {
            // Spawner — places random sprites around the player
            Game.debugMode = true;
            Sprite player2 = Game.player;
            int anchorCol  = player2.col;
            int anchorRow  = player2.row;
            byte[][] mapData = Game.mapData;

            // One to three kind-24 pieces fall per call, using randomInt(3) + 1.
            int spawnCount = Game.randomInt(3) + 1;
            for (int i = 0; i < spawnCount; i++) {
                int spawnCol, spawnRow;

                if (i == 0 && Game.randomInt(100) < 70) {
                    // Bias first spawn toward the player's exact tile
                    spawnCol = Game.player.col;
                    spawnRow = Game.player.row;
                } else {
                    // Random offset of -5..4 tiles around the player
                    spawnCol = anchorCol + Game.randomInt(10) - 5;
                    spawnRow = anchorRow + Game.randomInt(10) - 5;
                }

                // A piece is placed only inside the map and on a cell whose tile magnitude is
                // below 16.
                if (spawnCol >= 0 && spawnCol < Game.mapRows
                 && spawnRow >= 0 && spawnRow < Game.mapCols
                 && Math.abs(mapData[spawnRow][spawnCol]) < 16) {

                    // Slightly above the tile surface (subtract random height)
                    int yOffset = Game.randomInt(12) * 3 + 12;

                    // Weighted random vertical step: 30% 3, 35% 6, 35% 1
                    int typeRoll  = Game.randomInt(100);
                    int spriteKind = typeRoll < 30 ? 3 : (typeRoll < 65 ? 6 : 1);

                    Sprite debugSprite = new Sprite(spawnCol * 16, spawnRow * 12 - yOffset,
                                                    0, spriteKind, weaponType, true);
                    debugSprite.row = spawnRow;
                    debugSprite.col = spawnCol;
                    Game.insertActor(Game.actorList, debugSprite);
                }
            }

        } else if (weaponType == 0x19) {
            // Kind 25 deals 60 damage to the player in interact instead of 20.
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 4; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX + 6; cannonY = player.posY - 3;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX + 6; cannonY = player.posY - 12;
                }

                Sprite boss_bullet   = new Sprite(cannonX, cannonY, spreadDx * 2, spreadDy * 2, weaponType, false);
                Sprite blockingEnemy = new Sprite(player.posX, player.posY, spreadDx, spreadDy, weaponType, false);
                resolveHorizontal(blockingEnemy);
                resolveVertical(blockingEnemy);

                if (!blockingEnemy.hitFlags[0]) {
                    boss_bullet.stateIndex = player.stateIndex;
                    boss_bullet.active     = true;
                    Game.insertActor(Game.actorList, boss_bullet);
                }
            }

        } else {
            // Default attack, spawned without a path check
            if (player.animFrame != 2) {
                player.animFrame = 2;
                player.animTimer = 0;

                int spreadDx = 0, spreadDy = 0;
                int cannonX  = 0, cannonY  = 0;

                if (player.stateIndex == 0) {
                    spreadDx = 4; spreadDy = 0;
                    cannonX  = player.posX + 4; cannonY = player.posY;
                } else if (player.stateIndex == 1) {
                    spreadDx = -4; spreadDy = 0;
                    cannonX  = player.posX; cannonY = player.posY;
                } else if (player.stateIndex == 2) {
                    spreadDx = 0; spreadDy = 3;
                    cannonX  = player.posX; cannonY = player.posY - 3;
                } else if (player.stateIndex == 3) {
                    spreadDx = 0; spreadDy = -3;
                    cannonX  = player.posX; cannonY = player.posY - 12;
                }

                Sprite boss_bullet = new Sprite(cannonX - spreadDx * 2, cannonY - spreadDy * 2,
                		spreadDx * 2, spreadDy * 2, weaponType, false);
                boss_bullet.stateIndex = player.stateIndex;
                boss_bullet.active     = true;
                Game.insertActor(Game.actorList, boss_bullet);
            }
        }
    }
	
    /**
     * Sleeps the frame thread; an interruption is printed and the frame continues early.
     */
    private void pause(long ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Adds speedX and speedY to the position once per call, clamped to 0..mapPixelWidth
     * and 0..mapPixelHeight. The upper bound is the map size itself. A null sprite is ignored.
     */
    void moveSprite(Sprite sprite) {
        if (sprite != null) {
            int maxY = Game.mapPixelHeight;
            int maxX = Game.mapPixelWidth;
            // Frame 6 is the pickup pop from resetSprite: up 3 px per tick for timers 0 to 3, then
            // down 3 px, back at the start after 8 ticks.
            if (sprite.animFrame == 6) {
                if (sprite.animTimer < 4) {
                    sprite.posY -= 3;
                } else {
                    sprite.posY += 3;
                }
            }
            // While a map change runs (mapChangeTicks != -1), kinds below 32 stay in place.
            if (Game.mapChangeTicks != -1 && sprite.kind < 32) return;
            if (sprite.hitFlags[0] || sprite.hitFlags[1]) return;
            
            // Kind 4 moves only on even timers, and never while buried in frame 50.
            if (sprite.kind == 4) {
            	if (sprite.animTimer % 2 == 0 && sprite.animFrame != 50)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.speedX, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.speedY, maxY), 0);
                }
            } else if (sprite.kind == 24) {
                // Kind 24 falls until it lands in frame 5.
                if (sprite.animFrame != 5)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.speedX, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.speedY, maxY), 0);
                }
            }else if (sprite.kind != 0) {
                // Other kinds except the player hold still while attacking (frame 2) or while
                // their timer is negative.
                if (sprite.animFrame != 2 && sprite.animTimer >= 0)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.speedX, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.speedY, maxY), 0);
                }
            } else if (sprite.animFrame != 5) {
                // The player moves in any frame but death (5).
                sprite.posX = Math.max(Math.min(sprite.posX + sprite.speedX, maxX), 0);
                sprite.posY = Math.max(Math.min(sprite.posY + sprite.speedY, maxY), 0);
            }
        }
    }
    
    void scrollCamera() {
        Sprite player    = Game.player;
        int screenWidth  = 176;
        int screenHeight = 208;

        if (player != null) {
            // A new target is chosen only when no menu is open and the displayed origin
            // (viewX, viewY) has reached the target (targetViewX, targetViewY), so one jump
            // finishes before the next starts. Example: with origin 0 and player posX 150, 183 >
            // 176, so the target becomes min(128, mapPixelWidth - 176).
            if (Game.mapChangeTicks == -1
             && Game.viewX == Game.targetViewX
             && Game.viewY     == Game.targetViewY) {

                // --- Horizontal check: scroll when the player nears a screen edge ---
                if (player.posX + 33 > Game.viewX + screenWidth) {
                    // Player pushed the right boundary — scroll right, clamped to map end

                    Game.targetViewX = Math.min(
                        Game.viewX + screenWidth  - 48,
                        Game.mapPixelWidth  - screenWidth);

                } else if (player.posX - 16 < Game.viewX) {
                    // Player pushed the left boundary — scroll left, clamped to map start

                    Game.targetViewX = Math.max(0,
                        Game.viewX - screenWidth  + 48);
                }

                // --- Vertical check: scroll when the player nears a screen edge ---
                if (player.posY + 63 > Game.viewY + screenHeight) {
                    // Player pushed the bottom boundary — scroll down, clamped to map end

                    Game.targetViewY = Math.min(
                        Game.viewY + screenHeight - 112,
                        Game.mapPixelHeight - screenHeight);

                } else if (player.posY - 48 < Game.viewY) {
                    // Player pushed the top boundary — scroll up, clamped to map start

                    Game.targetViewY = Math.max(0,
                        Game.viewY - screenHeight + 112);
                }
            }

            // Smooth pan: step the displayed origin toward the target by 16 px per tick
            if (Game.viewX > Game.targetViewX) {
                // The origin moves toward the target 16 px per tick, so a 128 px horizontal jump
                // takes 8 ticks and a 96 px vertical jump (208 - 112) takes 6.
                Game.viewX -= 16;
            } else if (Game.viewX < Game.targetViewX) {
                Game.viewX += 16;
            }

            if (Game.viewY > Game.targetViewY) {
                Game.viewY -= 16;
            } else if (Game.viewY < Game.targetViewY) {
                Game.viewY += 16;
            }
        }
    }

    /**
     * Advances an actor's animation timer and ends frames; updateSprites passes an animSpeed of 8.
     * Returns true only when a death frame (5) runs out, and for the player only if loseLife found
     * no lives left.
     */
    private boolean tickState(Sprite sprite, int tickRate, int animSpeed) {
        if (sprite.animFrame != 7) {
            // The timer in frame 7 is driven by updatePlayerAnimation instead.
            sprite.animTimer += tickRate;
        }
        // A hit (frame 3) lasts 5 ticks, after which the actor snaps to the 4 x 3 grid and goes
        // idle.
        if (sprite.animFrame == 3 && sprite.animTimer >= 5) {
            sprite.animFrame = 0;
            sprite.animTimer = 0;
            sprite.posX      = (sprite.posX / 4) * 4;
            sprite.posY      = (sprite.posY / 3) * 3;
        }
        if (sprite.animTimer >= animSpeed) {
            sprite.animTimer = 0;

            if (sprite.animFrame == 5) {
                if (sprite.kind == 0) {
                    return loseLife(sprite);
                }
                return true;
            }

            if (sprite.kind == 0) {
                // The player keeps its walk frame and tile-5/6 frame across the wrap; other actors
                // return to idle.
                if (sprite.animFrame != 7 && sprite.animFrame != 1) {
                    sprite.animFrame = 0;
                }
            } else {
                sprite.animFrame = 0;
            }
        }

        return false;
    }

    /**
     * Decrements Game.lives. When it goes below zero (for example 0 to -1), screen is set to
     * 44, screenTicks to 0, and true is returned. Otherwise the sprite resets to frame 0 with
     * health 100, arrows is set to 20, and false is returned.
     */
    private boolean loseLife(Sprite sprite) {
        Game.lives--;
        if (Game.lives < 0) {
            // Counter below zero — switch to state 44
            Game.screen = 44;
            Game.screenTicks   = 0;
            return true;
        }

        sprite.health  = 100;
        sprite.animFrame = 0;
        sprite.animTimer = 0;
        Game.arrows        = 20;
        return false;
    }
  
  /**
   * Updates an actor's blocked flag from the map and resolves contacts with nearby actors through
   * interact. Kinds 24, 64 and 66 take no part.
   */
  private void updateEntity(Sprite entity) {
		if(entity.kind == 24) return;

		if(entity.kind == 66 || entity.kind == 64) {

			return;

		}

		if(entity.kind < 16) {  // Player or enemy
			// Creatures test walls only when aligned to a cell (posX a multiple of 16, posY 3 more
			// than a multiple of 12); shots and effects test every frame.
			if(entity.posX % 16 == 0) {  // Aligned to a tile column
				resolveHorizontal(entity);
			}
			if((entity.posY - 3) % 12 == 0) {  // Aligned to a tile row
				resolveVertical(entity);
			}
		} else {  // Projectiles and items
			resolveHorizontal(entity);
			resolveVertical(entity);
		}

		Rect entityBounds = Game.spriteRect(entity);

		if(entity.kind == 17) {  // Weapon (Arrow)
			entityBounds.y -= 9;
			entityBounds.height += 9;
		}

		if(entity.kind == 23) {  // Kind 23 only checks against the player
			// Check interaction with player
			Rect effectBounds = new Rect(entity.posX, entity.posY - 9, 12, 12);
			Sprite playerEntity = Game.player;
			Rect playerBounds = Game.spriteRect(playerEntity);
			Rect playerCollisionBox = new Rect(playerBounds.x + 5, playerBounds.y - 3, 6, 3);

			if(Game.rectsOverlap(playerCollisionBox, effectBounds)) {
				// A hit on the player lands only while Game.hurtTicks is 32. Each hit zeroes it,
				// so later contacts do nothing until it is 32 again.
				if(Game.hurtTicks == 32) interact(entity, playerEntity);
			}

			return;
		} else if(entity.speedY > 0) {  // Moving down
			// For a moving actor, neighbours are scanned both ways through the sorted actorList.
			// The scan skips actors with negative timers, kind 24 and freezing kind 7 (frame 10),
			// and stops once rows differ by more than 2. A contact strip on the near side of each
			// neighbour is tested against this actor's box.
			Vector entities = Game.actorList;
			int currentIndex = entities.indexOf(entity);

			// Check entities above
			for(int i = currentIndex; i != 0; ) {
				--i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);

				if(otherEntity.row < entity.row - 2) break;

				if(otherEntity.tileIndex < entity.tileIndex - 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}

			// Check entities below
			for(int i = currentIndex; i != entities.size() - 1; ) {
				++i;

				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);

				if(otherEntity.row > entity.row + 2) break;

				if(otherEntity.tileIndex > entity.tileIndex + 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}
		} else if(entity.speedY < 0) {  // Moving up
			Vector entities = Game.actorList;
			int currentIndex = entities.indexOf(entity);

			// Check entities above
			for(int i = currentIndex; i != 0; ) {
				--i;

				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);

				if(otherEntity.row < entity.row - 2) break;

				if(otherEntity.tileIndex < entity.tileIndex - 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}

			// Check entities below
			for(int i = currentIndex; i != entities.size() - 1; ) {
				++i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);

				if(otherEntity.row > entity.row + 2) break;

				if(otherEntity.tileIndex > entity.tileIndex + 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}
		} else if(entity.speedX > 0) {  // Moving right
			Vector entities = Game.actorList;
			int currentIndex = entities.indexOf(entity);

			// Check entities above
			for(int i = currentIndex; i != 0; ) {
				--i;

				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x - 4, otherBounds.y, 4, 3);

				if(otherEntity.row < entity.row - 2) break;

				if(otherEntity.tileIndex < entity.tileIndex - 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}

			// Check entities below
			for(int i = currentIndex; i != entities.size() - 1; ) {
				++i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x - 4, otherBounds.y, 4, 3);

				if(otherEntity.row > entity.row + 2) break;

				if(otherEntity.tileIndex > entity.tileIndex + 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}
		} else if(entity.speedX < 0) {  // Moving left
			Vector entities = Game.actorList;
			int currentIndex = entities.indexOf(entity);

			// Check entities above
			for(int i = currentIndex; i != 0; ) {
				--i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + otherBounds.width, otherBounds.y, 4, 3);

				if(otherEntity.row < entity.row - 2) break;

				if(otherEntity.tileIndex < entity.tileIndex - 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}

			// Check entities below
			for(int i = currentIndex; i != entities.size() - 1; ) {
				++i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + otherBounds.width, otherBounds.y, 4, otherBounds.height);

				if(otherEntity.row > entity.row + 2) break;

				if(otherEntity.tileIndex > entity.tileIndex + 2) continue;

				if(Game.rectsOverlap(otherCollisionBox, entityBounds)) interact(entity, otherEntity);
			}
		}
	}	
	
  private void interact(Sprite entity1, Sprite entity2) {
		if(entity1.kind == 17) {  // Weapon
			// Arrows (kind 17) hit creatures 1 to 15. hitFlags[1] marks the arrow so updateEnemy
			// removes it.
			if(entity2.kind < 16 && entity2.kind > 0) {  // Enemy
				if(entity2.kind == 6 || entity2.kind == 7) {
					// Kinds 6 and 7 take arrow damage only while a particular key is held: index 7
					// at level 2, 3 and 5, and index 5 at level 4. At any other
					// level they are never hit.
					if((Game.level == 2 && Game.keysPressed[7]) ||
							(Game.level == 3 && Game.keysPressed[7]) ||
							(Game.level == 4 && Game.keysPressed[5]) ||
							(Game.level == 5 && Game.keysPressed[7])) {
						entity1.hitFlags[1] = true;
						attackTarget(entity1, entity2, 20);
					}
				} else {
					entity1.hitFlags[1] = true;
					attackTarget(entity1, entity2, 20);
				}
			}
		} else if(entity1.kind > 17) {  // Projectile
			// Enemy shots and pieces (kinds above 17) hurt the player only when hurtTicks is 32,
			// then set it to zero.
			if(entity2.kind == 0) {  // Player
				if(Game.hurtTicks == 32) {
					entity1.hitFlags[1] = true;
					attackTarget(entity1, entity2, entity1.kind == 25 ? 60 : 20);
					Game.hurtTicks = 0;
				}
			}
		} else if(entity1.kind == 1) {  // Enemy type 1
			if(entity2.kind == 0) {  // Player
				// Kinds 1 and 2 hurt the player only in their attack frame (2), and not while the
				// player stands on tiles 5 or 6 (frame 7).
				if(entity1.animFrame == 2 && Game.hurtTicks == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.hurtTicks = 0;
				}
			}
		} else if(entity1.kind == 2) {  // Enemy type 2
			if(entity2.kind == 0) {  // Player
				if(entity1.animFrame == 2 && Game.hurtTicks == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.hurtTicks = 0;
				}
			}
		} else if(entity1.kind == 5) {  // Enemy type 5
			if(entity2.kind == 0) {  // Player
				entity1.hitFlags[1] = true;
				if(Game.hurtTicks == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.hurtTicks = 0;
				}
			}
		} else if(entity1.kind == 7 && entity2.kind == 23) {
			// Enemy type 7 ignores kind 23
		} else if(entity1.kind == 0) {  // Player
			// Touching a pickup adds it to the inventory and shows its message.
			if(entity2.kind == 33) {  // Pickup type 1
				showPickupMessage(entity2, "\u5f97\u5230\u5927\u7535\u6c60\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 34) {  // Pickup type 2
				showPickupMessage(entity2, "\u5f97\u5230\u8759\u8760\u7259\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 35) {  // Pickup type 3
				showPickupMessage(entity2, "\u5f97\u5230\u8840\u5305\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 36) {  // Pickup type 4
				showPickupMessage(entity2, "\u5f97\u5230\u5c0f\u7535\u6c60\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 37) {  // Pickup type 5
				showPickupMessage(entity2, "\u5f97\u5230\u88f9\u5c38\u5e03\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 38) {  // Pickup type 6
				showPickupMessage(entity2, "\u5f97\u5230\u5723\u6c34\u4e00\u74f6\u3002");
			} else if(entity2.kind == 39) {  // Pickup type 7
				showPickupMessage(entity2, "\u5f97\u5230\u7532\u866b\u58f3\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 40) {  // Pickup type 8
				showPickupMessage(entity2, "\u5f97\u5230\u9ab7\u9ac5\u817f\u9aa8\u4e00\u4e2a\u3002");
			} else if(entity2.kind == 41) {  // Pickup type 9
				showPickupMessage(entity2, "\u5f97\u5230\u5f13\u7bad\u82e5\u5e72\u3002");
				// Arrow pickups add 15 plus Game.randomInt(15) to Game.arrows, capped at 50.
				// performAction spends one per shot.
				Game.arrows = Math.min(Game.arrows + Game.randomInt(15) + 15, 50);
			} else if(Game.hurtTicks == 32) {
				entity1.hitFlags[1] = true;
			}
		} else {
			entity1.hitFlags[1] = true;
		}

		if(entity1.kind == 67) {
			entity1.hitFlags[1] = false;
		}
	}

	private void showPickupMessage(Sprite pickup, String message) {
		// Kinds 33 to 40 go into slots 0 to 7, capped at 9, the most the one-digit counter can
		// show.
		if(pickup.kind != 41) {  // Arrows are not kept in the inventory
			Game.inventory[pickup.kind - 33]++;
			if(Game.inventory[pickup.kind - 33] > 9) Game.inventory[pickup.kind - 33] = 9;
		}

		// Sound cues play only while Game.soundSetting is 0.
		if(Game.soundSetting == 0) Game.playCueR();

		// Timer 100 is already past tickState's limit of 8, so the pop ends on the next tick, and
		// updateSprites removes an active pickup.
		pickup.animFrame = 5;
		pickup.animTimer = 100;

		Game.screen = 88;
		Game.textScroll = 0;
		// Recording the cell in spawnedCells keeps drawMap from creating the pickup again.
		Game.insertCell(Game.spawnedCells, new GridPos(pickup.col, pickup.row));
		Game.wrapText(message, 132, Game.font.getHeight() * 2);
	}  
	  /**
	   * Does nothing while Game.mapChangeTicks is not -1. Damage is taken from health, and 0 or
	   * below means death (frame 5).
	   */
	  private void attackTarget(Sprite attacker, Sprite target, int damage) {
			if(Game.mapChangeTicks != -1) return;

			if(target.kind == 0 && Game.soundSetting == 0) {  // Player
				Game.playCueI();
			}

			if(target.kind == 7) {  // Enemy type 7
				// On animFrame 1, kind 7 ignores the hit at level 4. At level 5 it
				// reverses the attacker's velocity and still takes the damage.
				if(Game.level == 4 && target.animFrame == 1) {
					return;
				} else if(Game.level == 5 && target.animFrame == 1) {
					attacker.speedX = -attacker.speedX;
					attacker.speedY = -attacker.speedY;
					attacker.animFrame = 1;
				}
			}

			// Set hit state
			target.animFrame = 3;
			target.animTimer = 0;
			target.health -= damage;

			// Kind 7 freezes each time its health lands exactly on a multiple of 100. For
			// example, 220 minus 20 gives 200, so it takes frame 10 with timer -30, and the
			// contact scans skip frame 10. A health that reaches 0 also matches, but the block
			// below then replaces frame 10 with frame 5.
			if(target.kind == 7 && target.health % 100 == 0) {
				target.animFrame = 10;
				target.animTimer = -30;
			}

			if(target.health <= 0) {
				target.animFrame = 5;
				if(target.kind == 7) {
					target.animTimer = -18;
				} else if(target.kind == 1) {
					target.animTimer = 4;
				} else if(target.kind == 0) {
					target.animTimer = -8;
				}
			}

			// Adjust direction based on attacker
			if(attacker != null) {
				if(target.animFrame != 5) {
					// The target is pushed 2 px horizontally or 1 px vertically in the attacker's
					// direction and turns to face back along the push: pushed right (speedX 2)
					// gives stateIndex 1.
					target.speedX = attacker.speedX > 0 ? 2 : (attacker.speedX < 0 ? -2 : 0);
					target.speedY = attacker.speedY > 0 ? 1 : (attacker.speedY < 0 ? -1 : 0);
					target.stateIndex = target.speedX > 0 ? 1 : (target.speedX < 0 ? 0 : (target.speedY > 0 ? 3 : (target.speedY < 0 ? 2 : target.stateIndex)));
				} else {
					target.speedX = 0;
					target.speedY = 0;
				}
			}

			// updateEntity sets hitFlags for the push direction, and the player is pushed only
			// when nothing blocks.
			updateEntity(target);

			if(!target.hitFlags[0] && !target.hitFlags[1] && target.kind == 0) applyKnockback(target);
		}

		/**
		 * Pushes the hit player one step further along the push velocity that attackTarget has
		 * just set.
		 */
		private void applyKnockback(Sprite target) {
			moveSprite(target);
		}
    /**
     * Sets hitFlags[0] when the next column over is blocked or is the map edge. layer is the left
     * tile column and col is the right one. For example, posX 20 with footRect.x 0 and width 16
     * gives layer 1 and col 2. Two rows are probed, (posY-3)/12 and (posY+6)/12.
     */
    private void resolveHorizontal(Sprite entity) {
			if(entity != null) {
				if(entity.speedX > 0) {  // Moving right
					entity.layer = (entity.posX + Game.footRect.x) / 16;
					entity.col = (entity.posX + Game.footRect.x + Game.footRect.width - 1) / 16;

					int row1 = (entity.posY - 3) / 12;
					int row2 = (entity.posY + 6) / 12;

					// At the last column the map edge blocks.
					if(entity.layer == Game.mapData[0].length - 1) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[row1][entity.layer + 1];
						byte tile2 = Game.mapData[row2][entity.layer + 1];

						// Tiles of magnitude 17 to 95 block, except 71 and 74, and tiles 5 and 6
						// block as well.
						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) entity.hitFlags[0] = true;
						} else if((tile1 > 4 && tile1 < 7) || (tile2 > 4 && tile2 < 7)) {
							entity.hitFlags[0] = true;
						}
					}
				}

				if(entity.speedX < 0) {  // Moving left
					entity.layer = (entity.posX + Game.footRect.x) / 16;
					entity.col = (entity.posX + Game.footRect.x + Game.footRect.width - 1) / 16;

					int row1 = (entity.posY - 3) / 12;
					int row2 = (entity.posY + 6) / 12;

					if(entity.layer == 0) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[row1][entity.layer - 1];
						byte tile2 = Game.mapData[row2][entity.layer - 1];

						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) {
								if(entity.kind == 0) {  // Player
									// For the player, a tile of magnitude 40 to the left is an
									// exit: it raises nextLevelPending instead of blocking.
									if(Math.abs(tile1) == 40 || Math.abs(tile2) == 40) {
										Game.nextLevelPending = true;
									} else {
										entity.hitFlags[0] = true;
									}
								} else {
									if(entity.kind == 17) {}
									entity.hitFlags[0] = true;
								}
							}
						} else if((tile1 > 4 && tile1 < 7) || (tile2 > 4 && tile2 < 7)) {
							entity.hitFlags[0] = true;
						}
					}
				}
			}
		}
    private void resolveVertical(Sprite entity) {
			if(entity != null) {
				if(entity.speedY > 0) {  // Moving down
					entity.layer = (entity.posX + Game.footRect.x) / 16;
					entity.col = (entity.posX + Game.footRect.x + Game.footRect.width - 1) / 16;
					// row is the cell under the feet. The cell above or below it is probed at both
					// foot columns.
					entity.row = (entity.posY + Game.footRect.height) / 12;

					if(entity.row == Game.mapData.length - 1) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[entity.row + 1][entity.layer];
						byte tile2 = Game.mapData[entity.row + 1][entity.col];

						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) entity.hitFlags[0] = true;
						} else if(entity.kind == 0 && entity.posX % 16 == 0) {
							// A player aligned to a column passes tiles 5 to 7 vertically, the
							// values the rope drop writes.
							entity.hitFlags[0] = false;
						} else if((tile1 > 4 && tile1 < 8) || (tile2 > 4 && tile2 < 8)) {
							entity.hitFlags[0] = true;
						}
					}
				}

				if(entity.speedY < 0) {  // Moving up
					entity.layer = (entity.posX + Game.footRect.x) / 16;
					entity.col = (entity.posX + Game.footRect.x + Game.footRect.width - 1) / 16;
					entity.row = (entity.posY + Game.footRect.height) / 12;

					if(entity.row == 0) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[entity.row - 1][entity.layer];
						byte tile2 = Game.mapData[entity.row - 1][entity.col];

						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) entity.hitFlags[0] = true;
						} else if(entity.kind == 0 && entity.posX % 16 == 0) {
							entity.hitFlags[0] = false;
						} else if((tile1 > 4 && tile1 < 8) || (tile2 > 4 && tile2 < 8)) {
							entity.hitFlags[0] = true;
						}
					}
				}
			}
		}
    /**
     * Chooses an action for creature kinds while no map change runs. Kinds 1, 2 and 4 to 7 move,
     * attack or stop by a random roll, and kind 3 only attacks. Buried actors (frame 50) are
     * skipped.
     */
    private void updateAI(Sprite entity) {
			int entityKind = entity.kind;

			if(Game.mapChangeTicks != -1) return;

			if(entityKind < 16) {  // Enemy or Player
				if(entity.animFrame == 50) return;

				// The table is rebuilt on every call, so the distance penalty below never
				// accumulates across frames. Per kind, a roll below the first value moves, below
				// the second attacks, and above that stops.
				int[][] actionProbabilities = {
						{80, 90, 100}, {80, 90, 100}, {80, 90, 100}, {60, 90, 100},
						{80, 90, 100}, {80, 90, 100}, {80, 90, 100}, {80, 90, 100}
				};

				if(entity.animFrame < 2) {  // Standing or walking
					int verticalDistance = 0, horizontalDistance = 0;
					int action = Game.randomInt(100);

					Sprite player = Game.player;
					horizontalDistance = Math.abs(player.posX - entity.posX);
					verticalDistance = Math.abs(player.posY - entity.posY);

					boolean preferVertical;

					if(horizontalDistance > verticalDistance) {
						preferVertical = true;
					} else if(horizontalDistance < verticalDistance) {
						preferVertical = false;
					} else {
						preferVertical = entity.stateIndex < 2;
					}

					switch(entityKind) {
					case 1:  // Enemy type 1
					case 2:  // Enemy type 2
					case 4:  // Enemy type 4
					case 5:  // Enemy type 5
					case 6:  // Enemy type 6
					case 7:  // Enemy type 7
						// Adjust probabilities based on distance
						if(horizontalDistance + verticalDistance > 200 || horizontalDistance > 176 || verticalDistance > 208) {
							// Beyond 200 px combined, 176 px horizontally or 208 px vertically,
							// both thresholds become 0 and the creature never moves or attacks.
							actionProbabilities[entityKind][0] = 0;
							actionProbabilities[entityKind][1] = 0;
						} else {
							int maxDistance = Math.max(horizontalDistance, verticalDistance);
							// Example: a larger gap of 90 px lowers both thresholds by 30, to 50
							// and 60. Rolls 0 to 49 move, 50 to 59 attack if the creature faces
							// the player, and 60 and up stop.
							actionProbabilities[entityKind][0] -= maxDistance / 3;
							actionProbabilities[entityKind][1] -= maxDistance / 3;
						}

						// Base on action probabilities
						if(action < actionProbabilities[entityKind][0]) {
							// A larger horizontal gap sets preferVertical, and then three rolls in
							// four (action % 4 != 0) choose a horizontal move. fleeHorizontally
							// steps toward the player's side and chaseHorizontally away from it.
							if(preferVertical) {
								if(action % 4 != 0) {
									// Creatures other than kind 7 turn only on even timers, and
									// kind 7 only at timer 0.
									if((entityKind != 7 && entity.animTimer % 2 == 0) || (entityKind == 7 && entity.animTimer == 0)) {
										if(entity.animFrame == 2 || entity.animFrame == 4 || entity.animFrame == 5) return;
										if(action % 3 != 0) {
											fleeHorizontally(entity, player);
										} else {
											chaseHorizontally(entity, player);
										}
									}
								} else {
									if((entityKind != 7 && entity.animTimer % 2 == 0) || (entityKind == 7 && entity.animTimer == 0)) {
										if(entity.animFrame == 2 || entity.animFrame == 4 || entity.animFrame == 5) return;
										fleeVertically(entity, player);
									}
								}
							} else {
								if(action % 4 != 0) {
									if((entityKind != 7 && entity.animTimer % 2 == 0) || (entityKind == 7 && entity.animTimer == 0)) {
										if(entity.animFrame == 2 || entity.animFrame == 4 || entity.animFrame == 5) return;
										if(action % 3 != 0) {
											fleeVertically(entity, player);
										} else {
											chaseVertically(entity, player);
										}
									}
								} else {
									if((entityKind != 7 && entity.animTimer % 2 == 0) || (entityKind == 7 && entity.animTimer == 0)) {
										if(entity.animFrame == 2 || entity.animFrame == 4 || entity.animFrame == 5) return;
										fleeHorizontally(entity, player);
									}
								}
							}
						} else if(action < actionProbabilities[entityKind][1]) {
							// An attack needs the creature to face the player, for example facing
							// right (0) with the player further right.
							if((entity.stateIndex == 0 && entity.posX < player.posX) ||
									(entity.stateIndex == 1 && entity.posX > player.posX) ||
									(entity.stateIndex == 2 && entity.posY < player.posY) ||
									(entity.stateIndex == 3 && entity.posY > player.posY)) {
								performAction(entity);
								return;
							}
						} else {
							if(entity.animTimer == 0) stopMoving(entity);
						}
						break;

					case 3:  // Enemy type 3
						// Kind 3 acts when action is below 30 + 4 × level. For example,
						// level 3 gives 42.
						if(action < 30 + Game.level * 4) {
							performAction(entity);
						}
						break;
					}
				}
			}
		}	
    /**
     * Maps a shooter's kind to the projectile kinds fireWeapon spawns: kind 4 fires 19, kind 2
     * fires 18, the player fires 17 (arrows) and kind 3 fires 20. Bosses 6 and 7 mix kinds 21 to
     * 25 by level and deathCount. Any other kind just enters its attack frame.
     */
    private void performAction(Sprite entity) {
			if(entity.kind == 4) {
				fireWeapon(entity, 19);
			} else if(entity.kind == 2) {
				fireWeapon(entity, 18);
			} else if(entity.kind == 0) {
				// The player can fire only while Game.arrows is above 0, and each shot spends one.
				if(Game.arrows > 0) {
					fireWeapon(entity, 17);
					Game.shotTicks = 0;
					Game.arrows--;
				}
			} else if(entity.kind == 3) {
				fireWeapon(entity, 20);
			} else if(entity.kind == 6) {
				if(Game.level == 2) {
					if(Game.deathCount < 4) {
						// Level 2 fires 4 - deathCount shots of kind 21; for example,
						// deathCount 1 gives 3.
						int weaponsToFire = 4 - Game.deathCount;
						for(int i = 0; i < weaponsToFire; i++) fireWeapon(entity, 21);
					} else {
						fireWeapon(entity, 22);
					}
				} else if(Game.level == 3) {
					// Level 3 fires kind 24 when the roll is below deathCount * 20, otherwise kind
					// 23.
					if(Game.randomInt(100) < Game.deathCount * 20) {
						fireWeapon(entity, 24);
					} else {
						fireWeapon(entity, 23);
					}
				} else if(Game.level == 4) {
					int randomValue = Game.randomInt(100);
					if(randomValue < Game.deathCount * 15) {
						fireWeapon(entity, 24);
					} else if(randomValue % 3 == 0) {
						fireWeapon(entity, 21);
					} else {
						fireWeapon(entity, 23);
					}
				}

				// This shot comes on top of the level-based ones above.
				switch(Game.randomInt(4)) {
				case 1:
					fireWeapon(entity, 21);
					break;
				case 2:
					fireWeapon(entity, 22);
					break;
				case 3:
					fireWeapon(entity, 23);
					break;
				case 4:
					fireWeapon(entity, 24);
					break;
				}
			} else if(entity.kind == 7) {
				int randomValue = Game.randomInt(100);
				if(randomValue < Game.deathCount * 15) {
					if(randomValue % 2 == 0) {
						fireWeapon(entity, 24);
					} else {
						fireWeapon(entity, 25);
					}
				}

				if(randomValue % 3 == 0) {
					fireWeapon(entity, 21);
				} else {
					fireWeapon(entity, 23);
				}

				// Kind 7 always adds a kind-24 shot after the others.
				fireWeapon(entity, 24);
			} else {
				entity.animFrame = 2;
				entity.animTimer = 0;
			}
		}
    /**
     * Kind 3 never moves: the chase methods leave it alone, and the flee methods only turn it.
     */
    private void chaseVertically(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.speedY = target.posY > entity.posY ? -3 : 3;
				entity.speedX = 0;
				entity.animFrame = 1;
				entity.stateIndex = entity.speedY == -3 ? 3 : 2;
			}
		}

		private void chaseHorizontally(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.speedY = 0;
				entity.animFrame = 1;
				entity.speedX = target.posX > entity.posX ? -4 : 4;
				entity.stateIndex = entity.speedX == 4 ? 0 : 1;
			}
		}

		private void fleeVertically(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.speedY = target.posY > entity.posY ? 3 : -3;
				entity.speedX = 0;
				entity.animFrame = 1;
				entity.stateIndex = entity.speedY == -3 ? 3 : 2;
			} else {
				entity.stateIndex = 2;
			}
		}

		private void fleeHorizontally(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.speedY = 0;
				entity.animFrame = 1;
				entity.speedX = target.posX > entity.posX ? 4 : -4;
				entity.stateIndex = entity.speedX == 4 ? 0 : 1;
			} else {
				entity.stateIndex = target.posX > entity.posX ? 0 : 1;
			}
		}

		private void stopMoving(Sprite entity) {
			entity.animFrame = 0;
			entity.animTimer = 0;
			entity.speedX = 0;
			entity.speedY = 0;
		}  
    /**
     * Tiles 5 and 6 at the player's feet give frame 7, and frame 7 blocks contact damage from
     * enemy kinds 1, 2 and 5. The row is (posY + footRect.height - 6)/12.
     */
    private void updatePlayerAnimation() {
			byte[][] mapData = Game.mapData;
			Sprite playerSprite = Game.player;

			int offsetRow = (playerSprite.posY + Game.footRect.height - 6) / 12;

			if(playerSprite.posX % 16 == 0 && (mapData[offsetRow][playerSprite.col] == 5 || mapData[offsetRow][playerSprite.col] == 6)) {
				// On tiles 5 and 6 the timer advances 3 per call and wraps past 8, giving 3, 6, 0.
				// Horizontal speed is cancelled there, so only vertical moves work.
				playerSprite.animTimer += 3;

				if(playerSprite.animTimer > 8) playerSprite.animTimer = 0;

				playerSprite.animFrame = 7;

				if(playerSprite.speedX != 0) playerSprite.speedX = 0;
			} else {
				// Walking advances the timer by 2 per call: 0, 2, 4, 6, 8, then back to 0, since 9
				// exceeds 7.
				playerSprite.animFrame = 1;
				playerSprite.animTimer++;

				if(playerSprite.animTimer > 7) {
					playerSprite.animTimer = 0;
				} else {
					playerSprite.animTimer++;
				}
			}
		}
		
		/**
		 * The level goes up first, so initLevel sees the new value. Past 5, no level is loaded,
		 * screen is set to 100 and the ending text is shown.
		 */
		void nextLevel() {
		Game.level++;

		if(Game.level > 5) {
			Game.screen = 100;
			Game.screenTicks = 0;
			Game.wrapText(ENDING_TEXT, 100, 90);
		} else {
			initLevel();
			Game.screen = 1;
			Game.screenTicks = 0;
		}
	}    

  // Advances the per-frame stage logic, runs the timed steps,
  // computes path distances, and updates sprite positions.

  private void tick()
  {
    byte[][] map = Game.mapData;
    Sprite player = Game.player;

    // The rope drop from item 69. Every fourth frame the current cell is recorded in changedCells
    // for loadGame's replay, and the next row becomes rope (6).
    if (Game.ropeCol != -1 && Game.ropeRow != -1)
    {
      if ((frame % 4) == 0)
      {
        Game.insertCell(Game.changedCells, new GridPos(Game.ropeCol, Game.ropeRow));
        ++Game.ropeRow;
        int t = Game.ropeCol;
        // Continues only while the next row is inside the map and |tile| > 16. Otherwise that cell,
        // if inside the map, gets 7 and the drop stops.
        if (Game.ropeRow < Game.mapData.length && Math.abs(map[Game.ropeRow][Game.ropeCol]) > 16)
          map[Game.ropeRow][Game.ropeCol] = 6;
        else
        {
          if (Game.ropeRow < Game.mapData.length)
            map[Game.ropeRow][Game.ropeCol] = 7;
          Game.ropeCol = -1;
        }
      }
    }
    if (Game.mapChangeTicks != -1)
    {
      ++Game.mapChangeTicks;
      // Tick 8 of a map change stops the player and writes the target's new code: 72 for kind 1,
      // 78 for kind 2 and 76 for kind 3. It also queues the camera path over the change's region.
      if (Game.mapChangeTicks == 8)
      {
        Game.player.speedX = 0;
        Game.player.speedY = 0;
        Game.player.animFrame = 0;
        switch (Game.mapChangeKind)
        {
          case 1:
            Game.mapData[Game.mapChangeTarget.width][Game.mapChangeTarget.height] = 72;
            computePathDistances(Game.regionLists[2]);
            break;
          case 2:
            Game.mapData[Game.mapChangeTarget.width][Game.mapChangeTarget.height] = 78;
            computePathDistances(Game.regionLists[0]);
            break;
          case 3:
            Game.mapData[Game.mapChangeTarget.width][Game.mapChangeTarget.height] = 76;
            computePathDistances(Game.regionLists[1]);
            break;
          default:
            break;
        }
      } else
      {
        // At tick 20 a kind-2 change writes 73 into its region's cell.
        if (Game.mapChangeTicks == 20)
        {
          switch (Game.mapChangeKind)
          {
            case 2:
              Game.mapData[Game.mapChangeRegion.row][Game.mapChangeRegion.col] = 73;
              break;
            case 0:
            default:
              break;
          }
        }
        if (Game.mapChangeTicks > 8)
          handleStep(Game.mapChangeTicks);
      }
    }
    // Tile 71 hurts a player standing on it for 60 when sfxIndex is 0, in the frames where its
    // drawn bob is 4 or lower, and only when hurtTicks is back at 32.
    if (Game.sfxIndex == 0 &&
            map[player.row][player.col] == 71 &&
            Math.abs(frame % 16 - 8) > 3)
    {
      if (Game.hurtTicks == 32)
      {
        attackTarget(null, player, 60);
        Game.hurtTicks = 0;
      }
    }

    if (Game.sfxIndex != 0)
      ++Game.sfxIndex;

    // Battery time counts down only outside map changes. At 0 the light shrinks to 54 and a
    // message opens.
    if (Game.batteryTime != 0)
    {
      if (Game.mapChangeTicks == -1)
      {
        --Game.batteryTime;
        if (Game.batteryTime == 0)
        {
          Game.screen = 88;
          Game.textScroll = 0;
          Game.wrapText("电池用完了！", 100, 20);
          Game.lightRadius = 54;
        }
      }
    }
  }

  /**
   * Plays a map change as timed segments, one per pathDistances entry. Segment i starts at tick j
   * (16 for the first): the camera heads to its cell, the change lands distance ticks later, kind
   * 1 finishes the cell 8 ticks after that, and the next segment starts 16 ticks after the change.
   * The last entry returns the camera. Example: distances 3 and 2 change at 19, finish at 27,
   * return at 35 and end at 38.
   */
  private void handleStep(int step)
  {
    Vector pathDistances = Game.pathDistances;
    int totalDirections = pathDistances.size();
    int j = 16;
    Vector cellRects = Game.mapChangeRegion.cells;
    Sprite player = Game.player;

    for (int i = 0; i < totalDirections; ++i)
    {
      int distance = ((Integer) pathDistances.elementAt(i)).intValue();
      int nextStartIdx = j + distance;
      int segmentEnd = nextStartIdx + (i == totalDirections - 1 ? 0 : 16);
      if (step == j)
      {  // 起点
        if (i == totalDirections - 1)
        { // 回到初始位置
          Game.targetViewX = Game.savedViewX;
          Game.targetViewY = Game.savedViewY;
        } else
        {
          // When mapChangeKind is not 1, cells come in pairs. Segment i uses cells 2i and 2i+1, which
          // matches the stride of 2 in computePathDistances.
          GridPos rect1 = (GridPos) cellRects.elementAt(Game.mapChangeKind == 1 ? i : 2 * i);

          int tx = rect1.col * 16;
          // The camera target centres the cell: row 10 gives 120 px, floored to 112, then 112 - 96
          // = 16, clamped to the map.
          int ty = (rect1.row * 12 / 16) * 16;

          int scrollX = tx - 80;
          int scrollY = ty - 96;
          Game.targetViewX = Math.min(Game.mapPixelWidth - 176, Math.max(0, scrollX));
          Game.targetViewY = Math.min(Game.mapPixelHeight - 208, Math.max(0, scrollY));
        }
        return;
      } else if (step == nextStartIdx)
      {
        switch (Game.mapChangeKind)
        {
          case 1:
            if (i != totalDirections - 1)
            {
              GridPos rect2 = (GridPos) cellRects.elementAt(i);
              Game.mapData[rect2.row][rect2.col] = 77;
              if (Game.soundSetting == 0)
                Game.playCueV();
              Game.lastStepTick = nextStartIdx;
            }
            break;
          case 2:
            if (i != totalDirections - 1)
            {
              if (Game.soundSetting == 0)
                Game.playCueV();
              GridPos leftRect = (GridPos) cellRects.elementAt(2 * i);
              GridPos rightRect = (GridPos) cellRects.elementAt(2 * i + 1);
              int leftRow = leftRect.row;
              int leftCol = leftRect.col;
              int rightRow = rightRect.row;
              int rightCol = rightRect.col;
              Game.mapData[leftRow][leftCol] = 0;
              Game.mapData[rightRow][rightCol] = 0;
              // Two falling pieces (kind 66) start 24 px above the cleared cells and drift apart,
              // 2 px left and 2 px right. When their frame ends, each leaves tile 23 below it.
              Sprite leftSprite = new Sprite(leftCol * 16, leftRow * 12 - 24, -2, 0, 66, false);
              Sprite rightSprite = new Sprite(rightCol * 16, rightRow * 12 - 24, 2, 0, 66, false);
              leftSprite.animFrame = 5;
              leftSprite.posX += leftSprite.speedX;
              rightSprite.animFrame = 5;
              rightSprite.posX += rightSprite.speedX;
              Game.insertActor(Game.actorList, leftSprite);
              Game.insertActor(Game.actorList, rightSprite);
            }
            break;
          case 3:
            if (i != totalDirections - 1)
            {
              if (Game.soundSetting == 0)
                Game.playCueV();
              GridPos leftRect = (GridPos) cellRects.elementAt(2 * i);
              Game.mapData[leftRect.row][leftRect.col] = 74;
              GridPos rightRect = (GridPos) cellRects.elementAt(2 * i + 1);
              Game.mapData[rightRect.row][rightRect.col] = 74;
            }
            break;
          case 0:
          default:
            break;
        }
        return;
      } else if (step == nextStartIdx + 8)
      {
        if (Game.mapChangeKind == 1)
        {
          if (i != totalDirections - 1)
          {
            GridPos cellRect = (GridPos) cellRects.elementAt(i);
            int row = cellRect.row;
            int col = cellRect.col;
            // Kind 1 leaves each cell as the 8 and -8 pair.
            Game.mapData[row][col] = 8;
            Game.mapData[row][col + 1] = -8;
          }
        }
        return;
      } else
      {
        if (step < segmentEnd)
          return;
        j = segmentEnd;
      }
    }
    // 所有步骤走完，结束计时
    Game.mapChangeTicks = -1;
    // The target cell joins changedCells so convertMapTiles can replay the change after a load.
    Game.insertCell(Game.changedCells, new GridPos(Game.mapChangeRegion.col, Game.mapChangeRegion.row));
    Game.showHud = true;
    Game.pathDistances.removeAllElements();
  }

  /**
   * Saves the current offset in savedViewX/savedViewY so the last segment can restore it. It then
   * appends to pathDistances one Chebyshev distance per visited cell, plus one for the way back.
   * Example: from (row 2, col 3) to (row 5, col 4) gives max(3,1) = 3. If no region matches
   * mapChangeTarget, nothing is appended and mapChangeRegion is left unchanged.
   */
  private void computePathDistances(Vector cellRects)
  {
    int j = 0;
    int nSteps = 0;
    Game.savedViewX = Game.viewX;
    Game.savedViewY = Game.viewY;

    // tileX and tileY divide both view offsets by 16, so the camera's start cell is in 16 px units
    // on both axes.
    int tileX = Game.viewX / 16;
    int tileY = Game.viewY / 16;
    GridPos base = new GridPos(tileX, tileY);
    int k = 0;
    while (k < cellRects.size())
    {
      Region cellRect = (Region) cellRects.elementAt(k);
      if (cellRect.row == Game.mapChangeTarget.width &&
              cellRect.col == Game.mapChangeTarget.height)
      {

        Game.mapChangeRegion = cellRect;
        Vector cells = cellRect.cells;
        nSteps = cells.size();
        // Must use the same stride as handleStep, which reads cell i or 2i depending on
        // mapChangeKind.
        int step = (Game.mapChangeKind == 1) ? 1 : 2;

        for (int s = 0; s < nSteps; s += step)
        {
          GridPos next = (GridPos) cells.elementAt(s);
          int dr = Math.abs(next.row - base.row);
          int dc = Math.abs(next.col - base.col);
          Game.pathDistances.addElement(new Integer(Math.max(dr, dc)));
          base = next;
        }
        GridPos back = new GridPos(tileX, tileY);
        int dr = Math.abs(back.row - base.row);
        int dc = Math.abs(back.col - base.col);
        Game.pathDistances.addElement(new Integer(Math.max(dr, dc)));
        break;
      }
      ++k;
    }
  }

  /**
   * Returns the slot of the n-th non-empty inventory entry, or -1. With slots {0, 2, 0, 1, ...}, n
   * 0 gives 1 and n 1 gives 3.
   */
  private int indexOfNthActive(int n)
  {
    int[] flags = Game.inventory;
    int count = 0;
    for (int i = 0; i < flags.length; i++)
    {
      if (flags[i] != 0)
      {
        if (count == n) return i;
        count++;
      }
    }
    return -1;
  }

  /**
   * Checks the player's cell after each frame's updates: a tile 24 above refills arrows to 50, and
   * a dialogue tile under the player opens its level's line once.
   */
  private void showTileMessage(Sprite sprite)
  {
    byte currentTile = Game.mapData[sprite.row][sprite.col];
    byte aboveTile = 0;
    if (sprite.row > 0)
    {
      aboveTile = Game.mapData[sprite.row - 1][sprite.col];
    }

    // 上方图块为24且数量不足50时，补满到50并提示
    if (aboveTile == 24)
    {
      if (Game.arrows < 50)
      {
        Game.arrows = 50;
        Game.screen = 88;
        Game.textScroll = 0;
        Game.wrapText("取满了弓箭50支！", 132, Game.font.getHeight() * 2);
      }
    }

    // 如果脚下是特殊剧情点，则显示对应对白
    if (currentTile > 112 && currentTile < 128)
    {
      // Tiles 113 to 127 map to dialogue indexes 0 to 14, and keysPressed[index] records that the
      // line was shown. saveGame stores the same flags, and they gate the bosses' AI and arrow
      // damage: index 7 on levels 2, 3 and 5, index 5 on level 4.
      int dialogueIndex = currentTile - 113;
      boolean[] dialogueFlags = Game.keysPressed;
      if (!dialogueFlags[dialogueIndex])
      {
        Game.screen = 8;
        String[] dialogues = null;
        if (Game.level == 1)
        {
          dialogues = new String[]{
                  "想不到在胡夫古墓中还有这样一条秘密通道……这阴森森的地方，真不让人舒服……",
                  "门上的凹槽是钥匙孔吧？如果有尖长的东西，我的开锁术就能派上用场了！（按9打开道具菜单）",
                  "埃及古文明确实令人惊佩，几千年前的墓室里居然藏有电池！",
                  "这骷髅头应该是打开机关的关键所在，找个坚硬的家伙试试。",
                  "似乎越来越深入了",
                  "有个铜环……要下去只得绑根绳子什么的……",
                  "泛着寒光的尖刺！被砸到可不是什么好玩的事，能不能想办法把它给停了！",
                  "",
                  "好多石棺！！",
                  "这石棺里不会爬出什么怪物吧？"
          };
        } else if (Game.level == 2)
        {
          dialogues = new String[]{
                  "又深入地底一层，就算这是条通往地狱的路，小田，我也要把你揪回来！",
                  "和上一层同样的雕像，打开雕像的骷髅头却不在附近，真是麻烦……",
                  "终于找到！",
                  "不知道是不是幻觉，这一尊尊雕像直盯盯地看着我……",
                  "一个转，一个不转……唔……",
                  "要是有包烟，真想坐着抽会。",
                  "这股腐烂味……不能呼吸了！",
                  "这只木乃伊……跟刚才遇到的那些……完全不一样了！"
          };
        } else if (Game.level == 3)
        {
          dialogues = new String[]{
                  "喂，血蝙蝠们！露出你们的獠牙吧！老子正缺钥匙呢！",
                  "打开雕像的方法更麻烦了……",
                  "我的天！两扇石门？这里面藏了法老的宝藏不成？！",
                  "有了圣水，某些怪物确实好对付不少！",
                  "这又臭又长的裹尸布……真头疼……",
                  "腐烂的味道比刚才还强烈，估计又是一只不好对付的木乃伊！",
                  "这些雕像放置位置跟前面的墓室不大一样，全都面朝墙壁，是在忏悔生前的罪孽吗？",
                  "又是你？"
          };
        } else if (Game.level == 4)
        {
          dialogues = new String[]{
                  "嗯……好像已经习惯这个鬼地方了……",
                  "这一区地形看得我眼花缭乱……",
                  "虽然地形复杂，不过通往下一区的主干道却这么简单，这个地方——一不注意，就要被迷惑得团团转……",
                  "有四个入口，凭感觉先走这一个吧！。",
                  "锁得这么紧，房间里居然什么也没有……",
                  "哈哈！老朋友，又见面了！（不过好像每见一次，臭味和杀气都重几分了！）"
          };
        } else if (Game.level == 5)
        {
          dialogues = new String[]{
                  "追了四层墓室，竟然没找到有关小田的任何线索，难道他没有进来？",
                  "死路一条！",
                  "喂！左右！别盯着我看！",
                  "好长一条走廊，四周静悄悄的，连阴风也不刮起一阵半阵……不过……在这深陷地底的地方，竟然还有氧气，有点不同寻常！。",
                  "好几条路都走不通，试试这条！",
                  "我敢打赌，如果小田在古墓里，我会感觉得到他的存在，然而，我现在只能感觉到那些非人类的东西……",
                  "搞定！",
                  "沙杰：那只怪物！！给我的感觉很不好！！因为……我竟然完全感觉不到他的任何气息……包括杀气……\n" +
                          "怪物：嘎嘎……我……是…………\n" +
                          "沙杰：日文！！？他在说日文？？埃及的木乃伊会说日文？？\n" +
                          "怪物：我……是……小……田………救……救……\n" +
                          "沙杰：小田？你是小田！\n" +
                          "怪物：嘶……嘎……嘶……嘎……\n" +
                          "沙杰：小田被这只木乃伊吞了！！从他光芒流动的眼光来看，好像变聪明了！\n" +
                          "沙杰：他过来了！！\n"
          };
        }
        int textY = Game.font.getHeight() * 2;
        Game.textScroll = 0;
        // Dialogue wraps to 134 px, and story screen 8 shows two lines at a time.
        Game.wrapText(dialogues[dialogueIndex], 134, textY);
        dialogueFlags[dialogueIndex] = true;
      }
    }
  }

  /**
   * Turns an actor into the given pickup kind, standing still and active, with the pop movement of
   * frame 6.
   */
  private void resetSprite(Sprite sprite, int kind)
  {
    sprite.kind = kind;
    sprite.speedX = 0;
    sprite.speedY = 0;
    sprite.animFrame = 6;
    sprite.animTimer = 0;
    sprite.active = true;
  }

  /**
   * Recomputes an actor's cell from its position. col is the cell of the right foot edge, with
   * kind 7 treated as 32 px wide. Creatures and pickups take row from the feet, shots from posY +
   * 3, and kind 24 keeps its target row.
   */
  private void updateSpritePosition(Sprite sprite)
  {
    if (sprite.kind != 7)
    {
      sprite.col = (sprite.posX + Game.footRect.x + Game.footRect.width - 1) / 16;
    } else
    {
      sprite.col = (sprite.posX + 32 - 1) / 16;
    }
    if (sprite.kind < 16)
    {
      sprite.row = (sprite.posY + Game.footRect.height - 1) / 12;
    } else if (sprite.kind < 32)
    {
      if (sprite.kind != 24)
      {
        Rect rect = Game.tileDefs[9][sprite.kind - 17];
        sprite.row = (sprite.posY + 3) / 12;
      }
    } else if (sprite.kind < 48)
    {
      sprite.row = (sprite.posY + Game.footRect.height - 1) / 12;
    } else
    {
      if (sprite.kind == 64)
      {
        sprite.col += 2;
      }
      // Kinds 48 and up advance tileIndex on each call and take row from posY + 12, and kind 64
      // also shifts its column 2 to the right.
      ++sprite.tileIndex;
      sprite.row = (sprite.posY + 12) / 12;
    }
  }
}
