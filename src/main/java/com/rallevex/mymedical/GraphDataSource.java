package com.rallevex.mymedical;

/**
 * Supplies a graph's points, axis ticks and labels, normal ranges, colours and point details,
 * indexed by series.
 */
public interface GraphDataSource {
	
	public abstract DataPoint[][] loadPoints();
	
	public abstract double tickInterval(int axisType, double viewWidth);
	
	public abstract String formatAxisLabel(double value, int axisType, double viewWidth);

	public abstract double getValueBound(int boundType, int series);
	
	public abstract String getTooltipText(int boundType, int series);

	public abstract int getSeriesColor(int series);

	public abstract String getPointDetail(int index, int series);
}
