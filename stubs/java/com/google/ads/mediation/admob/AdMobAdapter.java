// Stand-in for the AdMob adapter class that keys the network extras of an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
