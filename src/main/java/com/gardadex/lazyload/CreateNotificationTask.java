/*
 * Downloads a video's logo image off the UI thread, then, back on the UI thread, posts a
 * notification that opens ChannelContentActivity for the given channel. setParams must be called
 * before execute(), because both callbacks read the fields it stores. uniqueId is used three ways:
 * as the notification id, as the PendingIntent request code and inside the intent action. This
 * keeps one notification and one pending intent per id. When the download yields no image, the
 * launcher icon is used as the large icon.
 */
package com.gardadex.lazyload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.gardadex.gui.ChannelContentActivity;
import com.gardadex.model.Channel;
import com.gardadex.model.VideoInfo;
import com.solmetia.mychannels.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreateNotificationTask extends AsyncTask<Void, Void, Bitmap> {

    private VideoInfo 	videoInfo;
    private int uniqueId;
    private Context context;
    private Channel channel;

    /**
     * Stores the inputs that doInBackground and onPostExecute read; call it before execute().
     */
    public void setParams(VideoInfo videoInfo, int uniqueId, Context context, Channel channel)
    {
        this.videoInfo 	= videoInfo;
        this.uniqueId 	= uniqueId;
        this.context	= context;
        this.channel 	= channel;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
           // Returns null when the logo cannot be fetched or decoded; onPostExecute treats null as
           // "use the fallback icon".
           return download_Image(videoInfo.getLogoUrl());
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try
        {
            Intent intent = new Intent(context, ChannelContentActivity.class);
            // Intent matching ignores extras, so an action that is unique per id stops
            // notifications with different ids from sharing one PendingIntent.
            intent.setAction(context.getPackageName() + uniqueId);
            intent.putExtra("channel", channel.getChannelKey());
            intent.putExtra("channelobj", channel);
            // FLAG_CANCEL_CURRENT replaces an existing pending intent with the same request code,
            // so the extras always carry this channel.
            PendingIntent pi = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(Html.fromHtml(channel.getName()))
            .setContentText(videoInfo.getTitle());
            // Fallback path for a failed download.
            if(result == null)
            {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                mBuilder.setLargeIcon(largeIcon);
            }
            else
            {
                // Scales to a 256 dp square in pixels; at density 2.0 that is 512×512, and the
                // aspect ratio of the source is not kept.
                int w = (int)(256 * Resources.getSystem().getDisplayMetrics().density);
                mBuilder.setLargeIcon(Bitmap.createScaledBitmap(result, w, w, true));
            }
            mBuilder.setAutoCancel(true);
            mBuilder.setTicker(Html.fromHtml(channel.getName()) + " has new vidoes added.");
            mBuilder.setContentIntent(pi);		Notification note = mBuilder.build();
            // Defaults are OR-ed in after build(), adding vibrate, sound and lights on top of
            // whatever the builder set.
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.defaults |= Notification.DEFAULT_SOUND;
            note.defaults |= Notification.DEFAULT_LIGHTS;
            // Posting again with the same id replaces the earlier notification for that id.
            nm.notify(uniqueId, note);
        }
        catch (Exception e) 
        {
            // Any failure is only printed, and no notification is shown.
            e.printStackTrace();
        }
    }

    /**
     * Opens an HTTP connection and decodes the stream into a bitmap; any exception, including a
     * null or malformed URL, leaves the result null.
     */
    private Bitmap download_Image(String url) 
    {
        Bitmap bmp = null;
        try
        {
            URL imageUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection)imageUrl.openConnection();
            InputStream is = con.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
        }
        catch (Exception e) {
        }

        return bmp;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }
}
