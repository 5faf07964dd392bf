/**
 * Holds a rectangle's position and size as plain integer fields.
 */
class Rect {
	int width;
	int height;
	int x, y;
	
	Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}
}
