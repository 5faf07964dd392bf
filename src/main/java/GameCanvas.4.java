import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws a fixed 176x208 view and runs the main loop in run().
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /** The main game instance. */
    Game game;

    /** Queue of pending key presses. */
    Vector keyQueue = new Vector();

    /** Game action of the key held during play; cleared on release. */
    int selection;

    Image[] frames;

    /** Sprite sheets, indexed by category and kind. */
    Image[][] tileImages;

    Image backgroundImage;

    Image[] hudImages;

    Image background;

    /** Large spotlight mask. */
    Image bannerImage;

    /** Small spotlight mask. */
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

    Image background3;

    int counter = 0;

    /** Game-running flag; when set to false, the loop exits. */
    boolean running = true;

    boolean paused = false;

    /** When set, the main loop skips the game update. */
    boolean paused2 = false;

    /** Frame counter of the main loop, also used for animation. */
    int frame;

    public void drawActor(Graphics g, StudioObject actor, int viewX, int viewY, int originX, int originY) {
        // A timer of 8 would give step 4 for animFrame 1, which is the first step of animFrame 2,
        // so it is held at 7.
        if (actor.animTimer == 8) {
            actor.animTimer = 7;
        }
        // Maps animFrame and animTimer to a step in stageMap: frame 0 gives 0 or 1, frame 1 gives
        // 2 to 3, frame 2 gives 4 to 5, frame 5 gives 6 to 7, and any other frame gives 6. For
        // example, frame 2 with timer 5 gives 5 / 4 + 4 = 5.
        int step = actor.animFrame == 0 ? actor.animTimer % 2 : (actor.animFrame == 1 ? actor.animTimer / 4 + 2 : (actor.animFrame == 2 ? actor.animTimer / 4 + 4 : (actor.animFrame == 5 ? actor.animTimer / 4 + 6 : 6)));
        int column;
        if (actor.kind != 7 || actor.animFrame != 5) {
            column = Game.stageMap[actor.kind][step];
        } else {
            column = 0;
        }
        int row = actor.stateIndex;
        Rect box = Game.tileRects[5][actor.kind];
        // The cell box gives an offset and a size. The sprite is drawn box.x and box.y up and to
        // the left of the actor position, and one sheet cell is the offset plus the size.
        int x = actor.posX - box.x + viewX + originX;
        int y = actor.posY - box.y + viewY + originY;
        int cellW = box.x + box.width;
        int cellH = box.y + box.height;
        if (actor.animFrame != 5) {
            if (actor.animFrame == 50) {
                if (actor.animTimer <= -16) {
                    // Writes tile values 29 and -29 into the two map cells under the actor, so
                    // drawing this state changes the map. Cells are 16 wide and 12 tall; posX 40,
                    // posY 30 gives row 2, columns 2 and 3.
                    Game.mapData[actor.posY / 12][actor.posX / 16] = 29;
                    Game.mapData[actor.posY / 12][actor.posX / 16 + 1] = -29;
                    Game.drawImageClipped(g, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                } else if (actor.animTimer >= 0) {
                    int effectX = 0;
                    int effectY = 0;
                    switch (actor.animTimer) {
                        case 6: // '\006'
                        case 7: // '\007'
                            if (Game.spawnCount == 1) {
                                // Only during play (spawnCount 1) this moves the actor itself, not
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
                            if (Game.spawnCount == 1) {
                                actor.posY += 6;
                            }
                            effectX = actor.animTimer == 4 ? 12 : 16;
                            effectY = actor.animTimer == 4 ? 3 : 0;
                            Game.drawImageClipped(g, tileImages[5][4], x, y, new Rect(0, 2 * cellH, cellW, cellH));
                            break;
                        case 2: // '\002'
                        case 3: // '\003'
                            if (Game.spawnCount == 1) {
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
                    // This covers timers -15 to -1. (timer + 16) / 4 picks one of four 32-pixel
                    // columns, so timer -9 gives column 1 at x 32.
                    Game.drawImageClipped(g, tileImages[8][4], x, y, new Rect(32 * ((actor.animTimer + 16) / 4), 0, 32, 27));
                }
            } else if (actor.animFrame == 10) {
                // Integer division truncates toward zero, so timer -28 gives phase 0 and timer -10
                // gives phase 9. Phases 0 to 3 add effectImageTwo, and phases 8 to 12 add
                // dialogImage 6 pixels higher.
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
                        // Nine entries, one for each timer value from 0 to 8.
                        int[] frameTable = {1, 2, 3, 3, 3, 3, 3, 1, 1};
                        int frameCol = frameTable[actor.animTimer];
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(frameCol * cellW, row * cellH, cellW, cellH));
                    } else if (actor.animFrame == 3) {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                        int dx = 0;
                        int dy = 0;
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
                        int frameCol = actor.animTimer < 2 ? 0 : (actor.animTimer < 6 ? 3 : 0);
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(frameCol * cellW, row * cellH, cellW, cellH));
                        if (frameCol == 3) {
                            g.setColor(0);
                            // Resets the clip to the whole 176x208 screen before the ellipse, so a
                            // clip left on g does not cut it off. The ellipse is drawn only with
                            // column 3.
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
                        int count = 3;
                        for (int n = 0; n < count; ++n) {
                            int jitter = Game.randomInt(count * 8);
                            Game.randomInt(count * 8);
                            // Subtracting count * 4 (12) spreads the random offset to both sides
                            // of x + 16.
                            jitter -= count * 4;
                            Game.drawImageClipped(g, blastImage, x + 16 + jitter + dx, y + dy, new Rect((frame + jitter) % 3 * 10, 0, 10, 10));
                        }
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    } else {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    }
                } else if ((actor.kind == 0 && Game.fontHeight % 2 == 0) || actor.kind != 0) {
                    if (actor.animFrame != 7) {
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
                    } else {
                        Rect part = actor.animTimer < 4 ? new Rect(96, 24, 16, 24) : new Rect(96, 48, 16, 24);
                        Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, part);
                    }
                    if (actor.animFrame == 2 && actor.kind == 0) {
                        Rect part = Game.tileRects[8][0];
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
                            // Only stateIndex 0 (drawn to the right, at x + 16) and stateIndex 1
                            // (drawn to the left by the part width) get this overlay. This return
                            // leaves drawActor.
                            return;
                        }
                        Game.drawImageClipped(g, tileImages[8][0], x + dx, y + part.y, new Rect(frameCol * part.width, frameRow * part.height, part.width, part.height));
                    }
                }
            }
        } else {
            if (actor.kind == 0) {
                // The timer repeats every 4 steps from -8 to 3, and each remainder picks one 16x24
                // cell in column 80. Timers 4 and 5 use flashImage instead, and any other timer
                // draws nothing.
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
                int frameCol = (actor.animTimer - 4) / 2;
                Rect part = Game.tileRects[8][1];
                Game.drawImageClipped(g, tileImages[8][1], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 2) {
                Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(column * cellW, row * cellH, cellW, cellH));
            } else if (actor.kind == 3) {
                int frameCol = actor.animTimer / 4;
                Rect part = Game.tileRects[8][5];
                Game.drawImageClipped(g, tileImages[8][5], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 4) {
                int frameCol = actor.animTimer / 4;
                Rect part = Game.tileRects[8][2];
                Game.drawImageClipped(g, tileImages[8][2], x, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 5) {
                int frameCol = actor.animTimer / 3;
                Rect part = Game.tileRects[8][3];
                Game.drawImageClipped(g, tileImages[8][3], x + 3, y, new Rect(frameCol * part.width, 0, part.width, part.height));
            } else if (actor.kind == 7) {
                Game.drawImageClipped(g, tileImages[5][actor.kind], x, y, new Rect(5 * box.width, 0, cellW, cellH));
                // The number of particles grows with the timer: timer -16 gives 0, timer -1 gives
                // 5 and timer 7 gives 7. The random rise only places particles at or below y.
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

    public void drawObject(Graphics g, StudioObject obj, int viewX, int viewY, int originX, int originY) {
        int markX = 0;
        int markY = 0;
        // Kinds from 17 up are objects: kind 17 is type 0 and uses tileImages[9][0].
        int type = obj.kind - 17;
        Rect box = Game.tileRects[9][type];
        int x = obj.posX + viewX + originX - box.x;
        int y = obj.posY + viewY + originY - box.y;
        int cellW = box.x + box.width;
        int cellH = box.y + box.height;
        if (type == 0) {
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect(0, obj.stateIndex * cellH, cellW, cellH));
        } else if (type == 1) {
            // frame / 4 % 2 switches between two columns every 4 frames.
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect((frame / 4 % 2) * cellW, obj.stateIndex * cellH, cellW, cellH));
        } else if (type == 2) {
            Game.drawImageClipped(g, tileImages[9][type], x - 2, y, new Rect((frame / 4 % 2) * cellW, 0, cellW, cellH));
        } else if (type == 3) {
            if (obj.stateIndex == 0) {
                Game.drawImageClipped(g, tileImages[9][type], x + box.x, y - 15, new Rect(0, (obj.stateIndex * 2 + frame % 2) * cellH, cellW, cellH));
            } else if (obj.stateIndex == 1) {
                Game.drawImageClipped(g, tileImages[9][type], x + box.x - 12, y - 15, new Rect(0, (obj.stateIndex * 2 + frame % 2) * cellH, cellW, cellH));
            } else {
                // From stateIndex 2 onward the cell is cellH wide and cellW tall, stacked below
                // the first four rows of cellH. For example, stateIndex 3 starts at y cellH * 4 +
                // cellW.
                Game.drawImageClipped(g, tileImages[9][type], x + box.x + 2, y - 21, new Rect((frame % 2) * cellH, cellH * 4 + (obj.stateIndex - 2) * cellW, cellH, cellW));
            }
        } else if (type == 4) {
            if (obj.animTimer >= 0) {
                Game.drawImageClipped(g, tileImages[9][type], x - box.x - 4 + (obj.cooldown == 7 ? 2 : 0), y, new Rect(obj.animTimer / 4 * cellW, 0, cellW, cellH));
            }
        } else if (type == 5) {
            if (obj.animTimer > 0) {
                int frameCol = obj.animTimer / 4;
                Game.drawImageClipped(g, tileImages[9][type], x - box.x, y - 3, new Rect(frameCol * cellW, obj.stateIndex * cellH, cellW, cellH));
            }
        } else if (type == 6) {
            // Timer below -4 gives column 3, -4 to -1 gives 2, 0 to 3 gives 1, and 4 or more gives
            // 0.
            int frameCol = obj.animTimer < -4 ? 3 : (obj.animTimer < 0 ? 2 : (obj.animTimer < 4 ? 1 : 0));
            Game.drawImageClipped(g, tileImages[9][type], x - box.x + (obj.cooldown == 7 ? 2 : 0), y + 3, new Rect(frameCol * cellW, 0, cellW, cellH));
        } else if (type == 7) {
            if (obj.animFrame == 0) {
                int frameCol = obj.animTimer / 4;
                Game.drawImageClipped(g, tileImages[9][type], x + box.x, y - 6, new Rect(frameCol * cellW, 0, cellW, cellH));
                markX = obj.col * 16 + originX + viewX;
                markY = obj.row * 12 + originY + viewY;
                g.setColor(0);
                // Shadow size depends on the height above the tile row.
                int height = obj.row * 12 - obj.posY;
                int size = 0;
                if (height < 48) {
                    size = (36 - height) / 3;
                } else {
                    size = 2;
                }
                g.fillArc(markX + 10 - size / 2, markY + size / 3, size, size * 2 / 3, 0, 360);
            } else {
                int frameCol = (obj.animTimer - 4) / 2;
                Game.drawImageClipped(g, tileImages[9][type], x - box.x, y, new Rect((2 + frameCol) * cellW, 0, cellW, cellH));
            }
        } else if (type == 8) {
            Game.drawImageClipped(g, tileImages[9][type], x, y, new Rect(frame % 2 * cellW, 0, cellW, cellH));
        }
    }

    void drawSpotlight(Graphics g, int viewX, int viewY, int originX, int originY) {
        StudioObject player = Game.player;
        // Drawn only when lastMenuIndex is -1 and hudMargin is non-zero. hudMargin is the
        // half-width of the lit square, so 54 gives a 108-pixel hole.
        if (Game.lastMenuIndex == -1 && Game.hudMargin != 0) {
            int radius = Game.hudMargin;
            int spriteW = 16;
            int spriteH = 24;
            g.setClip(originX, originY, 176, 208);
            int holeX = player.posX + viewX - radius + spriteW / 2;
            int holeY = player.posY - 20 + viewY - radius + spriteH / 2;
            // A radius of 78 uses the large mask and every other radius uses the small one. Anchor
            // 20 is TOP | LEFT.
            if (radius == 78) {
                g.drawImage(bannerImage, originX + holeX, originY + holeY, 20);
            } else {
                g.drawImage(imgDoor, originX + holeX, originY + holeY, 20);
            }
            // Black bands above, below, left and right of the 2 * radius square darken the rest of
            // the 176x208 screen.
            g.setColor(0);
            g.fillRect(originX, originY, 176, holeY);
            g.fillRect(originX, originY + holeY + 2 * radius, 176, 208 - holeY - 2 * radius);
            g.fillRect(originX, originY + holeY, holeX, 2 * radius);
            g.fillRect(originX + holeX + 2 * radius, holeY, originX + 176 - holeX - 2 * radius, 2 * radius);
        }
    }

    void loadImages() {
        refresh();
        this.background = Game.loadImage("font", "/l");
        refresh();
        this.knobImage = Game.loadImage("sp", "/l");
        refresh();
        this.tileImages = new Image[Game.tileRects.length][];
        refresh();
        this.backgroundImage = Game.loadImage("b", "/0");
        refresh();
        // Sets 0 to 5 are loaded except 3, and sets 8 and 9 come from "/89". All other entries
        // stay null. Names are 1-based, so entry 0 is "pic_1".
        for (int set = 0; set < 6; ++set) {
            if (set != 3) {
                this.tileImages[set] = new Image[Game.tileRects[set].length];
                for (int n = 0; n < this.tileImages[set].length; ++n) {
                    this.tileImages[set][n] = Game.loadImage(new StringBuffer().append("pic_").append(n + 1).toString(),
                            new StringBuffer().append("/").append(set).toString());
                    if (n % 2 == 0) {
                        refresh();
                    }
                }
            }
        }
        this.tileImages[8] = new Image[Game.tileRects[8].length];
        for (int n = 0; n < this.tileImages[8].length; ++n) {
            this.tileImages[8][n] = Game.loadImage(new StringBuffer().append("8").append(n + 1).toString(), "/89");
            refresh();
        }
        this.tileImages[9] = new Image[Game.tileRects[9].length];
        for (int n = 0; n < this.tileImages[9].length; ++n) {
            this.tileImages[9][n] = Game.loadImage(new StringBuffer().append("9").append(n + 1).toString(), "/89");
            refresh();
        }
        this.arrowImage = Game.loadImage("d", "/89");
        refresh();
        this.flashImage = Game.loadImage("pcd", "/89");
        refresh();
        this.bonusImage = Game.loadImage("3", "/0");
        refresh();
        // One HUD image per point of maxHp.
        this.hudImages = new Image[Game.maxHp];
        for (int n = 0; n < this.hudImages.length; ++n) {
            this.hudImages[n] = Game.loadImage(new StringBuffer().append("pic_").append(n + 1).toString(), "/i");
            refresh();
        }
        for (int n = 0; n < Game.inventory.length; ++n) {
            Game.inventory[n] = 0;
        }
        this.imgDoor = Game.loadImage("light-small", "/0");
        refresh();
        this.bannerImage = Game.loadImage("light-big", "/0");
        refresh();
        this.blastImage = Game.loadImage("b1", "/89");
        refresh();
        this.borderImage = Game.loadImage("b2", "/89");
        refresh();
        this.effectImageTwo = Game.loadImage("b21", "/89");
        refresh();
        this.dialogImage = Game.loadImage("b22", "/89");
        // Loading ends with no actors and no pending keys.
        Game.actorList.removeAllElements();
        this.keyQueue.removeAllElements();
    }

    void initLevel() {
        Game.loadMap(new StringBuffer().append("map").append(Game.difficulty).toString(), "/m");
        int[][] startPositions = {{16, 12}, {496, 393}, {252, 825}, {264, 387}, {236, 261}};
        int[][] secondPositions = {{400, 483}, {272, 471}, {212, 357}, {136, 489}, {132, 513}};
        // difficulty must be 1 to 5, because it indexes these tables from difficulty - 1.
        Game.player.posX = startPositions[Game.difficulty - 1][0];
        Game.player.posY = startPositions[Game.difficulty - 1][1];
        if (Game.difficulty == 1) {
            Game.hudMargin = 0;
            Game.waveNumber = 300;
            Game.cameraX = 2;
            Game.player.cooldown = 100;
            Game.hudY = 20;
        }
        // A loaded game keeps its own stateIndex. loaded is cleared at the end, so later levels
        // get the default.
        if (!Game.loaded) {
            Game.player.stateIndex = Game.difficulty == 1 ? 2 : (Game.difficulty == 2 ? 1 : (Game.difficulty == 3 ? 3 : (Game.difficulty == 4 ? 3 : 3)));
        }
        Game.hudMargin = 54;
        Game.waveNumber = 0;
        Game.shakeTicks = 0;
        Game.textPadding = 0;
        Game.fontHeight = 32;
        Game.player.animFrame = 0;
        Game.player.animTimer = 0;
        Game.audioReady = false;
        // Centres the 176x208 view on the player, rounds down to a multiple of 16 and clamps it to
        // the map. For posX 496, (496 - 80) / 16 * 16 = 416. If the map is smaller than the
        // screen, the max keeps the result at 0.
        int viewLeft = (Game.player.posX - 88 + 8) / 16 * 16;
        int viewTop = (Game.player.posY - 104 + 12) / 16 * 16;
        Game.frameCounter = Math.max(0, Math.min(viewLeft, Game.mapPixelWidth - 176));
        Game.fadeStep = Math.max(0, Math.min(viewTop, Game.mapPixelHeight - 208));
        Game.offsetX = Game.frameCounter;
        Game.offsetY = Game.fadeStep;
        Game.actorList.removeAllElements();
        Game.actorList.addElement(Game.player);
        Game.messageQueue.removeAllElements();
        Game.dropList.removeAllElements();
        for (int n = 0; n < 10; ++n) {
            Game.keysPressed[n] = false;
        }
        // Level 1 clears inventory slots 0 to 7. Later levels keep slots 0, 2, 3 and 5.
        if (Game.difficulty == 1) {
            for (int n = 0; n < 8; ++n) {
                Game.inventory[n] = 0;
            }
        } else {
            Game.inventory[1] = 0;
            Game.inventory[4] = 0;
            Game.inventory[6] = 0;
            Game.inventory[7] = 0;
        }
        Game.loaded = false;
    }

    void refresh() {
        // Each call advances killCount and forces an immediate repaint, so the screen can change
        // between long image loads.
        ++Game.killCount;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        int action = keyCode;
        if (!Game.paused) {
            // Soft keys -6 and -7 and raw codes 57, 55 and 48 are queued unchanged. They lie
            // outside the game action range 1 to 12, so they can never be mixed up with a mapped
            // action.
            if (action != -6 && action != -7 && action != 57 && action != 55 && action != 48) {
                action = getGameAction(keyCode);
            }
            // selection is set only during play, and any key release clears it.
            if (Game.spawnCount == 1) {
                this.selection = action;
            }
            this.keyQueue.addElement(new Integer(action));
        }
        // These flags are set even when Game.paused blocks queuing.
        if (-6 == keyCode) {
            Game.menuOpen = true;
        } else if (-7 == keyCode) {
            Game.combatActive = true;
        } else if (42 == keyCode) {
            Game.victoryFlag = true;
        }
        // Game actions 1 and 6 are UP and DOWN.
        if (1 == getGameAction(keyCode)) {
            Game.dialogOpen = true;
        } else if (6 == getGameAction(keyCode)) {
            Game.pendingRedraw = true;
        }
    }

    protected void keyReleased(int keyCode) {
        this.selection = 0;
    }

    public void run() {
        try {
            long startTime = 0;
            while (this.running) {
                startTime = System.currentTimeMillis();
                // Wraps to 0 instead of growing without bound. Animation code uses frame modulo
                // small numbers.
                this.frame = this.frame < 9999999 ? this.frame + 1 : 0;
                if (!this.paused2) {
                    // nextLevel runs once per request because the flag is cleared straight after.
                    if (Game.isPaused) {
                        this.nextLevel();
                        Game.isPaused = false;
                    }
                    // On the first pass the mode becomes 0 and mapWidth becomes mapHeight, so the
                    // increment below passes mapHeight at once and the images reload in that same
                    // frame.
                    if (Game.spawnCount < 0) {
                        if (!Game.gameOver) {
                            Game.mapWidth = Game.mapHeight;
                            Game.spawnCount = 0;
                            Game.gameOver = true;
                        }
                        ++Game.mapWidth;
                        if (Game.mapWidth > Game.mapHeight) {
                            this.keyQueue.removeAllElements();
                            // Still true after the reset above, so battleMode is set only around
                            // this first reload.
                            if (Game.spawnCount == 0) {
                                Game.battleMode = true;
                                this.loadStateImages();
                                this.loadImages();
                            }
                            this.loadStateImages();
                            Game.battleMode = false;
                            this.refresh();
                        }
                    } else if (Game.spawnCount == 0) {
                        // In mode 0, mapWidth counts frames: at 20 pending keys are dropped, above
                        // 24 input is handled, and after mapHeight it restarts at 29.
                        ++Game.mapWidth;
                        if (Game.mapWidth > Game.mapHeight) {
                            Game.mapWidth = 29;
                        } else if (Game.mapWidth == 20) {
                            this.keyQueue.removeAllElements();
                        } else if (Game.mapWidth > 24) {
                            this.handleInput();
                        }
                    } else if (Game.spawnCount == 1) {
                        // mapWidth rises by one per frame to 20, and play updates run only once it
                        // reaches 20.
                        Game.mapWidth = Game.mapWidth < 20 ? Game.mapWidth + 1 : 20;
                        Game.sortActors(Game.actorList);
                        // Plays a random sound only when randomInt(10000) is below 1000, no key is
                        // held and the player's state is not 0.
                        if (Game.randomInt(10000) < 1000 && Game.keyHeld == 0 && Game.soundPlayer.getState() != 0) {
                            Game.playRandomSound();
                        }
                        if (Game.mapWidth == 20) {
                            if (!Game.paused) {
                                if (Game.victoryFlag) {
                                    this.setMode(0);
                                } else {
                                    Game.fontHeight = Game.fontHeight < 32 ? Game.fontHeight + 1 : 32;
                                    Game.textPadding = Game.textPadding < 12 ? Game.textPadding + 1 : 12;
                                    // shakeTicks counts down only while lastMenuIndex is -1.
                                    if (Game.lastMenuIndex == -1) {
                                        Game.shakeTicks = Game.shakeTicks > 0 ? Game.shakeTicks - 1 : 0;
                                    }
                                    // When shakeTicks reaches 0 with audioReady set, the mode
                                    // becomes 88 and a message is wrapped. audioReady is cleared
                                    // so this happens once.
                                    if (Game.shakeTicks == 0 && Game.audioReady) {
                                        Game.spawnCount = 88;
                                        Game.textScroll = 0;
                                        Game.wrapText("圣水失效了！", 132, Game.font.getHeight() * 2);
                                        Game.audioReady = false;
                                    }
                                    // The update calls run in this order, and a mode of 44 set by
                                    // any of them sends play back to mode 1 with setMode(1).
                                    this.tick();
                                    this.update();
                                    this.updateSprites();
                                    this.showTileMessage(Game.player);
                                    if (44 == Game.spawnCount) {
                                        Game.spawnCount = 1;
                                        Game.mapWidth = 20;
                                        this.setMode(1);
                                    }
                                }
                            } else {
                                this.updateInput();
                            }
                        } else {
                            Game.sortActors(Game.actorList);
                            // During the lead-in only the first queued key counts. Soft key -6
                            // goes to mode 0 with a 40-frame count, and all other keys are
                            // dropped.
                            Integer pressed = Game.popFirst(this.keyQueue);
                            if (pressed != null && pressed.intValue() == -6) {
                                Game.spawnCount = 0;
                                Game.mapWidth = 0;
                                Game.mapHeight = 40;
                            }
                            this.keyQueue.removeAllElements();
                        }
                    } else if (Game.spawnCount == 44) {
                        // Mode 44 lasts 20 frames, then switches to mode 0 and sets soundReady.
                        ++Game.mapWidth;
                        if (Game.mapWidth == 20) {
                            Game.spawnCount = 0;
                            Game.mapWidth = 0;
                            Game.soundReady = true;
                        }
                    } else if (Game.spawnCount == 100) {
                        ++Game.mapWidth;
                        if (Game.mapWidth > 20) {
                            // After 20 frames, textScroll advances once every 5 frames.
                            if (Game.mapWidth % 5 == 0) {
                                ++Game.textScroll;
                            }
                            this.handleInput();
                        }
                    } else if (Game.spawnCount == 9) {
                        ++Game.lastTick;
                        // lastTick cycles from 0 to rowCount inclusive.
                        if (Game.lastTick > Game.rowCount) {
                            Game.lastTick = 0;
                        }
                        this.handleInput();
                    } else {
                        this.handleInput();
                    }
                    Game.resetFlags();
                    // Each frame waits 30 ms, then repaints and waits for the paint to finish
                    // before the next update.
                    this.pause(30L);
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    Game.resetFlags();
                    this.handleInput();
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, and with it this thread.
            e.printStackTrace();
        }
    }
}
