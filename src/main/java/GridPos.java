// 网格
class GridPos {
	int row, col;
	
	/**
	 * The first argument goes to row and the second to col.
	 */
	GridPos(int x, int y) {
		this.row = x;
		this.col = y;
	}
}
