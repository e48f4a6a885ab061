/*
 * Runs the account, customer, stock and order managers over XML file stores in a temporary folder.
 * setUp builds an ACL in which staff may read and update everything and customers may only read
 * orders; ann is staff and bob is a customer. Calls by bob that change data are therefore expected
 * to fail. storedOrder wires a stock manager holding ten shirts, template files for the stock
 * notes, and an order manager, then creates a single-line order. The tests then send that order or
 * change the stock, and check the notes each change leaves.
 */
package com.garrinia.ecom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinia.datastore.DataStoreException;
import com.garrinia.datastore.XMLFileDataStore;
import com.garrinia.templates.TemplateManager;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.utils.ObjectCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The managers over the file store, with ACL checks, stock and notes. */
class ManagersTest
{
	@TempDir
	Path tmp;
	ACL acl;
	Account ann;
	Account bob;

	/**
	 * Accounts here carry only a type and a username.
	 */
	static Account account(String type, String name)
	{
		Account a = new Account();
		a.setType(type);
		a.setUsername(name);
		return a;
	}

	@BeforeEach
	void setUp() throws Exception
	{
		acl = new ACL(BeansTest.parse("<acl><group id='staff' allows='customerRead,customerUpdate,"
			+ "orderRead,orderUpdate,stockRead,stockUpdate'/><group id='customer' allows='orderRead'/></acl>"));
		ann = account("staff", "ann");
		bob = account("customer", "bob");
	}

	/**
	 * The root element name serves both as the XPath the store selects on and as the single key of
	 * its class map.
	 */
	XMLFileDataStore store(String name, String root, Class c) throws Exception
	{
		return new XMLFileDataStore(tmp.resolve(name).toFile(), "/" + root, Map.of(root, c));
	}

	@Test
	void accountsAreKeptPerType() throws Exception
	{
		AccountManager m = new AccountManager();
		// Each account type gets its own store, chosen by the account's type attribute; ADMIN is
		// the manager's constant for the admin type.
		m.setDataStore(new XMLFileDataStore(tmp.resolve("staff").toFile(), "/account/@type",
			Map.of("staff", Account.class)), "staff");
		m.setDataStore(new XMLFileDataStore(tmp.resolve("admin").toFile(), "/account/@type",
			Map.of("admin", Account.class)), AccountManager.ADMIN);
		// Caching is switched on for the staff type only.
		m.setCachingOn("staff", 10, ObjectCache.LRU);
		m.saveAccount(ann);
		m.saveAccount(account(AccountManager.ADMIN, "root"));
		// A second manager over the staff folder finds ann, so saving wrote her to disk and not
		// only to the cache.
		AccountManager fresh = new AccountManager();
		fresh.setDataStore(new XMLFileDataStore(tmp.resolve("staff").toFile(), "/account/@type",
			Map.of("staff", Account.class)), "staff");
		assertEquals("ann", fresh.getAccount("staff", "ann").getUsername());
		assertTrue(m.hasAccountWithType("ann", "staff"));
		assertFalse(m.hasAccountWithType("ann", AccountManager.ADMIN));
		assertTrue(m.hasAdminAccount("root"));
		assertFalse(m.hasAccount("staff", "nobody"));
		// An account type with no store gives null rather than an error.
		assertNull(m.getAccount("nobody-type", "ann"));
	}

