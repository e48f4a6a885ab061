/*
 * Declares the parameters of an Amazon S3 connection and links them to AmazonS3Connection through
 * the shared type id. The access key ID, secret key and region are required, and the folder
 * delimiter is optional with "/" as its default. The constants here are the keys
 * AmazonS3Connection reads its settings by.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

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
		
		// The password type hides the secret key; optional and expert are set to false explicitly,
		// since this constructor takes neither flag.
		type = new ParameterTypePassword(PARAMETER_SECRET_KEY, "The AWS secret key.");
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		
		List<String> regionNames = new LinkedList<String>();
		// Region choices are the names of all Regions constants in enum order, the same names that
		// Regions.fromName accepts in AmazonS3Connection.
		for (Regions region : Regions.values()) {
			regionNames.add(region.getName());
		}
		// Finds the position of US_EAST_1 in the same enum order so it becomes the default choice;
		// if it were absent, the default would stay at the first region.
		int index = 0;
		int counter = 0;
		for (Regions regions : Regions.values()) {
			if(regions.equals(Regions.US_EAST_1)) {
				index = counter;
				break;
			}
			counter++;
		}
		parameterTypes.add(new ParameterTypeCategory(PARAMETER_REGION, "The Amazon S3 region in which the bucket resides.", regionNames.toArray(new String[regionNames.size()]), index));		
		
		// Only the first character of this value is used by the connection.
		type = new ParameterTypeString(PARAMETER_DELIMITER, "The delimiter for folders.", "/", true);
		parameterTypes.add(type);
		
		return parameterTypes;
	}
	
	@Override
	public String getTypeId() {
		return AmazonS3ConnectionConfigurator.TYPE_ID;
	}
	
	@Override
	public String getI18NBaseKey() {
		return "cloud.amazon.s3";
	}
}
