// Stand-in for the AdMob SDK's load error.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public static final int NO_FILL = 3;

    public LoadAdError(int code) { super(code); }
}
