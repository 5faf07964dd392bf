import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	Game game;
	 
	Image background2;
	/**
	 * Handles a sprite whose hitFlags[0] is set. Non-player sprites either turn toward the player
	 * or are removed; the player is steered around a corner only when a side tile allows it.
	 * Returns true only when the sprite was removed from actorList.
	 */
	private boolean updateEnemy(Sprite enemy, int tick) {
        if (enemy.hitFlags[0]) {
            Sprite player = Game.player;
            Game.randomInt(100);
            int dc = player.layer - enemy.layer;
            int dr = player.row - enemy.row;

            if (enemy.spriteHeight != 0) {
                // Vertical movement - try horizontal flip or wall-scan for player
                if (enemy != Game.player) {
                    // A blocked non-player sprite of kind 16 or more is dropped here instead of
                    // turning.
                    if (enemy.kind >= 16) {
                        Game.actorList.removeElement(enemy);
                        return true;
                    }

                    // Faces toward the player's side. stateIndex follows the direction code used
                    // throughout this class: 0 right, 1 left, 2 down, 3 up. A dc of zero turns the
                    // sprite left.
                    enemy.spriteWidth  = (dc > 0) ? 4 : -4;
                    enemy.spriteHeight = 0;
                    enemy.stateIndex   = (enemy.spriteWidth > 0) ? 0
                                       : (enemy.spriteWidth < 0) ? 1
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                } else {
                    // Player is in a vertical pass; scan for a safe side
                    int subX = player.posX - (player.posX / 16) * 16; // pixel X mod 16
                    // The player turns only at horizontal sub-tile offsets 4 and 12. Anywhere else
                    // this returns false with hitFlags[0] still set, so the check runs again on a
                    // later call.
                    if (subX != 4 && subX != 12) {
                        return false;
                    }

                    int liveVal  = 100;
                    // A magnitude of 100 is not below 16, so a neighbour outside the map leaves
                    // spriteWidth unchanged.
                    byte edgeVal  = 100;

                    if (subX == 4) {
                        // Player is near left edge of tile
                        if (enemy.spriteHeight < 0) {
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
                            enemy.spriteWidth = -4;
                        }

                    } else if (subX == 12) {
                        // Player is near right edge of tile
                        if (enemy.spriteHeight < 0) {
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
                            enemy.spriteWidth = 4;
                        }
                    }

                    // The vertical move is cancelled even when neither side tile passed. In that
                    // case spriteWidth keeps its earlier value, and stateIndex changes only if
                    // that value is non-zero.
                    enemy.spriteHeight = 0;
                    enemy.stateIndex   = (enemy.spriteWidth > 0) ? 0
                                       : (enemy.spriteWidth < 0) ? 1
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                }

            } else if (enemy.spriteWidth != 0) {
                // Horizontal movement - try a vertical flip or wall-scan for player
                byte wallHigh = 0;  // tile at player's row offset
                byte midVal   = 0;
                byte wallLow  = 0;

                if (enemy != Game.player) {
                    // Unlike the vertical case, only kinds 16 to 48 are removed when blocked
                    // horizontally; every other non-player kind turns toward the player's row.
                    if (enemy.kind >= 16 && enemy.kind <= 48) {
                        Game.actorList.removeElement(enemy);
                        return true;
                    }

                    // A dr of zero turns the sprite up (-3).
                    enemy.spriteHeight = (dr > 0) ? 3 : -3;
                    enemy.spriteWidth  = 0;
                    enemy.stateIndex   = (enemy.spriteHeight > 0) ? 2
                                       : (enemy.spriteHeight < 0) ? 3
                                       : enemy.stateIndex;
                    enemy.hitFlags[0] = false;
                    updateEntity(enemy);
                } else {
                    // A value of 100 fails isSafeTile, so a neighbour outside the map blocks the
                    // turn. wallHigh, midVal and wallLow start at 0, which isDangerous never
                    // matches.
                    byte wallA = 100;
                    byte wallB = 100;

                    if (enemy.spriteWidth < 0) {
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
                        // An upward turn needs the diagonal tile above to pass isSafeTile and a
                        // tile beside the player to have magnitude 25 or 30.
                        if (isSafeTile(wallA) && isDangerous(wallHigh, wallLow)) {
                            enemy.spriteHeight = -3;
                        }
                        if (player.row < Game.mapCols - 1 && player.col > 0) {
                            wallB = Game.mapData[player.row + 1][player.col - 1];
                        }
                        // This test runs after the upward one, so when both pass the sprite turns
                        // down (3).
                        if (isSafeTile(wallB) && isDangerous(wallHigh, midVal)) {
                            enemy.spriteHeight = 3;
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
                            enemy.spriteHeight = -3;
                        }
                        if (player.row < Game.mapCols - 1 && player.col < Game.mapRows - 1) {
                            wallB = Game.mapData[player.row + 1][player.col + 1];
                        }
                        if (isSafeTile(wallB) && isDangerous(wallHigh, midVal)) {
                            enemy.spriteHeight = 3;
                        }
                    }

                    if (enemy.spriteHeight != 0) {
                        enemy.spriteWidth = 0;
                        enemy.stateIndex  = (enemy.spriteHeight > 0) ? 2
                                          : (enemy.spriteHeight < 0) ? 3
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
            // Kind 16 itself is not removed here, while the blocked-removal checks above do
            // include 16.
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
        // Magnitudes are compared, so negative tile codes such as -25 match as well.
        return Math.abs(a) == 30 || Math.abs(b) == 30
            || Math.abs(a) == 25 || Math.abs(b) == 25;
    }

    /** Returns true for tile values below 16 in magnitude or between 113 and 127. */
    private boolean isSafeTile(int value) {
        // Only the positive range 113 to 127 is accepted, so -120 fails while -10 and 120 pass.
        // For a byte argument, value < 128 always holds.
        return Math.abs(value) < 16 || (value > 112 && value < 128);
    }
    
    
    /**
     * Spawns the shot for weaponType from the player's position and facing. Every type except 0x18
     * does nothing while player.animFrame is 2, and sets it to 2 when firing. tickState resets it
     * to 0 once animTimer reaches animSpeed, which limits the fire rate. While animFrame is 2,
     * moveSprite also holds kinds other than 0, 4 and 24 in place.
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

                // The bullet moves at twice the probe's step: 8 px horizontally or 6 px
                // vertically.
                Sprite boss_bullet = new Sprite(cannonX, cannonY, spreadDx * 2, spreadDy * 2, weaponType, false);

                // Check if the first couple of tiles in the fire direction are solid
                int clearShot = 1;
                byte[][] mapData = Game.mapData;

                if (player.stateIndex == 0) {
                    // The tile under posX + 20 and the tile after it are checked; posX 100 gives
                    // columns 7 and 8. A magnitude from 17 to 95 cancels the shot. Up and down
                    // facings skip this check.
                    int tileCol = (player.posX + 20) / 16;
                    byte wall1 = mapData[player.row][tileCol];
                    // In the last column, wall1 is reused so the read stays inside the row.
                    byte wall2 = (tileCol < mapData[0].length - 1) ? mapData[player.row][tileCol + 1] : wall1;
                    if ((Math.abs(wall1) > 16 && Math.abs(wall1) < 96) ||
                        (Math.abs(wall2) > 16 && Math.abs(wall2) < 96)) {
                        clearShot = 0;
                    }
                } else if (player.stateIndex == 1) {
                    // Integer division truncates toward zero, so any posX from 1 to 31 gives
                    // column 0.
                    int tileCol = (player.posX - 16) / 16;
                    byte wall1 = mapData[player.row][tileCol];
                    // In the first column, wall1 is reused so the read stays inside the row.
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
                    // deathCount rises once for each spawned 0x15 shot; type 0x17 raises it twice.
                    Game.deathCount++;
                    boss_bullet.stateIndex = player.stateIndex;
                    // cooldown carries the firing sprite's kind.
                    boss_bullet.cooldown   = player.kind;
                    boss_bullet.spriteWidth  = 0;
                    boss_bullet.spriteHeight = 0;
                    // In animFrame 5, tickState returns true for a non-player sprite once
                    // animTimer reaches animSpeed. Starting animTimer at -4 adds four units to
                    // that wait, and zero velocity keeps the shot in place meanwhile.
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
                    // For randomInt(10) in 0..9 this gives 5 to 14, none of which is a facing
                    // 0..3.
                    boss_bullet.stateIndex  = Game.randomInt(10) + 5;
                    Game.deathCount++;
                    boss_bullet.cooldown    = player.kind;
                    boss_bullet.spriteWidth = 0;
                    boss_bullet.spriteHeight = 0;
                    boss_bullet.animFrame   = 5;
                    // -8 doubles the wait of type 0x15 before the animFrame-5 expiry.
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
                // A non-negative roll % 3 is 0, 1 or 2, so this type fires right, left or down. It
                // also overwrites the shooter's own facing.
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
                // The spawn point is set back by two steps. Facing right at posX 100, cannonX is
                // 112, the spawn x is 104 and the speed is 8.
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

                // 0x11 shots are set back by two steps but move four steps per move: 16 px
                // horizontally or 12 px vertically.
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

                // With audioReady set, a second shot spawns 12 px further in the facing direction
                // and travels at half the first shot's speed.
                if (Game.audioReady) {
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

            // This type has no busy check, so every call spawns new sprites: one to three if
            // randomInt(3) returns 0 to 2.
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

                // Only tiles inside the map with magnitude below 16 get a sprite. A roll that
                // misses is skipped, not retried, so fewer sprites than spawnCount may appear.
                if (spawnCol >= 0 && spawnCol < Game.mapRows
                 && spawnRow >= 0 && spawnRow < Game.mapCols
                 && Math.abs(mapData[spawnRow][spawnCol]) < 16) {

                    // Slightly above the tile surface (subtract random height)
                    int yOffset = Game.randomInt(12) * 3 + 12;

                    // Weighted random vertical step: 30% 3, 35% 6, 35% 1
                    int typeRoll  = Game.randomInt(100);
                    // spriteKind goes into the fourth constructor slot, the slot that carries the
                    // vertical step for shots.
                    int spriteKind = typeRoll < 30 ? 3 : (typeRoll < 65 ? 6 : 1);

                    // Columns are 16 px wide and rows 12 px tall here; row 5 with yOffset 12 gives
                    // y 48. yOffset ranges over 12 to 45 when randomInt(12) returns 0 to 11.
                    Sprite debugSprite = new Sprite(spawnCol * 16, spawnRow * 12 - yOffset,
                                                    0, spriteKind, weaponType, true);
                    debugSprite.row = spawnRow;
                    debugSprite.col = spawnCol;
                    Game.insertActor(Game.actorList, debugSprite);
                }
            }

        } else if (weaponType == 0x19) {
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
     * An interrupt ends the sleep early. The stack trace is printed and the method returns
     * normally.
     */
    private void pause(long ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    
    Vector keyQueue = new Vector();
    
    int selection;
    
    Image[] frames;

    Image[][] tileImages;

    Image bonusImage;

    Image borderImage;

    Image flashImage;
    Image arrowImage;
    Image backImage;

    Image dialogImage;
    int counter = 0;
    boolean paused = false;
    
    /**
     * Adds spriteWidth and spriteHeight to the position once per call, clamped to 0..mapPixelWidth
     * and 0..mapPixelHeight. The upper bound is the map size itself. A null sprite is ignored.
     */
    void moveSprite(Sprite sprite) {
        if (sprite != null) {
            int maxY = Game.mapPixelHeight;
            int maxX = Game.mapPixelWidth;
            // This bob runs before the freeze checks below, so it still applies to frozen or
            // blocked sprites. The sprite moves up 3 while animTimer is below 4, then down 3.
            if (sprite.animFrame == 6) {
                if (sprite.animTimer < 4) {
                    sprite.posY -= 3;
                } else {
                    sprite.posY += 3;
                }
            }
            // While a menu is shown (lastMenuIndex != -1), kinds below 32 stay in place.
            if (Game.lastMenuIndex != -1 && sprite.kind < 32) return;
            // A blocked sprite keeps its position until updateEnemy clears hitFlags[0].
            if (sprite.hitFlags[0] || sprite.hitFlags[1]) return;
            
            if (sprite.kind == 4) {
            	// Kind 4 moves only on even animTimer values, which is every other call when
            	// animTimer grows by 1 per tick.
            	if (sprite.animTimer % 2 == 0 && sprite.animFrame != 50)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.spriteWidth, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.spriteHeight, maxY), 0);
                }
            } else if (sprite.kind == 24) {
                if (sprite.animFrame != 5)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.spriteWidth, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.spriteHeight, maxY), 0);
                }
            }else if (sprite.kind != 0) {
                // Other non-player kinds hold still while firing (animFrame 2) and while animTimer
                // is negative, as it is on freshly spawned shots.
                if (sprite.animFrame != 2 && sprite.animTimer >= 0)
                {
                    sprite.posX = Math.max(Math.min(sprite.posX + sprite.spriteWidth, maxX), 0);
                    sprite.posY = Math.max(Math.min(sprite.posY + sprite.spriteHeight, maxY), 0);
                }
            } else if (sprite.animFrame != 5) {
                // The player (kind 0) is held in place only in animFrame 5.
                sprite.posX = Math.max(Math.min(sprite.posX + sprite.spriteWidth, maxX), 0);
                sprite.posY = Math.max(Math.min(sprite.posY + sprite.spriteHeight, maxY), 0);
            }
        }
    }
    
    /**
     * The screen is fixed at 176x208. The view scrolls right when posX + 33 passes the right edge
     * and left when posX - 16 passes the left edge; the bottom and top margins are 63 and 48. Each
     * jump is 128 px horizontally and 96 px vertically.
     */
    void scrollCamera() {
        Sprite player    = Game.player;
        int screenWidth  = 176;
        int screenHeight = 208;

        if (player != null) {
            // A new target is chosen only when no menu is open and the displayed origin
            // (frameCounter, fadeStep) has reached the target (offsetX, offsetY), so one jump
            // finishes before the next starts. Example: with origin 0 and player posX 150, 183 >
            // 176, so the target becomes min(128, mapPixelWidth - 176).
            if (Game.lastMenuIndex == -1
             && Game.frameCounter == Game.offsetX
             && Game.fadeStep     == Game.offsetY) {

                // --- Horizontal check: scroll when the player nears a screen edge ---
                if (player.posX + 33 > Game.frameCounter + screenWidth) {
                    // Player pushed the right boundary — scroll right, clamped to map end

                    Game.offsetX = Math.min(
                        Game.frameCounter + screenWidth  - 48,
                        Game.mapPixelWidth  - screenWidth);

                } else if (player.posX - 16 < Game.frameCounter) {
                    // Player pushed the left boundary — scroll left, clamped to map start

                    Game.offsetX = Math.max(0,
                        Game.frameCounter - screenWidth  + 48);
                }

                // --- Vertical check: scroll when the player nears a screen edge ---
                if (player.posY + 63 > Game.fadeStep + screenHeight) {
                    // Player pushed the bottom boundary — scroll down, clamped to map end

                    Game.offsetY = Math.min(
                        Game.fadeStep + screenHeight - 112,
                        Game.mapPixelHeight - screenHeight);

                } else if (player.posY - 48 < Game.fadeStep) {
                    // Player pushed the top boundary — scroll up, clamped to map start

                    Game.offsetY = Math.max(0,
                        Game.fadeStep - screenHeight + 112);
                }
            }

            // Smooth pan: step the displayed origin toward the target by 16 px per tick
            if (Game.frameCounter > Game.offsetX) {
                // The origin moves 16 px per call and lands exactly on the target only when their
                // distance is a multiple of 16; otherwise it keeps stepping back and forth around
                // it. Jumps of 128 and 96 keep that distance a multiple of 16, and so do the
                // clamps to mapPixelWidth - 176 and mapPixelHeight - 208 when the map size in
                // pixels is a multiple of 16.
                Game.frameCounter -= 16;
            } else if (Game.frameCounter < Game.offsetX) {
                Game.frameCounter += 16;
            }

            if (Game.fadeStep > Game.offsetY) {
                Game.fadeStep -= 16;
            } else if (Game.fadeStep < Game.offsetY) {
                Game.fadeStep += 16;
            }
        }
    }

    /**
     * Advances animTimer and ends timed frames. Returns true when a non-player sprite's frame-5
     * timer expires, or when the player's frame-5 expiry makes loseLife return true. Frame 7
     * freezes the timer.
     */
    private boolean tickState(Sprite sprite, int tickRate, int animSpeed) {
        if (sprite.animFrame != 7) {
            sprite.animTimer += tickRate;
        }
        if (sprite.animFrame == 3 && sprite.animTimer >= 5) {
            sprite.animFrame = 0;
            sprite.animTimer = 0;
            // Leaving frame 3 snaps the position to the 4 px horizontal and 3 px vertical step
            // grid; posX 103 becomes 100 and posY 50 becomes 48.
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
                // For the player, frames 7 and 1 are kept when the timer expires.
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
     * Decrements Game.cameraX. When it goes below zero (for example 0 to -1), spawnCount is set to
     * 44, mapWidth to 0, and true is returned. Otherwise the sprite resets to frame 0 with
     * cooldown 100, hudY is set to 20, and false is returned.
     */
    private boolean loseLife(Sprite sprite) {
        Game.cameraX--;
        if (Game.cameraX < 0) {
            // Counter below zero — switch to state 44
            Game.spawnCount = 44;
            Game.mapWidth   = 0;
            return true;
        }

        sprite.cooldown  = 100;
        sprite.animFrame = 0;
        sprite.animTimer = 0;
        Game.hudY        = 20;
        return false;
    }
}
