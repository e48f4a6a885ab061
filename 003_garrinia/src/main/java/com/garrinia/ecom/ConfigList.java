package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;
import com.garrinia.xml.XmlListConverter;
import com.garrinia.xml.XmlOutputterException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
  *
  * Simple class to represent a List or a List of elements or attributes
  * in an XML config file
  */
public class ConfigList implements JDOMXmlOutputter {
  private String id = null;
  private List list = null;
  private boolean synch = false;
  private boolean canModify = false;
  private Comparator comparator = null;
  private XmlListConverter xlc = null;
  private int fileWatchTime = 0;
  private String desc = null;
  // The class of the list before any wrapper, written back as listClass.
  private String listClassName = null;

  /**
   * Create a new ConfigList
   * @param id The ID of this ConfigList (can be null)
   * @param l the List that represents this ConfigList
   */
  public ConfigList(String id, List l) {
    // The list is stored as given, with no synchronized or unmodifiable wrapper, yet canModify
    // stays false, so isCanModify() reports false and resort() does nothing for such a list.
    list = l;
    this.id = id;
    listClassName = l.getClass().getName();
  }
  /**
   * Create a new ConfigList from the specified JDOM Element.  The root JDOM element must
   * be named "configData" and the XML must be in the format:
   *<pre>
   *&lt;configData id=&quot;some_id&quot; /&gt;
   */
  public ConfigList(Element el) throws JDOMException, ConfigDataException {
    JDOMUtils.checkName(el, XMLConstants.root, false);
    id = JDOMUtils.getAttributeValue(el, XMLConstants.id);
    desc = JDOMUtils.getChildElementContent(el, XMLConstants.description, false);
    String listClass = JDOMUtils.getAttributeValue(el, XMLConstants.listClass, false);
    synch = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.synch, false);
    // An empty listClass gives an ArrayList. Otherwise the named class needs a public no-argument
    // constructor and must implement List. Both the load and the cast fail as ConfigDataException.
    if (!listClass.equals("")) {
      Class c = null;
      try {
	c = Class.forName(listClass);
      } catch (Exception e) {
	throw new ConfigDataException("Unable to load list class: " + listClass,e);
      }
      list = null;
      try {
	list = (List)c.newInstance();
      } catch (Exception e) {
	throw new ConfigDataException("Unable to create new instance of class: " + listClass,e);
      }
    } else {
      list = new ArrayList();
    }
    listClassName = list.getClass().getName();
    // The list is wrapped before it is filled and sorted, so every later step and every getList()
    // caller go through the same wrapper.
    if (synch) {
      list = Collections.synchronizedList(list);
    }
    String convName = JDOMUtils.getAttributeValue(el, XMLConstants.xmlListConverterClass,false);
    if (!convName.equals("")) {
      Class c = null;
      try {
	c = Class.forName(convName);
      } catch (Exception e) {
	throw new ConfigDataException("Unable to load: " + XmlListConverter.class.getName() + " class: " + convName,e);
      }
      xlc = null;
      try {
	xlc = (XmlListConverter)c.newInstance();
      } catch (Exception e) {
	throw new ConfigDataException("Unable to create new instance of class: " + convName,e);
      }
    }
    try {
      JDOMUtils.buildList(el,list,xlc);
    } catch (Exception e) {
      throw new ConfigDataException("Unable to build list",e);
    }

    boolean sorted = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.sorted, false);
    if (sorted) {
      String compClass = JDOMUtils.getAttributeValue(el, XMLConstants.comparatorClass,false);
      // With no comparatorClass, the elements must be mutually Comparable, or sort throws
      // ClassCastException.
      if (!compClass.equals("")) {
	// This attribute names the child element that holds the comparator's own settings. That
	// element is passed to the comparator's Element constructor, and getAsJDOMElement writes the
	// same name back.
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
	Collections.sort(list,comparator);
      } else {
	Collections.sort(list);
      }
    }


    // canModify is applied only after building and sorting, because sorting an unmodifiable list
    // throws UnsupportedOperationException.
    canModify = JDOMUtils.getAttributeValueAsBoolean(el, XMLConstants.canModify, false);
    if (!canModify) {
      list = Collections.unmodifiableList(list);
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
    public static final String listClass = "listClass";
    public static final String synch = "synch";
    public static final String xmlListConverterClass = "xmlListConverterClass";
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
    
    List l = new ArrayList();
    // The copy is made under the list's lock. For a synchronizedList, that is the lock its own
    // methods use, so the copy never sees a half-done write. The conversion below then works only
    // on the copy.
    synchronized (list) {
      l.addAll(list);
    }
    
    Element root = new Element(XMLConstants.root);
    if (id != null) {
      root.setAttribute(XMLConstants.id, id);
    }
    root.setAttribute(XMLConstants.listClass, listClassName);
    if (synch) {
      root.setAttribute(XMLConstants.synch, String.valueOf(synch));
    }
    if (canModify) {
      root.setAttribute(XMLConstants.canModify, String.valueOf(canModify));
    }
    if (xlc != null) {
      root.setAttribute(XMLConstants.xmlListConverterClass, xlc.getClass().getName());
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
      root.setAttribute(XMLConstants.sorted, "true");
    }



    try {
      root.addContent(JDOMUtils.convertList(l,xlc));
    } catch (Exception e) {
      throw new XmlOutputterException("Unable to convert list to JDOM element",e);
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
    * Set the XmlListConverter used to convert Lists to and from JDOM elements if this list is
    * changed programatically
    */
  public void setXmlListConverter(XmlListConverter xlc) {
    this.xlc = xlc;
  }
  /**
    * Get the ID of this ConfigList, or null if there isn't one
    */
  public String getID() {
    return id;
  }
  /**
    * Return true if this List can be modified without causing an UnsupportedOperation exception
    */
  public boolean isCanModify() {
    return canModify;
  }
  /**
    * Set the Comparator used to sort this list 
    */
  public void setComparator(Comparator comp) throws ConfigDataException {
    // This throws ConfigDataException if comp lacks the Element constructor or JDOMXmlOutputter,
    // and NullPointerException for null. The list is not re-sorted here; call resort() for that.
    getComparatorConstructorAndCheck(comp.getClass());
    comparator = comp;
  }
  /**
    * Get the Comparator used to sort this list, or null if the list is not sorted
    */
  public Comparator getComparator() {
    return comparator;
  }
  /**
    * Resort the data using the specified comparator
    * <br><span style="color: red;">Warning:</span> this is a potentially costly (CPU-wise) operation
    */
  public void resort(Comparator comp) {
    // An unmodifiable list would throw on sort, so nothing happens while canModify is false.
    if (canModify) {
      if (synch) {
        synchronized (list) {
	  Collections.sort(list,comp);
	}
      } else {
        Collections.sort(list,comp);
      }
    }
  }
  /**
    * Get the List this ConfigList represents
    */
  public List getList() {
    return list;
  }
  /**
    * Get the description for this ConfigList or null if it doesn't have one
    */
  public String getDescription() {
    return desc;
  }
  /**
    * Resort the data using the already registered Comparator
    * <br><span style="color: red;">Warning:</span> this is a potentially costly (CPU-wise) operation
    */
  public void resort() {
    // The same rule as resort(Comparator) applies here. With no registered comparator, the
    // elements must be Comparable.
    if (canModify) {
      if (synch) {
        synchronized (list) {
	  if (comparator != null) {
	    Collections.sort(list,comparator);
	  } else {
	    Collections.sort(list);
	  }
	}
      } else {
        if (comparator != null) {
	  Collections.sort(list,comparator);
	} else {
	  Collections.sort(list);
	}
      }
    }
  }
}
