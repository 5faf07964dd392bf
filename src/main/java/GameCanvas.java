import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	Game game;
	Vector keyQueue = new Vector();
	int counter;


	public GameCanvas(Game mainGame) {
		try {
            System.out.println("gameCanavs construct called!");
			game = mainGame;
			// The state must be set before loadStateImages, which picks images and mapHeight by
			// spawnCount; -3 loads the splash set.
			Game.spawnCount = -3;
			Game.loadMusic("/m");
			loadStateImages();
			initLists();
			// The thread starts only after images and region lists exist. Any exception above is
			// printed, the rest of the steps are skipped, and the canvas keeps whatever was
			// loaded.
			new Thread(this).start();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void initLists() {
		for (int i = 0; i < Game.regionLists.length; i++)
			Game.regionLists[i] = new Vector();
	}

	// Framed text box above baseY; full width in state 8, otherwise sized to the first line
	public void drawMessageBox(Graphics g, int x, int baseY) {
		int textLines = 2;
		int height = Game.font.getHeight() * textLines;
		// The box top is 10 px above the text block; for example, a 12 px font and baseY 208 give
		// y = 174.
		int y = baseY - height - 10;
		g.setClip(0, 0, getWidth(), getHeight());


		g.setColor(0x925F03);
		final int index = 0;
		int width;
		String line = null;
		// The frame width follows only the first line. When textLines is empty, the fixed fallback
		// string sets it.
		if (index < Game.textLines.size()) {
			line = ((String) Game.textLines.elementAt(index));
		} else {
			line = "得到骷髅腿骨一个。";
		}
		// The height runs from y down to the 208 px screen bottom.
		int boxHeight = 208 - y;

		if (Game.spawnCount == 8) {
			g.fillRect(1 + x, 1 + y, 176 - 2, boxHeight - 2);
			Game.drawImageClipped(g, frames[2], x, y, new Rect(12, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + 176 - 14, y, new Rect(12 + 14, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + 176 - 14, 194, new Rect(12 + 14, 14, 14, 14));
			Game.drawImageClipped(g, frames[2], x, 194, new Rect(12, 14, 14, 14));


			// Thirteen 12 px edge tiles. The last is pulled back 8 px so it ends at the right
			// corner: j = 12 gives x + 150 to x + 162, where the corner starts.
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

			// One side tile per 24 px of box height, stepping 12 px; for example, boxHeight 34
			// gives one tile.
			loop = boxHeight / 24;
			for (int j = 0; j < loop; j++) {
				Game.drawImageClipped(g, frames[2], x - 4, y + j * 12 + 12, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], x + 176 - 9, y + j * 12 + 12, new Rect(0, 0, 12, 14));
			}

		} else {
			width = Game.font.stringWidth(line);
			g.fillRect(3 + x, 3 + y, 8 + width, height / 2 + 10);
			Game.drawImageClipped(g, frames[2], x, y, new Rect(12, 0, 14, 14));
			Game.drawImageClipped(g, frames[2], x + width, y, new Rect(12 + 14, 0, 14, 14));

			Game.drawImageClipped(g, frames[2], x + width, y + height / 2, new Rect(12 + 14, 14, 14, 14));
			Game.drawImageClipped(g, frames[2], x, y + height / 2, new Rect(12, 14, 14, 14));

			// The final top and bottom tile is pinned to x + width - 12 so it meets the right
			// corner.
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

			// With two rows of 12 px, height is 24 and no side tiles are drawn.
			loop = height / 24 - 1;
			for (int j = 0; j < loop; j++) {
				Game.drawImageClipped(g, frames[2], x - 4, y + j * 12 + 12, new Rect(0, 0, 12, 14));
				Game.drawImageClipped(g, frames[2], x + width + 3, y + j * 12 + 12, new Rect(0, 0, 12, 14));
			}
		}

		int rowHeight = Game.font.getHeight();
		int start = Game.textScroll;
		int total = Game.textLines.size();
		// At most two lines from textScroll are drawn.
		int end = Math.min(start + 2, total);
		g.setColor(0x0FFFFFFF);
		for (int i = Game.textScroll; i < end; i++) {
			// maxLines is 2, so the first visible line sits two rows above baseY.
			int maxLines = height / rowHeight;
			String str = ((String) Game.textLines.elementAt(i));

			if (i < total) {
				if (Game.spawnCount == 8)
					Game.drawOutlinedText(g, str, x + 14 + 7, baseY + (i - Game.textScroll - maxLines) * rowHeight - 5, 0, 0xFFC338);
				else
					Game.drawOutlinedText(g, str, x + 4 + 7, baseY + (i - Game.textScroll - maxLines) * rowHeight - 5 + 2, 0, 0xFFC338);
			}
		}
		// More lines below: blinking arrow
		if (start < total - 2) {
			// frame % 2 bobs the arrow by 1 px each frame.
			g.drawImage(arrowImage, 160, 196 + (frame % 2), g.TOP | g.LEFT);
		}
	}

	public void paint(Graphics g) {
		g.setFont(Game.font);
		try {
			g.setFont(Game.font);

			// Each spawnCount value selects a screen. A value with no branch draws nothing but the
			// paused2 overlay.
			if (Game.spawnCount == -3) {
				drawSplash(g);
			} else if (Game.spawnCount == -2) {
				drawIntro(g);
			} else if (Game.spawnCount == -1) {
				drawIcon(g);
			} else if (Game.spawnCount == 0) {
				if (Game.battleMode) {
					drawLoadingBar(g);
				} else {
					drawMenu(g, true);
				}
			} else if (Game.spawnCount == 1) {
				if (!Game.paused) {
					drawStage(g);
				} else {
					drawDialog(g);
				}
			} else if (Game.spawnCount == 8) {
				drawStage(g);
				drawMessageBox(g, 0, 208);
			} else if (Game.spawnCount == 88) {
				drawStage(g);
				int totalHeight = Game.textLines.size() * Game.font.getHeight();
				// The box follows the player's on-screen position and moves down as the text
				// grows.
				drawMessageBox(g, 22, Game.player.posY - Game.velocityY + totalHeight + 12);
			} else if (Game.spawnCount == 9) {
				drawStage(g);
				drawInventoryPanel(g, 25, 24);
			} else if (Game.spawnCount == 11) {
				drawSaveMenu(g, 25, 24);
			} else if (Game.spawnCount == 2) {
				drawProgressMenu(g, 25, 24);
			} else if (Game.spawnCount == 3) {
				drawSelector(g);
			} else if (Game.spawnCount == 4 || Game.spawnCount == 5) {
				drawListScreen(g);
			} else if (Game.spawnCount == 44) {
				drawStage(g);
				drawFramedText(g, "任务失败");
			} else if (Game.spawnCount == 100) {
				drawStage(g);
				drawScrollList(g);
			}

			// The overlay is drawn after the state screen so it stays on top.
			if (paused2) {
				int maxChars = 7;
				String text = "按右功能键继续！";
				// This centres seven full-width glyph widths on the 176 px width; 12 px glyphs
				// give left = 46.
				final int left = (176 - Game.font.stringWidth("报") * maxChars) / 2;
				final int top = 104;
				Game.drawOutlinedText(g, text, left, top, 0, 0x0FFFFFFF);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void drawScrollList(Graphics g) {
		int maxChars7 = 20;
		// The box grows with mapWidth below 13 (mapWidth 5 gives 12, so left = 52 and top = 52),
		// otherwise it uses 20 (left = 28, top = 24).
		if (Game.mapWidth < 13) {
			maxChars7 = Game.mapWidth + 7;
		}

		int offY = 20;
		int boxHeight = 208 - offY;
		int left = 88 - 6 * maxChars7 / 2;
		int top = boxHeight / 2 - maxChars7 * 7 / 2;
		Game.drawImageClipped(g, frames[2], left, top + offY, new Rect(12, 0, 14, 14));
		Game.drawImageClipped(g, frames[2], 176 - left - 14, top + offY, new Rect(12 + 14, 0, 14, 14));

		Game.drawImageClipped(g, frames[2], 176 - left - 14, boxHeight - top + offY - 2, new Rect(12 + 14, 14, 14, 14));
		Game.drawImageClipped(g, frames[2], left, boxHeight - top + offY - 2, new Rect(12, 14, 14, 14));


		// loop2 counts edge tiles from the left corner to the centre at 88. When it is 0, two
		// tiles are placed either side of the centre. The right half mirrors the left about 176.
		int loop2 = (88 - left - 14) / 12;
		int loop3 = (boxHeight / 2 - top) / 12;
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
		// Text and its clip sit 4 px higher than the frame.
		offY -= 4;


		if (maxChars7 == 20) {
			// The 20-wide box gets an 8 px taller clip.
			g.setClip(left + 12 - 2, top + offY + 12 + 2, 5 * maxChars7, maxChars7 * 6 + 6 + 8);
		} else {
			g.setClip(left + 12 - 2, top + offY + 12 + 2, 5 * maxChars7, maxChars7 * 6 + 6);
		}

		int lineH = Game.font.getHeight();
		int topIndex = Game.textScroll;
		// When scrolled near the end, the top index is held back so a full page of nine lines
		// still shows.
		topIndex = Math.min(Game.textLines.size() - 9, topIndex);
		int bottomIndex = Math.min(topIndex + 9, Game.textLines.size());
		for (int i = topIndex; i < bottomIndex; i++) {
			int yhh = top + offY;
			String str = ((String) Game.textLines.elementAt(i));

			Game.drawOutlinedText(g, str, 38, yhh + (i - topIndex) * lineH + 12 + 2, 0, 0xFFC338);
		}
	}

	public void drawListScreen(Graphics g) {
		drawFrame(g);

		int lineH = Game.font.getHeight();
		// Up to seven lines from textScroll.
		int bottomIndex = Math.min(Game.textScroll + 7, Game.textLines.size());
		g.setColor(0x0FFFFFFF);
		for (int i = Game.textScroll; i < bottomIndex; i++) {
			String str = ((String) Game.textLines.elementAt(i));
			Game.drawOutlinedText(g, str, 18 + 10, 48 + 16 + (i - Game.textScroll) * lineH, 0, -1);
		}

	}

	public void drawSelector(Graphics g) {

		drawBackground(g);
		drawFrame(g);


		Game.drawImageClipped(g, knobImage, 80, 76, new Rect(15, 0, 15, 18));
		Game.drawImageClipped(g, knobImage, 80, 76 + 43, new Rect(0, 0, 15, 18));

		// attackPower 0 highlights the upper option at y 76; otherwise the one 43 px lower is
		// highlighted.
		if (Game.attackPower == 0) {

			// The cursor alternates between two 23 px cells every four frames.
			int index = (frame / 4) % 2;
			Game.drawImageClipped(g, hudImages[6], 76, 70 + 3, new Rect(index * 23, 0, 23, 23));
		} else {
			int index = (frame / 4) % 2;
			Game.drawImageClipped(g, hudImages[6], 76, 70 + 3 + 43, new Rect(index * 23, 0, 23, 23));
		}

	}

	public void drawProgressMenu(Graphics g, final int pageWidthIcons, final int dy) {
		drawFrame(g);

		int h = Game.font.getHeight();
		// Centres five glyph widths on x = 88.
		int startX = 88 - Game.font.stringWidth("保") * 5 / 2;
		int startY = 60;

		String[] strs = {"游戏进度一", "游戏进度二", "游戏进度三"};
		int normalColor = 0x000000;
		int normalColor2 = 0xD68A31;
		int selectedColor = 0xFFD491, selectedColor2 = 0xBE651B;


		// bossHp is used as the selected slot, 0 to 2. Rows sit at 1.5, 3 and 4.5 font heights
		// below startY.
		if (Game.bossHp == 0) {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, normalColor2, normalColor);
		}
		if (Game.bossHp == 1) {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, normalColor2, normalColor);
		}
		if (Game.bossHp == 2) {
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
		// 18 strips of 8 px cover 144 px from y = 36.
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

		g.drawImage(frames[0], 57, 22, Graphics.TOP | Graphics.LEFT);
		// Each title occupies a 13 px strip, selected by cursorIndex.
		Game.drawImageClipped(g, background, 64, 27, new Rect(0, Game.cursorIndex * 13, 49, 13));

		// States 4 and 5 hide the left soft-key icon.
		if (Game.spawnCount != 4 && Game.spawnCount != 5) {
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


		Game.drawOutlinedText(g, "保存游戏", 88 - charWidth * 2, startY + 2, selectedColor2, selectedColor);


		g.setColor(0x5A5200);
		// Dark bars padded 2 px around each slot row.
		g.fillRect(startX - 2, startY + 3 * h / 2 - 2, charWidth * 5 + 4, h + 4);
		g.fillRect(startX - 2, startY + 3 * h - 2, charWidth * 5 + 4, h + 4);
		g.fillRect(startX - 2, startY + 9 * h / 2 - 2, charWidth * 5 + 4, h + 4);
		if (Game.bossHp == 0) {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[0], startX, startY + 3 * h / 2, normalColor2, normalColor);
		}
		if (Game.bossHp == 1) {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[1], startX, startY + 3 * h, normalColor2, normalColor);
		}
		if (Game.bossHp == 2) {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, selectedColor2, selectedColor);
		} else {
			Game.drawOutlinedText(g, strs[2], startX, startY + 9 * h / 2, normalColor2, normalColor);
		}


		int sw = hudImages[4].getWidth();

		Game.drawImageClipped(g, hudImages[5], 0 + pageWidthIcons, 172, new Rect(0, 0, 31, 18));
		// The right soft-key icon is placed by the width of hudImages[4].
		Game.drawImageClipped(g, hudImages[5], 0 + sw - 31 + pageWidthIcons, 172, new Rect(31, 0, 31, 18));

	}


	public void drawStatusBar(Graphics g, int x, int y, int pageWidthIcons, int dy) {
		x += pageWidthIcons;
		y += dy;
		g.setClip(0, 0, getWidth(), getHeight());


		g.drawImage(hudImages[0], x, y, Graphics.TOP | Graphics.LEFT);


		// The digit strip holds 7 px cells for 0 to 9; cameraX of 10 or more shows 9.
		int dIdx = Game.cameraX >= 10 ? 9 : Game.cameraX;
		Game.drawImageClipped(g, hudImages[3], x + 20, y - 2, new Rect(dIdx * 7, 0, 7, 9));


		x += 17;
		y += 6;

		for (int i = 0; i < 5; i++) {
			Game.drawImageClipped(g, hudImages[1], x + i * 10, y, new Rect(0, 0, 10, 8));
		}
		int count = 0;

		// Every 20 points of cooldown fills one of five 10 px slots; for example, 60 gives three.
		int n = Game.player.cooldown / 20;
		for (int i = 0; i < n; i++) {
			Game.drawImageClipped(g, hudImages[1], x + i * 10 + 1, y, new Rect(10, 0, 8, 8));
		}


		x += 50;
		y -= 6;

		g.drawImage(hudImages[7], x + 2, y, Graphics.TOP | Graphics.LEFT);

		x += 20;
		y = y + 2 * 5;


		// Two digits; the tens digit is omitted when zero.
		int draw2 = Game.hudY / 10;
		int draw3 = Game.hudY % 10;
		if (draw2 != 0) {
			Game.drawImageClipped(g, hudImages[3], x, y, new Rect(draw2 * 7, 0, 7, 9));
		}
		Game.drawImageClipped(g, hudImages[3], x + 10, y, new Rect(draw3 * 7, 0, 7, 9));

		x += 15;
		y -= 6;

		// hudMargin 78 or 0 picks icon cell 3 or 0. Any other value draws no icon or count.
		if (Game.hudMargin == 78) {
			Game.drawImageClipped(g, bonusImage, x, y, new Rect(15 * 3, 0, 15, 15));
			// waveNumber is shown divided by 10; for example, 345 shows "34".
			int draw = Game.waveNumber / 10;
			x += 16;
			y += 6;
			draw2 = draw / 10;
			draw3 = draw % 10;
			if (draw2 != 0) {
				Game.drawImageClipped(g, hudImages[3], x, y, new Rect(draw2 * 7, 0, 7, 9));
			}
			Game.drawImageClipped(g, hudImages[3], x + 10, y, new Rect(draw3 * 7, 0, 7, 9));
		} else if (Game.hudMargin == 0) {
			Game.drawImageClipped(g, bonusImage, x, y, new Rect(15 * 0, 0, 15, 15));
			int draw = Game.waveNumber / 10;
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

	void loadStateImages() {
		Game.mapWidth = 0;
		// mapWidth restarts at 0, and mapHeight takes a per-state value.
		Game.mapHeight = Game.spawnCount == -3 ? 36 : Game.spawnCount == -2 ? 5 : Game.spawnCount == -1 ? 12 : Game.spawnCount == 0 ? 48 : Game.spawnCount == 1 ? 32 : 8;

		// Only states -3 to 0 load images; other states keep the current ones.
		if (Game.spawnCount == -3) {
			menuPanel = Game.loadImage("m", "/l");
		} else if (Game.spawnCount == -2) {
			menuPanel = Game.loadImage("n", "/l");
		} else if (Game.spawnCount == -1) {
			menuPanel = Game.loadImage("c_logo", "/l");
			titleImage = Game.loadImage("f", "/l");
			screenImage = Game.loadImage("sc", "/l");
		} else if (Game.spawnCount == 0) {
			backgroundImage2 = Game.loadImage("bk_m", "/l");
			refresh();
			// The menu state drops the title and screen images.
			screenImage = null;
			menuPanel = Game.loadImage("l", "/l");
			titleImage = null;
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
	Image backgroundImage2;
	Image[] frames;
	Image[] iconImages;
	Image[][] tileImages;
	Image backgroundImage;

	Image[] hudImages;
	Image background;
	Image bannerImage;
	Image imgDoor;
	Image bonusImage;
	Image blastImage;

	Image borderImage;
	Image knobImage;
	Image flashImage;
	Image arrowImage;
	Image backImage;

	Image effectImageTwo;
	Image dialogImage;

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
		// killCount is the fill width in pixels. 77 fills to 2 px short of the bar's right edge;
		// the middle row is lighter.
		g.fillRect(rect.x + 2, rect.y + 2 + 0, Game.killCount, 1);
		g.fillRect(rect.x + 2, rect.y + 2 + 2, Game.killCount, 1);
		g.setColor(0xAB6400);
		g.fillRect(rect.x + 2, rect.y + 2 + 1, Game.killCount, 1);
	}

	// Fills the screen with 32x32 tiles; the map picks the tile variant
	void drawBackground(Graphics g) {
		int[][] map = {
				{0, 1, 0, 0, 1, 0},
				{0, 0, 0, 1, 0, 0},
				{0, 0, 0, 0, 0, 0},
				{1, 0, 1, 0, 1, 0},
				{0, 0, 0, 1, 0, 0},
				{0, 1, 0, 0, 1, 0},
				{1, 0, 0, 1, 0, 0},
		};


		// 6 by 7 tiles of 32 px cover 192 by 224, which is more than the 176 by 208 area.
		for (int j = 0; j < 7; j++) {
			for (int k = 0; k < 6; k++) {
				int xxx = map[j][k];
				Game.drawImageClipped(g, backgroundImage2, k * 32, j * 32, new Rect(xxx * 32, 0, 32, 32));

			}
		}
	}

	void drawSplash(Graphics g) {
		Game.fillRectColor(g, new Rect(0, 0, 176, 208), 0x0FFFFFFF);
		Game.drawImageClipped(g, menuPanel, 40, 67, new Rect(0, 0, 96, 51));

		if (Game.mapWidth < 32) {
			// mapWidth * 8 / 8 * 3 equals mapWidth * 3 px. At 31 that is 93; from 32 on, the full
			// 96 px strip shows.
			Game.drawImageClipped(g, menuPanel, 40, 135, new Rect(0, 60, Game.mapWidth * 8 / 8 * 3, 14));
		} else {
			Game.drawImageClipped(g, menuPanel, 40, 135, new Rect(0, 60, 12 * 8, 14));
		}
	}

	void drawIntro(Graphics g) {
		Game.fillRectColor(g, new Rect(0, 0, 176, 208), 0xFFFFFFFF);
		g.drawImage(menuPanel, 56 - 3, 66, Graphics.TOP | Graphics.LEFT);
	}

	boolean running = true;
	boolean paused = false;
	boolean paused2 = false;
	int selection = 0;
	int frame;

}
