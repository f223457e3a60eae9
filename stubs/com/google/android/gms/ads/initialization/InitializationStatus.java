// Stand-in for the Google Mobile Ads initialization status: carries nothing, as there is no ad
// service here.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
