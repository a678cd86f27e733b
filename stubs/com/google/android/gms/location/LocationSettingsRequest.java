// Stand-in for Google Play services' LocationSettingsRequest (Play services can't be had here). The
// stand-in's settings check answers from the device's providers, so the request keeps no values.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
