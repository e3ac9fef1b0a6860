/*
 * Builds the home screen of six tappable tiles and sends each one to a screen or action. Two tiles
 * open BrowserActivity with a start address in the "link" extra. Two launch storage-based screens
 * only once both storage permissions are granted. One opens settings and one asks for a store
 * rating. When permission is missing the tap only requests it through the host activity with
 * request code 1, so the user taps again after granting access.
 */
package com.solbevia.allvideodownloader.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solbevia.allvideodownloader.BrowserActivity;
import com.solbevia.allvideodownloader.DownloadActivity;
import com.solbevia.allvideodownloader.R;
import com.solbevia.allvideodownloader.SettingActivity;
import com.solbevia.allvideodownloader.WhatsappStatues.WhatsappActivity;

import android.app.AlertDialog;

public final class HomeFragment extends Fragment {

    /**
     * Filled in onCreateView; each id must exist in fragt_home, or findViewById returns null and
     * setting its listener throws.
     */
    LinearLayout dailyLayout,vimeoLayout,whatsappLayout,downloadLayout,settingsLayout,rateLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragt_home, container, false);
        dailyLayout = (LinearLayout) rootView.findViewById(R.id.Rvdaily);
        vimeoLayout = (LinearLayout) rootView.findViewById(R.id.RvVimeo);
        whatsappLayout = (LinearLayout) rootView.findViewById(R.id.RvWp);
        downloadLayout = (LinearLayout) rootView.findViewById(R.id.Rvdown);
        settingsLayout = (LinearLayout) rootView.findViewById(R.id.Rvsetting);
        rateLayout = (LinearLayout) rootView.findViewById(R.id.Rvrate);

        dailyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // BrowserActivity receives the site address to load in the "link" extra; the Vimeo
                // tile below works the same way.
                startActivity(new Intent(getActivity(), BrowserActivity.class).putExtra("link","http://www.dailymotion.com"));
            }
        });

        vimeoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(), BrowserActivity.class).putExtra("link","https://vimeo.com"));
            }
        });

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] PERMISSIONS = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

                int permission1 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                int permission2 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both permissions must be granted; if either one is missing, both are requested
                // together.
                if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(getActivity(),WhatsappActivity.class));

                } else {
                    boolean mustShowRational = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (mustShowRational) {
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    // ActivityCompat delivers the answer to the host activity's
                    // onRequestPermissionsResult with code 1; nothing in this listener launches
                    // WhatsappActivity after a grant.
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
                }
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] PERMISSIONS = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

                int permission1 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                int permission2 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Same check and same request code as the status tile; only the screen launched on
                // success differs.
                if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {

                    startActivity(new Intent(getActivity(), DownloadActivity.class));
                } else {
                    boolean mustShowRational = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (mustShowRational) {
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
                }

            }
        });

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(), SettingActivity.class));

            }
        });


        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle("Please give us five star rating?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Runs from the dialog's Yes button, using the fragment's context at the
                        // moment of the tap.
                        openPlayStore(getContext());
                    }
                });
                // A null listener leaves the No button to just dismiss the dialog.
                alertDialog.setNegativeButton("No",null);

                AlertDialog alert = alertDialog.create();
                alert.show();

            }
        });


        return rootView;
    }

    public static void openPlayStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own, apart from this app.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }


}
