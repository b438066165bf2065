// Stand-in for Google Play services (not served by the registries here): an API a client can add.
package com.google.android.gms.common.api;

/**
 * Here Api is not generic and holds only a name, unlike Play services' Api<O>.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
