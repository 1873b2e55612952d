package com.norlanex.link.auth.provider;

/**
 * Holds what a provider's sign-in returns. Only the type is fixed; the other fields are public and
 * can change. setAccessTokenSecret returns this, so it can be chained onto the constructor.
 */
public class ProviderCredential {
	public final ProviderType providerType;
	public String accessToken;
	public String accessTokenSecret;
	public String userId;
	public String displayName;

	public ProviderCredential(ProviderType providerType, String accessToken) {
		this.providerType = providerType;
		this.accessToken = accessToken;
	}

	public ProviderCredential setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
		return this;
	}
}
