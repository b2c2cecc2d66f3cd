package com.tornelia.icedroidplus.core.global.utility;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.tornelia.icedroidplus.core.R;

/**
 * Holds static helpers around FragmentManager. Commits are asynchronous, so the fragment change is
 * applied later on the main thread and not before commit() returns.
 */
public class TransitionUtils {

    public static final String TAG = "TransitionUtils";

    /**
     * A convenience function, which basically just calls the show() method of the dialogFragment supplied.
     *
     * @param fragmentManager The FragmentManager to use when displaying the DialogFragment.
     * @param dialogFragment  The DialogFragment to display.
     * @param tag             The tag of the DialogFragment.
     */
    public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        dialogFragment.show(fragmentManager, tag);
    }

    /**
     * A helper function to abstract async transactions.
     *
     * @param fragmentManager The FragmentManager to use to perform the replace.
     * @param fragment        The Fragment to show in place of the current one.
     * @param targetLayoutId  The targeted resource ID of the view holding the Fragment to be replaced.
     * @param tag             The tag used for the transaction.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int targetLayoutId, String tag) {
        // Defaults to adding the transaction to the back stack, with animation.
        replaceFragment(fragmentManager, fragment, targetLayoutId, tag, true);
    }

    /**
     * A helper function to abstract async transactions.
     *
     * @param fragmentManager The FragmentManager to use to perform the replace.
     * @param fragment        The Fragment to show in place of the current one.
     * @param targetLayoutId  The targeted resource ID of the view holding the Fragment to be replaced.
     * @param tag             The tag used for the transaction.
     * @param addToBackStack  Whether or not to add the transaction to the back stack.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int targetLayoutId,
                                       String tag, boolean addToBackStack) {
        // Defaults to animated. Four fade animators cover enter, exit, pop-enter and pop-exit, so
        // BACK fades too. With the back stack, the tag names the back-stack entry and the fragment
        // gets no tag. Without it, the tag is given to the fragment. Committing after the activity
        // has saved its state throws IllegalStateException.
        replaceFragment(fragmentManager, fragment, targetLayoutId, tag, addToBackStack, true);
    }

    /**
     * A helper function to abstract async replaceFragment transactions.
     *
     * @param fragmentManager The FragmentManager to use to perform the replace.
     * @param fragment        The Fragment to show in place of the current one.
     * @param targetLayoutId  The targeted resource ID of the view holding the Fragment to be replaced.
     * @param tag             The tag used for the transaction.
     * @param addToBackStack  Whether or not to add the transaction to the back stack.
     * @param animate         Whether or not to animate the transactions.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int targetLayoutId,
                                       String tag, boolean addToBackStack, boolean animate) {

        // We start a fragment transaction.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // If animated...
        if (animate) {
            // Then we animate the transition.
            transaction.setCustomAnimations(R.animator.fragment_fade_in, R.animator.fragment_fade_out,
                    R.animator.fragment_fade_in, R.animator.fragment_fade_out);
        }

        // If the back stack is adjusted by this transition...
        if (addToBackStack) {
            // Then we allow users to go back.
            transaction.replace(targetLayoutId, fragment).addToBackStack(tag);
        } else {
            // Otherwise, we do not allow users to go back by hitting the BACK key.
            transaction.replace(targetLayoutId, fragment, tag);
        }

        // We commit changes.
        transaction.commit();
    }
}
