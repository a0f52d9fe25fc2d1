/*
 * Holds one member's data. It builds the shared channel id for a conversation between the current
 * user and another member. It also builds the member's avatar URL with an hourly cache parameter.
 */
package com.misator.android.item;

import com.misator.android.Me;
import com.misator.android.ServerApi;

import java.util.Locale;

public class MemberItem {

	protected static String memberChannelPattern = "#%s##%s#";
	public String id;
	public String name;
	public String mail;
	public int status;
	public long lastMessageTime;

	public static String getChannelId(String toMemberId) {
		String myId = Me.getCurrentUser();
		// Both ids must be numeric, or Integer.valueOf throws. Comparing them as numbers puts "9"
		// before "10"; for user "17" and member "3" the result is "#3##17#".
		int me = Integer.valueOf(myId);
		int member = Integer.valueOf(toMemberId);

        String one_id = ""; String another_id = "";

		// the smaller member id always comes first
		if(me > member) {
            one_id = toMemberId;
            another_id = myId;
		} else {
            one_id = myId;
            another_id = toMemberId;
		}
        return String.format(Locale.getDefault(), memberChannelPattern, one_id, another_id);
    }

    public static String getThumbnail(String member_id) {
        // The time value is the clock in hours, milliseconds divided by 3,600,000. The URL stays
        // the same within an hour, so cached avatars are reused, and changes in the next hour.
        return ServerApi.getNodeHost() + "/avatar/member/" + member_id + "?time=" + (System.currentTimeMillis() / (1000 * 3600));
    }

    public String getChannelId() {
		return getChannelId(id);
	}

    public String getThumbnail() {
        return getThumbnail(id);
    }

	@Override
	public String toString() {
		return name;
	}
}
