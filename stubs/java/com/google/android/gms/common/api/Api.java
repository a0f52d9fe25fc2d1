// Stand-in for Google Play Services, which cannot be had here.
package com.google.android.gms.common.api;

public final class Api {
}
