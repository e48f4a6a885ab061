/*
 * Round-trips the shop's beans through XML text and checks the rules their readers and getters
 * keep. reparse writes an element to text and parses it again, so values must survive escaping, as
 * they do in the file store; parse builds an element from a literal. The order fixture is also
 * used by the manager tests, which change its lines before storing it.
 */
package com.garrinia.ecom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinia.servlet.DefaultCookieFilter;
import com.garrinia.servlet.Hit;
import com.garrinia.xml.XmlConversionException;

import java.io.StringReader;
import java.net.URI;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

/** The beans' XML round trips and their rules. */
class BeansTest
{
	/** Through text, as the file store does. */
	static Element reparse(Element el) throws Exception
	{
		return new SAXBuilder().build(new StringReader(new XMLOutputter().outputString(el)))
			.getRootElement();
	}

	static Element parse(String xml) throws Exception
	{
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	void accountKeepsPreferencesAndMayHaveNoName() throws Exception
	{
		Account a = new Account();
		a.setUsername("bob");
		a.setType("admin");
		a.setActivated(true);
		a.setPreference(Account.DATE_FORMAT, "dd/MM/yy");
		a.setLastLoginDate(new Date(1000));
		a.incrLoginFailureCount();
		// Username, type, activation, a preference, a login date and one failed login were set,
		// and the copy must keep each of them.
		Account b = new Account(reparse(a.getAsJDOMElement()));
		assertEquals("dd/MM/yy", b.getPreference(Account.DATE_FORMAT));
		// A name never set reads back as empty text, and the unique id stays null.
		assertEquals("", b.getName());
		assertEquals("bob", b.getUsername());
		assertTrue(b.isActivated());
		assertEquals(1, b.getLoginFailureCount());
		assertEquals(new Date(1000), b.getLastLoginDate());
		assertNull(b.getUniqueID());
	}

	@Test
	void accountReaderRefusesBadXml() throws Exception
	{
		// A root other than account, and an account without a type, fail as JDOMException.
		// activated must read as true or false and loginFailureCount as a number, otherwise the
		// reader throws XmlConversionException.
		assertThrows(JDOMException.class, () -> new Account(parse("<user type='x' activated='true'/>")));
		assertThrows(JDOMException.class, () -> new Account(parse("<account activated='true'><username/><password/></account>")));
		assertThrows(XmlConversionException.class, () -> new Account(parse(
			"<account type='x' activated='yes'><username/><password/></account>")));
		assertThrows(XmlConversionException.class, () -> new Account(parse(
			"<account type='x' activated='true' loginFailureCount='many'><username/><password/></account>")));
	}

	/**
	 * Two lines make up the order: two shirts at 2.5 each with a colour attribute, and one hat at
	 * 10. It also has 2.5 shipping, a note holding markup characters, and a shipping address.
	 */
	static Order order()
	{
		Order o = new Order();
		o.setCurrency("NZD");
		o.setCustomerID("c1");
		o.setShipping(2.5f);
		CartItem line = new CartItem();
		line.setStockID("shirt");
		line.setQuantity(2);
		line.addAttribute("colour", "red");
		OrderItem shirts = new OrderItem(line);
		shirts.setItemCost(2.5f);
		o.addItem(shirts);
		OrderItem hat = new OrderItem(new CartItem());
		hat.setStockID("hat");
		hat.setQuantity(1);
		hat.setItemCost(10f);
		o.addItem(hat);
		o.addNote("ann", "gift <wrap> & ship");
		Address a = new Address();
		a.setAddress("1 High St");
		a.setZip("1010");
		a.setCountry("NZ");
		o.setShippingAddress(a);
		return o;
	}

	@Test
	void orderTotalsCountQuantitiesAndSurviveRoundTrip() throws Exception
	{
		Order o = order();
		o.setID("42");
		// The size counts units, 2 + 1 = 3, not the two lines. Item cost is 2 × 2.5 + 1 × 10 = 15,
		// and shipping brings the total to 17.5.
		assertEquals(3, o.getItemsSize());
		assertEquals(15f, o.getTotalItemsCost());
		assertEquals(17.5f, o.getTotalCost());
		Order b = new Order(reparse(o.getAsJDOMElement()));
		assertEquals(17.5f, b.getTotalCost());
		assertEquals("42", b.getID());
		assertEquals("c1", b.getCustomerID());
		assertEquals("red", ((OrderItem)b.getItems().get(0)).getAttribute("colour"));
		// The "<" and "&" in the note must be escaped on output and restored on reading.
		assertEquals("gift <wrap> & ship", ((Note)b.getNotes().get(0)).getText());
		assertEquals("1010", b.getShippingAddress().getZip());
		// The creation date comes back equal, while the sent date, never set, stays null.
		assertEquals(o.getDate(), b.getDate());
		assertNull(b.getDateSent());
	}

	@Test
	void stockItemKeepsCostsPerCurrencyAndRefusesARepeat() throws Exception
	{
		StockItem s = new StockItem();
		s.setID("shirt");
		s.setName("Shirt");
		s.setCostForCurrency("AUD", 10f);
		s.setCostForCurrency("usd", 5f);
		s.setAttribute("size", "L");
		s.addNote("ann", "restocked");
		StockItem b = new StockItem(reparse(s.getAsJDOMElement()));
		// Lookups ignore the case of the currency code, and a currency with no cost gives -1.
		assertEquals(10f, b.getCostForCurrency("aud"));
		assertEquals(5f, b.getCostForCurrency("USD"));
		assertEquals(-1f, b.getCostForCurrency("GBP"));
		assertEquals("L", b.getAttribute("size"));
		assertEquals("restocked", ((Note)b.getNotes().get(0)).getText());
		// Two costs whose codes differ only in case count as a repeat, and the reader refuses
		// them.
		assertThrows(JDOMException.class, () -> new StockItem(parse("<stockItem type='' status='' quantity='1'>"
			+ "<name/><id/><description/><costs><cost currency='AUD' value='1'/><cost currency='aud' value='2'/></costs></stockItem>")));
	}

	@Test
	void customerKeepsOrdersAndNotes() throws Exception
	{
		Customer c = new Customer();
		c.setID("c1");
		c.setName("Ann");
		c.setAddress(new Address());
		c.addOrderID("42");
		c.addNote("ann", "called");
		// An order id added after reading goes after the ones read in.
		Customer b = new Customer(reparse(c.getAsJDOMElement()));
		b.addOrderID("43");
		assertEquals(java.util.List.of("42", "43"), b.getOrderIDs());
		assertEquals("called", ((Note)b.getNotes().get(0)).getText());
		// No account was linked, so the account id stays null.
		assertNull(b.getAccountID());
		assertEquals("c1", b.getID());
	}

	@Test
	void cartItemRebuildsFromItsCookieValue() throws Exception
	{
		CartItem c = new CartItem();
		c.setStockID("shirt");
		c.setQuantity(3);
		c.addAttribute("colour", "dark blue");
		// The encoded value must not contain "&", because "&" is passed below as the pair
		// separator.
		String cookie = c.encode();
		assertFalse(cookie.contains("&"));
		// The id is taken from the digits that end the name, so "cart7" gives 7. A name with no
		// digits, as in the last assert, throws EComException.
		CartItem b = new CartItem("cart7", cookie, ":", "&");
		assertEquals(7, b.getID());
		assertEquals("shirt", b.getStockID());
		assertEquals(3, b.getQuantity());
		assertEquals("dark blue", b.getAttribute("colour"));
		// The rebuilt item can merge with the original, and addQuantity adds to the count: 3 + 2 =
		// 5.
		assertTrue(b.canMerge(c));
		b.addQuantity(2);
		assertEquals(5, b.getQuantity());
		assertThrows(EComException.class, () -> new CartItem("cart", cookie, ":", "&"));
	}

	@Test
	void cookieFilterAndHit() throws Exception
	{
		Cookie k = new Cookie("cart_item3", "x");
		// Each filter mode tests the name "cart_item3" a different way: prefix, suffix, substring
		// and whole-name equality, which "cart_" fails. A filter built with the raw mode 7 is
		// expected to reject it.
		assertTrue(new DefaultCookieFilter(DefaultCookieFilter.NAME_STARTS_WITH, "cart_").accept(k));
		assertTrue(new DefaultCookieFilter(DefaultCookieFilter.NAME_ENDS_WITH, "item3").accept(k));
		assertTrue(new DefaultCookieFilter(DefaultCookieFilter.NAME_CONTAINS, "_it").accept(k));
		assertFalse(new DefaultCookieFilter(DefaultCookieFilter.NAME_EQUALS, "cart_").accept(k));
		assertFalse(new DefaultCookieFilter(7, "cart_").accept(k));
		// The hit's page element keeps the URI's path without the query, and its date survives the
		// round trip.
		Hit h = new Hit(new URI("http://shop/order?id=4"), "10.0.0.1");
		Element el = reparse(h.getAsJDOMElement());
		assertEquals("/order", el.getChildText("page"));
		assertEquals(h.getDate(), new Hit(el).getDate());
	}
}
