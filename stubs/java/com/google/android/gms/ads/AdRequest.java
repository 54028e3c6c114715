// Stand-in for the AdMob SDK's ad request: it keeps the network extras it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private final Bundle extras;

    private AdRequest(Bundle extras) { this.extras = extras; }

    @Override public String toString() { return "AdRequest " + extras; }

    public static final class Builder {
        private final Bundle extras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            extras.putBundle(adapter.getSimpleName(), networkExtras);
            return this;
        }

        public AdRequest build() { return new AdRequest(extras); }
    }
}
