/*
 * Application subclass that builds its UpdateCoordinator from TvUpdates.latest and, below API
 * level 33, gives Tls13 a Bouncy Castle provider.
 */
package com.evlebex.nativeandroid.tv;

import android.os.Build;

import com.evlebex.nativeandroid.GuardApplication;
import com.evlebex.nativeandroid.engine.Tls13;
import com.evlebex.nativeandroid.update.UpdateCoordinator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TvApplication extends GuardApplication {
	@Override
	protected UpdateCoordinator createUpdateCoordinator() {
		var updates = new TvUpdates(this);
		return new UpdateCoordinator(this, updates::latest);
	}

	@Override
	public void onCreate() {
		// This runs before super.onCreate, so the provider is already set when the base class
		// starts up.
		if (Build.VERSION.SDK_INT < 33) Tls13.setLegacyXdhProvider(new BouncyCastleProvider());
		super.onCreate();
	}
}
