import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas that draws the menus and dialogs and handles their input
public class GameCanvas extends FullCanvas implements Runnable
{

	Game game;
	int selection;
	// Sprite sheet for the startup icon
	Image background3;
	Image menuPanel, frames[];
	Image backgroundImage, background, bonusImage, arrowImage, backImage, dialogImage;

	int counter = 0;

	boolean paused = false;
	boolean paused2 = false;

	// Draws the startup panel and the animated icon
	void drawIcon(Graphics g)
	{
		g.drawImage(menuPanel, 0, 0, 20);

		int iconOffsetY = 0;
		int iconH = 9;
		int iconW = 8;
		int spriteX, spriteY;
		int[] iconX = { 1, 8, 15, 21, 24, 27, 30, 32, 33, 34, 35, 36, 37 };
		int i = Game.mapWidth;
		// Cycles through 7 frames 8px wide as Game.mapWidth counts up: mapWidth 10 gives 10 % 7 =
		// 3, source x 24.
		spriteX = i % 7 * iconW;
		spriteY = iconOffsetY;
		Game.drawImageClipped(g, background3, 26 + 48 + 17 + 4, 50 + 12 + 10,
				new Rect(spriteX, spriteY, iconW, iconH));
	}

	// Draw the menu screen. Three layout stages keyed by Game.mapWidth:
	// sliding in, nudging the arrow in the direction of Game.lastKey, and idle.
	void drawMenu(Graphics g, boolean isEnglish)
	{
		g.setClip(0, 0, 176, 208);
		drawBackground(g);
		// Slide-in curve with one entry per tick of Game.mapWidth. The panel sits at yPos - 26
		// (-88 at first, 24 at rest) and the frame parts rise at half that rate. The closing 50,
		// 49, 50 makes a small settle.
		int yPos[] = { -62, -50, -38, -28, -19, -10, -1, 7, 15, 21, 27, 32, 36, 39, 42,
				44, 46, 48, 49, 50, 49, 50 };

		String[] menuTexts = isEnglish
				? new String[] { "StartGame", "LoadGame", "GameSet", "Help", "Bao", "Exit" }
				: new String[] { "开始游戏", "游戏设置", "关卡选择", "游戏帮助", "寻宝行动", "退出游戏" };
		int x = 48 - 20, y = 200 - 36;

		if(Game.mapWidth < yPos.length)
		{
			g.setClip(0, 0, 176, 208);
			g.drawImage(menuPanel, x + 1, yPos[Game.mapWidth] - 26, 20);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[Game.mapWidth] / 2, 20);
			g.drawImage(frames[3], x + 43, y - yPos[Game.mapWidth] / 2 + 1, 20);
			Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[Game.mapWidth] / 2,
					new Rect(0, 0, 15, 12));
			Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[Game.mapWidth] / 2,
					new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			// Each menu label is a 13px row of the background strip: cursorIndex 2 shows rows 26
			// to 38.
			Game.drawImageClipped(g, background, x + 36, y + 21 - yPos[Game.mapWidth] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));

		} else if(Game.mapWidth < yPos.length + 7)
		{
			int i = Game.mapWidth - yPos.length;
			g.setClip(0, 0, 176, 208);
			g.drawImage(menuPanel, x + 1, yPos[yPos.length - 1] - 26, 20);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[yPos.length - 1] / 2, 20);
			g.drawImage(frames[3], x + 43, y - yPos[yPos.length - 1] / 2 + 1, 20);
			int j;
			// j goes 0,1,2,3,2,1,0 over the seven nudge ticks, pushing the arrow out up to 3px and
			// back.
			if(i < 4)
				j = i;
			else
				j = 6 - i;
			// lastKey -1 nudges the left arrow and uses its second cell (x 15). lastKey 1 does the
			// same to the right arrow with cell x 45.
			if(Game.lastKey == -1)
				Game.drawImageClipped(g, frames[1], x + 16 - j, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(15, 0, 15, 12));
			else
				Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(0, 0, 15, 12));
			if(Game.lastKey == 1)
				Game.drawImageClipped(g, frames[1], x + 92 + j, y + 23
						- yPos[yPos.length - 1] / 2, new Rect(45, 0, 15, 12));
			else
				Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[yPos.length - 1] / 2,
						new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			Game.drawImageClipped(g, background, x + 36, y + 21 - yPos[yPos.length - 1] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));
		} else
		{
			g.drawImage(menuPanel, x + 1, yPos[yPos.length - 1] - 26, 20);
			g.drawImage(frames[0], x + 30, y + 16 - yPos[yPos.length - 1] / 2, 20);
			g.drawImage(frames[3], x + 43, y - yPos[yPos.length - 1] / 2 + 1, 20);
			Game.drawImageClipped(g, frames[1], x + 16, y + 23 - yPos[yPos.length - 1] / 2,
					new Rect(0, 0, 15, 12));
			Game.drawImageClipped(g, frames[1], x + 92, y + 23 - yPos[yPos.length - 1] / 2,
					new Rect(30, 0, 15, 12));
			g.setClip(0, 0, 176, 208);
			Game.drawImageClipped(g, background, x + 36, y + 21 - yPos[yPos.length - 1] / 2,
					new Rect(0, Game.cursorIndex * 13, 49, 13));
		}

	}

	// Draw the in-game stage and the level-name splash
	void drawStage(Graphics g)
	{
		g.drawImage(backgroundImage,0,0,20);
		drawMap(g,-Game.frameCounter,-Game.fadeStep,0,0);
		drawSpotlight(g,-Game.frameCounter,-Game.fadeStep,0,0);
		drawStatusBar(g,0,0,3,4);
		// The splash is skipped at Game.mapWidth 20, where drawFramedText's box is back at its
		// smallest size.
		if(Game.mapWidth!=20 && Game.spawnCount==1) {
			String[] strings={"第一层：堕落之室","第二层：束缚之室","第三层：面壁之室","第四层：蛊惑之室","第五层：轮回之室"};
			// Game.difficulty must be 1 to 5, since it indexes the five floor names from 1.
			drawFramedText(g,strings[Game.difficulty-1]);
		}

	}

	// Route to the shop or revive dialog
	void drawDialog(Graphics g)
	{
		// Game.coins holds the dialog kind set by setMode: 0 is the shop and 1 is revive. Any
		// other value draws nothing.
		if(0 == Game.coins)
			drawShopDialog(g);
		else if(1 == Game.coins)
			drawReviveDialog(g);

	}

	void updateInput()
	{
		if(0 == Game.coins)
			updateMenuInput();
		else if(1 == Game.coins)
			updateReviveInput();

	}

	/**
	 * Draws the shop step held in Game.score: 0 is the item list, 1 the confirm with price, 2
	 * success, 3 failure.
	 */
	void drawShopDialog(Graphics g)
	{
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			int dw = 140;
			int dh = 18;
			Font font = g.getFont();
			int fontHeight = font.getHeight();

			if(0 == Game.score)
			{
				for(int i = 0; i < Game.itemNames.length; ++i)
				{
					if(Game.turnCount != i)
						g.setColor(0x3EA1FF);
					else
						g.setColor(0xFFAC08);
					// Rows are fontHeight + 3 apart from y 18, so with fontHeight 12 row i starts
					// at 18 + 15i. The row equal to Game.turnCount is orange.
					g.fillRect((getWidth() - dw) / 2, dh + i * (fontHeight + 3), dw, fontHeight + 1);
					g.setColor(0xffffff);
					g.drawString(Game.itemNames[i], getWidth() / 2, dh + i * (fontHeight + 3) + 1, Graphics.HCENTER | Graphics.TOP);
				}

			} else if(1 == Game.score)
			{
				// Steps 1 to 3 show one two-line box at y 78, centred: on a 176px screen it spans
				// x 18 to 158.
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString("购买 \"" + Game.itemNames[Game.turnCount] + "\"", getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			} else if(2 == Game.score)
			{
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString(Game.itemNames[Game.turnCount], getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("购买成功", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			} else if(3 == Game.score)
			{
				dh += 60;
				g.setColor(0x3EA1FF);
				g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
				g.setColor(0xffffff);
				g.drawString(Game.itemNames[Game.turnCount], getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString("购买失败", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
			}

			if(0 == Game.score || 1 == Game.score)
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
			} else if(2 == Game.score || 3 == Game.score)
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
	 * Only the first set flag in each chain acts per call. pendingRedraw and dialogOpen move the
	 * cursor, menuOpen confirms, and combatActive backs out.
	 */
	void updateMenuInput()
	{
		if(0 == Game.score)
		{
			if(Game.pendingRedraw)
			{
				// The cursor wraps both ways over itemNames.
				Game.turnCount = (Game.turnCount + 1);
				if(Game.turnCount >= Game.itemNames.length)
					Game.turnCount = 0;
			} else if(Game.dialogOpen)
			{
				Game.turnCount = (Game.turnCount - 1);
				if(Game.turnCount < 0)
					Game.turnCount = Game.itemNames.length - 1;
			} else if(Game.menuOpen)
			{
				Game.score = 1;
			} else if(Game.combatActive)
			{
				Game.purchaseActive = false;
			}
		} else if(1 == Game.score)
		{
			if(Game.menuOpen)
			{
				// grantItem reads Game.turnCount, so the cursor must still point at the chosen
				// item here. The item is granted only when sendSms reports success.
				if(Game.sendSms(Game.smsPort, Game.smsContent))
				{
					grantItem();
					Game.score = 2;
				} else
				{
					Game.score = 3;
				}
			} else if(Game.combatActive)
			{
				Game.score = 0;
			}
		} else if(2 == Game.score)
		{
			if(Game.menuOpen)
			{
				Game.score = 0;
			} else if(Game.combatActive)
			{
				Game.purchaseActive = false;
			}
		} else if(3 == Game.score)
		{
			if(Game.menuOpen)
			{
				Game.score = 0;
			} else if(Game.combatActive)
			{
				Game.purchaseActive = false;
			}
		}
	}

	/**
	 * Same layout as drawShopDialog with a fixed revive label. Steps 2 and 3 show only a left soft
	 * key.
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
		if(0 == Game.score)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString(string, getWidth() / 2, dh + (fontHeight + 3) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
		} else if(1 == Game.score)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString("购买 \"" + string + "\"", getWidth() / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		} else if(2 == Game.score)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString(string, (getWidth()) / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("购买成功", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		} else if(3 == Game.score)
		{
			dh += 60;
			g.setColor(0x3EA1FF);
			g.fillRect((getWidth() - dw) / 2, dh, dw, 2 * (fontHeight + 3));
			g.setColor(0xffffff);
			g.drawString(string, (getWidth()) / 2, dh + 2, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString("购买失败", getWidth() / 2, dh + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
		}

		if(0 == Game.score || 1 == Game.score)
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
		} else if(2 == Game.score || 3 == Game.score)
		{
			String leftSoftkey2 = "确定";
			g.setColor(0x3EA1FF);
			g.fillRect(0, getHeight() - fontHeight - 1, font.stringWidth(leftSoftkey2) + 4, fontHeight + 1);
			g.setColor(0xffffff);
			g.drawString(leftSoftkey2, 0 + 2, getHeight() - fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Declining at step 0, or acknowledging a failure, closes the dialog and sets Game.spawnCount
	 * 44 and Game.mapWidth 0. Acknowledging a success only closes it.
	 */
	void updateReviveInput()
	{
		if(0 == Game.score)
		{
			if(Game.menuOpen)
			{
				Game.score = 1;
			} else if(Game.combatActive)
			{
				Game.purchaseActive = false;
				Game.spawnCount = 44;
				Game.mapWidth = 0;
			}
		} else if(1 == Game.score)
		{
			if(Game.menuOpen)
			{
				if(Game.sendSms(Game.smsPort, Game.smsContent))
				{
					grantItem();
					Game.score = 2;
				} else
				{
					Game.score = 3;
				}
			} else if(Game.combatActive)
			{
				Game.score = 0;
			}
		} else if(2 == Game.score)
		{
			// Steps 2 and 3 ignore combatActive, and only menuOpen leaves them.
			if(Game.menuOpen)
			{
				Game.purchaseActive = false;
			}
		} else if(3 == Game.score)
		{
			if(Game.menuOpen)
			{
				Game.purchaseActive = false;
				Game.spawnCount = 44;
				Game.mapWidth = 0;
			}
		}
	}

	// Opens the shop (0) or revive (1) dialog
	void setMode(int mode)
	{
		// Every open starts at step 0 on the first item.
		Game.coins = mode;
		Game.purchaseActive = true;
		Game.score = 0;
		Game.turnCount = 0;
	}

	/**
	 * Adds itemCounts[turnCount][1] of the chosen item. Items 3 to 5 land in inventory slots 4, 6
	 * and 7, item 6 goes to Game.cameraX, and any index past 6 grants nothing. A revive sets
	 * Game.cameraX to 1.
	 */
	void grantItem()
	{
		if(0 == Game.coins)
			switch(Game.turnCount)
			{
				case 0:
					Game.inventory[0] += Game.itemCounts[Game.turnCount][1];
					break;
				case 1:
					Game.inventory[1] += Game.itemCounts[Game.turnCount][1];
					break;
				case 2:
					Game.inventory[2] += Game.itemCounts[Game.turnCount][1];
					break;
				case 3:
					Game.inventory[4] += Game.itemCounts[Game.turnCount][1];
					break;
				case 4:
					Game.inventory[6] += Game.itemCounts[Game.turnCount][1];
					break;
				case 5:
					Game.inventory[7] += Game.itemCounts[Game.turnCount][1];
					break;
				case 6:
					Game.cameraX += Game.itemCounts[Game.turnCount][1];
					break;
			}
		else if(1 == Game.coins)
		{
			Game.cameraX = 1;
		}
	}

	// Draws a framed box that grows and shrinks with Game.mapWidth, with the text centred in it
	void drawFramedText(Graphics g, String string)
	{
		int canvasW =176, canvasH = 208;
		int p = 14;
		// i rises by 2 from 0 to 18 for mapWidth 0..9, peaks at 20 at mapWidth 10 and falls to 0
		// at 20. Each unit widens the box by 3px per side.
		int i = Game.mapWidth<10? Game.mapWidth*2 : 40-Game.mapWidth*2;

		int borderIndex = 2;
		int x, y, w, h;
		int frameW = 12;

		// x,y is the top-left corner and w,h the bottom-right corner, not sizes. For example,
		// mapWidth 5 gives i 10, x 44, w 118, y 90, h 104.
		x = canvasW / 2 - p - i*3;
		y = canvasH / 2 - p;
		w = canvasW - x - p;
		h = canvasH - y - p;

		g.setColor(0x493f00);
		// The fill spans from inside the left corner tile to inside the right one: 118 - 44 + 14 -
		// 2 = 86px in that example.
		g.setClip(x + 1, y + 1, w - x + p - 2, h - y + p - 1);
		g.fillRect(x + 1, y + 1, w - x + p - 2, h - y + p - 1);

		Game.drawImageClipped(g, frames[borderIndex], x, y, new Rect(12, 0, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], w, y, new Rect(26, 0, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], w, h, new Rect(26, 14, 14, 14));
		Game.drawImageClipped(g, frames[borderIndex], x, h, new Rect(12, 14, 14, 14));
		// This is the free span between a corner tile and the centre. Below one 12px tile, only
		// the four centre tiles are drawn.
		int borderGap = canvasW / 2 - x - p;

		if(borderGap < frameW){
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2-frameW, h + 4, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, y - 5, new Rect(0, 14, 12, 14));
			Game.drawImageClipped(g, frames[borderIndex], canvasW / 2, h + 4, new Rect(0, 14, 12, 14));
			
		}else{
			
			// Tiles fill from each corner toward the centre, and the centre tiles drawn after them
			// cover the remainder. For example, borderGap 30 gives 2 tiles and 6px left over.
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

		g.setClip(x + 3, y + 1, w - x + p - 6, h - y + p - 2);
		int singleYiW = Game.font.stringWidth("一"), singleYiH = Game.font.getHeight();
		// Centring assumes every glyph is as wide as "一" and the length is even. The 8-character
		// floor names start 4 glyph widths left of centre.
		int numYi = string.length() / 2;
		Game.drawOutlinedText(g, string, canvasW / 2 - singleYiW * numYi, canvasH / 2 - singleYiH / 2, 0, 0xFFC338);

	}

}
