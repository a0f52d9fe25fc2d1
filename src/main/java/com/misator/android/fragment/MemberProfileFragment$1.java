package com.misator.android.fragment;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.util.MyBroadcastManager;

/**
 * Handles the profile request result for its fragment.
 */
class MemberProfileFragment$1 extends HttpApiCallback
{

    @Override
	public void onCompleted(Exception e, Response<JsonObject> result)
	{
        // The cancel flag and activity are read fresh and passed in before the base class handles
        // the result.
        setUserCancel(profileFragment.userCancelled);
        setActivity(profileFragment.getActivity());
        super.onCompleted(e, result);
        // Any outcome other than RESULT_OK hides the fragment instead of showing a blank profile.
        if(getProcessResult() != com.valravio.core.networking.HttpApiCallback.RESULT_OK)
            MyBroadcastManager.sendBroadcast(profileFragment, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
	public void onResultOK(JsonObject jsonobject)
	{
        profileFragment.showProfile(jsonobject);
    }

    /**
     * Holds a strong reference to the fragment until the request completes.
     */
    final MemberProfileFragment profileFragment;

    MemberProfileFragment$1(MemberProfileFragment fragment)
	{
        super();
        profileFragment = fragment;
    }
}
