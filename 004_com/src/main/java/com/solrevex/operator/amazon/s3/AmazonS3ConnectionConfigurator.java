/*
 * Declares the connection settings for AmazonS3Connection: access key, secret key, region and
 * folder delimiter, whose keys the connection reads through getParameter. The region is a category
 * of every Regions name with US_EAST_1 preselected, and the delimiter defaults to "/". TYPE_ID is
 * the key under which the file system view looks connections up.
 */
package com.solrevex.operator.amazon.s3;

import com.amazonaws.regions.Regions;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class AmazonS3ConnectionConfigurator extends AbstractConfigurator<AmazonS3Connection> {

	public static final String TYPE_ID = "cloud-amazon-s3";

	public static final String PARAMETER_ACCESS_KEY_ID = "access_key_id";
	public static final String PARAMETER_SECRET_KEY = "secret_key";
	public static final String PARAMETER_REGION = "region";
	public static final String PARAMETER_DELIMITER = "delimiter";

	@Override
	public Class<AmazonS3Connection> getConfigurableClass() {
		return AmazonS3Connection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();
		ParameterType type;

		type = new ParameterTypeString(PARAMETER_ACCESS_KEY_ID, "The AWS access key ID.", false, false);
		parameterTypes.add(type);

		type = new ParameterTypePassword(PARAMETER_SECRET_KEY, "The AWS secret key.");
		// The secret key is made required and shown among the basic settings, matching the access
		// key.
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		List<String> regionNames = new LinkedList<>();
		for (Regions region : Regions.values()) {
			regionNames.add(region.getName());
		}
		// Finds the position of US_EAST_1 in Regions.values() to use as the default; index stays 0
		// if it is absent. Both loops walk values() in the same order, so the index points at the
		// same name in regionNames.
		int index = 0, counter = 0;
		for (Regions regions : Regions.values()) {
			if (regions.equals(Regions.US_EAST_1)) {
				index = counter;
				break;
			}
			counter++;
		}
		parameterTypes.add(new ParameterTypeCategory(PARAMETER_REGION, "The Amazon S3 region in which the bucket resides.",
				regionNames.toArray(new String[regionNames.size()]), index));

		type = new ParameterTypeString(PARAMETER_DELIMITER, "The delimiter for folders.", "/", true);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.amazon.s3";
	}
}
