import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map tiles, the actors standing on them and the inventory panel.
public class GameCanvas extends FullCanvas implements Runnable {
	private static final int CELL_HEIGHT = 12;
	private static final int CELL_WIDTH = 16;

	Game game;
	
	Vector keyQueue = new Vector();
	int selection;
			
	Image background3;
	Image[] iconImages;
	Image[][] tileImages;
	Image[] hudImages;
	Image bonusImage;
	Image borderImage;
	Image flashImage;
	
	Image arrowImage;
	Image backImage;
	
	int counter = 0;
	boolean paused = false;
	
	int frame;


	public void drawMap(Graphics g, int x, int y, int xbase, int ybase) {
		int leftCol, topRow, rightCol, bottomRow, mapWidth, mapHeight;

		if (Game.hudMargin != 0 && Game.lastMenuIndex == -1) {
			Sprite playerRef = Game.player;
			int temp;
			// With a HUD margin the window follows the player instead of the scroll offset.
			leftCol = (playerRef.posX - Game.hudMargin + CELL_WIDTH/2)
					/ CELL_WIDTH;
			leftCol = (leftCol - 3) < 0 ? 0 : leftCol - 3;
			temp = (playerRef.posY - Game.hudMargin)
					/ CELL_HEIGHT;
			topRow = (temp - 1) < 0 ? 0 : temp - 1;
			rightCol = (leftCol + 5 + (Game.hudMargin * 2 / CELL_WIDTH));
			rightCol =  Math.min(rightCol, Game.mapData[0].length);
			bottomRow = topRow + 4 + (Game.hudMargin * 2 / CELL_HEIGHT);
			bottomRow =  Math.min(bottomRow, Game.mapData.length);
			mapWidth = Game.mapData[0].length;
			mapHeight = Game.mapData.length;

		} else {
			int temp;
			// Scroll offsets are zero or negative; x = -80 gives column 5, and drawing starts
			// three columns earlier, at 2.
			temp = -x / CELL_WIDTH;
			leftCol = temp - 3 < 0 ? 0 : temp - 3;
			temp = -y / CELL_HEIGHT;
			topRow = temp < 0 ? 0 : temp;
			rightCol = leftCol + 11 + 3;
			rightCol = Math.min(rightCol, Game.mapData[0].length);
			bottomRow = topRow + 17 + 3;
			bottomRow = Math.min(bottomRow, Game.mapData.length);
			mapWidth = Game.mapData[0].length;
			mapHeight = Game.mapData.length;
		}

		Rect r ;
		int actorIdx;

		for (int j = topRow; j < bottomRow; ++j) {
			for (int i = leftCol; i < rightCol; ++i) {
				byte mapCode = Game.mapData[j][i];
				if (mapCode > 0) {
					// The high nibble picks the tile set and the low nibble a 1-based tile index;
					// for example 69 gives set 4 and tile 5, drawn from tiles[4].
					int type = mapCode / 16;
					Rect[] tiles = Game.tileRects[type];

					if (type < 8) {
						iconImages = tileImages[type];
						int tidx = mapCode % 16;
						// These codes reuse another tile's rectangle and image, so their own low
						// nibble is ignored.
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
						r = tiles[tidx-1];
						// The rectangle's x and y are subtracted so the image lines up with the
						// cell; rw and rh span the whole frame including that offset.
						int tx = i * CELL_WIDTH - r.x + x + xbase;
						int ty = j * CELL_HEIGHT - r.y + y + ybase;
						int rw = r.x + r.width;
						int rh = r.y + r.height;
						if (mapCode < 16 * 3) {
							g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
						} else if (mapCode < 16 * 4) {
							// placed objects become actors the first time their cell is seen
							if (Game.lastMenuIndex == -1) {
								Sprite obsSprite = new Sprite(i
										* CELL_WIDTH, j * CELL_HEIGHT,
										0, 0, mapCode - 16, true);
								obsSprite.col = i;
								obsSprite.row = j;
								GridPos ce = new GridPos(i, j);
								// messageQueue records every cell that has already spawned an
								// actor, so a cell seen again never spawns a duplicate.
								if(Game.findCellIndex(Game.messageQueue,ce,false)==-1){
									Game.insertActor(Game.actorList,obsSprite);
									Game.insertCell(Game.messageQueue,ce);
								}									
								// Clearing the code keeps this cell from being handled again on
								// later frames.
								Game.mapData[j][i]=0;
							}
						} else if (mapCode < 16 * 5) {
							if (mapCode == 16 * 4 + 5) {
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 6) {
								// frame % 2 alternates between two frames stacked rh apart in the
								// strip; the spikes use rows 2 and 3.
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
								int idx = Math.min(3, (Game.lastMenuIndex - 9) / 3);
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(idx * rw, 0, rw, rh));
                            } else if ( mapCode == 16 * 4 + 9) {
                                Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(3 * rw, 0, rw, rh));
                            } else if (mapCode == 16 * 4 + 4) {
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 13) {
								int idx = (Game.lastMenuIndex - Game.xpTotal) % 8 / 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(idx * rw, 0, rw, rh));
							} else if (mapCode == 16 * 4 + 8) {
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 3 * rh, rw, rh));
							} else if (mapCode == 16 * 4 + 3) {
                                int ovalIdx = frame % 2;
								Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, rh * ovalIdx,
										rw, rh));
							
							} else if ( mapCode == 16 * 4 + 12) {
                                Game.drawImageClipped(g, iconImages[tidx - 1], tx, ty, new Rect(0, 0, rw, rh));
                            } else if ( mapCode == 16 * 4 + 7) {
                                // Switches to the raised pose only on the frame where the bob
                                // passes its top, and drops back whenever sfxIndex is 0.
                                if (frame % 16 == 8
                                        && !Game.musicOn
                                        && Game.sfxIndex != 0) {
                                    Game.musicOn = true;
                                } else if (Game.sfxIndex == 0)
                                    Game.musicOn = false;
								if (!Game.musicOn) {
									// bobbing image with a shadow that shrinks as it rises
									int oscidx = frame % 16;
									oscidx = oscidx > 8 ? 16 - oscidx : oscidx;
									g.drawImage(iconImages[tidx - 1], tx, ty - oscidx * 3 - CELL_HEIGHT - 15, Graphics.TOP
											| Graphics.LEFT);
									g.setColor(0);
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
                                g.drawImage(iconImages[6], tx, ty - 2 * CELL_HEIGHT - 27, Graphics.TOP
										| Graphics.LEFT);
								g.setColor(0);
								g.fillRect(tx + 7, ty + 5, 2, 2);
                            } else if ( mapCode == 16 * 4 + 1) {
                                g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
                            } else
								g.drawImage(iconImages[tidx - 1], tx, ty, Graphics.TOP | Graphics.LEFT);
						} else if (mapCode < 16 * 6) {
							if (Game.lastMenuIndex == -1) {
								if (mapCode == 16 * 5 + 5) {
									Sprite obsSprite = new Sprite(i * CELL_WIDTH, j
											* CELL_HEIGHT + 3,
											0, 0, mapCode - (16 * 5 + 1), false);
									obsSprite.animFrame = 7 * 7+1;
									obsSprite.animTimer = Game.randomInt(8 * 4) - 8 * 12;
									GridPos cell = new GridPos(i, j);
									actorIdx = Game.findCellIndex(
											Game.messageQueue, cell, false);
									if (actorIdx == -1) {
										Game.insertActor(Game.actorList,obsSprite);
										Game.insertCell(Game.messageQueue,cell);
										Game.mapData[j][i] = 0;
									} else {
										GridPos restoreCell = (GridPos) Game.messageQueue
												.elementAt(actorIdx);
										// When the cell has already spawned, 29 and -29 are
										// written over it and its right neighbour; the negative
										// code fails the mapCode > 0 test, so that neighbour is
										// skipped.
										Game.mapData[restoreCell.row][restoreCell.col] = 16*1+13;
										Game.mapData[restoreCell.row][restoreCell.col+1] = -16*1-13;
									}
								} else {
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
									if(Game.findCellIndex(Game.messageQueue,cell,false)==-1){
										Game.insertActor(Game.actorList,obsSprite);
										Game.insertCell(Game.messageQueue,cell);
									}
									Game.mapData[j][i]=0;
								}
							}
						} else if (mapCode < 16 * 7) {
							Sprite obsSprite = new Sprite(i * CELL_WIDTH, j
									* CELL_HEIGHT + 3,
									0, 0, mapCode - (16 * 6 + 1), true);
							obsSprite.col = i;
							obsSprite.row = j;
							if(obsSprite.kind ==6){
								obsSprite.stateIndex = 2;
							}
							GridPos cell = new GridPos(i, j);
							if(Game.findCellIndex(Game.messageQueue,cell,false)==-1){
								Game.insertActor(Game.actorList,obsSprite);
								Game.insertCell(Game.messageQueue,cell);
								// In this band the code is cleared only when a new actor was
								// inserted.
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
					// Kinds below 16 are actors, below 32 objects, below 48 icons and below 80
					// overlays; anything higher is not drawn.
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
		
		// Drawn again after every cell so the player ends up above all tiles and actors.
		if(Game.player.animFrame == 1*7){
			drawActor(g, Game.player, x, y,xbase, ybase);
		}
	}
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
		int idx = sprite.kind - 33;
		Rect r = Game.tileRects[3][idx];
		int tx = sprite.posX - r.x + x + xbase;
		int ty = sprite.posY - r.y + y + ybase;
		int rw = r.x + r.width;
		int rh = r.y + r.height;
		// bonusImage is a grid of 15 px cells, four per row; idx 5 reads from (15, 15).
		Rect src = new Rect(idx % 4 * 15, idx / 4 * 15, 15, 15);

		Game.drawImageClipped(g, bonusImage, tx, ty + 4, src);
	}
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
		for (int i = 0; i < inventory.length; i++)
			if (inventory[i] !=0){
				g.setClip(0, 0, getWidth(), getHeight());
				// Only items the player holds take a slot, so slots are packed by j while the
				// picture comes from the item index i.
				int tx = j % 4 * tw + gap0 +x;	
				int ty = j / 4 * th + gap1 +y;
				Game.drawImageClipped(g, bonusImage, tx+2,
						ty+2, new Rect(i % 4 * 15, i / 4 * 15, 15, 15));
				// item count, capped at a single digit
				int idx = inventory[i] >= 10 ? 9 : inventory[i];
				Game.drawImageClipped(g, hudImages[3], tx+6,
						ty+ 21, new Rect(idx*7, 0, 7, 9));
				j++;
			}
		// The cursor's column is currentHp and its row is bossPhase; the slot number is row * 4 +
		// column.
		int hpicon = Game.currentHp + Game.bossPhase * 4;
		// Switches between the two 23 px cursor frames every four frames.
		int selpos = frame / 4 % 2;
		int sx =  x + gap0 + Game.currentHp * tw;
		int sy = Game.bossPhase * th + y + gap1;
		Game.drawImageClipped(g, hudImages[6], sx-1, sy-1,
				new Rect(selpos*23, 0, 23, 23));
		int id = itemAtSlot(hpicon);
		if (id != -1) {
			// Indexed by the id of the selected item, so ids must stay within 0..7.
			String[] descriptions = {
					"强力蓄电池，光线强劲，但太过沉重。","血蝙蝠的牙，细长尖锐，有剧毒！"
					,"血包，急救必备！","普通干电池，电量持久，但照明范围稍小。",
					"木乃伊的裹尸布，又臭又长……","圣水，在饮用期间内力气加倍！",
					"甲虫壳，泛着绿光，质地坚硬。","骷髅腿骨，略带惨白，有点骨质疏松。"
			};
			g.setClip(x+16,y + 110, 90,
                    13);
			// Text enters at x = 132 and moves left 3 px per tick, visible only through the 90 x
			// 13 clip.
			Game.drawOutlinedText(g, descriptions[id], 132 - Game.lastTick * 3, 2
                            + (108) + y, 0, 0xffc338);
		}
		// The two halves of hudImages[5] sit at y = 172, one at each edge of the panel.
		Game.drawImageClipped(g, hudImages[5], x,172, new Rect(0, 0, 31, 18));
		Game.drawImageClipped(g, hudImages[5], x + hudw - 31, 172, new Rect(31, 0, 31, 18));

	}
}
