// Stand-in for the Play services base service client; only what this app calls.
package com.google.android.gms.common.internal;

/**
 * Play services' BaseGmsClient is generic and implements getService itself; here the method is
 * abstract and returns Object.
 */
public abstract class BaseGmsClient {
    /** The connected service's proxy (an IInterface). */
    public abstract Object getService();
}
