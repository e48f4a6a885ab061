/*
 * Draws the coefficient path of a fitted LARS or LASSO model as a JFreeChart line chart. It plots
 * one series per attribute: each stored beta vector gives one point, with the vector's L1 norm as
 * x and that attribute's coefficient as y. Series that are zero at every iteration are left out,
 * and a LASSO model with a nonzero threshold also gets a vertical threshold line. The Renderable
 * methods report the chart panel's size, and render adds the label that prepareRendering creates,
 * so prepareRendering has to run first.
 */
package com.solrevex.operator.lasso;

import com.solrevex.report.Renderable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LARSVisualization extends JPanel implements Renderable
{
	private static final long serialVersionUID = 8082780576642978018L;
	private LARSModel model;
	private ChartPanel frame;
	private JLabel label;
	
	public LARSVisualization( LARSModel m )
	{
		model = m;
		setLayout( new BorderLayout() );
	    
		// setup data for visualisation
		int numSeries = model.getBeta().get(0).getDimension();
		// Every stored beta vector counts, including the all-zero start vector at index 0, so the
		// path begins at the origin.
		int lenSeries = model.getBeta().size();
		
		// calc lenBeta
		double[] lenB = new double[lenSeries];
		for( int i=0 ; i < lenSeries ; i++ )
		{
			// The L1 norm is the shared x coordinate of each iteration; for example beta (0.5,
			// -1.5) lies at x = 2.0.
			lenB[i] = model.getBeta().get(i).getL1Norm();
		}
		
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		for( int j=0 ; j < numSeries ; j++ )
		{
			// The series name comes from the j-th entry of the model's weights, so those entries
			// must be in the same order as the beta columns.
			XYSeries series = new XYSeries(model.getWeights().getAveragable(j).getName());
			// The test is exact, so a coefficient stays hidden only if it is exactly 0.0 in every
			// beta vector.
			boolean isZero = true;
			
			for( int i=0 ; i < lenSeries ; i++ )
			{
				double tmp = model.getBeta().get(i).getEntry(j);
				series.add( lenB[i], tmp );
				if( tmp != 0.0 )
					isZero = false;
			}
			
			// add series only if not all entries are zero
			if( !isZero )
				xyDataset.addSeries(series);
			else
				series.clear();
		}
		
		// create plot
		String title = "";
		if( model.lasso )
			title = "Least Absolute Selection and Shrinkage Operator";
		else
			title = "Least Angle Regression";
		
		JFreeChart chart = ChartFactory.createXYLineChart(title, "|beta|", "beta_i", xyDataset, PlotOrientation.VERTICAL, true, true, true);
	      
	    // adjust plot	      
	    chart.setAntiAlias(true);
	    chart.setBackgroundPaint(Color.white);
	    
	    // draw a line at the threshold
	    if( model.lasso && model.threshold != 0.0 )
	    {
	    	// Both bounds are read before the threshold series is added, so the vertical line
	    	// spans the range of the coefficient series.
	    	double y1 = xyDataset.getRangeLowerBound(true);
	    	double y2 = xyDataset.getRangeUpperBound(true);
	    	XYSeries seriesT = new XYSeries("Threshold");
	    	seriesT.add(model.threshold, y1);
	    	seriesT.add(model.threshold, y2);
	    	xyDataset.addSeries(seriesT);
	    }
	    
	    // adjust colors
	    XYPlot plot = (XYPlot) chart.getPlot();
	    plot.setBackgroundPaint(Color.white);
	    plot.setRangeGridlinePaint(Color.lightGray);
	     
	    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
	    renderer.setBaseShapesVisible(true);
	    renderer.setBaseShapesFilled(true);
	    renderer.setDrawOutlines(true);
	    renderer.setUseFillPaint(true);
	    
	    frame = new ChartPanel( chart );
	    frame.setBackground(Color.WHITE);
	    setPreferredSize(frame.getPreferredSize());
	    frame.setFillZoomRectangle(true);

	    add(frame);
	}
	
	public void finishRendering() 
	{
	}

	public int getRenderHeight(int preferredHeight) 
	{
		// Reports the chart panel's current size, or the preferred size before it has been laid out.
		return frame.getHeight() > 0 ? frame.getHeight() : preferredHeight;
	}

	public int getRenderWidth(int preferredWidth) 
	{
		return frame.getWidth() > 0 ? frame.getWidth() : preferredWidth;
	}

	public void prepareRendering() 
	{
		label = new JLabel("Test");
	}

	public void render(Graphics graphics, int width, int height) 
	{
		add(label);
	}
}
