/*
 * Inflates a layout holding a LicenseView and loads the license list into it from the XML resource
 * R.xml.license. Start and stop are reported to the AppDynamics agent before the platform's own
 * handling runs.
 */
package com.welsabex.android.settings;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.larswerkman.licenseview.LicenseView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LicenseFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_license, container, false);
        final LicenseView licenseView = (LicenseView) view.findViewById(R.id.license_view);

        try {
            // A missing or unparsable resource is only logged, and the inflated view is still
            // returned.
            licenseView.setLicenses(R.xml.license);
        } catch (Resources.NotFoundException | IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }

}
