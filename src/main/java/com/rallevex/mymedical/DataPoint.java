/*
 * Mutable x and y pair; GraphDataSource.loadPoints returns these per series.
 */
package com.rallevex.mymedical;

final class DataPoint {
	
	public double x;
	public double y;
	
	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
