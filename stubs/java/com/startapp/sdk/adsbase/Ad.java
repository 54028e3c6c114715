// Stand-in for the Start.io SDK's ad base class.
package com.startapp.sdk.adsbase;

public class Ad {}
