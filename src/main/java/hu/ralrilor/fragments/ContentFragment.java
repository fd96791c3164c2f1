/*
 * Base fragment that gives subclasses public fields for the host activity and the application;
 * subclasses assign these fields themselves.
 */
package hu.ralrilor.fragments;

import android.app.Fragment;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.RalrilorApplication;

public class ContentFragment extends Fragment {

    public RalrilorActivity activity;
    public RalrilorApplication app;

}
