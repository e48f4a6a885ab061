/*
 * Holds only fixed constants for other code to share: absolute http addresses, paired text
 * markers, dataset field keys, file-kind labels and three integer action codes. Nothing here is
 * computed or changed at run time.
 */
package com.solrevex.operator.tools;

public class Configuration {
	
	/**
	 * Each address is written out in full rather than built from AUTH_SFB876_URL, so changing the
	 * host means editing every one of these constants.
	 */
	public static final String AUTH_USER_URL = "http://portal.example/INTERN/solrevex-loggedin.html";
	/**
	 * Each START constant ends in ### and its END partner begins with ###, mirroring the same
	 * text. A value can therefore be cut out between the two strings.
	 */
	public static final String AUTH_USER_START = "USERNAME*START###";
	public static final String AUTH_USER_END = "###USERNAME*END";
	public static final String AUTH_USERID_START = "USERID*START###";
	public static final String AUTH_USERID_END = "###USERID*END";
	public static final String AUTH_LOGIN_URL = "http://portal.example/INTERNAL/index.html";
	public static final String AUTH_POST_LOGIN_URL = "http://portal.example/post-login.html";
	public static final String AUTH_POST_LOGOUT_URL = "http://portal.example/post-logout.html";
	public static final String AUTH_POST_EXEC_URL = "http://portal.example/post-exec.html";
	public static final String AUTH_POST_EDIT_URL = "http://portal.example/post-edit.html";
	public static final String AUTH_SFB876_URL = "http://portal.example";
	
	/**
	 * The SIZE pairs use the same ### mirroring as the single-item pairs that follow them.
	 */
	public static final String ACCESSRIGHTS_SIZE_START = "ACCESSRIGHTS*SIZE###";
	public static final String ACCESSRIGHTS_SIZE_END = "###ACCESSRIGHTS*SIZE";
	public static final String ACCESSRIGHT_START = "ACCESSRIGHT*START###";
	public static final String ACCESSRIGHT_END = "###ACCESSRIGHT*END";
	
	public static final String PROJECTS_SIZE_START = "PROJECTS*SIZE###";
	public static final String PROJECTS_SIZE_END = "###PROJECTS*SIZE";
	public static final String PROJECT_START = "PROJECT*START###";
	public static final String PROJECT_END = "###PROJECT*END";

	public static final String PERSONS_SIZE_START = "PERSONS*SIZE###";
	public static final String PERSONS_SIZE_END = "###PERSONS*SIZE";
	public static final String PERSON_START = "PERSON*START###";
	public static final String PERSON_END = "###PERSON*END";
	
	public static final String INFOLAYER_OBJECTS_URL = "http://portal.example/INTERN/solrevex-objectInfo.html";
	public static final String OBJECT_ID_START = "OBJECT_ID*START###";
	public static final String OBJECT_ID_END = "###OBJECT_ID*END";
	public static final String OBJECT_NAME_START = "OBJECT_NAME*START###";
	public static final String OBJECT_NAME_END = "###OBJECT_NAME*END";
	
	/**
	 * DATASETS_DATASETNAME and FILE_NAME both hold "name", so comparing by value cannot tell the
	 * two keys apart.
	 */
	public static final String DATASETS_DATASETNAME = "name";
	public static final String DATASETS_PROBLEMDESCRIPTION = "problemDescription";
	public static final String DATASETS_ACCESSRIGHTS = "accessRights";
	public static final String DATASETS_CONTACT = "contact";
	public static final String DATASETS_SFBPARTPROJECT = "sfbTeilProject";
	
	public static final String DATASETS_PRIVATE_FILE = "privateDatasetFile";
	public static final String DATASETS_PUBLIC_FILE = "publicDatasetFile";
	public static final String DATASETS_PRIVATE_AML = "privateAmlFile";
	public static final String DATASETS_PUBLIC_AML = "publicAmlFile";
	
	/**
	 * These differ from the DATASETS_* file keys above only in the case of the first letter, so a
	 * case-sensitive equals treats them as different keys.
	 */
	public static final String PRIVATE_AML = "PrivateAmlFile";
	public static final String PUBLIC_AML  = "PublicAmlFile";
	public static final String PRIVATE_FILE= "PrivateDatasetFile";
	public static final String PUBLIC_FILE = "PublicDatasetFile";
	public static final String ACCESS_PUBLIC = "Public";
	    
	public static final String FILE_NAME = "name";
	
	/**
	 * The codes are distinct, run from 1 to 3, and none of them is 0.
	 */
	public static final int INFOLAYER_CREATE = 1;
	public static final int INFOLAYER_GET_OBJECTS = 2;
	public static final int INFOLAYER_SET_ATTRIBUTES = 3;
	

}
