package com.talrarex.tmi.tools;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabSpec, so that a tab's indicator and content are the real ones. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
