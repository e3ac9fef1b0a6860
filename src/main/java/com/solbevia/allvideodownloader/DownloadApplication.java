/*
 * Registers one DownloadReceiver for download-complete broadcasts when the process starts. It also
 * keeps the application object in the static context field, so other code can reach a context
 * without being passed one.
 */
package com.solbevia.allvideodownloader;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

public final class DownloadApplication extends Application {
    private DownloadReceiver receiver;
    private boolean receiverRegistered;
    public static Context context;

    @Override
    public final void onCreate() {
        super.onCreate();
        context = this;
        if (!this.receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
            this.receiver = new DownloadReceiver(this);
            registerReceiver(this.receiver, intentFilter);
            this.receiverRegistered = true;
        }
    }

    @Override
    protected final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Returns null until onCreate has created and registered the receiver.
     */
    public final synchronized DownloadReceiver getReceiver() {
        return this.receiver;
    }
}
