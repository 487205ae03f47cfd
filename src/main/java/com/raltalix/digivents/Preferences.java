/*
 * Stores app settings in the private SharedPreferences file named by
 * ApplicationData_V2.PREFERENCE_NAME, through getter/setter pairs that share a name. Non-blank
 * strings written with putString are encrypted by IoUtils and Base64-encoded, and getString
 * reverses this. getStringNew and putStringNew read and write plain text, so a key must always be
 * read with the same pair that wrote it. Every write uses apply, so the new value is visible in
 * memory at once and reaches disk later. instance returns the one helper kept by the Digivents
 * application.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Preferences {
    private Context context;

    public Preferences(Context c) {
        // The application context is kept instead of the caller's. allowEditPassword casts it to
        // Digivents, so the app's Application class must be Digivents.
        this.context = c.getApplicationContext();
    }

    private SharedPreferences getSharedPreferences(){
        return this.context.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void putBoolean(String key, boolean value){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private boolean getBoolean(String key, boolean def){
        SharedPreferences sp = this.getSharedPreferences();
        return sp.getBoolean(key, def);
    }

    private void putInt(String key, int value){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private int getInt(String key, int def){
        SharedPreferences sp = this.getSharedPreferences();
        return sp.getInt(key, def);
    }

    private void putLong(String key, long value){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * The int default is widened to long; callers pass 0.
     */
    private long getLong(String key, int def){
        SharedPreferences sp = this.getSharedPreferences();
        return sp.getLong(key, def);
    }

    private void putString(String key, String value){
        SharedPreferences sharedPreferences = this.getSharedPreferences();

        // encrypt
        try {
            // Null or whitespace-only values are stored without encryption, and getString returns
            // "" for them.
            if (value != null && value.trim().length() > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(value.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                IoUtils.encrypt(bis, bos);
                // The DEFAULT flag adds line breaks; getString decodes with the same flag.
                value = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch (Exception e) {
            // Encryption failures surface as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Package-private shortcut with an empty default.
     */
    String getString(String key){
        return getString(key, "");
    }

    private String getString(String key, String def){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        String value = null;

        try {

            // encrypt the default so it decrypts like a stored value
            if (def != null && def.trim().length() > 0) {
                // The default is encrypted on every call, even when the key exists.
                ByteArrayInputStream bis = new ByteArrayInputStream(def.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                IoUtils.encrypt(bis, bos);
                def = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            }

            // A missing key with an empty default, or a blank stored value, returns "" without
            // decryption, so this method never returns null.
            value = sharedPreferences.getString(key, def);

            // empty
            if (value == null || value.trim().isEmpty())
                return "";

            // decrypt
            byte[] baData = Base64.decode(value, Base64.DEFAULT);
            ByteArrayInputStream bisData = new ByteArrayInputStream(baData);
            ByteArrayOutputStream bosData = new ByteArrayOutputStream();
            IoUtils.decrypt(bisData, bosData);
            // Decoded with the platform default charset, matching getBytes in putString.
            value = new String(bosData.toByteArray());
        }
        catch (Exception e) {
            // E.g. a value written with putStringNew, which is not Base64 ciphertext, fails here
            // and is rethrown.
            throw new IllegalArgumentException(e);
        }

        return value;
    }

    public String getStringNew(String key, String def){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        return sharedPreferences.getString(key, def);
    }

    /**
     * Plain storage, used for MODULE_TO_BADGE.
     */
    public void putStringNew(String key, String value){
        SharedPreferences sharedPreferences = this.getSharedPreferences();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void remove(String key){
        SharedPreferences sharedPreferences = this.getSharedPreferences();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public void removeByPrefix(String prefix) {
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Prefix matching ignores case; removals collect in one editor and are applied together.
        for (String sKey : sharedPreferences.getAll().keySet())
            if (sKey.toLowerCase().startsWith(prefix.toLowerCase()))
                editor.remove(sKey);

        editor.apply();
    }

    public Map<String, Object> getAllByPrefix(String prefix) {
        Map<String, Object> data = new HashMap<>();
        SharedPreferences sharedPreferences = this.getSharedPreferences();

        Map<String, ?> all = sharedPreferences.getAll();
        // Values come back raw, so strings written with putString stay encrypted in the returned
        // map.
        for (String sKey : all.keySet())
            if (sKey.toLowerCase().startsWith(prefix.toLowerCase()))
                data.put(sKey, all.get(sKey));

        return data;
    }

	public long eventId() {
		// The id is kept as an encrypted string, e.g. "822" parses to 822; empty or non-numeric
		// text gives 0.
		String eventId = this.getString("__CODE__");
		if (eventId.isEmpty())
			return 0;

        try {
            return Long.parseLong(eventId);
        }
        catch (NumberFormatException e) {
            return 0;
        }
	}

	public void eventId(long eventId) {
		// Storing 0 writes "0", which reads back as 0.
		this.putString("__CODE__", String.valueOf(eventId));
	}

	public long customerId() {
		return this.getLong("CUSTOMER_ID", 0);
	}

	public void customerId(long customerId) {
		this.putLong("CUSTOMER_ID", customerId);
	}

	public void eventPassword(String eventPassword) { this.putString("EVT_PWD", eventPassword); }

	public String eventPassword() { return this.getString("EVT_PWD", ""); }

	public void mediolanumContentLenght(long contentLenght) { this.putLong("CONTENT_LENGHT", contentLenght); }

	public long mediolanumContentLenght() { return this.getLong("CONTENT_LENGHT", 0); }

	public void mediolanumContentLenghtPartial(long contentLenghtPartial) { this.putLong("CONTENT_LENGHT_PARTIAL", contentLenghtPartial); }

	public long mediolanumContentLenghtPartial() { return this.getLong("CONTENT_LENGHT_PARTIAL", 0); }

	public void mediolanumMediaInfoTs(long mediaInfoTs) { this.putLong("BM_INFO_TS", mediaInfoTs); }

	public long mediolanumMediaInfoTs() { return this.getLong("BM_INFO_TS", 0); }

	public void mediolanumMediaFile(String mediaFile) { this.putString("BM_MEDIA_FILE", mediaFile); }

	public String mediolanumMediaFile() { return this.getString("BM_MEDIA_FILE", ""); }

	public void mediolanumWowTimestamp(long wowTimestamp) { this.putLong("BM_WOW_TIMESTAMP", wowTimestamp); }

	public long mediolanumWowTimestamp() { return this.getLong("BM_WOW_TIMESTAMP", 0); }

	public void moduleToBadge(String moduleToBadge) { this.putStringNew("MODULE_TO_BADGE", moduleToBadge); }

	public String moduleToBadge() { return this.getStringNew("MODULE_TO_BADGE", ""); }

	public void moduleToBadgeCount(int moduleToBadgeCount) { this.putInt("MODULE_TO_BADGE_COUNT", moduleToBadgeCount); }

	public int moduleToBadgeCount() { return this.getInt("MODULE_TO_BADGE_COUNT", 0); }

	public long moduleToBadgeUser() { return this.getLong("MODULE_TO_BADGE_USER", 0); }

	public void moduleToBadgeUser(long moduleToBadgeUser) { this.putLong("MODULE_TO_BADGE_USER", moduleToBadgeUser); }

    /**
     * The flag's key is the beacon id itself, with no prefix.
     */
    public boolean beaconMessageSent(String beaconId) { return this.getBoolean(beaconId, false); }

    /**
     * After saving the flag, the id is appended to the BEACONS list only if absent. E.g. with
     * ",A", saving B gives ",A,B"; saving A again finds ",A," in ",A,B," and writes nothing.
     * Clearing the flag leaves the id listed.
     */
    public void beaconMessageSent(String beaconId, boolean sent){
        // save beacon itself
        this.putBoolean(beaconId, sent);

        // save beacon meta list
        String beacons = this.beacons();
        // The list starts with a comma, e.g. ",A,B"; an id is listed when it stands between commas.
        if (!(beacons + ",").contains("," + beaconId + ","))
            this.putString("BEACONS", beacons + "," + beaconId);
    }

    public String beacons() { return this.getString("BEACONS", ""); }

    public void pushClientDeviceId(String pushClientDeviceId) {
        this.putString("PUSH_CLIENT_DEVICE_ID", pushClientDeviceId);
    }

	public String pushClientDeviceId() {
		return this.getString("PUSH_CLIENT_DEVICE_ID", "");
	}

	public void allowEditPassword(boolean allowEditPassword) { this.putBoolean("ALLOW_EDIT_PASSWORD", allowEditPassword); }

	/**
	 * Until a value is stored, the default comes from ConfigConstants.CAMBIO_PWD.
	 */
	public boolean allowEditPassword() { return this.getBoolean("ALLOW_EDIT_PASSWORD", ((Digivents) this.context).getConfigConstants().CAMBIO_PWD); }

	/**
	 * Falls back to "" when unset.
	 */
	public String pushProviderAppKey() { return this.getString("PUSH_PROVIDER_APP_KEY"); }

	public void pushProviderAppKey(String appKey) {
        this.putString("PUSH_PROVIDER_APP_KEY", appKey);
    }

    public String pushProviderRESTKey() { return this.getString("PUSH_PROVIDER_REST_KEY"); }

    public void pushProviderRESTKey(String restKey) {
        this.putString("PUSH_PROVIDER_REST_KEY", restKey);
    }

    public boolean updateAvailable() {
        return this.getBoolean("UPDATE_AVAILABLE", false);
    }

    public void updateAvailable(boolean val) {
        this.putBoolean("UPDATE_AVAILABLE", val);
    }

    public boolean isCheckInMovement() {
        // Unlike most flags here, this one defaults to true.
        return this.getBoolean("IS_CHECKIN_MOVEMENT", true);
    }

    public void isCheckInMovement(boolean isCheckInMovement) {
        this.putBoolean("IS_CHECKIN_MOVEMENT", isCheckInMovement);
    }

    public long checkInSessionId() { return this.getLong("CHECKIN_SESSION_ID", 0); }

    public void checkInSessionId(long checkInSessionId) {
        this.putLong("CHECKIN_SESSION_ID", checkInSessionId);
    }

    public boolean qrCodeReaderDirectOpen() {
        return this.getBoolean("QR_CODE_READER_DIRECT_OPEN", true);
    }

    public void qrCodeReaderDirectOpen(boolean qrCodeReaderDirectOpen) {
        this.putBoolean("QR_CODE_READER_DIRECT_OPEN", qrCodeReaderDirectOpen);
    }

    public void authCookie(String authCookie) {
        this.putString("AUTH_COOKIE", authCookie);
    }

	public String authCookie() {
		return this.getString("AUTH_COOKIE", "");
	}

	public boolean privacyAgreed() {
		return this.getBoolean("PRIVACY_AGREED", false);
	}

	public void privacyAgreed(boolean privacyAgreed) {
		this.putBoolean("PRIVACY_AGREED", privacyAgreed);
	}

	public boolean pushSocial() {
        return this.getBoolean("PUSH_SOCIAL", true);
    }

    public void pushSocial(boolean pushSocial) {
        this.putBoolean("PUSH_SOCIAL", pushSocial);
    }

	/**
	 * Defaults to 0; Digivents.onCreate compares it with getCurrentAppVersion.
	 */
	public long currentAppVersion() { return this.getLong("CURRENT_APP_VERSION", 0); }

	public void currentAppVersion(long currentAppVersion) {
		this.putLong("CURRENT_APP_VERSION", currentAppVersion);
	}

    public boolean pushEnabled() {
        // Defaults to true, so push counts as enabled until switched off.
        return this.getBoolean("PUSH_ENABLED", true);
    }

    public void pushEnabled(boolean pushSocial) {
        this.putBoolean("PUSH_ENABLED", pushSocial);
    }

    public boolean pushAuthSupplied() {
        return this.getBoolean("PUSH_AUTH_SUPPLIED", false);
    }

    public void pushAuthSupplied(boolean supplied) {
        this.putBoolean("PUSH_AUTH_SUPPLIED", supplied);
    }

    public void checkInFilter(String filter) {
        this.putString("CHECK_IN_FILTER", filter);
    }

    public String checkInFilter() {
        // Empty string when no filter was saved.
        return this.getString("CHECK_IN_FILTER");
    }

    public void audioRecorded(boolean audioRecorded) {
        this.putBoolean("AUDIO_RECORDED", audioRecorded);
    }

    public boolean audioRecorded() {
        return this.getBoolean("AUDIO_RECORDED", false);
    }

    public static Preferences instance(Context context) {
        // Returns the helper shared by the application, creating it on first use; the context's
        // application must be Digivents.
        return ((Digivents) context.getApplicationContext()).getPrefHelper();
    }
}
