/*
 * Shows a shared location as a clickable title. Clicking it opens the point in a map app through a
 * geo URI. parseData fills the title and coordinates from the message content, and the layout and
 * the preview text are built from these fields.
 */
package com.misator.android.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.misator.ict.android.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMessage extends BaseMessage {

    String title = null;
    double latitude = 0.0D;
    double longitude = 0.0D;

    public LocationMessage(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected String getPreviewText() {
        // Uses the default locale, so the decimal separator may differ from the geo URI's.
        return String.format(Locale.getDefault(), "%f,%f (%s)", latitude, longitude, title);
    }

    @Override
    protected View inflateLeftLayout() {
        View view = super.inflateLeftLayout();
        inflateLayout(R.layout.inc_message_location_left);
        return view;
    }

    @Override
    protected View inflateRightLayout() {
        View view = super.inflateRightLayout();
        inflateLayout(R.layout.inc_message_location_right);
        return view;
    }

    @Override
    protected boolean isCopyable() {
        return true;
    }

    @Override
    protected void parseData() {
        super.parseData();

        try {
            JSONObject jsonObj = new JSONObject(content);
            // Coordinates are read as [longitude, latitude], so index 0 is longitude. A parse
            // error leaves the fields at their earlier values, which start at 0.0.
            title = jsonObj.getString("title");
            JSONArray coordinates = jsonObj.getJSONObject("loc").getJSONArray("coordinates");
            longitude = coordinates.getDouble(0);
            latitude = coordinates.getDouble(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void inflateLayout(int layoutId) {
        dataStub.setLayoutResource(layoutId);
        TextView titleView = (TextView) dataStub.inflate();
        titleView.setText(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String namedLL = title;
                // Titles starting with "lat/lng:" are replaced by the coordinates at 4 decimals,
                // e.g. 25.033964 gives "25.0340". Coordinates take a decimal point in any locale.
                if (namedLL.startsWith("lat/lng:"))
                    namedLL = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
                // Zoom 15 is fixed. The label in parentheses is namedLL.
                Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?z=15&q=%f,%f (%s)", latitude, longitude, latitude, longitude, namedLL));
                Log.i(TAG, uri.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.please_install_gmaps, Toast.LENGTH_LONG).show();
                }
            }
        });
        bindLongClick(titleView);
    }

}
