/*
 * Handles a dialog button press by type. Type 0 records consent to application encryption and
 * delivers "application"; type 1 records a session-only choice and delivers "session". Any other
 * type finishes the activity of an ActivityHolder target. The target is cast according to type, so
 * a mismatched target throws ClassCastException only when the button is clicked.
 */
package app.account;

import android.content.DialogInterface;

import app.ui.ActivityHolder;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    public DialogClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                NativeAccountBridge account = (NativeAccountBridge) this.target;
                account.sessionOnlyChosen = false;
                account.applicationConsent = true;
                account.deliverStorageChoice("application");
                return;
            }
            case 1: {
                NativeAccountBridge account = (NativeAccountBridge) this.target;
                account.sessionOnlyChosen = true;
                account.deliverStorageChoice("session");
                return;
            }
            default:
                ((ActivityHolder) this.target).activity.finish();
                return;
        }
    }
}
