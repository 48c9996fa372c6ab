/*
 * Holds an integer and its scaled copy, rounded half away from zero. For example, 7 × 1.5 gives 11
 * and −7 × 1.5 gives −11.
 */
package eu.gardetro.web.ccddiagram;

public class ZoomInt {
	private int value;
	private int zoomedValue;
	
	private double round;
	
	public ZoomInt(int i) {
		this.value = i;
		this.zoomedValue = i;
		
		round = i < 0 ? -0.5 : 0.5;
	}
	
	public void setValue(int i) {
		// The zoomed value keeps its old result until zoom or resetZoom is called.
		value = i;
		
		round = i < 0 ? -0.5 : 0.5;
	}
	
	public void resetZoom() {
		zoomedValue = value;
	}
	
	public void zoom(double factor) {
		zoomedValue = (int) (value * factor + round);
	}
	
	public int getValue() {
		return value;
	}
	
	public int getZoomedValue() {
		return zoomedValue;
	}
}
