package com.misator.android.fragment;

import android.support.v4.app.Fragment;

/**
 * A host implements this to supply an int array of ids for the given fragment.
 */
public interface FragmentCaller {
    int[] getFragmentIds(Fragment c);
}
