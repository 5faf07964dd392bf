/**
 * Actors are ordered by row and col in the sort and search helpers.
 */
class Sprite {
	int posX;
	int posY;
	int row; // 行
	int col; // 列
	int spriteWidth;
	int spriteHeight;
	int tileIndex;
	boolean[] hitFlags = new boolean[2];
	boolean active; // 活动、死亡
	int cooldown;
	int kind;
	int stateIndex;
	int layer;
	int animFrame = 0;
	int animTimer = 0;
	
	Sprite() {
	}
	
	public Sprite(int x, int y, int l, int d, int k, boolean a) {
		this.posX = x;
		this.posY = y;
		this.spriteWidth = l;
		this.spriteHeight = d;
		this.kind = k;
		this.active = a;
		
		// Cooldown depends on kind and, for some kinds, on Game.level. Kind 6 stays 0 unless
		// level is 2 to 4.
		switch (k) {
			case 0:
				cooldown = 20;
				break;
			case 1:
				cooldown = Game.level<5 ? 20 : 40;
				break;
			case 2:
				cooldown = Game.level<5 ? 60 : 80;
				break;
			case 3:
				cooldown = 20;
				break;
			case 4:
				cooldown = Game.level<3 ? 40 : 60;
				break;
			case 5:
				cooldown = Game.level<4 ? 40 : 80;
				break;
			case 6:
				if (Game.level==2) {
					cooldown = 200;
				}
				else if (Game.level==3) {
					cooldown = 300;
				}
				else if (Game.level==4) {
					cooldown = 400;
				}
				break;
			case 7:
				cooldown = 600;
				break;
			default:
				cooldown = 20;
		}
	}
}
