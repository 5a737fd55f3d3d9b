/*
 * Stand-in for the voice-chat engine's Java entry point: the real one drives a native voice
 * service that can't be had here. It only keeps what init was given.
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine Instance = new GCloudVoiceEngine();

    private Context mContext;
    private Activity mActivity;

    public static GCloudVoiceEngine getInstance() {
        return Instance;
    }

    /** Returns 0, success. */
    public int init(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        return 0;
    }
}
