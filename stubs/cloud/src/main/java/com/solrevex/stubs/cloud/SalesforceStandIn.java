// Stand-in for the Salesforce Partner SOAP API 29.0 (not reachable from here): an HTTP server on 127.0.0.1
// with an in-memory store of objects. It answers login, describeGlobal, describeSObject, query, queryMore,
// create, update and delete as the force-wsc client reads them. Queries are read with the part's own SOQL
// grammar (004_com) and evaluated over the store: fields and relationship paths (Account.Name follows
// AccountId), subqueries of child relationships (Contacts: the Contact records whose AccountId is the
// parent's Id), WHERE with = != < <= > >= LIKE IN NOT IN AND OR NOT, ORDER BY, LIMIT, COUNT(). Paging
// follows the QueryOptions batch size; AllOrNoneHeader is honoured. Faults carry an exception code.
package com.solrevex.stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.antlr.v4.runtime.tree.ParseTree;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.solrevex.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.operator.salesforce.soql.SOQLQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SalesforceStandIn implements AutoCloseable {

	private static final String PARTNER = "urn:partner.soap.sforce.com";
	private static final String SOBJECT = "urn:sobject.partner.soap.sforce.com";

	/** A stored object type: its fields (name to soap type, e.g. xsd:string), the required ones and records. */
	private static class SObjectType {
		final Map<String, String> fields = new LinkedHashMap<>();
		final List<String> required = new ArrayList<>();
		final List<Map<String, String>> records = new ArrayList<>();
	}

	/** The fault a request ends in. */
	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final String username;
	private final String passwordAndToken;
	private final Map<String, SObjectType> store = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> cursors = new ConcurrentHashMap<>();
	private final String sessionId = UUID.randomUUID().toString();
	private int nextId = 1;
	private int requests;

	public SalesforceStandIn(String username, String passwordAndToken) throws IOException {
		this.username = username;
		this.passwordAndToken = passwordAndToken;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services/Soap/u/29.0", this::handle);
		server.start();
	}

	/** The login address for the connection's url parameter. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/u/29.0";
	}

	/** Defines an object type; fields as name:soapType, a trailing ! marks a required field. Id is added. */
	public synchronized void define(String object, String... fields) {
		SObjectType type = new SObjectType();
		type.fields.put("Id", "tns:ID");
		for (String field : fields) {
			String[] parts = field.split(":", 2);
			boolean required = parts[1].endsWith("!");
			type.fields.put(parts[0], required ? parts[1].substring(0, parts[1].length() - 1) : parts[1]);
			if (required) {
				type.required.add(parts[0]);
			}
		}
		store.put(object, type);
	}

	/** Stores a record and returns its new Id. */
	public synchronized String insert(String object, Map<String, String> values) {
		Map<String, String> record = new LinkedHashMap<>(values);
		// Ids are three upper-case letters of the type plus a 12-digit counter shared by all
		// types, e.g. ACC000000000001 for the first Account. Real Salesforce Ids begin with a key
		// prefix such as 001 for Account.
		String id = String.format("%s%012d", object.substring(0, 3).toUpperCase(), nextId++);
		record.put("Id", id);
		store.get(object).records.add(record);
		return id;
	}

	public synchronized List<Map<String, String>> records(String object) {
		return new ArrayList<>(store.get(object).records);
	}

	/** How many SOAP requests were answered, logins included. */
	public synchronized int getRequestCount() {
		return requests;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	// ------------------------------------------------------------------------------------- transport

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(in);
			Element header = first(request.getDocumentElement(), "Header");
			Element operation = firstChild(first(request.getDocumentElement(), "Body"));
			synchronized (this) {
				requests++;
				answer = envelope("<" + operation.getLocalName() + "Response>" + dispatch(operation, header) + "</"
						+ operation.getLocalName() + "Response>");
			}
		} catch (Fault fault) {
			status = 500;
			// Every fault is sent as an UnexpectedErrorFault carrying the code in exceptionCode;
			// envelope() moves it into the fault namespace. The real Partner API uses typed faults
			// for many codes, such as LoginFault for INVALID_LOGIN and MalformedQueryFault for
			// MALFORMED_QUERY.
			answer = envelope("<soapenv:Fault><faultcode>sf:" + fault.code + "</faultcode><faultstring>" + fault.code + ": "
					+ escape(fault.getMessage()) + "</faultstring><detail><sf:UnexpectedErrorFault xsi:type=\"sf:UnexpectedErrorFault\">"
					+ "<sf:exceptionCode>" + fault.code + "</sf:exceptionCode><sf:exceptionMessage>" + escape(fault.getMessage())
					+ "</sf:exceptionMessage></sf:UnexpectedErrorFault></detail></soapenv:Fault>");
		} catch (Exception e) {
			status = 500;
			answer = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault>");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns=\"" + PARTNER + "\" xmlns:sf=\"" + SOBJECT + "\" xmlns:fns=\"urn:fault.partner.soap.sforce.com\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + PARTNER + "\"><soapenv:Body>"
				+ body.replace("sf:UnexpectedErrorFault", "fns:UnexpectedErrorFault").replace("<sf:exception", "<fns:exception")
						.replace("</sf:exception", "</fns:exception")
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	private String dispatch(Element operation, Element header) throws Fault {
		String name = operation.getLocalName();
		if (name.equals("login")) {
			if (!username.equals(text(operation, "username")) || !passwordAndToken.equals(text(operation, "password"))) {
				throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
			}
			// The result has no userInfo and a fixed userId, and every login gets the single
			// sessionId made at construction, which never expires. A real login also returns
			// userInfo, and real sessions time out.
			return "<result><metadataServerUrl>" + url() + "</metadataServerUrl><passwordExpired>false</passwordExpired>"
					+ "<sandbox>true</sandbox><serverUrl>" + url() + "</serverUrl><sessionId>" + sessionId
					+ "</sessionId><userId>005000000000001</userId></result>";
		}
		Element session = header == null ? null : first(header, "SessionHeader");
		if (session == null || !sessionId.equals(text(session, "sessionId"))) {
			throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader.");
		}
		switch (name) {
			case "describeGlobal":
				return describeGlobal();
			case "describeSObject":
				return describeSObject(text(operation, "sObjectType"));
			case "query":
				return query(text(operation, "queryString"), header);
			case "queryMore":
				return page(text(operation, "queryLocator"), batchSize(header));
			case "create":
			case "update":
				return save(operation, name.equals("create"), allOrNone(header));
			case "delete":
				return delete(operation, allOrNone(header));
			default:
				throw new Fault("UNSUPPORTED_API_VERSION", "Operation " + name + " is not offered.");
		}
	}

	// ------------------------------------------------------------------------------------- describe

	private String describeGlobal() {
		StringBuilder b = new StringBuilder("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
		for (String object : store.keySet()) {
			// Every flag is false here, queryable and createable included, while the real
			// describeGlobal marks objects such as Account queryable and createable. The key
			// prefix is the same three letters that insert uses.
			b.append("<sobjects>").append(flags("activateable createable custom customSetting deletable deprecatedAndHidden feedEnabled"))
					.append("<keyPrefix>").append(object.substring(0, 3).toUpperCase()).append("</keyPrefix><label>")
					.append(object).append("</label><labelPlural>").append(object).append("s</labelPlural>")
					.append(flags("layoutable mergeable")).append("<name>").append(object).append("</name>")
					.append(flags("queryable replicateable retrieveable searchable triggerable undeletable updateable"))
					.append("</sobjects>");
		}
		return b.append("</result>").toString();
	}

	private String describeSObject(String object) throws Fault {
		SObjectType type = type(object);
		StringBuilder b = new StringBuilder("<result>").append(flags("activateable compactLayoutable createable custom"
				+ " customSetting deletable deprecatedAndHidden feedEnabled"));
		for (Map.Entry<String, String> field : type.fields.entrySet()) {
			String soapType = field.getValue();
			// Every field, Id included, is reported createable, updateable and filterable with
			// length 255, and Id is nillable. In the real describe, Id is none of createable,
			// updateable or nillable, and lengths come from the field.
			b.append("<fields>").append(flags("autoNumber")).append("<byteLength>0</byteLength>").append(flags("calculated caseSensitive"))
					.append(flag("createable", true)).append(flags("custom defaultedOnCreate deprecatedAndHidden"))
					.append("<digits>0</digits>").append(flag("filterable", true)).append(flags("groupable idLookup"))
					.append("<label>").append(field.getKey()).append("</label><length>255</length><name>").append(field.getKey())
					.append("</name>").append(flags("nameField")).append(flag("nillable", !type.required.contains(field.getKey())))
					.append(flags("permissionable")).append("<precision>0</precision>").append(flags("restrictedPicklist"))
					.append("<scale>0</scale><soapType>").append(soapType).append("</soapType><type>")
					.append(fieldType(soapType)).append("</type>").append(flags("unique")).append(flag("updateable", true))
					.append("</fields>");
		}
		return b.append("<keyPrefix>").append(object.substring(0, 3).toUpperCase()).append("</keyPrefix><label>").append(object)
				.append("</label><labelPlural>").append(object).append("s</labelPlural>").append(flags("layoutable mergeable"))
				.append("<name>").append(object).append("</name>")
				.append(flags("queryable replicateable retrieveable searchable undeletable updateable"))
				.append("<urlDetail>x</urlDetail><urlEdit>x</urlEdit><urlNew>x</urlNew></result>").toString();
	}

	private static String fieldType(String soapType) {
		switch (soapType) {
			case "tns:ID":
				return "id";
			case "xsd:double":
				return "double";
			case "xsd:int":
				return "int";
			case "xsd:boolean":
				return "boolean";
			case "xsd:date":
				return "date";
			case "xsd:dateTime":
				return "datetime";
			case "xsd:time":
				return "time";
			default:
				return "string";
		}
	}

	private static String flags(String names) {
		StringBuilder b = new StringBuilder();
		for (String name : names.split(" ")) {
			b.append(flag(name, false));
		}
		return b.toString();
	}

	private static String flag(String name, boolean value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	// ------------------------------------------------------------------------------------- query

	private String query(String soql, Element header) throws Fault {
		CustomErrorListener errors = new CustomErrorListener();
		SOQLParser.AdvancedQueryContext tree = SOQLQuery.createSOQLParser(soql, errors).advancedQuery();
		if (errors.containsError()) {
			throw new Fault("MALFORMED_QUERY", errors.getException().getMessage());
		}
		String object = tree.objectList().object(0).getChild(0).getText();
		List<Map<String, String>> rows = select(object, where(tree), tree.orderByExprs(), tree.limit());
		List<SOQLParser.FieldContext> fields = tree.fieldList().field();
		if (fields.size() == 1 && fields.get(0).aliasField() != null && fields.get(0).aliasField().aggregationFunction() != null
				&& fields.get(0).aliasField().aggregationFunction().simpleField() == null) {
			return "<result xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/><size>" + rows.size()
					+ "</size></result>";
		}
		List<Map<String, String>> rendered = new ArrayList<>();
		for (Map<String, String> row : rows) {
			rendered.add(Map.of("xml", record(object, row, tree.fieldList())));
		}
		String locator = UUID.randomUUID().toString();
		cursors.put(locator, rendered);
		return page(locator, batchSize(header));
	}

	/** The condition after WHERE (HAVING is not offered). */
	private static SOQLParser.ConditionExprsContext where(SOQLParser.AdvancedQueryContext tree) throws Fault {
		// HAVING ends in MALFORMED_QUERY here, though real SOQL accepts it.
		if (tree.HAVING() != null) {
			throw new Fault("MALFORMED_QUERY", "HAVING is not offered");
		}
		for (int i = 0; i + 1 < tree.getChildCount(); i++) {
			if (tree.getChild(i) == tree.WHERE()) {
				return (SOQLParser.ConditionExprsContext) tree.getChild(i + 1);
			}
		}
		return null;
	}

	private String page(String locator, int batchSize) throws Fault {
		List<Map<String, String>> rest = cursors.remove(locator);
		if (rest == null) {
			throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
		}
		List<Map<String, String>> now = rest.subList(0, Math.min(batchSize, rest.size()));
		List<Map<String, String>> later = new ArrayList<>(rest.subList(now.size(), rest.size()));
		StringBuilder b = new StringBuilder("<result xsi:type=\"QueryResult\"><done>").append(later.isEmpty()).append("</done>");
		if (later.isEmpty()) {
			b.append("<queryLocator xsi:nil=\"true\"/>");
		} else {
			String next = UUID.randomUUID().toString();
			cursors.put(next, later);
			b.append("<queryLocator>").append(next).append("</queryLocator>");
		}
		for (Map<String, String> row : now) {
			b.append(row.get("xml"));
		}
		// size counts only this batch and the rows still to come. For example, 700 rows with batch
		// size 500 report 700 first, then 200 on queryMore. In the real API, size is the query's
		// total in every batch.
		return b.append("<size>").append(now.size() + later.size()).append("</size></result>").toString();
	}

	private List<Map<String, String>> select(String object, SOQLParser.ConditionExprsContext where,
			SOQLParser.OrderByExprsContext orderBy, SOQLParser.LimitContext limit) throws Fault {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : type(object).records) {
			if (where == null || matches(object, row, where)) {
				rows.add(row);
			}
		}
		if (orderBy != null) {
			Comparator<Map<String, String>> order = null;
			for (SOQLParser.OrderByExprContext key : orderBy.orderByExpr()) {
				String path = key.simpleField().getText();
				Map<Map<String, String>, String> sortKeys = new java.util.IdentityHashMap<>();
				for (Map<String, String> row : rows) {
					sortKeys.put(row, valueOf(object, row, path));
				}
				Comparator<Map<String, String>> one = (a, b) -> compare(sortKeys.get(a), sortKeys.get(b));
				if (key.sortorder() != null && key.sortorder().DESC() != null) {
					one = one.reversed();
				}
				order = order == null ? one : order.thenComparing(one);
			}
			rows.sort(order);
		}
		if (limit != null) {
			rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(limit.getText())));
		}
		return rows;
	}

	private String record(String object, Map<String, String> row, SOQLParser.FieldListContext fieldList) throws Fault {
		StringBuilder b = new StringBuilder("<records xsi:type=\"sf:sObject\"><sf:type>").append(object).append("</sf:type>");
		Map<String, Object> tree = new LinkedHashMap<>();
		for (SOQLParser.FieldContext field : fieldList.field()) {
			if (field.subquery() != null) {
				SOQLParser.SubqueryContext sub = field.subquery();
				String relationship = sub.objectList().object(0).getChild(0).getText();
				// The child type is the relationship name without a trailing s, joined on the
				// parent type's name plus Id. The real API takes child relationships from
				// describe, for example ChildAccounts on Account over ParentId.
				String child = relationship.endsWith("s") ? relationship.substring(0, relationship.length() - 1) : relationship;
				StringBuilder nested = new StringBuilder();
				int size = 0;
				for (Map<String, String> childRow : select(child, sub.conditionExprs(), sub.orderByExprs(), sub.limit())) {
					if (row.get("Id").equals(childRow.get(object + "Id"))) {
						nested.append(record(child, childRow, sub.fieldList()));
						size++;
					}
				}
				tree.put(relationship, size == 0 ? null
						: "<sf:" + relationship + " xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
								+ nested + "<size>" + size + "</size></sf:" + relationship + ">");
			} else if (field.aliasField() != null && field.aliasField().simpleField() != null) {
				String[] path = field.aliasField().simpleField().getText().split("\\.");
				Map<String, Object> level = tree;
				for (int i = 0; i < path.length - 1; i++) {
					@SuppressWarnings("unchecked")
					Map<String, Object> next = (Map<String, Object>) level.computeIfAbsent(path[i], k -> new LinkedHashMap<>());
					level = next;
				}
				level.put(path[path.length - 1], "");
			} else {
				throw new Fault("MALFORMED_QUERY", "only fields, relationship fields and subqueries are offered");
			}
		}
		// the record's Id comes first (empty unless selected), then the selected fields, Id again among them
		b.append(tree.containsKey("Id") ? "<sf:Id>" + row.get("Id") + "</sf:Id>" : "<sf:Id xsi:nil=\"true\"/>");
		appendFields(b, object, row, tree);
		return b.append("</records>").toString();
	}

	private void appendFields(StringBuilder b, String object, Map<String, String> row, Map<String, Object> tree) throws Fault {
		for (Map.Entry<String, Object> entry : tree.entrySet()) {
			String name = entry.getKey();
			if (entry.getValue() instanceof Map) {
				Map<String, String> parent = parent(row, name);
				if (parent == null) {
					b.append("<sf:").append(name).append(" xsi:nil=\"true\"/>");
				} else {
					b.append("<sf:").append(name).append(" xsi:type=\"sf:sObject\"><sf:type>").append(name)
							.append("</sf:type><sf:Id xsi:nil=\"true\"/>");
					@SuppressWarnings("unchecked")
					Map<String, Object> sub = (Map<String, Object>) entry.getValue();
					appendFields(b, name, parent, sub);
					b.append("</sf:").append(name).append(">");
				}
			} else if (entry.getValue() instanceof String && ((String) entry.getValue()).startsWith("<")) {
				b.append(entry.getValue());
			} else if (entry.getValue() == null) {
				b.append("<sf:").append(name).append(" xsi:nil=\"true\"/>");
			} else {
				if (!type(object).fields.containsKey(name)) {
					throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + object + "'.");
				}
				String value = row.get(name);
				b.append(value == null ? "<sf:" + name + " xsi:nil=\"true\"/>"
						: "<sf:" + name + ">" + escape(value) + "</sf:" + name + ">");
			}
		}
	}

	/** The record a relationship name leads to: the record of that object whose Id is in the field NAMEId. */
	private Map<String, String> parent(Map<String, String> row, String relationship) throws Fault {
		// The relationship name must equal a stored type name, as Account over AccountId. Real
		// lookups such as Owner over OwnerId, which leads to User, cannot be followed here.
		String id = row.get(relationship + "Id");
		if (id == null) {
			return null;
		}
		for (Map<String, String> candidate : type(relationship).records) {
			if (id.equals(candidate.get("Id"))) {
				return candidate;
			}
		}
		return null;
	}

	private String valueOf(String object, Map<String, String> row, String path) throws Fault {
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length - 1 && row != null; i++) {
			row = parent(row, parts[i]);
		}
		if (parts.length == 1 && !type(object).fields.containsKey(path)) {
			throw new Fault("INVALID_FIELD", "No such column '" + path + "' on entity '" + object + "'.");
		}
		return row == null ? null : row.get(parts[parts.length - 1]);
	}

	private boolean matches(String object, Map<String, String> row, ParseTree condition) throws Fault {
		if (condition instanceof SOQLParser.ConditionExprsContext) {
			return matches(object, row, ((SOQLParser.ConditionExprsContext) condition).disjunctionExpr());
		}
		if (condition instanceof SOQLParser.DisjunctionExprContext) {
			for (SOQLParser.ConjunctionExprContext part : ((SOQLParser.DisjunctionExprContext) condition).conjunctionExpr()) {
				if (matches(object, row, part)) {
					return true;
				}
			}
			return false;
		}
		if (condition instanceof SOQLParser.ConjunctionExprContext) {
			for (SOQLParser.NotExprContext part : ((SOQLParser.ConjunctionExprContext) condition).notExpr()) {
				if (!matches(object, row, part)) {
					return false;
				}
			}
			return true;
		}
		if (condition instanceof SOQLParser.NotExprContext) {
			SOQLParser.NotExprContext not = (SOQLParser.NotExprContext) condition;
			return matches(object, row, not.atomicConditionExpr()) != (not.NOT() != null);
		}
		SOQLParser.AtomicConditionExprContext atomic = (SOQLParser.AtomicConditionExprContext) condition;
		if (atomic.conditionExprs() != null) {
			return matches(object, row, atomic.conditionExprs());
		}
		if (atomic.fieldexpr() != null) {
			SOQLParser.FieldexprContext expr = atomic.fieldexpr();
			if (expr.simpleField() == null) {
				throw new Fault("MALFORMED_QUERY", "only fields can be compared");
			}
			String actual = valueOf(object, row, expr.simpleField().getText());
			String wanted = literal(expr.value());
			String operator = expr.operator().getText().toLowerCase();
			if (actual == null || wanted == null) {
				return operator.equals("=") ? actual == wanted : operator.equals("!=") && actual != wanted;
			}
			int order = compare(actual, wanted);
			switch (operator) {
				case "=":
					return order == 0;
				case "!=":
					return order != 0;
				case "<":
					return order < 0;
				case "<=":
					return order <= 0;
				case ">":
					return order > 0;
				case ">=":
					return order >= 0;
				default:
					return actual.toLowerCase().matches(wanted.toLowerCase().replace("%", ".*").replace("_", "."));
			}
		}
		SOQLParser.SetexprContext set = atomic.setexpr();
		if (set.simpleField() == null || set.setvaluelist() == null) {
			throw new Fault("MALFORMED_QUERY", "only value lists are offered in sets");
		}
		String actual = valueOf(object, row, set.simpleField().getText());
		boolean found = false;
		for (SOQLParser.ValueContext value : set.setvaluelist().value()) {
			found |= actual != null && compare(actual, literal(value)) == 0;
		}
		return set.setoperator().NOT() != null ? !found : found;
	}

	private static String literal(SOQLParser.ValueContext value) {
		if (value.NULL() != null) {
			return null;
		}
		String text = value.getText();
		return value.STRING() != null ? text.substring(1, text.length() - 1).replace("\\'", "'") : text;
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			// Two values that both parse as numbers compare numerically, and all others compare as
			// text without regard to case, whatever the field's soap type. Real SOQL compares by
			// the field's declared type.
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	// ------------------------------------------------------------------------------------- create, update, delete

	private String save(Element operation, boolean create, boolean allOrNone) throws Fault {
		List<Map<String, String>> values = new ArrayList<>();
		List<String> objects = new ArrayList<>();
		List<String> nulls = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Map<String, String> record = new LinkedHashMap<>();
			String object = null;
			StringBuilder toNull = new StringBuilder();
			for (Node field = node.getFirstChild(); field != null; field = field.getNextSibling()) {
				if (field instanceof Element) {
					String name = field.getLocalName();
					if (name.equals("type")) {
						object = field.getTextContent();
					} else if (name.equals("fieldsToNull")) {
						toNull.append(field.getTextContent()).append(',');
					} else {
						record.put(name, field.getTextContent());
					}
				}
			}
			SObjectType type = type(object);
			String error = null;
			for (String name : record.keySet()) {
				if (!type.fields.containsKey(name) || (create && name.equals("Id"))) {
					error = "<statusCode>INVALID_FIELD</statusCode><message>No such column '" + name + "' on sobject of type "
							+ object + "</message>";
				}
			}
			if (create) {
				for (String name : type.required) {
					if (record.get(name) == null || record.get(name).isEmpty()) {
						error = "<statusCode>REQUIRED_FIELD_MISSING</statusCode><message>Required fields are missing: [" + name
								+ "]</message>";
					}
				}
			} else if (find(type, record.get("Id")) == null) {
				error = "<statusCode>INVALID_CROSS_REFERENCE_KEY</statusCode><message>invalid cross reference id</message>";
			}
			values.add(record);
			objects.add(object);
			nulls.add(toNull.toString());
			errors.add(error);
		}
		boolean failed = errors.stream().anyMatch(e -> e != null);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			String error = errors.get(i);
			if (error == null && failed && allOrNone) {
				error = "<statusCode>ALL_OR_NONE_OPERATION_ROLLED_BACK</statusCode><message>Record rolled back because not all"
						+ " records were valid and the request was using AllOrNone header</message>";
			}
			if (error != null) {
				b.append("<result><errors>").append(error.replaceAll("<statusCode>(.*)</statusCode><message>(.*)</message>",
						"<message>$2</message><statusCode>$1</statusCode>")).append("</errors><id xsi:nil=\"true\"/><success>false</success></result>");
				continue;
			}
			String id;
			if (create) {
				id = insert(objects.get(i), values.get(i));
			} else {
				Map<String, String> stored = find(type(objects.get(i)), values.get(i).get("Id"));
				stored.putAll(values.get(i));
				for (String name : nulls.get(i).split(",")) {
					stored.remove(name);
				}
				id = stored.get("Id");
			}
			b.append("<result><id>").append(id).append("</id><success>true</success></result>");
		}
		return b.toString();
	}

	private String delete(Element operation, boolean allOrNone) {
		List<String> ids = new ArrayList<>();
		for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				ids.add(node.getTextContent());
			}
		}
		List<Map<String, String>> found = new ArrayList<>();
		for (String id : ids) {
			Map<String, String> record = null;
			for (SObjectType type : store.values()) {
				record = record != null ? record : find(type, id);
			}
			found.add(record);
		}
		boolean failed = found.contains(null);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (found.get(i) == null || (failed && allOrNone)) {
				String code = found.get(i) == null ? "ENTITY_IS_DELETED" : "ALL_OR_NONE_OPERATION_ROLLED_BACK";
				b.append("<result><errors><message>").append(code.equals("ENTITY_IS_DELETED") ? "entity is deleted"
						: "Record rolled back").append("</message><statusCode>").append(code)
						.append("</statusCode></errors><id xsi:nil=\"true\"/><success>false</success></result>");
				continue;
			}
			for (SObjectType type : store.values()) {
				type.records.remove(found.get(i));
			}
			b.append("<result><id>").append(ids.get(i)).append("</id><success>true</success></result>");
		}
		return b.toString();
	}

	private static Map<String, String> find(SObjectType type, String id) {
		for (Map<String, String> record : type.records) {
			if (record.get("Id").equals(id)) {
				return record;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------- helpers

	private SObjectType type(String object) throws Fault {
		SObjectType type = object == null ? null : store.get(object);
		if (type == null) {
			throw new Fault("INVALID_TYPE", "sObject type '" + object + "' is not supported.");
		}
		return type;
	}

	private static int batchSize(Element header) {
		Element options = header == null ? null : first(header, "QueryOptions");
		String size = options == null ? null : text(options, "batchSize");
		// Any batchSize is used as given, while the real API keeps query batches between 200 and
		// 2000 rows.
		return size == null ? 500 : Integer.parseInt(size);
	}

	private static boolean allOrNone(Element header) {
		Element option = header == null ? null : first(header, "AllOrNoneHeader");
		return option != null && "true".equals(text(option, "allOrNone"));
	}

	private static Element first(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element firstChild(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		Element element = first(parent, localName);
		return element == null ? null : element.getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
