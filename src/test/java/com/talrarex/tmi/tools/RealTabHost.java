package com.talrarex.tmi.tools;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's ShadowTabHost, so that tabs are really added and switched. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
