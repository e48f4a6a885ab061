package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce;

import com.solrevex.gui.dialog.salesforce.model.SalesForceAdvancedQueryModel;
import com.solrevex.gui.dialog.salesforce.model.SalesForceSimpleQueryModel;
import com.solrevex.operator.Operator;

/**
 * The first generation's query dialog, driven by this generation's controller: that controller
 * looks the connection up as this generation's {@code SalesForceConnection}, which the first
 * generation's controller cannot take.
 */
public class SalesForceQueryDialog extends com.solrevex.gui.dialog.salesforce.SalesForceQueryDialog {

	private static final long serialVersionUID = 1L;

	public SalesForceQueryDialog(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
			Operator operator) {
		super(simpleModel, advancedModel, operator);
	}

	@Override
	protected Controller createController(SalesForceSimpleQueryModel simpleModel, SalesForceAdvancedQueryModel advancedModel,
			Operator operator) {
		return new SalesForceQueryController(simpleModel, advancedModel, this, operator);
	}
}
