package com.bmc.arsys.pluginsvr.plugins;

/**
 * Stand-in for the plug-in server's context of a call: the user the plug-in works as, and the
 * plug-in server's log, here standard output.
 */
public class ARPluginContext {
	private final String user;
	private final String password;
	private final String server;

	public ARPluginContext(String user, String password, String server) {
		this.user = user;
		this.password = password;
		this.server = server;
	}
	public String getUser() {
		return user;
	}
	public String getPassword() {
		return password;
	}
	// The AR server the plug-in connects to
	public String getServer() {
		return server;
	}
	public Object getPluginInfo() {
		return user;
	}
	public void logMessage(Object pluginInfo, int logLevel, String message) {
		System.out.println(logLevel + ": " + message);
	}
}
