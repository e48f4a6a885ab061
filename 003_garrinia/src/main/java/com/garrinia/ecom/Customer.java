/*
 * Holds one customer's name, address, contact details, account ID, order IDs and notes, and
 * converts them to and from a "customer" JDOM element. The Element constructor reads the id
 * attribute and the child elements, and getAsJDOMElement writes the same element names back out.
 * The getters return the live fields, so changes made through them show up in the next output.
 */
package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class Customer implements JDOMXmlOutputter {
	
	public class XMLConstants {
		public static final String root = "customer";
		public static final String name = "name";
		public static final String address = "address";
		public static final String account = "account";
		public static final String phone = "phone";
		public static final String fax = "fax";
		public static final String email = "email";
		public static final String id = "id";		
		public static final String orders = "orders";
		public static final String notes = "notes";
		public static final String note = "note";
		public static final String order = "order";
		
	}
	/**
	 * account is the account ID string that is read from and written to XML, while acc is an
	 * Account object set only through setAccount and never written out.
	 */
	private String account = null;
	private Account acc = null;
	private Address addr = null;
	private String name = "";
	private String id = "";
	private String email = "";
	private String fax = null;
	private String phone = null;
	/**
	 * Holds order IDs as strings: getAsJDOMElement casts each entry to String, so anything added
	 * through addOrderID or getOrderIDs must be a String.
	 */
	private List orders = new ArrayList();
	private List notes = new ArrayList();
	
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String EMAIL = "email";
	
	public Customer() { }
	
	public Customer(Element root) throws JDOMException {
		name = JDOMUtils.getChildElementContent(root, XMLConstants.name);
		addr = new Address(JDOMUtils.getChildElement(root, XMLConstants.address));
		// The account child is read only when it is present, so a customer without one keeps a
		// null account ID, and no account element is written for it.
		if (root.getChild(XMLConstants.account) != null)
			account = JDOMUtils.getChildElementContent(root, XMLConstants.account);
		email = JDOMUtils.getChildElementContent(root, XMLConstants.email, false);
		phone = JDOMUtils.getChildElementContent(root, XMLConstants.phone, false);
		fax = JDOMUtils.getChildElementContent(root, XMLConstants.fax, false);
		id = JDOMUtils.getAttributeValue(root, XMLConstants.id);
		
		orders = JDOMUtils.getChildElementContentSet(root, XMLConstants.orders, XMLConstants.order, false);
		// This local variable hides the notes field, which is why the loop below adds to
		// this.notes.
		Element notes = JDOMUtils.getChildElement(root, XMLConstants.notes, false);
		if (notes != null) {
			List noteEls = JDOMUtils.getChildElements(notes, XMLConstants.note, true);
			for (int i = 0; i < noteEls.size(); i++) {
				Element el = (Element)noteEls.get(i);
				this.notes.add(new Note(el));
			}
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public java.lang.String getName() {
		return name;
	}
	
	public void addOrderID(String id) {
		orders.add(id);
	}
	
	/**
	 * Returns the list itself, not a copy, so callers can add or remove order IDs directly.
	 */
	public List getOrderIDs() {
		return orders;
	}
	
	public com.garrinia.ecom.Address getAddress() {
		return addr;
	}
	
	public void setAddress(Address addr) {
		this.addr = addr;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	public String getID() {
		return id;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}
	
	public Account getAccount() {
		return acc;
	}
	
	public void setAccount(Account acc) {
		this.acc = acc;
	}
	
	public String getAccountID() {
		return account;
	}
	public void setAccountID(String id) {
		account = id;
	}
	
	/**
	 * Stamps the new note with the current time.
	 */
	public void addNote(String username, String text) {
		notes.add(new Note(username, text, new Date()));
	}
	
	public void addNote(Note note) {
		notes.add(note);
	}
	
	public List getNotes() {
		return notes;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	/**
	 * Name, address and email are always written, so addr must be set first; the no-arg
	 * constructor leaves it null. An empty email still produces an empty email element.
	 */
	public Element getAsJDOMElement() {
		Element root = new Element(XMLConstants.root);
		root.setAttribute(XMLConstants.id, id);
		root.addContent(new Element(XMLConstants.name).addContent(name));
		root.addContent(addr.getAsJDOMElement());
		if (account != null)
			root.addContent(new Element(XMLConstants.account).addContent(account));
		root.addContent(new Element(XMLConstants.email).addContent(email));
		if (phone != null) {
			root.addContent(new Element(XMLConstants.phone).addContent(phone));
		}
		if (fax != null) {
			root.addContent(new Element(XMLConstants.fax).addContent(fax));
		}
		// The orders and notes wrapper elements are added only when their lists are non-empty.
		if (orders.size() > 0) {
			Element ordersEl = new Element(XMLConstants.orders);
			root.addContent(ordersEl);
			for (int i = 0; i < orders.size(); i++) {
				ordersEl.addContent(new Element(XMLConstants.order).addContent((String)orders.get(i)));
			}
		}
		if (notes.size() > 0) {
			Element notesEl = new Element(XMLConstants.notes);
			root.addContent(notesEl);
			for (int i = 0; i < notes.size(); i++) {
				notesEl.addContent(((Note)notes.get(i)).getAsJDOMElement());
			}
		}
		
		return root;
	}
}
