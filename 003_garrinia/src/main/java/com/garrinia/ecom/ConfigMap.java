package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;
import com.garrinia.xml.XmlMapConverter;
import com.garrinia.xml.XmlOutputterException;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
  *
  * Simple class to represent a Map or a Map of elements or attributes
  * in an XML config file
  */
public class ConfigMap implements JDOMXmlOutputter {
  private String id = null;
  private Map map = null;
  private boolean synch = false;
  private boolean canModify = false;
  private Comparator comparator = null;
  private XmlMapConverter xmc = null;
  private int fileWatchTime = 0;
  private boolean sorted = false;
  private String desc = null;
  private String zipExtension = ".gz";
  private Exception fileChangedException = null;
  // The class of the map before any wrapper, written back as mapClass.
  private String mapClassName = null;
  
  /**
   * Create a new ConfigMap
   * @param id The ID of this ConfigMap (can be null)
   * @param m the Map that represents this ConfigMap
   */
  public ConfigMap(String id, Map m) {
    // The map is stored as given, with no wrapper, yet canModify and sorted stay false, so
    // isCanModify() reports false and getAsJDOMElement copies it in hash order.
    map = m;
    this.id = id;
    mapClassName = m.getClass().getName();
  }
  /**
   * Create a new ConfigMap from the specified JDOM Element.  The root JDOM element must
   * be named "configData" and the XML must be in the format:
   *<pre>
   *&lt;configData id=&quot;some_id&quot; /&gt;
   */
  public ConfigMap(Element el) throws JDOMException, ConfigDataException {
    JDOMUtils.checkName(el, XMLConstants.root, false);
    id = JDOMUtils.getAttributeValue(el, XMLConstants.id);
    desc = JDOMUtils.getChildElementContent(el, XMLConstants.description, false);
    String mapClass = JDOMUtils.getAttributeValue(el, XMLConstants.mapClass, false);
    // sorted is read first because it decides which kind of map is built and whether a comparator
    // is needed to build it.
    sorted = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.sorted, false);
    
    // The comparator must exist before the map, since TreeMap and similar SortedMaps take it only
    // in their constructor.
    if (sorted) {
      String compClass = JDOMUtils.getAttributeValue(el, XMLConstants.comparatorClass,false);
      if (!compClass.equals("")) {
	String compElName = JDOMUtils.getAttributeValue(el, XMLConstants.comparatorElementName);
	Element cEl = JDOMUtils.getChildElement(el, compElName);

	Class cc = null;
	try {
	  cc = Class.forName(compClass);
	} catch (Exception e) {
	  throw new ConfigDataException("Unable to load comparator class: " + compClass,e);
	}
	Constructor con = getComparatorConstructorAndCheck(cc);
	Object[] parms = new Object[1];
	parms[0] = cEl;
	try {
	  comparator = (Comparator)con.newInstance(parms);
	} catch (Exception e) {
	  throw new ConfigDataException("Unable to create new instance of: " + compClass,e);
	}

      }
      
      // A named map class must be a SortedMap. The cast sits inside the try, so any other Map
      // class ends as ConfigDataException. With a comparator, the class also needs a public
      // constructor taking a single Comparator.
      if (!mapClass.equals("")) {
	Class mapC = null;
	try {
	  mapC = Class.forName(mapClass);
	} catch (Exception e) {
	  throw new ConfigDataException("Unable to load class: " + mapClass,e);
	}
	if (comparator != null) {
	  Class[] parms = new Class[1];
	  parms[0] = Comparator.class;
	  Constructor con = null;
	  try {
	    con = mapC.getConstructor(parms);
	  } catch (Exception e) {
	    throw new ConfigDataException("Unable to find constructor that takes single: " + Comparator.class.getName() + " argument in class: " + mapClass,e);
	  }
	  Object[] args = new Object[1];
	  args[0] = comparator;
	  map = null;
	  try {
	    map = (SortedMap)con.newInstance(args);
	  } catch (Exception e) {
	    throw new ConfigDataException("Unable to create new instance of: " + mapClass + " with single: " + Comparator.class.getName() + " argument",e);
	  }
	} else {
	  map = null;
	  try {
	    map = (SortedMap)mapC.newInstance();
	  } catch (Exception e) {
	    throw new ConfigDataException("Unable to create new instance of: " + mapClass,e);
	  }
	}
      } else {
	// With no mapClass, a TreeMap is used, ordered by the comparator or by the keys' natural
	// order.
	if (comparator != null) {
	  map = new TreeMap(comparator);
	} else {
	  map = new TreeMap();
	}
      }
    } else {
      // When unsorted, the named class needs a public no-argument constructor; with no mapClass, a
      // HashMap is used.
      if (!mapClass.equals("")) {
	Class mapC = null;
	try {
	  mapC = Class.forName(mapClass);
	} catch (Exception e) {
	  throw new ConfigDataException("Unable to load class: " + mapClass,e);
	}
	map = null;
	try {
	  map = (Map)mapC.newInstance();
	} catch (Exception e) {
	  throw new ConfigDataException("Unable to create new instance of: " + mapClass,e);
	}
      } else {
	map = new HashMap();
      }
    }
    
