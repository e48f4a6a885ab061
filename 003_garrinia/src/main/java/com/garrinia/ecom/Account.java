/*
 * Holds one user account in memory and converts it to and from a JDOM account element. The Element
 * constructor reads type, activated, failure count, last login and time zone from attributes, and
 * the rest from child elements. getAsJDOMElement writes the same layout back, leaving out optional
 * parts that are empty. The time zone defaults to the JVM's and drives getTimeZoneAdjustedDate,
 * while touch and the failure counter track usage in memory.
 */
package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;
import com.garrinia.xml.XmlConversionException;

import java.rmi.server.UID;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <code>Account</code> is a JavaBean used to represent a users account.
 */
public class Account implements JDOMXmlOutputter
{
	/**
	 * Names shared by the Element constructor and getAsJDOMElement: type, activated,
	 * loginFailureCount, lastLogin and timeZone are attributes of the root, while username,
	 * password, name, uniqueID, email and preferences are child elements.
	 */
	public class XMLConstants
	{
		public static final String root = "account";
		public static final String username = "username";
		public static final String password = "password";
		public static final String name = "name";
		public static final String email = "email";
		public static final String uniqueID = "uniqueID";
		public static final String activated = "activated";
		public static final String type = "type";
		public static final String loginFailureCount = "loginFailureCount";
		public static final String preferences = "preferences";

		public static final String timeZone = "timeZone";
		public static final String lastLogin = "lastLogin";
	}

	public static final String DATE_FORMAT = "dateFormat";
	public static final String ADMIN = "admin";
	/**
	 * A unique identifier.
	 */
	private String uniqueID = null;

	/**
	 * The username.
	 */
	private String username = "";

	/**
	 * The password.
	 */
	private String password = "";

	/**
	 * The date the user last logged in.
	 */
	private Date dateLastLogin = null;

	/**
	 * Whether or not the account has been activated.
	 */
	private boolean activated = false;

	/**
	 * The type of the account.
	 */
	private String type = "";
	
	/**
	 * Any user related preferences.
	 */
	private Map prefs = new HashMap();
	
	/**
	 * The users name.
	 */
	private String name = "";

	/**
	 * The users e-mail address.
	 */
	private String email = "";

	/**
	 * Keeps track of how many times the user has failed to log in.
	 */
	private int loginFailureCount = 0;
	
	/**
	 * Keeps track of the last time this object was used.
	 */
	private long lastAccessed = 0;
	
	/**
	 * The TimeZone in use
	 */
	private TimeZone tz = TimeZone.getDefault();

	/**
	 * The constructor.
	 */
	public Account()
	{

	}

	/**
	 * The constructor.
	 *
	 * @param root a <code>Element</code> JDOM object that holds all
	 *             the values.
	 */
	public Account(Element root)
		throws JDOMException, XmlConversionException
	{
		// Checks the element name against the account root name before any value is read.
		JDOMUtils.checkName(root, XMLConstants.root, true);

		type = JDOMUtils.getAttributeValue(root, XMLConstants.type);

		loginFailureCount =
			JDOMUtils.getAttributeValueAsInt(root, 
				XMLConstants.loginFailureCount, false);

		dateLastLogin =
			JDOMUtils.getAttributeValueAsDate(root, XMLConstants.lastLogin, 
				false);
		
		// The time zone is set only when the attribute exists; otherwise the JVM default from the
		// field initializer is kept.
		if(root.getAttribute(XMLConstants.timeZone)!=null)
		{
			tz = TimeZone.getTimeZone(
				JDOMUtils.getAttributeValue(root, XMLConstants.timeZone));
		}

		activated = 
			JDOMUtils.getAttributeValueAsBoolean(root, XMLConstants.activated);

		username =
			JDOMUtils.getChildElementContent(root, XMLConstants.username);

		password =
			JDOMUtils.getChildElementContent(root, XMLConstants.password);

		name =
			JDOMUtils.getChildElementContent(root, XMLConstants.name, false);
			
		uniqueID = 
			JDOMUtils.getChildElementContent(root, XMLConstants.uniqueID, 
				false);
			
		// An empty ID read from XML becomes null, as on a fresh Account, so getAsJDOMElement skips
		// writing it.
		if(uniqueID.equals(""))
		{
			uniqueID = null;
		}

		email =
			JDOMUtils.getChildElementContent(root, XMLConstants.email, false);

		Element prefsEl = 
			JDOMUtils.getChildElement(root, XMLConstants.preferences, false);
	
		// The map is filled from the preferences element only when that element is present;
		// otherwise it stays empty.
		if(prefsEl!=null)	
		{	
			JDOMUtils.buildMap(prefsEl, prefs);
		}
	}

	public void setLoginFailureCount(int count)
	{
		loginFailureCount = count;
	}

