// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// An ordinary Activity; the player fragments it hosts need nothing from it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