    mapClassName = map.getClass().getName();
    synch = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.synch, false);
    // The SortedMap variants keep the map castable to SortedMap, which the unmodifiable wrapping
    // below relies on.
    if (synch) {
      if (sorted) {
        map = Collections.synchronizedSortedMap((SortedMap)map);
      } else {
        map = Collections.synchronizedMap(map);
      }
    }
    String convName = JDOMUtils.getAttributeValue(el, XMLConstants.xmlMapConverterClass,false);
    if (!convName.equals("")) {
      Class c = null;
      try {
	c = Class.forName(convName);
      } catch (Exception e) {
	throw new ConfigDataException("Unable to load: XmlMapConverter class: " + convName,e);
      }
      xmc = null;
      try {
	xmc = (XmlMapConverter)c.newInstance();
      } catch (Exception e) {
	throw new ConfigDataException("Unable to create new instance of class: " + convName,e);
      }
    }
    
    try {
      JDOMUtils.buildMap(el,map,xmc);
    } catch (Exception e) {
      throw new ConfigDataException("Unable to build map",e);
    }
    // canModify is applied only after buildMap, because an unmodifiable map would throw
    // UnsupportedOperationException while being filled.
    canModify = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.canModify, false);
    if (!canModify) {
      if (sorted) {
        map = Collections.unmodifiableSortedMap((SortedMap)map);
      } else {
        map = Collections.unmodifiableMap(map);
      }
    }

    fileWatchTime = JDOMUtils.getAttributeValueAsInt(el, XMLConstants.fileWatchTime, false);
  }
  
  /**
    * Internal method to check a Comparator class to see if it has a constructor that takes a 
    * single JDOM Element as the sole argument, and that it implements JDOMXMLOutputter
    */
  private Constructor getComparatorConstructorAndCheck(Class c) throws ConfigDataException {
    Constructor con = null;
    try {
      Class[] args = new Class[1];
      args[0] = Element.class;
      con = c.getConstructor(args);
    } catch (Exception e) {
      throw new ConfigDataException("Comparator class: " + c.getName() + " does not contain a constructor which takes a single: " + Element.class.getName() + " argument",e);
    }
    if (!JDOMXmlOutputter.class.isAssignableFrom(c)) {
      throw new ConfigDataException("Comparator class: " + c.getName() + " does not implement the: " + JDOMXmlOutputter.class.getName() + " interface");
    }
    return con;
  }
  
  public class XMLConstants {
    public static final String root = "configData";
    public static final String id = "id";
    public static final String mapClass = "mapClass";
    public static final String synch = "synch";
    public static final String xmlMapConverterClass = "xmlMapConverterClass";
    public static final String canModify = "canModify";
    public static final String sorted = "sorted";
    public static final String fileWatchTime = "fileWatchTime";
    public static final String comparatorClass = "comparatorClass";
    public static final String comparatorElementName = "comparatorElementName";
    public static final String description = "description";
  }
  
  /**
    * Get this object as a JDOM Element
    */
  public synchronized Element getAsJDOMElement() throws XmlOutputterException {
    
    // A LinkedHashMap keeps the sorted key order while copying. For example, keys put as b, a, c
    // into a TreeMap copy out as a, b, c, an order a HashMap would not keep.
    Map m = null;
    if (sorted) {
      m = new LinkedHashMap();
    } else {
      m = new HashMap();
    }
    // The copy is made under the map's lock, which for a synchronized wrapper is the lock its own
    // methods use. The conversion below works only on the copy.
    synchronized (map) {
      m.putAll(map);
    }
    
    Element root = new Element(XMLConstants.root);
    if (id != null) {
      root.setAttribute(XMLConstants.id, id);
    }
    root.setAttribute(XMLConstants.mapClass, mapClassName);
    if (sorted) {
      root.setAttribute(XMLConstants.sorted, String.valueOf(sorted));
    }
    if (synch) {
      root.setAttribute(XMLConstants.synch, String.valueOf(synch));
    }
    if (canModify) {
      root.setAttribute(XMLConstants.canModify, String.valueOf(canModify));
    }
    if (xmc != null) {
      root.setAttribute(XMLConstants.xmlMapConverterClass, xmc.getClass().getName());
    }
    // A value of 0 is left out of the output.
    if (fileWatchTime != 0) {
      root.setAttribute(XMLConstants.fileWatchTime, String.valueOf(fileWatchTime));
    }

    if (comparator != null) {
      root.setAttribute(XMLConstants.comparatorClass,comparator.getClass().getName());
      // The comparator writes its own element, and its name is recorded so the Element constructor
      // can find it again.
      Element compEl = ((JDOMXmlOutputter)comparator).getAsJDOMElement();
      root.addContent(compEl);
      root.setAttribute(XMLConstants.comparatorElementName,compEl.getName());
    }



    try {
      root.addContent(JDOMUtils.convertMap(m,xmc));
    } catch (Exception e) {
      throw new XmlOutputterException("Unable to convert map to JDOM element",e);
    }



    return root;
  }
  /**
    * Set the time, in seconds, that this file should be checked for modification
    */
  public void setFileWatchTime(int time) {
    fileWatchTime = time;
  }
  
  /**
    * Set the XmlMapConverter used to convert Maps to and from JDOM elements if this map is
    * changed programatically
    */
  public void setXmlMapConverter(XmlMapConverter xmc) {
    this.xmc = xmc;
  }
  /**
    * Get the ID of this ConfigMap, or null if there isn't one
    */
  public String getID() {
    return id;
  }
  /**
    * Return true if this Map can be modified without causing an UnsupportedOperation exception
    */
  public boolean isCanModify() {
    return canModify;
  }
  /**
    * Get the Comparator used to sort this map, or null if the map is not sorted
    */
  public Comparator getComparator() {
    // This is null when sorted is set without comparatorClass, even though the map is then ordered
    // by natural key order.
    return comparator;
  }
  /**
    * Get the Map this ConfigMap represents
    */
  public Map getMap() {
    return map;
  }
  /**
    * Get the description for this ConfigMap or null if it doesn't have one
    */
  public String getDescription() {
    return desc;
  }
}
