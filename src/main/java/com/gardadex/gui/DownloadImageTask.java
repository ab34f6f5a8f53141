package com.gardadex.gui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Type of ChannelContentActivity's image task field, which is only cancelled there.
 */
public abstract class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
}
