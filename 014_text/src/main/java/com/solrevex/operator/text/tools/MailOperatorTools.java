package com.solrevex.operator.text.tools;

import com.solrevex.operator.UserError;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * Opens mail stores (IMAP or POP3) from the values of a mail connection, keyed "mail.method",
 * "mail.host", "mail.port", "mail.user", "mail.passwd", "mail.security" and "mail.authentication".
 */
public final class MailOperatorTools {

	public static final String SECURITY_NONE = "None";
	public static final String SECURITY_SSL = "SSL/TLS";
	public static final String SECURITY_STARTTLS = "STARTTLS";
	/** The values of "mail.security". */
	public static final String[] SECURITY_VALUES = { SECURITY_NONE, SECURITY_SSL, SECURITY_STARTTLS };

	public static final String AUTHENTICATION_AUTO = "Auto";
	/** The values of "mail.authentication": Auto lets server and client agree, the others fix the mechanism. */
	public static final String[] AUTHENTICATION_VALUES = { AUTHENTICATION_AUTO, "Plain", "Login" };

	/** Connect and read timeout in milliseconds. */
	private static final String TIMEOUT = "30000";

	private MailOperatorTools() {
	}

	/**
	 * Connects to the mail server and returns the open store, which the caller closes. A value that
	 * makes no connection (unknown method, security or authentication, a port that is no number)
	 * raises a UserError; the server's refusal a MessagingException.
	 */
	public static Store getStore(Map<String, String> properties) throws UserError, MessagingException {
		String method = properties.get("mail.method");
		if (!"imap".equals(method) && !"pop3".equals(method)) {
			throw new UserError(null, "mail.unknown_value", "method", method);
		}
		String security = properties.getOrDefault("mail.security", SECURITY_NONE);
		if (!Arrays.asList(SECURITY_VALUES).contains(security)) {
			throw new UserError(null, "mail.unknown_value", "security", security);
		}
		String authentication = properties.getOrDefault("mail.authentication", AUTHENTICATION_AUTO);
		if (!Arrays.asList(AUTHENTICATION_VALUES).contains(authentication)) {
			throw new UserError(null, "mail.unknown_value", "authentication", authentication);
		}
		int port;
		try {
			port = Integer.parseInt(properties.get("mail.port").trim());
		} catch (NumberFormatException | NullPointerException e) {
			throw new UserError(null, e, "mail.unknown_value", "port", properties.get("mail.port"));
		}

		String protocol = SECURITY_SSL.equals(security) ? method + "s" : method;
		Properties sessionProperties = new Properties();
		sessionProperties.setProperty("mail.store.protocol", protocol);
		sessionProperties.setProperty("mail." + protocol + ".connectiontimeout", TIMEOUT);
		sessionProperties.setProperty("mail." + protocol + ".timeout", TIMEOUT);
		if (SECURITY_STARTTLS.equals(security)) {
			sessionProperties.setProperty("mail." + protocol + ".starttls.enable", "true");
			sessionProperties.setProperty("mail." + protocol + ".starttls.required", "true");
		}
		if (!AUTHENTICATION_AUTO.equals(authentication)) {
			sessionProperties.setProperty("mail." + protocol + ".auth.mechanisms", authentication.toUpperCase());
		}
		Session session = Session.getInstance(sessionProperties);
		Store store = session.getStore(protocol);
		store.connect(properties.get("mail.host"), port, properties.get("mail.user"), properties.get("mail.passwd"));
		return store;
	}
}
