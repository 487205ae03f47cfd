/*
 * Handles the social wall for the current event: caches the server's per-key update times in a
 * JSON file named after the event, compares them with times kept in preferences to decide whether
 * new content exists, and uploads recorded audio as a post. newContentsAvailable only reads the
 * cached file, so getTimestamps must refresh it for fresh remote values to count. Both async
 * methods start a new thread and report through the passed callbacks.
 */
package com.raltalix.digivents.data.socialwall;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.IDomainService;
import com.raltalix.digivents.gateways.socialwall.Post;
import com.raltalix.digivents.gateways.socialwall.SocialWallGateway;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SocialWallService implements IDomainService {

    private Digivents _appContext;

    public SocialWallService(Digivents appContext) {
        _appContext = appContext;
    }

    /**
     * One file per event id, so switching events never reads another event's timestamps.
     */
    private File getTimestampFile() {
        File dir = _appContext.getFilesDir();
        return new File(dir, "_ts_w_" + _appContext.getApplicationData().ID_EVENTO() + ".json");
    }

    /**
     * A missing file or a read error yields an empty map; newContentsAvailable then finds nothing
     * newer.
     */
    private Map<String, Date> loadTimestamps() {
        File tsFile = getTimestampFile();
        if (!tsFile.exists())
            return new HashMap<>();
        FileReader reader = null;
        try {
            reader = new FileReader(tsFile);
            Gson g = ServiceFactory.getGsonConvert(true);
            return g.fromJson(reader, new TypeToken<HashMap<String, Date>>() {
            }.getType());
        } catch (IOException e) {
            return new HashMap<>();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                }
            }
        }
    }

    /**
     * Online, the server's map overwrites the cached file and is read back through loadTimestamps,
     * so both paths return parsed Date values; offline, the last cached file is returned; a null
     * server answer returns an empty map and leaves the file untouched.
     */
    public Map<String, Date> getTimestamps() throws Exception {
        File tsFile = getTimestampFile();
        if (IoUtils.isNetworkConnected(_appContext)) {
            Map<String, String> res = SocialWallGateway.checkNewContents(_appContext.getApplicationData().ID_EVENTO());
            if (res == null)
                return new HashMap<>();
            String json = ServiceFactory.getGsonConvert().toJson(res);
            FileWriter fw = null;
            try {
                fw = new FileWriter(tsFile, false);
                fw.write(json);
            } finally {
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
            }
        }
        return loadTimestamps();
    }

    public void newContentsAvailable(OnSuccess<Boolean> onSuccess) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stored times live under keys shaped _TS_W_<key>_; the raw map is cast because
                // its values are expected to be strings.
                Map<String, String> localTimestamps = (Map) _appContext.getPrefHelper().getAllByPrefix("_TS_W_");
                // With nothing stored locally, everything counts as new.
                if (localTimestamps.isEmpty()) {
                    onSuccess.post(true);
                    return;
                }
                Map<String, Date> remoteTimestamps = loadTimestamps();
                Date ts;
                // Local strings are read in UTC, so a stored value must be in that zone to compare
                // correctly with the remote Date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // New contents if a remote timestamp is missing locally or newer than the stored one
                for (Map.Entry<String, Date> ent : remoteTimestamps.entrySet()) {
                    // Example: remote key k is looked up as _TS_W_k_; if that is absent, or the
                    // remote time is later than the parsed local one, the loop stops and reports
                    // true.
                    if (localTimestamps.containsKey("_TS_W_" + ent.getKey() + "_")) {
                        try {
                            ts = sdf.parse(localTimestamps.get("_TS_W_" + ent.getKey() + "_"));
                            if (ent.getValue().after(ts)) {
                                onSuccess.post(true);
                                return;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        onSuccess.post(true);
                        return;
                    }
                }
                // Reached only when every remote key has a local value that is not older or could
                // not be parsed.
                onSuccess.post(false);
            }
        });
        t.start();
    }

    public void sendAudio604Async(String audioLocalPath, OnSuccess<Void> onSuccess, OnError onError) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Without a logged user the post is sent with an empty name and user id 0.
                    String loggedUserName = "";
                    long loggedUserId = 0;
                    EvtUser loggedUser = _appContext.getApplicationData().USER_FULL();
                    if (loggedUser != null) {
                      loggedUserName = loggedUser.getFullName();
                      loggedUserId = loggedUser.getId();
                    }

                    // Offline, an IOException goes to onError and nothing is sent.
                    if (IoUtils.isNetworkConnected(_appContext)) {
                        Post p = new Post();
                        // The post carries the local file path plus just its file name.
                        p.audio = audioLocalPath;
                        p.IdEvento = _appContext.getApplicationData().ID_EVENTO();
                        p.question = 604;
                        p.tipo = "audio";
                        p.post = "audio utente " + loggedUserName;
                        p.title = "audio utente " + loggedUserName;
                        p.filename = new File(audioLocalPath).getName();
                        p.DIGIVENTS_LOGGED_USER_ID = loggedUserId;
                        boolean res = SocialWallGateway.sendPost(_appContext.getApplicationData().ID_EVENTO(), p);
                        // A false gateway result becomes a message-less Exception, so onError
                        // receives it through the same catch as network failures.
                        if (!res)
                            throw new Exception();
                        onSuccess.success(null);
                    } else
                        throw new IOException("No network connection");
                } catch (Exception ex) {
                    onError.error(ex);
                }
            }
        });
        t.start();
    }
}
