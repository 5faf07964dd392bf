import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，继承自FullCanvas，处理输入
 */
public class GameCanvas extends FullCanvas implements Runnable {
    Game game; // 游戏主类引用

    /**
     * 按键队列
     */
    Vector keyQueue = new Vector();

    // --- 游戏图像资源 ---
    Image background3;
    Image background2;
    Image menuPanel;
    Image[] frames;
    Image[][] tileImages;
    Image backgroundImage;
    Image background;
    Image imgDoor;
    Image borderImage;
    Image flashImage;
    Image arrowImage;
    Image backImage;
    Image dialogImage;

    int counter = 0;
    boolean paused = false;
    boolean paused2 = false; // 是否因画布被隐藏而暂停
    int frame;

    void handleInput() {
        // Only one key is taken per call, and the queue is cleared at the end, so keys pressed in
        // the same frame are dropped. Game.spawnCount selects the active screen.
        Integer key = Game.popFirst(this.keyQueue);
        // While paused by hideNotify, every key except -7 is ignored, and -7 only resumes.
        if (paused2) {
            if (key != null && key.intValue() == -7)
                paused2 = false;
        } else if (Game.spawnCount == 1) {
            processInput(key);
        } else if (Game.spawnCount == 0) {
            handleMainMenuKeys(key);
        } else if ((Game.spawnCount == 8) || (Game.spawnCount == 88) || (Game.spawnCount == 9)) {
            if (Game.spawnCount == 9) {
                handleItemKeys(key);
            } else if (Game.spawnCount == 8) {
                handleScrollList(key);
            } else if (Game.spawnCount == 88) {
                handleInfoKeys(key);
            }
        } else if (Game.spawnCount == 11) {
            handleSubmenuKeys(key);
        } else if (Game.spawnCount == 2) {
            handleConfirmKeys(key);
        } else if (Game.spawnCount == 3) {
            handleToggleKeys(key);
        } else if ((Game.spawnCount == 4) || (Game.spawnCount == 5)) {
            handleListKeys(key);
        } else if (Game.spawnCount == 100) {
            // The page reacts only once mapWidth passes a size taken from the line count. Example:
            // 29 lines gives (29 - 9) * 5 + 20 = 120.
            int h = (Game.textLines.size() - 9) * 5 + 20;
            if (Game.mapWidth > h) {
                handleTextPage(key);
            }
        }
        this.keyQueue.removeAllElements();
    }

    public void hideNotify() {
        if (Game.spawnCount > 0) {
            paused2 = true;
        }
        // This runs after the spawnCount check, so Game.paused overrides it and leaves the canvas
        // unpaused.
        if (Game.paused) {
            paused2 = false;
        }
    }

    private void handleTextPage(Integer key) {
        if ((key != null) && (key.intValue() == 8)) {
            Game.spawnCount = 0;
            Game.mapWidth = 0;
        }
    }

