package com.solrevex.operator.bigdata.runner.helpers;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.IOException;

/**
 * This is a helper class to execute SSH commands.
 *
 *
 */
public class SSHHelper {
	private String host;
	private String username;
	private String password;
	private int port = 22;
	private Connection conn;
	private boolean authenticated;
	private Session sess;

    public SSHHelper(String host, String username, String password, int port) {
        this.host = host;
        this.password = password;
        this.port = port;
        this.username = username;
    }
    
    public void closeSession() {
    	if (sess!=null) sess.close();
    	sess=null;
    }

    // Opens and authenticates the connection once; later calls reuse it,
    // so sessions can be created from it as often as needed.
    public Connection GetConnection() throws IOException {
		if (conn == null) {
			Connection c = new Connection(this.host, this.port);
			try {
				c.connect(); // make this connection
				this.authenticated = c.authenticateWithPassword(this.username, this.password);
			} catch (IOException e) {
				c.close();
				throw e;
			}
			if (!authenticated) { c.close(); throw new IOException("Authentication failed."); }
			conn = c;
		}
		return conn;
    }

    public SSHResult exec(String command) throws IOException {
        StringBuilder sb = null;
        Session sess = null;
		SSHResult sessResult = null;
		sb = new StringBuilder();
        if (sess==null) sess = GetConnection().openSession();

        // short pause before executing the command
		try { 
			Thread.currentThread().join(1000L); 
		} catch (InterruptedException e) { 
			e.printStackTrace(); 
		}
        sess.execCommand(command);
        sessResult = new SSHResult(sess);
		return sessResult;
	}

}
