/*
 * Checks how the two plug-in generations start up. The first registers its three connection types
 * and two cell editors. The second fails its jar check and leaves its operators unregistered. An
 * operator run through execute meets the licence check.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;


import org.junit.jupiter.api.Test;

import com.solrevex.PluginInitCloudConnectivity;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.license.LicenseViolationException;
import com.solrevex.operator.Operator;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationManager;

/** Both plug-in init classes, as the launcher calls them, and the licence check in front of every operator. */
class PluginInitTest {

	@Test
	void firstGenerationRegistersConfiguratorsAndCellEditors() throws Exception {
		PluginInitCloudConnectivity.initPlugin();
		// The configurable returned for each type keeps that type id, which shows that initPlugin
		// registered a configurator for all three.
		for (String type : new String[] { "cloud-amazon-s3", "cloud-dropbox", "cloud-salesforce" }) {
			assertEquals(type, ConfigurationManager.getInstance().addConfigurable(type, "probe", java.util.Map.of()).getTypeId());
		}
		// After initGui, createEditor shows which cell editor the property panel picks for the
		// Zapier URL parameter and the Salesforce query parameter.
		PluginInitCloudConnectivity.initGui(null);
		Operator zapier = CloudTestSupport.operator("trigger_zapier");
		assertInstanceOf(ZapierURLValueCellEditor.class, PropertyPanel.createEditor(zapier.getParameterType("zapier_url"), zapier));
		Operator reader = CloudTestSupport.operator("sales_force_reader");
		assertInstanceOf(SalesForceQueryValueCellEditor.class, PropertyPanel.createEditor(reader.getParameterType("query"), reader));
	}

	@Test
	void secondGenerationIsRefusedByTheJarCheckAndRegistersNothing() throws Exception {
		com.solrevex.SolreVex.loadPlugins(null);
		// There is no description under a second-generation key, so those operators were never
		// registered; CloudTestSupport.operator(plugin, key) builds them from the descriptor
		// instead.
		assertNull(OperatorService.getOperatorDescription("amazon_s3_loop_files"));
		// the first touch (by the launcher) failed in the static check; the class stays unusable
		assertThrows(LinkageError.class,
				() -> Class.forName("com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity"));
	}

	@Test
	void operatorsRunFromTheStartMeetTheLicenceCheck() throws Exception {
		Operator reader = CloudTestSupport.operator("amazon_s3_reader");
		assertNotNull(reader);
		// The operator is built and placed in a process without complaint; only execute raises
		// LicenseViolationException.
		assertThrows(LicenseViolationException.class, reader::execute);
	}
}
