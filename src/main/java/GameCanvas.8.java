import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  Game game;
  Vector keyQueue = new Vector();
  Image background2;
  Image backgroundImage2;
  Image[] frames;
  Image[][] tileImages;
  Image backgroundImage;
  Image background;
  Image bonusImage;
  Image borderImage;
  Image flashImage;
  Image arrowImage;
  Image backImage;
  Image dialogImage;
  int counter = 0;
  boolean paused = false;
  
  private void updateEntity(Sprite entity) {
		if(entity.kind == 24) return;

		if(entity.kind == 66 || entity.kind == 64) {

			return;

		}

		if(entity.kind < 16) {  // Player or enemy
			if(entity.posX % 16 == 0) {  // Aligned to a tile column
				resolveHorizontal(entity);
			}
			// Rows are 12 pixels high with a 3-pixel offset. For example, posY 27 gives 24, which
			// is row 2.
			if((entity.posY - 3) % 12 == 0) {  // Aligned to a tile row
				resolveVertical(entity);
			}
		} else {  // Projectiles and items
			resolveHorizontal(entity);
			resolveVertical(entity);
		}

		Rect entityBounds = Game.spriteRect(entity);

		if(entity.kind == 17) {  // Weapon (Arrow)
			// The arrow's box is stretched 9 pixels upward to reach targets above its drawn rect.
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
				// A hit on the player lands only while Game.fontHeight is 32. Each hit zeroes it,
				// so later contacts do nothing until it is 32 again.
				if(Game.fontHeight == 32) interact(entity, playerEntity);
			}

			return;
		} else if(entity.spriteHeight > 0) {  // Moving down
			Vector entities = Game.actorList;
			// The entity must be in Game.actorList. The scans walk outward from its index in both
			// directions, and an entity at either end of the list skips that direction.
			int currentIndex = entities.indexOf(entity);

			// Check entities above
			for(int i = currentIndex; i != 0; ) {
				--i;
				Sprite otherEntity = (Sprite)entities.elementAt(i);

				// Sprites with negative animTimer, kind 24, or animFrame 10 cannot be touched.
				if(otherEntity.animTimer < 0 || otherEntity.kind == 24 || otherEntity.animFrame == 10) continue;

				Rect otherBounds = Game.spriteRect(otherEntity);
				Rect otherCollisionBox = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);

				// The break assumes Game.actorList is ordered by row, so the scan stops at the
				// first sprite more than 2 rows away. Sprites more than 2 tiles away in tileIndex
				// are only skipped.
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
		} else if(entity.spriteHeight < 0) {  // Moving up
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
		} else if(entity.spriteWidth > 0) {  // Moving right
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
		} else if(entity.spriteWidth < 0) {  // Moving left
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
			if(entity2.kind < 16 && entity2.kind > 0) {  // Enemy
				if(entity2.kind == 6 || entity2.kind == 7) {
					// Kinds 6 and 7 take arrow damage only while a particular key is held: index 7
					// at difficulty 2, 3 and 5, and index 5 at difficulty 4. At any other
					// difficulty they are never hit.
					if((Game.difficulty == 2 && Game.keysPressed[7]) ||
							(Game.difficulty == 3 && Game.keysPressed[7]) ||
							(Game.difficulty == 4 && Game.keysPressed[5]) ||
							(Game.difficulty == 5 && Game.keysPressed[7])) {
						entity1.hitFlags[1] = true;
						attackTarget(entity1, entity2, 20);
					}
				} else {
					entity1.hitFlags[1] = true;
					attackTarget(entity1, entity2, 20);
				}
			}
		} else if(entity1.kind > 17) {  // Projectile
			if(entity2.kind == 0) {  // Player
				if(Game.fontHeight == 32) {
					entity1.hitFlags[1] = true;
					// Kind 25 hits for 60, and every other projectile hits for 20.
					attackTarget(entity1, entity2, entity1.kind == 25 ? 60 : 20);
					Game.fontHeight = 0;
				}
			}
		} else if(entity1.kind == 1) {  // Enemy type 1
			if(entity2.kind == 0) {  // Player
				if(entity1.animFrame == 2 && Game.fontHeight == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.fontHeight = 0;
				}
			}
		} else if(entity1.kind == 2) {  // Enemy type 2
			if(entity2.kind == 0) {  // Player
				if(entity1.animFrame == 2 && Game.fontHeight == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.fontHeight = 0;
				}
			}
		} else if(entity1.kind == 5) {  // Enemy type 5
			if(entity2.kind == 0) {  // Player
				entity1.hitFlags[1] = true;
				if(Game.fontHeight == 32 && entity2.animFrame != 7) {
					attackTarget(entity1, entity2, 20);
					Game.fontHeight = 0;
				}
			}
		} else if(entity1.kind == 7 && entity2.kind == 23) {
			// Enemy type 7 ignores kind 23
		} else if(entity1.kind == 0) {  // Player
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
				// Arrow pickups add 15 plus Game.randomInt(15) to Game.hudY, capped at 50.
				// performAction spends one per shot.
				Game.hudY = Math.min(Game.hudY + Game.randomInt(15) + 15, 50);
			} else if(Game.fontHeight == 32) {
				entity1.hitFlags[1] = true;
			}
		} else {
			entity1.hitFlags[1] = true;
		}

		// Kind 67 never keeps the contact flag, whatever branch set it.
		if(entity1.kind == 67) {
			entity1.hitFlags[1] = false;
		}
	}

	/**
	 * Kinds 33–40 map to inventory slots 0–7; for example, kind 35 goes to slot 2. Each count is
	 * capped at 9.
	 */
	private void showPickupMessage(Sprite pickup, String message) {
		if(pickup.kind != 41) {  // Arrows are not kept in the inventory
			Game.inventory[pickup.kind - 33]++;
			if(Game.inventory[pickup.kind - 33] > 9) Game.inventory[pickup.kind - 33] = 9;
		}

		// Sound cues play only while Game.keyHeld is 0.
		if(Game.keyHeld == 0) Game.playCueR();

		pickup.animFrame = 5;
		pickup.animTimer = 100;

		Game.spawnCount = 88;
		Game.textScroll = 0;
		Game.insertCell(Game.messageQueue, new GridPos(pickup.col, pickup.row));
		Game.wrapText(message, 132, Game.font.getHeight() * 2);
	}  
	  /**
	   * Does nothing while Game.lastMenuIndex is not -1. Damage is taken from cooldown, and 0 or
	   * below means death (frame 5).
	   */
	  private void attackTarget(Sprite attacker, Sprite target, int damage) {
			if(Game.lastMenuIndex != -1) return;

			if(target.kind == 0 && Game.keyHeld == 0) {  // Player
				Game.playCueI();
			}

			if(target.kind == 7) {  // Enemy type 7
				// On animFrame 1, kind 7 ignores the hit at difficulty 4. At difficulty 5 it
				// reverses the attacker's velocity and still takes the damage.
				if(Game.difficulty == 4 && target.animFrame == 1) {
					return;
				} else if(Game.difficulty == 5 && target.animFrame == 1) {
					attacker.spriteWidth = -attacker.spriteWidth;
					attacker.spriteHeight = -attacker.spriteHeight;
					attacker.animFrame = 1;
				}
			}

			// Set hit state
			target.animFrame = 3;
			target.animTimer = 0;
			target.cooldown -= damage;

			// Kind 7 freezes each time its cooldown lands exactly on a multiple of 100. For
			// example, 220 minus 20 gives 200, so it takes frame 10 with timer -30, and the
			// contact scans skip frame 10. A cooldown that reaches 0 also matches, but the block
			// below then replaces frame 10 with frame 5.
			if(target.kind == 7 && target.cooldown % 100 == 0) {
				target.animFrame = 10;
				target.animTimer = -30;
			}

			if(target.cooldown <= 0) {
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
				// The target is pushed with the sign of the attacker's velocity, at 2 horizontally
				// and 1 vertically. stateIndex becomes 1 for right, 0 for left, 3 for down and 2
				// for up, and it is unchanged when both speeds are zero. A dying target (frame 5)
				// is stopped instead.
				if(target.animFrame != 5) {
					target.spriteWidth = attacker.spriteWidth > 0 ? 2 : (attacker.spriteWidth < 0 ? -2 : 0);
					target.spriteHeight = attacker.spriteHeight > 0 ? 1 : (attacker.spriteHeight < 0 ? -1 : 0);
					target.stateIndex = target.spriteWidth > 0 ? 1 : (target.spriteWidth < 0 ? 0 : (target.spriteHeight > 0 ? 3 : (target.spriteHeight < 0 ? 2 : target.stateIndex)));
				} else {
					target.spriteWidth = 0;
					target.spriteHeight = 0;
				}
			}

			// Runs the target's tile and contact checks at once with its new velocity. This can
			// reach interact and attackTarget again for the target.
			updateEntity(target);

			// Knockback applies only to the player, and only when neither the tile block flag nor
			// the contact flag was set by the checks just run.
			if(!target.hitFlags[0] && !target.hitFlags[1] && target.kind == 0) applyKnockback(target);
		}
    /**
     * Sets hitFlags[0] when the next column over is blocked or is the map edge. layer is the left
     * tile column and col is the right one. For example, posX 20 with cursorRect.x 0 and width 16
     * gives layer 1 and col 2. Two rows are probed, (posY-3)/12 and (posY+6)/12.
     */
    private void resolveHorizontal(Sprite entity) {
			if(entity != null) {
				if(entity.spriteWidth > 0) {  // Moving right
					entity.layer = (entity.posX + Game.cursorRect.x) / 16;
					entity.col = (entity.posX + Game.cursorRect.x + Game.cursorRect.width - 1) / 16;

					int row1 = (entity.posY - 3) / 12;
					int row2 = (entity.posY + 6) / 12;

					if(entity.layer == Game.mapData[0].length - 1) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[row1][entity.layer + 1];
						byte tile2 = Game.mapData[row2][entity.layer + 1];

						// Tiles whose absolute value is 17–95 block, except 71 and 74. Tiles 5 and
						// 6 also block.
						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) entity.hitFlags[0] = true;
						} else if((tile1 > 4 && tile1 < 7) || (tile2 > 4 && tile2 < 7)) {
							entity.hitFlags[0] = true;
						}
					}
				}

				if(entity.spriteWidth < 0) {  // Moving left
					entity.layer = (entity.posX + Game.cursorRect.x) / 16;
					entity.col = (entity.posX + Game.cursorRect.x + Game.cursorRect.width - 1) / 16;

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
									// When the player runs left into tile 40, the game pauses
									// instead of the move being blocked.
									if(Math.abs(tile1) == 40 || Math.abs(tile2) == 40) {
										Game.isPaused = true;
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
    /**
     * Vertically, tiles 5–7 block rather than 5–6. A player aligned to a tile column has the block
     * flag cleared over any non-solid tile, and this check comes before the 5–7 one.
     */
    private void resolveVertical(Sprite entity) {
			if(entity != null) {
				if(entity.spriteHeight > 0) {  // Moving down
					entity.layer = (entity.posX + Game.cursorRect.x) / 16;
					entity.col = (entity.posX + Game.cursorRect.x + Game.cursorRect.width - 1) / 16;
					entity.row = (entity.posY + Game.cursorRect.height) / 12;

					if(entity.row == Game.mapData.length - 1) {
						entity.hitFlags[0] = true;
					} else {
						byte tile1 = Game.mapData[entity.row + 1][entity.layer];
						byte tile2 = Game.mapData[entity.row + 1][entity.col];

						if((Math.abs(tile1) > 16 && Math.abs(tile1) < 96) || (Math.abs(tile2) > 16 && Math.abs(tile2) < 96)) {
							if(tile1 != 71 && tile2 != 71 && tile1 != 74 && tile2 != 74) entity.hitFlags[0] = true;
						} else if(entity.kind == 0 && entity.posX % 16 == 0) {
							entity.hitFlags[0] = false;
						} else if((tile1 > 4 && tile1 < 8) || (tile2 > 4 && tile2 < 8)) {
							entity.hitFlags[0] = true;
						}
					}
				}

				if(entity.spriteHeight < 0) {  // Moving up
					entity.layer = (entity.posX + Game.cursorRect.x) / 16;
					entity.col = (entity.posX + Game.cursorRect.x + Game.cursorRect.width - 1) / 16;
					entity.row = (entity.posY + Game.cursorRect.height) / 12;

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
    private void updateAI(Sprite entity) {
			int entityKind = entity.kind;

			if(Game.lastMenuIndex != -1) return;

			if(entityKind < 16) {  // Enemy or Player
				if(entity.animFrame == 50) return;

				// Rebuilt on every call, so the distance penalty never builds up across frames.
				// Rows are indexed by kind, which limits this to kinds 0–7. For example, at a
				// larger distance of 90 both thresholds drop by 30, giving 50 and 60. Then actions
				// 0–49 move, 50–59 attack if facing, and the rest stop.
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
							// Beyond these ranges both thresholds become 0, so the enemy only ever
							// takes the stop branch.
							actionProbabilities[entityKind][0] = 0;
							actionProbabilities[entityKind][1] = 0;
						} else {
							int maxDistance = Math.max(horizontalDistance, verticalDistance);
							actionProbabilities[entityKind][0] -= maxDistance / 3;
							actionProbabilities[entityKind][1] -= maxDistance / 3;
						}

						// Base on action probabilities
						if(action < actionProbabilities[entityKind][0]) {
							if(preferVertical) {
								if(action % 4 != 0) {
									// Kind 7 changes direction only when animTimer is 0, while
									// other kinds can change on any even animTimer.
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
						// Kind 3 acts when action is below 30 + 4 × difficulty. For example,
						// difficulty 3 gives 42.
						if(action < 30 + Game.difficulty * 4) {
							performAction(entity);
						}
						break;
					}
				}
			}
		}	
    private void performAction(Sprite entity) {
			if(entity.kind == 4) {
				fireWeapon(entity, 19);
			} else if(entity.kind == 2) {
				fireWeapon(entity, 18);
			} else if(entity.kind == 0) {
				// The player can fire only while Game.hudY is above 0, and each shot spends one.
				if(Game.hudY > 0) {
					fireWeapon(entity, 17);
					Game.textPadding = 0;
					Game.hudY--;
				}
			} else if(entity.kind == 3) {
				fireWeapon(entity, 20);
			} else if(entity.kind == 6) {
				if(Game.difficulty == 2) {
					if(Game.deathCount < 4) {
						// Difficulty 2 fires 4 - deathCount shots of kind 21; for example,
						// deathCount 1 gives 3.
						int weaponsToFire = 4 - Game.deathCount;
						for(int i = 0; i < weaponsToFire; i++) fireWeapon(entity, 21);
					} else {
						fireWeapon(entity, 22);
					}
				} else if(Game.difficulty == 3) {
					if(Game.randomInt(100) < Game.deathCount * 20) {
						fireWeapon(entity, 24);
					} else {
						fireWeapon(entity, 23);
					}
				} else if(Game.difficulty == 4) {
					int randomValue = Game.randomInt(100);
					if(randomValue < Game.deathCount * 15) {
						fireWeapon(entity, 24);
					} else if(randomValue % 3 == 0) {
						fireWeapon(entity, 21);
					} else {
						fireWeapon(entity, 23);
					}
				}

				// This shot comes on top of the difficulty-based ones above.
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

				// Kind 7 always ends with a kind 24 shot, so one call can fire up to three.
				fireWeapon(entity, 24);
			} else {
				entity.animFrame = 2;
				entity.animTimer = 0;
			}
		}
    private void chaseVertically(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				// Moves away from the target's row: up when the target is below.
				entity.spriteHeight = target.posY > entity.posY ? -3 : 3;
				entity.spriteWidth = 0;
				entity.animFrame = 1;
				entity.stateIndex = entity.spriteHeight == -3 ? 3 : 2;
			}
		}

		private void chaseHorizontally(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.spriteHeight = 0;
				entity.animFrame = 1;
				// Moves away from the target's column: left when the target is to the right.
				entity.spriteWidth = target.posX > entity.posX ? -4 : 4;
				entity.stateIndex = entity.spriteWidth == 4 ? 0 : 1;
			}
		}

		private void fleeVertically(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				// Moves toward the target's row. Kind 3 never moves and only turns.
				entity.spriteHeight = target.posY > entity.posY ? 3 : -3;
				entity.spriteWidth = 0;
				entity.animFrame = 1;
				entity.stateIndex = entity.spriteHeight == -3 ? 3 : 2;
			} else {
				entity.stateIndex = 2;
			}
		}

		private void fleeHorizontally(Sprite entity, Sprite target) {
			if(entity.kind != 3) {  // Enemy type 3
				entity.spriteHeight = 0;
				entity.animFrame = 1;
				entity.spriteWidth = target.posX > entity.posX ? 4 : -4;
				entity.stateIndex = entity.spriteWidth == 4 ? 0 : 1;
			} else {
				entity.stateIndex = target.posX > entity.posX ? 0 : 1;
			}
		}

		private void stopMoving(Sprite entity) {
			entity.animFrame = 0;
			entity.animTimer = 0;
			entity.spriteWidth = 0;
			entity.spriteHeight = 0;
		}  
    /**
     * Tiles 5 and 6 at the player's feet give frame 7, and frame 7 blocks contact damage from
     * enemy kinds 1, 2 and 5. The row is (posY + cursorRect.height - 6)/12.
     */
    private void updatePlayerAnimation() {
			byte[][] mapData = Game.mapData;
			Sprite playerSprite = Game.player;

			int offsetRow = (playerSprite.posY + Game.cursorRect.height - 6) / 12;

			if(playerSprite.posX % 16 == 0 && (mapData[offsetRow][playerSprite.col] == 5 || mapData[offsetRow][playerSprite.col] == 6)) {
				playerSprite.animTimer += 3;

				if(playerSprite.animTimer > 8) playerSprite.animTimer = 0;

				playerSprite.animFrame = 7;

				if(playerSprite.spriteWidth != 0) playerSprite.spriteWidth = 0;
			} else {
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
		 * Difficulty goes up first, so loadLevel sees the new value. Past 5, no level is loaded
		 * and spawnCount is set to 100.
		 */
		void nextLevel() {
		Game.difficulty++;

		if(Game.difficulty > 5) {
			Game.spawnCount = 100;
			Game.mapWidth = 0;
		} else {
			loadLevel();
			Game.spawnCount = 1;
			Game.mapWidth = 0;
		}
	}    
}
