package com.rallevex.mymedical;

/**
 * Supplies a graph's points, labels, axis titles, interpolated values and value formatting,
 * indexed by series.
 */
public interface GraphDataSource {
	
	public abstract int getPointCount(int series);
	
	public abstract double getValue(int series, int index);
	
	public abstract DataPoint[][] getSeries();

	public abstract String getLabelAt(int series, int index);
	
	public abstract String getTitle(int axis, int count);

	public abstract double getInterpolatedValue(
			int series, double centerValue);

	public abstract String formatValue(double division, int series, double value);
}
