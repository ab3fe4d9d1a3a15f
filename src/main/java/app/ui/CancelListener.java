/*
 * Dialog cancel listener that dispatches on type. Only type 1 acts, casting target to
 * NativeAccountBridge; any other type does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import app.account.NativeAccountBridge;

/**
 * Type 1: the storage dialog was cancelled, so the page is told "cancel".
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int type;
    public final Object target;

    public CancelListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (type == 1) {
            ((NativeAccountBridge) target).deliverStorageChoice("cancel");
        }
    }
}
