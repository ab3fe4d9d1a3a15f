// Stand-in for the AndroidX DialogFragment; only what this app reads.
package androidx.fragment.app;

/**
 * Not a Fragment, unlike AndroidX's DialogFragment, and showsDialog is a public field rather than
 * a getter and setter.
 */
public class DialogFragment {
    /** Whether the fragment shows as a dialog (DialogFragment's showsDialog, true by default). */
    public boolean showsDialog = true;
}
