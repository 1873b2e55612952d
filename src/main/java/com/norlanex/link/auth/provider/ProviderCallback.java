package com.norlanex.link.auth.provider;

public interface ProviderCallback {
	enum ProviderError {
		SUCCESS,
		CANCELED,
		CAN_NOT_GET_ACCESS_TOKEN,
		NETWORK_ERROR,
		NO_GET_ACCOUNTS_PERMISSION_1,
		NO_GET_ACCOUNTS_PERMISSION_2,
	}

	void onSuccess(ProviderCredential credential);

	/**
	 * @param provider  key of the provider that failed
	 * @param error     the reason
	 * @param errorDesc description of the failure
	 */
	void onError(String provider, ProviderError error, String errorDesc);
}
