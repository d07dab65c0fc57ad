package com.vellanix.fo.client;

/**
 * The parameters a client connects with: the credentials and the broker URL.
 */
public class ClientParameters {

	private final String mUsername;
	private final char[] mPassword;
	private final String mURL;

	/**
	 * @param inUsername the user name
	 * @param inPassword the password
	 * @param inURL the broker URL
	 * @param inHost the server host; the broker URL carries the address the client connects to
	 * @param inPort the server port; the broker URL carries the address the client connects to
	 */
	public ClientParameters(String inUsername, char[] inPassword, String inURL, String inHost, int inPort) {
		mUsername = inUsername;
		mPassword = inPassword;
		mURL = inURL;
	}

	public String getUsername() {
		return mUsername;
	}

	public char[] getPassword() {
		return mPassword;
	}

	public String getURL() {
		return mURL;
	}
}
