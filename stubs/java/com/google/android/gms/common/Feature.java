/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a named API feature and its version. */
package com.google.android.gms.common;

/**
 * Public fields and no parcel code, unlike Play services' parcelable Feature, which is read
 * through getName and getVersion.
 */
public final class Feature {
    public final String name;
    public final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