    private void handleListKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            // Moves back one 7-line page, stopping at 0. targetIndex records the direction of the
            // last move.
            Game.textScroll = Game.textScroll > 6 ? Game.textScroll - 7
                    : 0;
            Game.targetIndex = -1;
        } else if (code == 6) {
            int n = Game.textLines.size();
            // Pages are 7 lines. The last page starts at n / 7 * 7. Example: 20 lines gives page
            // starts 0, 7 and 14.
            Game.textScroll = Game.textScroll < n / 7 * 7 - 7 ? Game.textScroll + 7
                    : n / 7 * 7;
            Game.targetIndex = 1;
        } else if (code == -7) { // 右软键返回
            Game.spawnCount = 0;
            Game.mapWidth = 0;
        }
    }

    private void handleSubmenuKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            // The value stays in 0..2. Up stops at 0, while down wraps from 2 back to 0.
            Game.bossHp = Game.bossHp > 0 ? Game.bossHp - 1 : 0;
        } else if (code == 6) {
            Game.bossHp = Game.bossHp < 2 ? Game.bossHp + 1 : 0;
        } else if ((code == -6) || (code == 8)) {
            saveGame();
        } else if (code == -7) {
            Game.spawnCount = 1;
        }
    }

    private void handleConfirmKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            // Here both directions wrap within 0..2.
            Game.bossHp = Game.bossHp > 0 ? Game.bossHp - 1 : 2;
        } else if (code == 6) {
            Game.bossHp = Game.bossHp < 2 ? Game.bossHp + 1 : 0;
        } else if ((code == -6) || (code == 8)) {
            // A level that is not complete is restarted at difficulty 1; a completed one replays
            // the recorded tile changes. Both paths then sort the actors and enter screen 1.
            if (!isLevelComplete()) {
                Game.difficulty = 1;
                initLevel();
                Game.spawnCount = 1;
                Game.mapWidth = 0;
            } else {
                convertMapTiles();
            }
            Game.sortActors(Game.actorList);
            Game.soundReady = false;
            Game.spawnCount = 1;
            Game.mapWidth = 0;
            Game.player.animFrame = 0;
        } else if (code == -7) {
            Game.spawnCount = 0;
            Game.mapWidth = 0;
        }
    }

    private void handleToggleKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        if (code == 1) {
            Game.attackPower = 0;
            // The cue plays only while keyHeld is 0. Confirm copies the choice into keyHeld, and
            // back leaves keyHeld unchanged.
            if (Game.keyHeld == 0) {
                Game.playCueL();
            }
        } else if (code == 6) {
            Game.attackPower = 1;
        } else if ((code == -6) || (code == 8)) {
            Game.keyHeld = Game.attackPower;
            Game.spawnCount = 0;
            Game.mapWidth = 0;
        } else if (code == -7) {
            Game.spawnCount = 0;
            Game.mapWidth = 0;
        }
    }

    private void convertMapTiles() {
        // This is the same array as Game.mapData, so later reads in the scan see tiles rewritten
        // earlier. For each cell listed in Game.dropList, the tile is replaced with the value the
        // matching item branch of handleItemKeys writes: 70 becomes 0x4F, 69 becomes 0x05, 67
        // becomes 0x4C, and 65 is cleared together with its right neighbour.
        byte[][] mapData = Game.mapData;

        int lineCount = mapData[0].length;
        int columnCount = mapData.length;
        for (int tx = 0; tx < lineCount; tx++) {
            for (int ty = 0; ty < columnCount; ty++) {
                byte tileID = mapData[ty][tx];

                if ((tileID < 80) && (tileID > 64)) {
                    if (tileID == 69) {
                        if (Game.findCellIndex(Game.dropList, new GridPos(tx,
                                ty), false) != -1) {
                            Game.mapData[ty][tx] = 0x05;
                            ty++;
                            // Walks down from the converted cell, turning every cell whose
                            // absolute value exceeds 16 into 0x06 and the first one at or below 16
                            // into 0x07. It relies on such a cell existing above the bottom edge.
                            // Because ty advances inside the loop, the rows rewritten here are
                            // skipped by the outer scan.
                            while (Math.abs(mapData[ty][tx]) > 16) {
                                Game.mapData[ty][tx] = 0x06;
                                ty++;
                            }
                            Game.mapData[ty][tx] = 0x07;
                        }
                    } else {
                        if ((tileID == 70)) {
                            if (Game.findCellIndex(Game.dropList, new GridPos(
                                    tx, ty), false) != -1) {
                                Game.mapData[ty][tx] = (byte) 0x4F;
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
                            if (Game.findCellIndex(Game.dropList, new GridPos(
                                    tx, ty), false) != -1) {

                                Game.mapData[ty][tx] = 0x49;
                                Vector positions = Game.findRegion(
                                        Game.regionLists[0], new GridPos(tx,
                                                ty)).cells;
                                for (int i = 0; i < positions.size(); i++) {
                                    GridPos pos = (GridPos) positions
                                            .elementAt(i);
                                    // Region cells alternate. Even positions put 0x17 on the left
                                    // neighbour and odd positions put it on the right; the cell
                                    // itself is cleared either way.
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

                            if (Game.findCellIndex(Game.dropList, new GridPos(
                                    tx, ty), false) != -1) {
                                Game.mapData[ty][tx] = (byte) 0x08;
                                Game.mapData[ty][tx + 1] = (byte) -0x08;
                            }
                        } else if (tileID == 67) {
                            if (Game.findCellIndex(Game.dropList, new GridPos(
                                    tx, ty), false) != -1) {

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
                                Game.dropList, new GridPos(tx, ty), false) != -1)) {
                            Game.mapData[ty][tx] = 0x00;
                            Game.mapData[ty][tx + 1] = 0x00;
                        }
                    }
                } else if (((tileID == 102) || (tileID == 103))
                        && (Game.findCellIndex(Game.messageQueue, new GridPos(
                                tx, ty), false) != -1) && (!hasPendingEnemies())) {
                    spawnEnemies();
                }
            }
        }
    }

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

    private void handleScrollList(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();

        if ((code == 8) || (code == 6)) {
            int height = 2 * Game.font.getHeight();
            // height / font height is always 2, so two lines show, and the last start line is the
            // line count minus 2.
            int max = Game.textLines.size() - height / Game.font.getHeight();
            Game.textScroll += 2;
            Game.textScroll = Game.textScroll < max ? Game.textScroll : max;
            Game.textScroll = Math.max(Game.textScroll, 0);
            // The close test runs before questDone is set. The press that reaches the end
            // therefore only marks it, and the next key 8 closes the screen. Key 6 scrolls but
            // never closes. Example: with 5 lines, max is 3, the scroll goes 0, 2, 3, and the
            // following key 8 closes.
            if ((Game.questDone) && (code == 8)) {
                Game.spawnCount = 1;
                Game.textScroll = 0;
                Game.questDone = false;
            }
            if (Game.textScroll >= max)
                Game.questDone = true;
        }
        this.keyQueue.removeAllElements();
    }

    private void handleInfoKeys(Integer key) {
        if ((key != null) && (key.intValue() == 8)) {
            Game.spawnCount = 1;
        }
        this.keyQueue.removeAllElements();
    }

    private void handleItemKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();
        // Key -1 is swallowed without changing the selection.
        if (code == -1) {
            this.keyQueue.removeAllElements();
            return;
        }
        if (code == 2) {
            Game.currentHp = Game.currentHp > 0 ? Game.currentHp - 1 : 3;
            // The selected slot is currentHp (0..3, wrapping) plus 4 * bossPhase (0 or 1), giving
            // 8 slots in two rows of four. -1 means no item sits in that slot.
            int ni = indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
            if (ni != -1)
                showTip(ni);
        } else if (code == 5) {
            Game.currentHp = Game.currentHp < 3 ? Game.currentHp + 1 : 0;
            int ni = indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
            if (ni != -1)
                showTip(ni);
        } else if (code == 1) {
            // Up and down both flip between the two rows.
            Game.bossPhase = Game.bossPhase == 0 ? 1 : 0;
            int ni = indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
            if (ni != -1) {
                showTip(ni);
            }
        } else if (code == 6) {
            Game.bossPhase = Game.bossPhase == 0 ? 1 : 0;
            int ni = indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
            if (ni != -1) {
                showTip(ni);
            }
        } else if ((code == -6) || (code == 8)) {
            int index = indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
            if (index == -1) {
                return;
            }
            if (index == 0) {
                if (Game.keyHeld == 0) {
                    Game.playCueR();
                }
                // Indexes 0, 2, 3 and 5 subtract without a floor at 0; the other items clamp at 0.
                Game.inventory[index] -= 1;
                Game.hudMargin = 0;
                Game.waveNumber = 300;
                Game.spawnCount = 1;
            } else if (index == 3) {
                if (Game.keyHeld == 0) {
                    Game.playCueR();
                }
                Game.inventory[index] -= 1;
                Game.hudMargin = 78;
                Game.waveNumber = 450;
                Game.spawnCount = 1;
            } else if (index == 2) {
                if (Game.keyHeld == 0) {
                    Game.playCueR();
                }
                Game.inventory[index] -= 1;
                Game.player.cooldown += 60;
                Game.player.cooldown = Math.min(Game.player.cooldown, 100);
                Game.spawnCount = 1;
            } else if (index == 5) {
                Game.inventory[index] -= 1;
                if (Game.keyHeld == 0) {
                    Game.playCueR();
                }
                Game.audioReady = true;
                Game.shakeTicks = 200;
                Game.spawnCount = 88;
                Game.wrapText("使用圣水，力气加倍！", 132, 2 * Game.font.getHeight());
            } else {
                Rect g2 = findTarget(index);
                if (g2 == null) {
                    Game.wrapText("该地方不能使用该物品!", 132, 2 * Game.font.getHeight());
                    Game.spawnCount = 88;
                } else {
                    Game.inventory[index] = Game.inventory[index] > 0 ? Game.inventory[index] - 1
                            : 0;
                    final int h = g2.width;
                    final int w = g2.height;
                    // Rect.width holds the row and Rect.height the column here, so mapData is
                    // indexed [width][height].
                    switch (Game.mapData[h][w]) {
                        case 70:
                            if (Game.keyHeld == 0) {
                                Game.playCueL();
                            }
                            Game.mapData[h][w] = (byte) 0x4F;
                            Game.activeRect = g2;
                            Game.lastMenuIndex = 0;
                            Game.spawnCount = 1;
                            Game.timerTicks = 1;
                            Game.showHud = false;
                            break;
                        case 69:
                            // Acts only when the target's x is 0; otherwise the item has been
                            // spent with no effect.
                            if (g2.x == 0) {
                                if (Game.keyHeld == 0) {
                                    Game.playCueV();
                                }
                                Game.mapData[h][w] = 0x05;
                                Game.menuSelection = w;
                                Game.menuCount = h;
                                Game.spawnCount = 1;
                            }
                            break;
                        case 67:
                            Game.mapData[g2.width][g2.height] = (byte) 0x4C;
                            Game.spawnCount = 1;
                            Game.activeRect = g2;
                            Game.timerTicks = 3;
                            Game.lastMenuIndex = 0;
                            Game.showHud = false;
                            break;
                        case 66:
                            Game.lastMenuIndex = 0;
                            Game.showHud = false;
                            Game.activeRect = g2;
                            Game.player.spriteHeight = 3;
                            Game.player.stateIndex = 3;
                            Game.player.animFrame = 1;
                            Game.spawnCount = 1;
                            Game.timerTicks = 2;
                            break;
                        case 65:
                            if (Game.keyHeld == 0) {
                                Game.playCueV();
                            }
                            Game.mapData[h][w] = 0x00;
                            Game.mapData[h][w + 1] = 0x00;
                            // Tiles are 16 pixels wide and 12 high. The box is placed at column w
                            // and 19 pixels above row h. Its cell goes into Game.dropList, so
                            // convertMapTiles clears the same pair of tiles again.
                            Sprite box = new Sprite(w * 16, h * 12 - 19,
                                    frame % 2 == 0 ? -4 : -4, 0, 64, false);
                            box.row = h;
                            box.col = w;
                            Game.insertActor(Game.actorList, box);
                            Game.insertCell(Game.dropList, new GridPos(w, h));
                            Game.spawnCount = 1;
                            box.animFrame = 5;
                    }
                }
            }
        } else if ((code == -7) || (code == 57)) {
            Game.spawnCount = 1;
        }
        this.keyQueue.removeAllElements();
    }

    void handleMainMenuKeys(Integer key) {
        if (key == null) {
            return;
        }
        int code = key.intValue();

        if (Game.spawnCount == 0) {
            if ((code == 1) || (code == 2)) {
                // The cursor runs over 0..5 but never rests on 4. Up from 5 lands on 3, and down
                // from 3 lands on 5.
                Game.cursorIndex = (Game.cursorIndex > 0) ? Game.cursorIndex - 1 : 5;
                if (Game.cursorIndex == 4) {
                    Game.cursorIndex = 3;
                }
                // lastKey stores the move direction (-1 up, 1 down, 0 confirm) and mapWidth is set
                // to 22 for the move.
                Game.mapWidth = 22;
                Game.lastKey = -1;
                if (Game.keyHeld == 0) {
                    Game.playCueL();
                }
            } else if ((code == 6) || (code == 5)) {
                Game.cursorIndex = (Game.cursorIndex < 5) ? Game.cursorIndex + 1 : 0;
                if (Game.cursorIndex == 4) {
                    Game.cursorIndex = 5;
                }
                Game.mapWidth = 22;
                Game.lastKey = 1;
                if (Game.keyHeld == 0) {
                    Game.playCueL();
                }
            } else if ((code == -6) || (code == 8)) { // OK键
                Game.mapWidth = 0;
                Game.mapHeight = 48;
                // Maps cursor 0 to screen 7 and cursors 1, 2, 3 and 5 to screens 2, 3, 4 and 6.
                Game.spawnCount = Game.cursorIndex == 0 ? 7 : Game.cursorIndex + 1;
                Game.lastKey = 0;
                if (Game.spawnCount == 7) {
                    Game.soundReady = false;
                    Game.difficulty = 0;
                    nextLevel();
                } else if (Game.spawnCount == 2) {
                    Game.bossHp = 0;
                } else if (Game.spawnCount == 3) {
                    Game.attackPower = Game.keyHeld;
                } else if (Game.spawnCount == 4) {
                    // 游戏帮助
                    Game.textScroll = 0;
                    Game.wrapText(
                            "     为阻止神秘组织“731-E”夺取“尸毒之母”，王牌小兵身陷埃及胡夫古墓神秘底层，机关、迷雾、骷髅、鬼怪，沙杰这次的行动出乎意料的棘手！\n      游戏中需要搜集各式破解机关的道具，还要记得为手电装备足够强劲的电池，为弓弩装备足够数目的弩箭，否则，当你发现暗中向你逼近的木乃伊时，一切都太迟了……\n友情提示：本游戏关灯进行，效果更佳！\n按键设定：\n方向键上：向上移动\n方向键下：向下移动\n方向键左：向左移动\n方向键右：向右移动\nOK键：弩箭攻击\n9：打开物品菜单\n0: 保存游戏\n*: 进入购买界面",
                            120, 96);
                } else if (Game.spawnCount == 5) {
                    Game.textScroll = 0;
                    Game.wrapText(
                            "      毫不迟疑，加入“星光俱乐部”，即刻获赠新星光最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n手机网址：\nwww.starlight.example\n互联网站：\nwww.starlight.example\n\n最劲精品推介\n*王牌小兵系列*：\n正义之矛\n3D坦克大战\n3D机甲特勤\n3D特种精英\n火星任务\n敌后武工队\n王牌小兵\n*坏企鹅系列*：\n3D光子隧道\n泰坦尼克\n极地运动家\n太空骇客\n炼狱魔龙\n冰岛惊魂\n坏企鹅\n坏企鹅II\n*西游三部曲*：\n悟空传\n*双人对战*：\n楚汉争霸\n*十三姨探案系列*：\n孤岛迷案\n*角色扮演*：\n魔龙传奇\n*恶搞游戏*：\n魔兔之月\n*益智游戏*：\n千里走单骑\n\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com\n\n*敬请期待*：\n水浒战纪\n七彩瀑传说\n海洋之光\n厦门麻将\n魔鬼教官\n俏食神\n密室逃脱\n绝地求生\n",
                            120, 96);
                } else if (Game.spawnCount == 6) {
                    this.game.quit();
                }
            } else if ((code == -7) && !Game.soundReady) {
                Game.spawnCount = 1;
                Game.mapWidth = 0;
            }
        }
    }

}
