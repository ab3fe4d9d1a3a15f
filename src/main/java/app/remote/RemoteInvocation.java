/*
 * Callback shape for a remote call, taking a client and a completion.
 */
package app.remote;

/** A remote call: runs against a service client and completes the given task result. */
public interface RemoteInvocation {
    void accept(Object client, Object completion);
}
