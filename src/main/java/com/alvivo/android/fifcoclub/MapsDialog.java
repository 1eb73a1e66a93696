/*
 * Shows a Google map inside an alert dialog so the user can pick a location, kept in point and
 * read back through getPoint. A point comes from the constructor, from a MyLocation lookup started
 * when none was given, or from the camera target each time the camera stops after the map has
 * loaded. onMapReady registers the camera and load callbacks. Location results are posted to the
 * activity's UI thread before the camera moves. The go-to-location button runs the same lookup
 * again. The layout view is static, so onCreateDialog detaches any previous one from its parent
 * before inflating a new one.
 */
package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.alvivo.android.fifcoclub.utils.MyLocation;

public class MapsDialog extends DialogFragment {

    /**
     * Static, so it outlives a single dialog instance and can still be attached to an earlier
     * dialog's window when a new dialog is built.
     */
    private static View view;

    MapFragment mapFragment;
    GoogleMap map;
    Activity context;
    ImageView btnGoToLocation, btnSeleccion;
    /**
     * Stays false until onMapLoaded, so camera idle events that fire at the map's starting
     * position cannot replace a point given in the constructor.
     */
    boolean loaded = false;

    private View.OnClickListener btnListener;

    public MapsDialog() {

    }

    /**
     * Gives no point and no activity, so onCreateDialog uses getActivity and starts a location
     * lookup.
     */
    public MapsDialog(View.OnClickListener listener) {
        btnListener = listener;
    }

    /**
     * With a non-null point no lookup runs at creation, and the camera zooms to the point once the
     * map has loaded.
     */
    public MapsDialog(LatLng point, Activity context, View.OnClickListener listener) {
        btnListener = listener;
        this.context = context;
        this.point = point;
    }

    /**
     * Selected coordinate. It is null until the constructor, a location result or a camera idle
     * after load sets it.
     */
    LatLng point;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        if (view != null) {
            // A view that still has a parent cannot be added to another one, so the old view is
            // detached first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // Recreated by the system through the no-argument constructor, the dialog has only its
        // activity.
        if (context == null) {
            context = getActivity();
        }
        try {
            view = context.getLayoutInflater().inflate(R.layout.layout_map_seleccion, null);
            // The select button is wired only when a listener was passed, and btnSeleccion stays
            // null otherwise.
            if (btnListener != null) {
                btnSeleccion = (ImageView) view.findViewById(R.id.btn_seleccion_ubicacion);
                btnSeleccion.setOnClickListener(btnListener);
            }
            btnGoToLocation = (ImageView) view.findViewById(R.id.goToMapLocation);
            btnGoToLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToCurrentPoint();
                }
            });
        } catch (Exception e) {
        }

        // The map comes from a fragment with id map, found through the fragment manager.
        // getMapAsync delivers the GoogleMap later, so map stays null until onMapReady runs.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Only the centre of the camera is taken, so the chosen point is whatever
                        // lies under the middle of the map when dragging stops.
                        if (loaded) {
                            point = map.getCameraPosition().target;
                        }
                    }
                });

                // Covers a point that was known before the map finished loading: the camera moves
                // to it here at zoom 16.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        loaded = true;
                        if (point != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    }
                });
            }
        });

        // Lookup happens only when no point was preset, and its result replaces point.
        if (point == null) {
            //GPS
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // A latitude of exactly 0 counts as no fix, the same as a null location, and
                    // the fixed fallback coordinate is used instead.
                    if (location != null && location.getLatitude() != 0) {
                        point = new LatLng(location.getLatitude(), location.getLongitude());
                    } else {
                        point = new LatLng(9.922015190124512, -84.10310363769531);
                    }
                    try {
                        // gotLocation may run off the main thread, and map calls must run on the
                        // UI thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            };
            MyLocation myLocation = new MyLocation(context);
            myLocation.getLocation(context, locationResult);
        }

        // The dialog uses the custom layout. Its background is transparent and inset by 20 pixels
        // on each side, so only the layout's own drawing shows.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);

        dialog.getWindow().setBackgroundDrawable(inset);

        return dialog;
    }

    /**
     * Asks for a fresh location on each call and overwrites point. Unlike the lookup at creation,
     * it shows a toast when it falls back to the fixed coordinate.
     */
    public void goToCurrentPoint() {
        // point is null until a constructor point or a location result sets it.
        Log.e("DEBUG", "PUSH ON BTN GOTO | CURRENT : " + point);
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null && location.getLatitude() != 0) {
                    point = new LatLng(location.getLatitude(), location.getLongitude());
                } else {
                    point = new LatLng(9.922015190124512, -84.10310363769531);
                    Toast.makeText(getContext(), "No se puedo acceder a tu ubicación actual", Toast.LENGTH_SHORT).show();
                }
                try {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        MyLocation myLocation = new MyLocation(context);
        myLocation.getLocation(context, locationResult);
    }

    /**
     * Returns the latest point, or null if no source has set it yet.
     */
    public LatLng getPoint() {
        return point;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
