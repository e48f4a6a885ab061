package com.solrevex.extension.socialmedia.operator.web.services.twitter;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.socialmedia.PluginInitSocialMedia;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConnection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Arrays;
import java.util.List;

import twitter4j.Twitter;

/**
 * Abstract super class which can be used by all operators querying Twitter via {@link Twitter}.
 * Provides convenience methods for parameter handling (via a {@link ParameterTypeConfigurable} and
 * ID attributes) and for twitter4j API communication.
 *
 */
public abstract class AbstractTwitterOperator extends AbstractExampleSource {

	static {
		// Loading any Twitter operator forces the installation check first, even if the init class
		// has not run yet.
		PluginInitSocialMedia.verifyInstallation();
	}
	/**
	 * The {@link OperatorVersion} for pre ID attributes.
	 * 
	 * @see #calculateIDValue(Attribute, long)
	 * @see #createIDAttribute(String)
	 */
	private static final OperatorVersion PRE_ID_AS_NOMINAL = new OperatorVersion(8, 0, 10);

	/**
	 * The connection to use.
	 */
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The text.
	 *
	 * @see twitter4j.Status#getText()
	 */
	public static final String ATTRIBUTE_TEXT = "Text";

	/**
	 * This constructor delivers the description.
	 *
	 * @param description
	 *            The description object backing up this operator.
	 *
	 */
	public AbstractTwitterOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * This method adds the account configuration parameter dialog.
	 * 
	 * @return the list of plugin parameter types.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The type key "twitter" must match the one used for the lookup in getTwitter, or selected
		// connections are not found.
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.twitter.connection.message"), "twitter");
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);
		return types;
	}

	/**
	 * Let's add newly changed compatibility level.
	 * 
	 * @see #PRE_ID_AS_NOMINAL
	 */
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		OperatorVersion[] versions = super.getIncompatibleVersionChanges();
		// The copy is one element longer, so the superclass array is never modified; the new
		// version goes in the last slot.
		versions = Arrays.copyOf(versions, versions.length + 1);
		versions[versions.length - 1] = PRE_ID_AS_NOMINAL;
		return versions;
	}

	/**
	 * Checks whether the ID attributes should be numerical, which is the case for processes with a
	 * compatibility level up to version 8.0.10.
	 *
	 * @return whether the compatibility level of the operator is not above version 8.0.10
	 */
	protected boolean useNumericalIDs() {
		// "Not above" includes the boundary: level 8.0.10 still yields numerical IDs, while
		// anything after it yields nominal IDs.
		return !getCompatibilityLevel().isAbove(PRE_ID_AS_NOMINAL);
	}

	/**
	 * Method to create an ID {@link Attribute}.
	 *
	 * @param name
	 *            the name of the created {@link Attribute}
	 * @return the created {@link Attribute}
	 */
	protected Attribute createIDAttribute(String name) {
		return AttributeFactory.createAttribute(name, useNumericalIDs() ? Ontology.NUMERICAL : Ontology.NOMINAL);
	}

	/**
	 * Method to create an attribute meta data for an ID {@link Attribute}.
	 * 
	 * @param name
	 *            the name of the created {@link AttributeMetaData}
	 * @return the created attribute meta data
	 */
	protected AttributeMetaData createIDAttributeMetadata(String name) {
		return new AttributeMetaData(name, useNumericalIDs() ? Ontology.NUMERICAL : Ontology.NOMINAL);
	}

	/**
	 * Method to calculate the values from the provided ids.
	 *
	 * @param attribute
	 *            The {@link Attribute} whose nominal mapping should be used.
	 * @param id
	 *            the id to create the value for
	 * @return the numerical or nominal id value
	 * @see #useNumericalIDs()
	 */
	protected long calculateIDValue(Attribute attribute, long id) {
		// In nominal mode, an id of 12345 is mapped as the string "12345" and the mapping index is
		// returned. The same id always gets the same index within one attribute.
		return useNumericalIDs() ? id : attribute.getMapping().mapString(Long.toString(id));
	}

	/**
	 * Gets the twitter object from the stored twitter connection in the parameters.
	 *
	 * @return The {@link Twitter} instance
	 * @throws UserError
	 *             If the connection is not set, if the connection can not be build. If the API
	 *             returns an error.
	 */
	protected Twitter getTwitter() throws UserError {
		TwitterConnection connection = null;
		if (!isParameterSet(PARAMETER_CONNECTION)) {
			throw new UserError(this, "twitter.missing_connection");
		} else {
			// Pre-set so the unknown-connection error can still be built if the name could not be
			// read.
			String connectionName = "";
			try {
				connectionName = getParameterAsString(PARAMETER_CONNECTION);
				// Without a process there is no repository accessor, and null is passed instead.
				connection = (TwitterConnection) ConfigurationManager.getInstance().lookup("twitter",
						connectionName, getProcess() != null ? getProcess().getRepositoryAccessor() : null);
			} catch (ConfigurationException e) {
				throw new UserError(this, e, "twitter.unknown_connection", connectionName);
			} catch (UndefinedParameterError e) {
				throw new UserError(this, e, "twitter.connection_parameter_unknown");
			}
		}
		// A lookup returning null is reported separately from an unknown name.
		if (connection == null) {
			throw new UserError(this, "twitter.build_connection");
		} else {
			try {
				return connection.getTwitterApi();
			} catch (IllegalArgumentException e) {
				throw new UserError(this, e, "twitter.api_connection");
			}
		}
	}

}
