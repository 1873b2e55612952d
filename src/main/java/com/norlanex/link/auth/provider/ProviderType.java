package com.norlanex.link.auth.provider;

public enum ProviderType {
	FACEBOOK("facebook", "Facebook"),
	TWITTER("twitter", "Twitter"),
	GOOGLE("google", "Google"),
	;

	private final String key;
	private final String name;

	ProviderType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	/**
	 * @return the provider's key on the link server
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the provider's display name
	 */
	public String getName() {
		return name;
	}
}
