/*
 * Shows a member's profile fetched from the server and lets the user chat, dial or start a call
 * with that member. onCreateView inflates the layout, binds the views, and starts loadProfile,
 * which reads member_id and member_name from the arguments and requests the profile through Ion.
 * ProfileRequestCallback sends a successful result to showProfile, which fills the views and swaps
 * the progress bar for the content; any other result broadcasts wt.PAGE_HIDE_FRAGMENT. onClick
 * also broadcasts that intent after handling any click. onDetach sets userCancelled and cancels
 * the pending request.
 */
package com.misator.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.core.CoreApp;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.Me;
import com.misator.android.ServerApi;
import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.HistoryPage;
import com.misator.ict.android.R;

public class MemberProfileFragment extends Fragment implements View.OnClickListener,
        Utils.Caller {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(
                R.layout.fragment_member_profile, container, false);
        // Binding must come before the listener calls below, since the button fields stay null
        // until inject assigns them.
        ButterKnife.inject(this, rootView);

        rootView.setOnClickListener(this);
        freecallButton.setOnClickListener(this);
        telButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);

        loadProfile();

        return rootView;
    }

    @Override
    public void onDetach() {
        // The callback reads this flag when it completes and passes it to setUserCancel, so a
        // response that arrives after detaching is marked as cancelled.
        userCancelled = true;

        if (request != null) {
            request.cancel();
        }

        super.onDetach();
    }

    @Override
    public String getCallerName() {
        return "MemberProfileFragment";
    }

    @Override
    public void onClick(View v) {
        if (chatButton == v) {
            // The chat channel id is derived from the member id, and the channel row is inserted
            // or updated with the member's name before HistoryPage opens on it.
            String channelId = MemberItem.getChannelId(memberId);

            ChannelDbManager channelDb = new ChannelDbManager(getActivity());
            channelDb.insertOrUpdateMemberChannel(channelId, memberName);

            Intent intent = new Intent(getActivity(), HistoryPage.class);
            intent.putExtra("channel_id", channelId);
            getActivity().startActivity(intent);

        } else if (telButton == v) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in. If no app handles
                // it, the exception is logged and the hide broadcast below still runs.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                        + telNo));
                startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                activityException.printStackTrace();
            }

        } else if (freecallButton == v) {

            Intent intent = new Intent("wt.CALLING_NEW_CALL");
            intent.putExtra("member_id", memberId);
            intent.putExtra("member_name", memberName);
            // sendBroadcastSync runs the local receivers before returning, so they handle the call
            // request before the hide broadcast.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(
                    intent);
        } else {
            // Any other click, such as on the root background, counts as the user dismissing the
            // profile.
            userCancelled = true;

        }

        // Every click branch reaches this, so the fragment asks to be hidden after any action.
        MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    /*	===	===	===	===	===	===	===	===
     *	PRIVATE MEMBER
	 *	===	===	===	===	===	===	===	===*/

    private FrameLayout rootView;
    /**
     * Supplies the pass key sent with the profile request.
     */
    private CoreApp app = WttApp.getInstance();

    /**
     * Not private, because the view injector assigns and clears these fields directly.
     */
    protected ImageView thumbnailView;
    protected TextView nameView;
    protected TextView positionView;
    protected Button freecallButton;
    protected Button telButton;
    protected Button chatButton;

    private String memberId;
    private String memberName;
    private String telNo;

    /**
     * Package-visible so that the static ProfileRequestCallback can read it.
     */
    boolean userCancelled = false;
    private Future<Response<JsonObject>> request;


	/*	===	===	===	===	===	===	===	===
     *
	 *	UI Processing
	 *
	 *	===	===	===	===	===	===	===	===*/

    @SuppressWarnings("deprecation")
    protected void showProfile(JsonObject data) {
        // The response must contain thumbnail, name, position and tel_no; with Gson, a missing key
        // makes get return null and the call on it throws.
        String thumbnailUrl = data.get("thumbnail").getAsString();
        CacheUtils.clearImageCache(thumbnailUrl, true);
        DisplayImageOptions options = Utils
                .createRoundedImageOptionsFromDimen(R.dimen.profile_thumbnail);
        ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnailView, options);
        nameView.setText(data.get("name").getAsString());
        // The marquee scrolls only while the view is single-line and selected, and it repeats 5
        // times.
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setSingleLine(true);
        nameView.setMarqueeRepeatLimit(5);
        nameView.setSelected(true);

        positionView.setText(data.get("position").getAsString());
        telNo = data.get("tel_no").getAsString();
        // With an empty number the call button is hidden; otherwise its label shows the number
        // followed by the call_now text.
        if (telNo.isEmpty()) {
            telButton.setVisibility(View.GONE);
        } else {
            telButton.setText(telNo + "  "
                    + Utils.getString(R.string.call_now));
        }

        String myMemberId = Me.getCurrentUser();
        // getBoolean gives false when no_chat is absent, so chat is hidden only for the user's own
        // profile or when the caller sets no_chat.
        boolean noChat = getArguments().getBoolean("no_chat");
        if (memberId.equals(myMemberId)) {
            chatButton.setVisibility(View.GONE);
        } else if (noChat) {
            chatButton.setVisibility(View.GONE);
        }

        // Switches from the loading spinner to the profile content only after all fields are
        // filled.
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        rootView.findViewById(R.id.member_container).setVisibility(View.VISIBLE);
    }


    /*	===	===	===	===	===	===	===	===
	 *	NetWorking
	 *	===	===	===	===	===	===	===	===*/

    protected void loadProfile() {
        memberId = getArguments().getString("member_id");
        memberName = getArguments().getString("member_name");
        // Reset for each new load, so an earlier dismissal does not mark this request as
        // cancelled.
        userCancelled = false;
        // For member m7 this is getApiUrl() + "/v1/members/m7", with pass_key added as a query
        // parameter.
        String url = ServerApi.getApiUrl() + "/v1/members/" + memberId;

        // The future is kept so onDetach can reach the pending request. The result is handled by
        // ProfileRequestCallback.
        request = Ion.with(getActivity()).load(url)
                .addQuery("pass_key", app.getPassKey()).asJsonObject().withResponse()
                .setCallback(new ProfileRequestCallback(this));
    }

    /**
     * Holds the fragment through an explicit field instead of being an inner class, and handles
     * both the request outcome and the successful result.
     */
    static class ProfileRequestCallback extends HttpApiCallback
    {

        @Override
        public void onCompleted(Exception e, Response<JsonObject> result)
        {
            // The cancel flag and current activity are set before super.onCompleted so the base
            // class has them while it processes the response; getProcessResult is read only
            // afterwards.
            setUserCancel(profileFragment.userCancelled);
            setActivity(profileFragment.getActivity());
            super.onCompleted(e, result);
            if(getProcessResult() != RESULT_OK)
                MyBroadcastManager.sendBroadcast(profileFragment, new Intent("wt.PAGE_HIDE_FRAGMENT"));
        }

        @Override
        public void onResultOK(JsonObject jsonobject)
        {
            // Called with the parsed JSON object when the base class reports success; it then
            // fills the fragment's views.
            profileFragment.showProfile(jsonobject);
        }

        final MemberProfileFragment profileFragment;

        ProfileRequestCallback(MemberProfileFragment fragment)
        {
            super();
            profileFragment = fragment;
        }
    }
}
