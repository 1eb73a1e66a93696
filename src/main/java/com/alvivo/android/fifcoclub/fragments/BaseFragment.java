/*
 * Contest fragments extend this so their host can pass new contest JSON and an image cache through
 * refresh.
 */
package com.alvivo.android.fifcoclub.fragments;

import androidx.fragment.app.Fragment;

import com.alvivo.android.fifcoclub.utils.ImageCache;

import org.json.JSONObject;

abstract public class BaseFragment extends Fragment
{

    abstract public void refresh(JSONObject data, ImageCache imageCache);
    
}
