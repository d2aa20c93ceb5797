package au.gov.priravex.tmr.traffic.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Passes a dialog's outcome on to whoever handles it.
 */
public final class DialogHelper {

    public interface DialogFragmentCallbacks {
        void onCancel(DialogFragment dialogFragment);

        void onDismiss(DialogFragment dialogFragment, Object result);
    }

    private static final DialogFragmentCallbacks NO_CALLBACKS = new DialogFragmentCallbacks() {
        @Override
        public void onCancel(DialogFragment dialogFragment) {
        }

        @Override
        public void onDismiss(DialogFragment dialogFragment, Object result) {
        }
    };

    private DialogHelper() {
        // Disable construction.
    }

    /**
     * Never null. A fragment that implements the callbacks gets them itself; a dialog that doesn't
     * hands them to its activity. Any other fragment, or null, gets callbacks that do nothing, so
     * an activity passing on to its own fragment can't come back to itself.
     */
    public static DialogFragmentCallbacks callbacks(Fragment fragment) {
        if (fragment instanceof DialogFragmentCallbacks) {
            return (DialogFragmentCallbacks) fragment;
        }
        if (fragment instanceof DialogFragment && fragment.getActivity() instanceof DialogFragmentCallbacks) {
            return (DialogFragmentCallbacks) fragment.getActivity();
        }
        return NO_CALLBACKS;
    }
}
