/*
 * Walks one customer through the library end to end, as a caller would. An account, a customer and
 * a stock item are each saved to their own XML file store in a temporary folder. An order for
 * three shirts is then created and sent, config data is added and read back, and the stored order
 * is written out as an XML page. The printed lines show the results, and the asserts at the end
 * pin them down. The order manager must get its stock manager before the order is sent, since
 * sending draws the shirts from stock.
 */
package com.garrinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinia.datastore.XMLFileDataStore;
import com.garrinia.ecom.Account;
import com.garrinia.ecom.AccountManager;
import com.garrinia.ecom.Address;
import com.garrinia.ecom.CartItem;
import com.garrinia.ecom.ConfigDataManager;
import com.garrinia.ecom.Customer;
import com.garrinia.ecom.CustomerManager;
import com.garrinia.ecom.Order;
import com.garrinia.ecom.OrderItem;
import com.garrinia.ecom.OrderManager;
import com.garrinia.ecom.StockItem;
import com.garrinia.ecom.StockManager;
import com.garrinia.servlet.PageOutputter;
import com.garrinia.utils.ObjectCache;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The README's example, as a caller of the library writes it. */
class ReadmeExampleTest
{
	@Test
	void example(@TempDir Path tmp) throws Exception
	{
		File dir = tmp.toFile();
		// The page outputter reads its settings from this file on the test class path.
		File outputterXml = new File(getClass().getResource("/outputter.xml").toURI());
		// --- README example from here ---
		AccountManager accounts = new AccountManager();
		// The XPath "/account/@type" makes the store choose the class by the account's type
		// attribute. So the map key "customer" must match the type set on the account below and
		// the type this store is registered under.
		accounts.setDataStore(new XMLFileDataStore(new File(dir, "accounts"), "/account/@type",
			Map.of("customer", Account.class)), "customer");
		Account ann = new Account();
		ann.setType("customer");
		ann.setUsername("ann");
		ann.setPassword("secret");
		accounts.saveAccount(ann);

		CustomerManager customers = new CustomerManager(true, 100);
		customers.setDataStore(new XMLFileDataStore(new File(dir, "customers"), "/customer",
			Map.of("customer", Customer.class)));
		Customer cust = new Customer();
		cust.setID("c1");
		cust.setName("Ann Lee");
		// The customer is linked to the account by the account's username.
		cust.setAccountID(ann.getUsername());
		Address addr = new Address();
		addr.setAddress("1 High St");
		addr.setZip("1010");
		addr.setCountry("NZ");
		cust.setAddress(addr);
		// The acting account is passed with each save and read, here and for the other managers.
		customers.saveCustomer(ann, cust);

		StockManager stock = new StockManager(true, ObjectCache.LRU);
		stock.setDataStore(new XMLFileDataStore(new File(dir, "stock"), "/stockItem",
			Map.of("stockItem", StockItem.class)));
		StockItem shirt = new StockItem();
		shirt.setID("shirt");
		shirt.setName("Shirt");
		shirt.setQuantity(10);
		// Costs are kept per currency code, and the order line below reads this same NZD price.
		shirt.setCostForCurrency("NZD", 25f);
		stock.saveStockItem(ann, shirt);

		OrderManager orders = new OrderManager(true, ObjectCache.LRU);
		orders.setDataStore(new XMLFileDataStore(new File(dir, "orders"), "/order",
			Map.of("order", Order.class)));
		orders.setStockManager(stock);
		// The cart item is rebuilt from a cookie-style value, with ":" between name and value and
		// "&" between pairs. Its three shirts at 25 each make the 75 total asserted below, and
		// sending leaves 10 - 3 = 7 in stock.
		OrderItem item = new OrderItem(new CartItem("item1", "id:shirt&q:3", ":", "&"));
		// The line's unit cost is taken from the stock item's NZD price.
		item.setItemCost(shirt.getCostForCurrency("NZD"));
		Order order = new Order();
		order.setCustomerID(cust.getID());
		order.setCurrency("NZD");
		order.addItem(item);
		// createOrder stores the order and gives it the ID used below; setOrderSent then marks it
		// sent and lowers the stock.
		orders.createOrder(ann, order);
		orders.setOrderSent(ann, order);
		System.out.println("order " + order.getID() + ": " + order.getStatus() + ", total "
			+ order.getTotalCost() + " " + order.getCurrency() + ", shirts left "
			+ stock.getStockItem(ann, "shirt").getQuantity());

		// Config files get their own folder, with ".gz" passed as the suffix of compressed files,
		// as in the other tests.
		ConfigDataManager config = new ConfigDataManager(new File(dir, "config"), ".gz", false);
		// The list and map are passed as mutable copies.
		config.addList(new ArrayList<>(List.of("NZD", "AUD")), "currencies");
		config.addMap(new HashMap<>(Map.of("NZD", "0.61")), "rates");
		System.out.println("currencies " + config.getList("currencies") + ", NZD rate "
			+ config.getMap("rates").get("NZD"));

		PageOutputter pages = new PageOutputter(outputterXml, ".gz");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/order");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The order is read back from the store, turned into XML text and sent as a page of type
		// "xml". The asserts expect a text/xml content type in ISO-8859-1, and the order's id and
		// sent status in the body.
		pages.outputTextPage(request, response, "xml",
			new XMLOutputter().outputString(orders.getOrder(ann, order.getID()).getAsJDOMElement()));
		System.out.println(response.getContentType() + "\n" + response.getContentAsString());
		// --- README example to here ---

		assertEquals(Order.SENT, order.getStatus());
		// Three shirts at 25 each, with no shipping set.
		assertEquals(75f, order.getTotalCost());
		assertEquals(7, stock.getStockItem(ann, "shirt").getQuantity());
		assertEquals("Ann Lee", customers.getCustomer(ann, "c1").getName());
		assertTrue(accounts.hasAccount("customer", "ann"));
		assertEquals(List.of("NZD", "AUD"), config.getList("currencies"));
		assertEquals("0.61", config.getMap("rates").get("NZD"));
		assertEquals("text/xml; charset=iso-8859-1", response.getContentType());
		assertTrue(response.getContentAsString().contains("<order id=\"" + order.getID() + "\""));
		assertTrue(response.getContentAsString().contains("status=\"sent\""));
	}
}
