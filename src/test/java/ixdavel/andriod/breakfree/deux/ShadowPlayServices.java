package ixdavel.andriod.breakfree.deux;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host with Play services present (Robolectric's own host has none and answers SERVICE_INVALID). */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
