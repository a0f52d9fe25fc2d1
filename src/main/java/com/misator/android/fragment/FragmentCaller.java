package com.misator.android.fragment;

import android.support.v4.app.Fragment;

/**
 * A host implements this to supply the padding (left, top, right, bottom) for the given fragment.
 */
public interface FragmentCaller {
    int[] getFragmentPadding(Fragment fragment);
}