	@Test
	void customersAreGatedByTheirOwnActions() throws Exception
	{
		// The second argument is the cache capacity, as capacity() shows below.
		CustomerManager m = new CustomerManager(true, 2);
		m.setDataStore(store("customers", "customer", Customer.class));
		m.setACL(acl);
		Customer c = new Customer();
		c.setID("c1");
		c.setName("Carla");
		c.setAddress(new Address());
		// bob's group lacks customerUpdate, and a null account is refused the same way.
		assertThrows(DataStoreException.class, () -> m.saveCustomer(bob, c));
		assertThrows(DataStoreException.class, () -> m.saveCustomer(null, c));
		assertFalse(m.hasCustomer(ann, c));
		m.saveCustomer(ann, c);
		assertEquals(2, m.capacity());
		assertEquals("Carla", m.getCustomer(ann, "c1").getName());
		// getCustomers matches the whole id, so "c1" finds one customer while "c" finds none.
		assertEquals(1, m.getCustomers(ann, "c1").size());
		assertEquals(0, m.getCustomers(ann, "c").size());
		GeneralFilter f = new GeneralFilter(Customer.class);
		// The filter calls getName on each customer and keeps those whose name contains "arl".
		f.addField("getName", "arl", GeneralFilter.CONTAINS);
		assertEquals("c1", ((Customer)m.findCustomers(ann, f).get(0)).getID());
		assertNull(m.getCustomer(ann, "c9"));

		// addAll accepts an anonymous subclass of Customer. A value that is not a customer, or a
		// key that is not a string, throws IllegalArgumentException.
		Customer vip = new Customer() { };
		vip.setID("c2");
		vip.setAddress(new Address());
		m.addAll(ann, Map.of("c2", vip));
		assertTrue(m.hasKey("c2"));
		assertThrows(IllegalArgumentException.class, () -> m.addAll(ann, Map.of("c3", "not a customer")));
		assertThrows(IllegalArgumentException.class, () -> m.addAll(ann, Map.of(3, c)));
		// The cache holds the two customers used last.
		m.getCustomer(ann, "c1");
		Customer c3 = new Customer();
		c3.setID("c3");
		c3.setAddress(new Address());
		m.saveCustomer(ann, c3);
		assertEquals(List.of("c1", "c3"), m.cacheKeys());
	}

	StockManager stock;
	OrderManager orders;

	/**
	 * Builds a fresh stock manager and order manager on each call. The order is the BeansTest
	 * fixture with its hat line removed, leaving one shirt line at the given quantity.
	 */
	Order storedOrder(int quantity) throws Exception
	{
		stock = new StockManager(true, ObjectCache.LRU);
		stock.setDataStore(store("stock", "stockItem", StockItem.class));
		stock.setACL(acl);
		StockItem shirt = new StockItem();
		shirt.setID("shirt");
		shirt.setQuantity(10);
		stock.saveStockItem(ann, shirt);
		File templates = tmp.resolve("templates").toFile();
		templates.mkdirs();
		// The templates fill [[OLD]], [[NEW]] and [[ID]] to make the note texts asserted in the
		// tests.
		Files.writeString(new File(templates, OrderManager.STOCK_QUANTITY_CHANGED_FROM_ORDER_DEFAULT_TEMPLATE_NAME).toPath(),
			"[[OLD]] -> [[NEW]] for order [[ID]]");
		Files.writeString(new File(templates, StockManager.STOCK_QUANTITY_CHANGED_DEFAULT_TEMPLATE_NAME).toPath(),
			"was [[OLD]], now [[NEW]]");
		orders = new OrderManager(false, ObjectCache.LRU);
		orders.setDataStore(store("orders", "order", Order.class));
		orders.setStockManager(stock);
		orders.setTemplateManager(new TemplateManager(templates));
		stock.setTemplateManager(new TemplateManager(templates));
		orders.setACL(acl);
		Order o = BeansTest.order();
		// Removing index 1 drops the hat, which has no stock item.
		o.getItems().remove(1);
		((OrderItem)o.getItems().get(0)).setQuantity(quantity);
		orders.createOrder(ann, o);
		return o;
	}

	@Test
	void sendingAnOrderLowersStockAndNotesIt() throws Exception
	{
		Order o = storedOrder(3);
		// The status template is written only in this test, and the next test sends without one.
		Files.writeString(tmp.resolve("templates").resolve(OrderManager.ORDER_STATUS_CHANGED_DEFAULT_TEMPLATE_NAME),
			"[[OLD]] -> [[NEW]]");
		assertTrue(orders.canOrderBeProcessed(ann, o));
		// bob's group lacks orderUpdate.
		assertThrows(DataStoreException.class, () -> orders.setOrderSent(bob, o));
		java.util.Date sent = orders.setOrderSent(ann, o);
		StockItem shirt = stock.getStockItem(ann, "shirt");
		assertEquals(7, shirt.getQuantity());
		// Sending three of ten shirts leaves 7, and the order template fills the note with 10, 7
		// and the order id.
		assertEquals("10 -> 7 for order " + o.getID(), ((Note)shirt.getNotes().get(0)).getText());
		Order stored = orders.getOrder(ann, o.getID());
		assertEquals(Order.SENT, stored.getStatus());
		// Note 0 is the fixture's own gift note, so the status note comes second.
		assertEquals("created -> sent", ((Note)stored.getNotes().get(1)).getText());
		// Sending again returns the first sent date and takes no more stock.
		assertEquals(sent, orders.setOrderSent(ann, o));
		assertEquals(7, stock.getStockItem(ann, "shirt").getQuantity());
		assertEquals(1, orders.getOrders(ann, o.getID()).size());
		// bob may list orders, since his group has orderRead.
		assertEquals(1, orders.getAllOrders(bob).size());
	}

