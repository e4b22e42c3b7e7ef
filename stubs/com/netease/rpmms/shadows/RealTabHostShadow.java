package com.netease.rpmms.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's legacy ShadowTabHost (which fakes addTab/setCurrentTab and never
 * builds tab indicators or starts Intent content). With no @Implementation methods every
 * TabHost call runs the real Android code.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {}
