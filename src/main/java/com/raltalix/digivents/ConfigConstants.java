/*
 * Reads the build's boolean switches, one integer and one string from the app's resources, once,
 * when constructed with a context. The fields are public and not final, so any code holding the
 * instance can change them later, and every reader then sees the new values.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.res.Resources;

/**
 * The build's switches, read from res/values/config.xml; Digivents.customizeEventParameters may
 * change them after construction.
 */
public class ConfigConstants {
    public boolean EVENTO_SINGOLO;
    public boolean DIGIVENTS_READY;
    public boolean ENABLE_BACKGROUND_SERVICE;
    public boolean CAMBIO_PWD;
    public boolean SOCIAL_FILTER_POSTS;
    public boolean USE_QRCODE_LOGIN;
    public boolean USE_SOCIAL_LOGIN;
    public boolean ALLOW_NEW_USER;
    public long EVT_BBR;
    public String QR_GAMIFICATION_URL;

    public ConfigConstants(Context context) {
        Resources res = context.getResources();
        EVENTO_SINGOLO = res.getBoolean(R.bool.evento_singolo);
        DIGIVENTS_READY = res.getBoolean(R.bool.digivents_ready);
        ENABLE_BACKGROUND_SERVICE = res.getBoolean(R.bool.enable_background_service);
        CAMBIO_PWD = res.getBoolean(R.bool.cambio_pwd);
        SOCIAL_FILTER_POSTS = res.getBoolean(R.bool.social_filter_posts);
        USE_QRCODE_LOGIN = res.getBoolean(R.bool.use_qrcode_login);
        USE_SOCIAL_LOGIN = res.getBoolean(R.bool.use_social_login);
        ALLOW_NEW_USER = res.getBoolean(R.bool.allow_new_user);
        // getInteger returns an int, which is widened to long here, so the value stays within the
        // int range.
        EVT_BBR = res.getInteger(R.integer.evt_bbr);
        QR_GAMIFICATION_URL = res.getString(R.string.qr_gamification_url);
    }
}
