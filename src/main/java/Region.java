/*
 * Groups grid cells under one region with two coordinates, in insertion order.
 */
import java.util.Vector;

class Region {
	int col, row;
	public Vector cells;
	
	Region(int c, int r) {
		col = c;
		row = r;
		cells = new Vector();
	}
	
	public void addCell(GridPos c) {
		cells.addElement(c);
	}
	
}
