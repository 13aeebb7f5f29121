/*
 * Immutable holder of an authentication scheme plus the username and password a client sends.
 * Nothing here checks the values, so null fields pass through unchanged.
 */
package com.mirafen.network.http;

/**
 * Credentials sent with each request of a client.
 */
public class HttpAuthenticator {

	public enum AuthenType {
		BASIC, DIGEST
	}

	private final AuthenType authType;
	private final String username;
	private final String password;

	public HttpAuthenticator(AuthenType authType, String username, String password) {
		this.authType = authType;
		this.username = username;
		this.password = password;
	}

	public AuthenType authType() {
		return authType;
	}

	public String authUsername() {
		return username;
	}

	public String authPassword() {
		return password;
	}
}
