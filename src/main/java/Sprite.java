/**
 * Holds one game object's position, speed, grid row and column, kind, health and animation
 * counters in plain fields. The full constructor sets position, speed, kind and the active flag,
 * then picks starting health from kind and Game.level, so level must be set before sprites are
 * created. Example: kind 5 on level 4 starts with 80.
 */
class Sprite {
	int posX;
	int posY;
	int row; // 行
	int col; // 列
	int speedX;
	int speedY;
	int tileIndex;
	boolean[] hitFlags = new boolean[2];
	boolean active; // 活动、死亡
	int health;
	int kind;
	int stateIndex;
	int layer;
	int animFrame = 0;
	int animTimer = 0;
	
	Sprite() {
	}
	
	public Sprite(int x, int y, int dx, int dy, int k, boolean a) {
		this.posX = x;
		this.posY = y;
		this.speedX = dx;
		this.speedY = dy;
		this.kind = k;
		this.active = a;
		
		// Health depends on kind and, for some kinds, on Game.level. Kind 6 stays 0 unless
		// level is 2 to 4.
		switch (k) {
			case 0:
				health = 20;
				break;
			case 1:
				health = Game.level<5 ? 20 : 40;
				break;
			case 2:
				health = Game.level<5 ? 60 : 80;
				break;
			case 3:
				health = 20;
				break;
			case 4:
				health = Game.level<3 ? 40 : 60;
				break;
			case 5:
				health = Game.level<4 ? 40 : 80;
				break;
			case 6:
				if (Game.level==2) {
					health = 200;
				}
				else if (Game.level==3) {
					health = 300;
				}
				else if (Game.level==4) {
					health = 400;
				}
				break;
			case 7:
				health = 600;
				break;
			default:
				health = 20;
		}
	}
}
