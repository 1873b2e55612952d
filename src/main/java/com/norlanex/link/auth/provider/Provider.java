package com.norlanex.link.auth.provider;

import android.content.Intent;

/**
 * A sign-in provider. Results of the activities it starts come back through onActivityResult.
 */
public interface Provider {
	void login(ProviderCallback listener);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
