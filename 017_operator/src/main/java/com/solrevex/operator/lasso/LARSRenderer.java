package com.solrevex.operator.lasso;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

import java.awt.Component;

/**
 * Renderer for LARSModel showing the beta values over the iterations.
 * 
 * @category Visualization
 */
public class LARSRenderer extends AbstractRenderer 
{
	public static final String PARAMETER_PLOTTER = "plotter";
	
	private LARSModel model;
	
	private LARSVisualization vis;
	
	private ExtendedJScrollPane pane;
	
	public String getName() 
	{
		if( model == null )
			return "Empty model";
		
		if( model.lasso )
			return "LASSO iterations";
		else
			return "LARS iterations";
	}

	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) 
	{
		// Anything other than a LARSModel becomes null, so the cast below cannot throw
		// ClassCastException.
		if (!(renderable instanceof LARSModel))
			renderable = null;
		model = (LARSModel) renderable;
		vis = new LARSVisualization( model );
		pane = new ExtendedJScrollPane( vis );
		return pane;
	}
	
	/** See SwingRenderer */
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int width, int height) 
	{
		if (!(renderable instanceof LARSModel))
			renderable = null;
		// A model and visualization built by an earlier getVisualizationComponent call are reused
		// when they belong to the same model. New ones are created otherwise.
		if (model != renderable)
		{
			model = (LARSModel) renderable;
			vis = null;
		}
		if (vis == null)
			vis = new LARSVisualization( model );
		if (vis != null)
			vis.setSize(width, height);
		return vis;
	}

}
