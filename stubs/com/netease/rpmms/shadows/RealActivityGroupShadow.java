package com.netease.rpmms.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces Robolectric's ShadowActivityGroup, whose getCurrentActivity() returns a field that
 * only tests set; the real one asks the LocalActivityManager.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends ShadowActivity {}
