// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served by any registry
// here): the token passed to GoogleApiClient.Builder.addApi (LocationServices.API).
package com.google.android.gms.common.api;

/**
 * Names a Play services API a client is built for.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
