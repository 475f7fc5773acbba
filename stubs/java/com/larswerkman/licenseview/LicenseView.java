/*
 * Replacement, written for this project, of the LicenseView library: a scrolling list of the
 * licences named in an XML resource, read with the XmlPullParser from Resources.getXml.
 *
 * The resource has this format (res/xml/<name>.xml):
 *
 *   <licenses>
 *       <license name="Library name" author="Its author" type="Apache License 2.0"/>
 *       ...
 *   </licenses>
 *
 * Each <license> becomes one entry: its name in bold, then "author - type" below it. The
 * three attributes are all needed, as plain text (no @string references).
 */
package com.larswerkman.licenseview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class LicenseView extends ScrollView {

    private static final String TAG_LICENSE = "license";
    private static final int ENTRY_PADDING_PX = 24;

    private final LinearLayout mEntries;

    public LicenseView(Context context) {
        this(context, null);
    }

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEntries = new LinearLayout(context);
        mEntries.setOrientation(LinearLayout.VERTICAL);
        addView(mEntries, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the list with the licences of the XML resource xmlRes.
     */
    public void setLicenses(int xmlRes) throws Resources.NotFoundException, IOException, XmlPullParserException {
        mEntries.removeAllViews();
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && TAG_LICENSE.equals(parser.getName())) {
                    addEntry(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "author"),
                            parser.getAttributeValue(null, "type"));
                }
            }
        } finally {
            parser.close();
        }
    }

    private void addEntry(String name, String author, String type) {
        TextView nameText = new TextView(getContext());
        nameText.setText(name);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setPadding(ENTRY_PADDING_PX, ENTRY_PADDING_PX, ENTRY_PADDING_PX, 0);
        mEntries.addView(nameText);

        TextView detailText = new TextView(getContext());
        detailText.setText(author + " - " + type);
        detailText.setPadding(ENTRY_PADDING_PX, 0, ENTRY_PADDING_PX, ENTRY_PADDING_PX);
        mEntries.addView(detailText);
    }
}