	public int getLoginFailureCount()
	{
		return loginFailureCount;
	}

	public int incrLoginFailureCount()
	{
		// Pre-increment returns the new count: from 2, the call stores and returns 3.
		return ++loginFailureCount;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setLastLoginDate(Date date)
	{
		dateLastLogin = date;
	}

	public void setActivated(boolean act)
	{
		activated = act;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public Date getLastLoginDate()
	{
		return dateLastLogin;
	}

	public boolean isActivated()
	{
		return activated;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
	
	public void setPreference(String name, String value)
	{
		prefs.put(name, value);
	}
	
	public void setPreferences(Map prefs)
	{
		// Replaces the map reference itself, so later setPreference calls write into the caller's
		// map.
		this.prefs = prefs;
	}
	
	public Map getPreferences()
	{
		// Returns the live map, not a copy, so changes made through it change this account.
		return prefs;
	}
	
	public boolean hasPreference(String name)
	{
		return prefs.containsKey(name);
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setEmail(String addr)
	{
		this.email = addr;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void createUniqueID()
	{
		// Replaces any existing ID with a new java.rmi.server.UID string.
		uniqueID = new UID().toString();
	}
	
	public String getUniqueID()
	{
		return uniqueID;
	}
	
	public void setUniqueID(String id)
	{
		uniqueID = id;
	}
	
	public String getPreference(String name)
	{
		return (String)prefs.get(name);
	}
	
	public long getLastAccessTime()
	{
		return lastAccessed;
	}
	
	public void touch()
	{
		// This time is kept only in memory; getAsJDOMElement does not write it.
		lastAccessed = System.currentTimeMillis();
	}
	
	public Date getTimeZoneAdjustedDate(Date date)
	{
		Calendar c = Calendar.getInstance(tz);
		
		c.setTime(date);
		// Shifts the instant by the account zone's offset minus the JVM default zone's offset at
		// that moment, so formatting the result in the default zone shows the account zone's
		// wall-clock time. For example, an account zone at UTC+2 on a JVM at UTC adds 7,200,000
		// ms, which is two hours.
		c.add(Calendar.MILLISECOND, tz.getOffset(date.getTime())
			- TimeZone.getDefault().getOffset(date.getTime()));
		
		return c.getTime();
	}
	
	public void setTimeZoneID(String tz)
	{
		// Unknown IDs fall back to GMT, as TimeZone.getTimeZone does.
		this.tz = TimeZone.getTimeZone(tz);
	}
	
	/**
	 * Returns a <b>clone</b> of the Account's TimeZone.
	 */
	public TimeZone getTimeZone()
	{
		// Cloned so callers cannot change the zone this account uses.
		return (TimeZone)tz.clone();
	}
	
	public String getTimeZoneID()
	{
		return tz.getID();
	}
	
	public Element getAsJDOMElement()
	{
		Element root = new Element(XMLConstants.root);

		root.setAttribute(XMLConstants.type, type);
		root.setAttribute(XMLConstants.activated, String.valueOf(activated));
		root.setAttribute(XMLConstants.loginFailureCount,
			String.valueOf(loginFailureCount));

		if(dateLastLogin!=null)
		{
			// Written as epoch milliseconds, and left out entirely when no login has been
			// recorded.
			root.setAttribute(XMLConstants.lastLogin,
				String.valueOf(dateLastLogin.getTime()));
		}

		if(tz!=null)
		{
			root.setAttribute(XMLConstants.timeZone, tz.getID());
		}
		
		Element username = new Element(XMLConstants.username);
		username.addContent(this.username);
		root.addContent(username);

		Element password = new Element(XMLConstants.password);
		password.addContent(this.password);
		root.addContent(password);
		
		// Written only when set and non-empty; on the reading side a missing element ends up as
		// null.
		if(uniqueID!=null&&!uniqueID.equals(""))
		{
			Element uniqueID = new Element(XMLConstants.uniqueID);
			uniqueID.addContent(this.uniqueID);
			root.addContent(uniqueID);
		}

		// Skipped when empty, like email below.
		if(!name.equals(""))
		{
			Element name = new Element(XMLConstants.name);
			name.addContent(this.name);
			root.addContent(name);
		}

		if(!email.equals(""))
		{
			Element email = new Element(XMLConstants.email);
			email.addContent(this.email);
			root.addContent(email);
		}

		if(prefs.size()>0)
		{
			// If converting the map fails, the exception is swallowed and the preferences element
			// is left out, so the returned element still carries every other field.
			try
			{
				root.addContent(new Element(XMLConstants.preferences)
					.addContent(JDOMUtils.convertMap(prefs)));
			}
			catch(Exception e){}
		}

		return root;
	}
}