	@Test
	void anOrderBeyondStockOrNeverCreatedIsRefused() throws Exception
	{
		Order o = storedOrder(11);
		// Eleven shirts exceed the ten in stock. The check says no, sending throws, and neither
		// the stock nor the created status changes.
		assertFalse(orders.canOrderBeProcessed(ann, o));
		assertThrows(DataStoreException.class, () -> orders.setOrderSent(ann, o));
		assertEquals(10, stock.getStockItem(ann, "shirt").getQuantity());
		assertEquals(Order.CREATED, orders.getOrder(ann, o.getID()).getStatus());
		// Without a status template the order is still sent, with no status note.
		((OrderItem)o.getItems().get(0)).setQuantity(10);
		// Exactly the ten in stock can be sent, which empties the stock. With no status template,
		// only the fixture's note remains.
		orders.setOrderSent(ann, o);
		assertEquals(1, orders.getOrder(ann, o.getID()).getNotes().size());
		assertEquals(0, stock.getStockItem(ann, "shirt").getQuantity());
		// An order that was never created cannot be saved.
		assertThrows(DataStoreException.class, () -> orders.saveOrder(ann, BeansTest.order()));
		assertNull(orders.getOrder(ann, "no-such-order"));
		((OrderItem)o.getItems().get(0)).setStockID("no-such-item");
		// A line for a stock id with no stock item throws rather than answering false.
		assertThrows(DataStoreException.class, () -> orders.canOrderBeProcessed(ann, o));
		assertThrows(IllegalArgumentException.class, () -> orders.addAll(ann, Map.of("1", "not an order")));
	}

	@Test
	void twoLinesOfOneItemBeyondStockAreRefused() throws Exception
	{
		// Each line of six fits within the ten in stock, but together 6 + 6 = 12 do not, so the
		// check must sum lines of the same item.
		Order o = storedOrder(6);
		OrderItem more = new OrderItem(new CartItem());
		more.setStockID("shirt");
		more.setQuantity(6);
		o.addItem(more);
		assertFalse(orders.canOrderBeProcessed(ann, o));
		assertThrows(DataStoreException.class, () -> orders.setOrderSent(ann, o));
		assertEquals(10, stock.getStockItem(ann, "shirt").getQuantity());
	}

	@Test
	void stockQuantityChangesAreNoted() throws Exception
	{
		// The order is created but not sent, so the stock is still 10.
		storedOrder(1);
		stock.incrementStockQuantity(ann, "shirt", -2, "two sold at the counter");
		StockItem shirt = stock.getStockItem(ann, "shirt");
		assertEquals(8, shirt.getQuantity());
		// The change leaves two notes: first the template's, from 10 to 8, then the reason passed
		// in.
		assertEquals("was 10, now 8", ((Note)shirt.getNotes().get(0)).getText());
		assertEquals("two sold at the counter", ((Note)shirt.getNotes().get(1)).getText());
		// Changing or noting an unknown stock item throws, and so does a note by bob, whose group
		// lacks stockUpdate.
		assertThrows(DataStoreException.class, () -> stock.incrementStockQuantity(ann, "hat", 1, null));
		assertThrows(DataStoreException.class, () -> stock.addStockNote(ann, "hat", "x"));
		assertThrows(DataStoreException.class, () -> stock.addStockNote(bob, "shirt", "x"));
		assertEquals(List.of("shirt"), stock.getStockItems(ann, "shirt").stream().map(s -> ((StockItem)s).getID()).toList());
		assertEquals(1, stock.getAllStockItems(ann).size());
	}
}
