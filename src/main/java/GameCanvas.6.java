import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that runs on its own thread and holds saving and loading, key handling, the
 * per-frame actor update and the tile search used by actions.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    Game game;
    Vector keyQueue = new Vector();
    int selection;
    Image background2;
    Image backgroundImage2;
    Image[] frames;
    Image background;
    Image imgDoor;
    Image bonusImage;
    Image blastImage;
    Image borderImage;
    Image flashImage;
    Image arrowImage;
    Image backImage;
    Image dialogImage;
    int counter = 0;
    boolean paused = false;
    int frame;

    /**
     * Writes the current run into one slot of the record store "rssave3". The field order here is
     * the record format: loadGame reads the same fields in the same order, so both methods must
     * change together.
     */
    private void saveGame() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        int index;

        try {
            out.writeByte(Game.difficulty);

            out.writeShort(Game.player.posX);
            out.writeShort(Game.player.posY);
            out.writeByte(Game.cameraX);
            out.writeByte(Game.player.cooldown);
            out.writeByte(Game.hudY);
            // Fields divided by 16 or 10 are stored as one byte and multiplied back on load, so
            // they lose precision. For example, frameCounter 37 is written as 2 and restored as
            // 32. writeByte keeps only the low 8 bits and readByte sign-extends, so a stored value
            // above 127 comes back negative.
            out.writeByte(Game.frameCounter / 16);
            out.writeByte(Game.fadeStep / 16);
            out.writeByte(Game.hudMargin);
            out.writeByte(Game.waveNumber / 10);
            out.writeByte(Game.shakeTicks / 10);

            for (index = 0; index < 8; ++index) {
                out.writeByte(Game.inventory[index]);
            }

            Vector list;
            int count;
            int bits;
            GridPos cell;

            list = Game.messageQueue;
            out.writeByte(list.size());

            for (index = 0; index < list.size(); ++index) {
                cell = (GridPos) list.elementAt(index);
                out.writeByte(cell.col);
                out.writeByte(cell.row);
            }

            list = Game.dropList;
            out.writeByte(list.size());

            for (index = 0; index < list.size(); ++index) {
                cell = (GridPos) list.elementAt(index);
                out.writeByte(cell.col);
                out.writeByte(cell.row);
            }

            // only actors of kind below 16 or from 33 to 47 are stored
            list = Game.actorList;
            // This counting loop and the writing loop below must test the same kinds. Otherwise
            // the stored count will not match the number of actor entries that follow it.
            count = 0;
            for (index = 0; index < list.size(); ++index) {
                Sprite actor = (Sprite) list.elementAt(index);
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
                    out.writeByte(actor.cooldown / 10);
                }
            }

            // pack the ten flags into one int, flag i at bit i
            bits = 0;
            // Each pass ORs a flag in and then shifts, so flag 0 gets one shift too many. The
            // final >> 1 removes that extra shift. With only flag 0 set, the loop ends at 2 and 1
            // is written.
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
            // On first use the store is seeded with three empty records, so slots 0 to 2 exist
            // before any save.
            RecordStore store = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.numRecords() == 0) {
                for (index = 0; index < 3; ++index) {
                    store.addRecord(empty, 0, empty.length);
                }
            }

            records.reset();
            index = 0;

            // Game.bossHp picks the slot by its position in the enumeration. An index past the
            // last record makes nextRecordId throw; the catch below handles it and nothing is
            // written.
            while (true) {
                int recordId = records.nextRecordId();
                if (index == Game.bossHp) {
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

        // This runs whether or not the record was written.
        Game.spawnCount = 1;
    }

    /**
     * Restores the slot picked by Game.bossHp. It returns false only when that slot is still an
     * empty seeded record; every other path returns true.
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
                if (index == Game.bossHp) {
                    // A record added with no data reads back as null from getRecord. That is how
                    // an unused slot is recognised.
                    if (store.getRecord(recordId) == null) {
                        return false;
                    }

                    ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream in = new DataInputStream(byteIn);

                    try {
                        int bits = 0;
                        Game.loaded = true;

                        Game.difficulty = in.readByte();
                        // initLevel runs after difficulty is known and before the remaining fields
                        // are assigned, so the level setup cannot overwrite the restored values.
                        initLevel();

                        Game.player.posX = in.readShort();
                        Game.player.posY = in.readShort();
                        Game.cameraX = in.readByte();
                        Game.player.cooldown = in.readByte();
                        Game.hudY = in.readByte();
                        Game.frameCounter = in.readByte() * 16;
                        Game.fadeStep = in.readByte() * 16;
                        Game.hudMargin = in.readByte();
                        Game.waveNumber = in.readByte() * 10;
                        Game.shakeTicks = in.readByte() * 10;
                        // The offsets start from the restored values, which are already rounded to
                        // multiples of 16.
                        Game.offsetX = Game.frameCounter;
                        Game.offsetY = Game.fadeStep;

                        for (int i = 0; i < 8; ++i) {
                            Game.inventory[i] = in.readByte();
                        }

                        // The count is masked so it reads as unsigned, 0 to 255, matching the
                        // writeByte of list.size().
                        int cellCount = in.readByte() & 255;
                        for (int i = 0; i < cellCount; ++i) {
                            // Java evaluates arguments left to right, so col is read before row,
                            // which matches the write order.
                            Game.insertCell(Game.messageQueue, new GridPos(in.readByte(), in.readByte()));
                        }

                        cellCount = in.readByte() & 255;
                        for (int i = 0; i < cellCount; ++i) {
                            Game.insertCell(Game.dropList, new GridPos(in.readByte(), in.readByte()));
                        }

                        byte actorCount = in.readByte();
                        for (int i = 0; i < actorCount; ++i) {
                            // By the same left-to-right rule, posX, posY, kind and active are
                            // consumed in the order saveGame wrote them. The cooldown byte
                            // follows.
                            Sprite actor = new Sprite(in.readShort(), in.readShort(), 0, 0, in.readByte(), in.readBoolean());
                            actor.cooldown = in.readByte() * 10;
                            // Entries of kind 0 are still read, to keep the stream aligned, but
                            // are not re-inserted.
                            if (actor.kind != 0)
                                Game.insertActor(Game.actorList, actor);

                        }

                        bits = in.readInt();
                        // Bit i restores flag i. Bits 10 and above are ignored.
                        for (int i = 0; i < 10; ++i) {
                            if ((1 << i & bits) != 0)
                                Game.keysPressed[i] = true;
                            else
                                Game.keysPressed[i] = false;
                        }

                        Game.mapWidth = 40;
                    } catch (EOFException e) {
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

        return true;
    }

    /**
     * Input only takes effect while lastMenuIndex is -1. The key queue is emptied on every call
     * either way.
     */
    void processInput(Integer keyCode) {
        Sprite player = Game.player;

        if (Game.lastMenuIndex == -1) {
            if (player.animFrame < 3) {
                if (player.animTimer == 0) {
                    player.animFrame = 0;
                }

                // Snaps the player to the 4-pixel horizontal and 3-pixel vertical grid that the ±4
                // and ±3 steps below move on. For example, posX 30 becomes 28 and posY 31 becomes
                // 30. Division truncates toward zero, so negative coordinates snap upward.
                player.posX = player.posX / 4 * 4;
                player.posY = player.posY / 3 * 3;
                player.spriteWidth = 0;
                player.spriteHeight = 0;
            } else if (player.animFrame == 7) {
                player.spriteWidth = 0;
                player.spriteHeight = 0;
            }

            int key = 0;

            if (keyCode != null)
                key = keyCode;

            // Both the pressed key and the current selection are tested, and either one can
            // trigger a move. The values 1, 6, 2, 5 and 8 match the MIDP Canvas game actions UP,
            // DOWN, LEFT, RIGHT and FIRE. The values 57 and 48 are the key codes for 9 and 0.
            if (key != 0 || selection != 0) {
                if (Game.player.animFrame != 3 && Game.player.animFrame != 5) {

                    if (key == 1 || selection == 1) {
                        Game.player.spriteHeight = -3;
                        Game.player.stateIndex = 3;
                        Game.screenCenterX = 85;
                        Game.screenCenterY = 160;
                        updatePlayerAnimation();

                    } else if (key == 6 || selection == 6) {
                        Game.player.spriteHeight = 3;
                        Game.player.stateIndex = 2;
                        Game.screenCenterX = 85;
                        Game.screenCenterY = 76;
                        updatePlayerAnimation();

                    } else if (key == 2 || selection == 2) {
                        if (Game.player.animFrame != 7) {
                            Game.player.spriteWidth = -4;
                            Game.player.stateIndex = 1;
                            Game.screenCenterX = 133;
                            Game.screenCenterY = 124;
                            updatePlayerAnimation();
                        }

                    } else if ((key == 5 || selection == 5) && Game.player.animFrame != 7) {
                        Game.player.spriteWidth = 4;
                        Game.player.stateIndex = 0;
                        Game.screenCenterX = 37;
                        Game.screenCenterY = 124;
                        updatePlayerAnimation();

                    }
                }

                if (key != 8 && selection != 8) {
                    if (key == 57) {
                        if (Game.player.animFrame != 5) {
                            Game.spawnCount = 9;
                            int itemIndex = this.indexOfNthActive(Game.currentHp + Game.bossPhase * 4);
                            if (itemIndex != -1) {
                                this.showTip(itemIndex);
                            }
                        }
                    } else if (key == -6) {
                        // -6 is the left soft key code on Nokia FullCanvas.
                        if (Game.soundPlayer.getState() == 0)
                            Game.soundPlayer.stop();
                        Game.spawnCount = 0;
                        Game.mapWidth = 0;
                        Game.mapHeight = 40;

                    } else if (key == 48) {
                        if (Game.player.animFrame != 5) {
                            Game.spawnCount = 11;
                            Game.bossHp = 0;
                        }
                    }
                } else {
                    // FIRE acts only when animFrame is neither 7 nor 5 and textPadding is 12.
                    if (Game.player.animFrame != 7 && Game.player.animFrame != 5 && Game.textPadding == 12) {
                        this.performAction(Game.player);
                    }
                }
            }
        }

        // Any keys still queued are dropped, so at most one key is handled per call.
        this.keyQueue.removeAllElements();
    }

    /**
     * index must be between 0 and 7, the size of items. rowCount is the text width plus 90,
     * divided by 3; a 150-pixel line gives 80.
     */
    void showTip(int index) {
        String[] items = {"强力蓄电池，光线强劲，但太过沉重。", "血蝙蝠的牙，细长尖锐，有剧毒！", "血包，急救必备！", "普通干电池，电量持久，但照明范围稍小。", "木乃伊的裹尸布，又臭又长……", "圣水，饮用之后气力倍增！", "甲虫壳，泛着绿光，质地坚硬。", "骷髅腿骨，略带惨白，有点骨质疏松。"};

        Game.lastTick = 0;
        Game.rowCount = (Game.font.stringWidth(items[index]) + 90) / 3;
    }

    private void update() {
        this.handleInput();
        this.scrollCamera();
    }

    private void updateSprites() {
        Vector actors = Game.actorList;
        int size = actors.size();

        // size is cached and decremented together with i after every removal. This way the element
        // that shifts into slot i is not skipped and the loop never reads past the end.
        for (int i = 0; i < size; i++) {
            Sprite actor = (Sprite) actors.elementAt(i);
            // Setting layer to 1 below makes this trigger fire only once per actor.
            if (actor.kind == 24 && actor.row == (actor.posY - 6) / 12 && actor.layer != 1) {
                actor.animFrame = 5;
                actor.animTimer = 4;
                actor.layer = 1;
                Sprite player = Game.player;
                if (player.row == actor.row && (player.col == actor.col || player.col == actor.layer) && Game.fontHeight == 32) {
                    this.attackTarget(actor, player, 40);
                }
            }

            this.updateSpritePosition(actor);

            // Kinds 6 and 7 run their AI only on difficulties 2 to 5, each gated by its own
            // keysPressed flag. On any other difficulty they run no AI.
            if (actor.kind == 6 || actor.kind == 7) {
                if (Game.difficulty == 2 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                } else if (Game.difficulty == 3 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                } else if (Game.difficulty == 4 && Game.keysPressed[5]) {
                    this.updateAI(actor);
                } else if (Game.difficulty == 5 && Game.keysPressed[7]) {
                    this.updateAI(actor);
                }
            } else {
                this.updateAI(actor);
            }

            // The hit flags are cleared every frame before updateEntity runs.
            actor.hitFlags[0] = false;
            actor.hitFlags[1] = false;
            updateEntity(actor);

            // A true result is treated like a removal: i and size step back by one.
            if (this.updateEnemy(actor, i)) {
                i--;
                size--;
            }

            this.moveSprite(actor);

            // Kinds below 16 lower deathCount, which is clamped at zero.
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
                            Game.spawnCount = 44;
                            Game.mapWidth = 0;
                            Game.player.animTimer = 6;
                            // Returns at once, so the remaining actors are not updated and
                            // sortActors is skipped this frame.
                            return;
                        case 1:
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
                            clearGates();
                            actors.removeElement(actor);

                            i--;
                            size--;
                            break;
                        case 7:
                            Game.spawnCount = 100;
                            Game.mapWidth = 0;
                            Game.wrapText("好一只凶险的怪物！要真让“731-E”拿到它的尸毒，后果不堪设想……沙杰环顾四周，突然发现墙角下有些异样：一个陌生脚印！难道还有一个人？刚才怪物身体里的，真的是小田吗？一股寒意从沙杰心底悚然生起……预知后事如何，敬请期待续作！", 100, 90);
                            Game.soundReady = true;
                            actors.removeElement(actor);

                            i--;
                            size--;
                            break;
                        case 21:
                            actor.kind = 1;
                            actor.animFrame = 0;
                            actor.cooldown = 20;
                            actor.active = false;
                            break;
                        case 23:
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
                    if (actor.kind == 66) {
                        actors.removeElement(actor);
                        // Writes tile 23 in the cell below the actor, so row + 1 must lie inside
                        // mapData.
                        Game.mapData[actor.row + 1][actor.col] = 23;
                        i--;
                        size--;
                    } else if (actor.kind == 64) {
                        actors.removeElement(actor);

                        i--;
                        size--;
                    } else {
                        // The threshold rises as hudY falls: hudY 20 gives 11, or 16 with
                        // needsReload. With a threshold of 11, a roll of 0 to 10 turns the actor
                        // into kind 41, 11 to 15 into kind 35, and anything higher removes it.
                        int threshold = (50 - Game.hudY) / 5 + 5;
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

        // Sorting happens once, after every actor has been updated.
        Game.sortActors(actors);
    }

    /**
     * Zeroes two adjacent map cells whose positions are fixed per difficulty. Other difficulties
     * leave the map unchanged.
     */
    public void clearGates() {
        if (Game.difficulty == 2) {
            Game.mapData[38][13] = 0;
            Game.mapData[37][13] = 0;
        } else if (Game.difficulty == 3) {
            Game.mapData[25][12] = 0;
            Game.mapData[24][12] = 0;
        } else if (Game.difficulty == 4) {
            Game.mapData[36][4] = 0;
            Game.mapData[37][4] = 0;
        }
    }

    /**
     * Looks next to the player for the tile that the given action needs. It returns a Rect whose
     * last two arguments are that tile's row and column. The first argument is 1 for the
     * facing-based searches of actions 4 and 6, and 0 otherwise. Returns null for action -1, 2, 3
     * or 5, or when nothing matches.
     */
    private Rect findTarget(int action) {
        Rect result = null;

        if (action != -1) {
            Sprite player = Game.player;

            int tile;
            int absTile;
            switch (action) {
                case 1:
                    // Checks the row above, then the row below, each in the player's column and
                    // then the column to its left. The first match wins.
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

                    // Facing comes from stateIndex as processInput sets it: 1 is left, 0 right, 2
                    // down and 3 up. The left search starts at col - 2, the right search at col +
                    // 1.
                    if (player.stateIndex == 1) {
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
                        // Only the left-facing branch bounds-checks rows. These branches read row
                        // - 1 and row + 1 directly, so the player must not be on the map's first
                        // or last row.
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
                // This is the same facing-based search as action 4, matching tile 67 instead of
                // 70.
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
}
