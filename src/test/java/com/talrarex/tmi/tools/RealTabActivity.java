package com.talrarex.tmi.tools;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Replaces Robolectric's ShadowTabActivity, so that getTabHost() is the real one of the layout. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
