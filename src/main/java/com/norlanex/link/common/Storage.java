/*
 * Stores the link auth token as a JSON object of string pairs in a .dat file on external storage,
 * in a folder named after the app package. The file is named by the link access token from
 * AimingLinkGlobal. A legacy file named "link" serves as a fallback whose value is copied into the
 * token-named file. Every keyed load first runs a one-time first-launch step that may wipe the
 * stored token, depending on manifest config. Each write reads the existing map, replaces one key
 * and rewrites the whole file.
 */
package com.norlanex.link.common;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザデータを保存するクラスです。
 */
public class Storage {
    private String logTag = "LinkLib";
    private final Activity activity;

    public Storage(Activity activity) {
        this.activity = activity;
    }

    /*************************
     * Public
     *************************/
    public void deleteOldLinkDatFileIfExist() {
        // Resolves to <external storage>/<package>/link.dat. The result of delete is not checked.
        File oldDatFile = new File(getFilePath("link"));
        if (oldDatFile.exists()) {
            AimingLinkLogger.info(logTag, "Removed `link.dat`. it's old file.");
            oldDatFile.delete();
        }
    }

    public String loadLinkAuthToken() {
        // The access token doubles as the file name, so each access token gets its own token file.
        String path = AimingLinkGlobal.getInstance().getLinkAccessToken();
        String linkAuthToken = loadLinkAuthToken(path);
        if (TextHelper.isBlank(linkAuthToken)) {
            // Falls back to the legacy file and copies a non-blank value into the current file. If
            // that copy fails, null is returned instead of the legacy value. Blank results from
            // both files also become null, so callers see either null or a non-blank token.
            linkAuthToken = loadLinkAuthToken("link");
            if (!TextHelper.isBlank(linkAuthToken)) {
                try {
                    saveLinkAuthToken(linkAuthToken);
                } catch (Exception ignored) {
                    linkAuthToken = null;
                }
            } else {
                linkAuthToken = null;
            }
        }

        return linkAuthToken;
    }


    public String loadLinkAuthToken(String path) {
        // Runs before every read, but it does nothing once the first-launch flag has been cleared.
        clearTokenOnFirstLaunch();

        String key = "linkAuthToken";
        // A missing file, unreadable storage, bad JSON or an absent key all yield null.
        return loadValue(path, key, null);
    }

    /**
     * linkAuthTokenをファイルに保存します。
     *
     * @param linkAuthTokenString 保存するlinkAuthToken
     * @throws IOException ファイルの保存に失敗した場合。
     */
    public void saveLinkAuthToken(String linkAuthTokenString) throws IOException {
        String path = AimingLinkGlobal.getInstance().getLinkAccessToken();
        saveLinkAuthToken(path, linkAuthTokenString);
    }

    public void saveLinkAuthToken(String path, String linkAuthTokenString) throws IOException {
        String key = "linkAuthToken";
        saveValue(path, key, linkAuthTokenString);
    }

    /*************************
     * Private
     *************************/
    private String getFilePath(String path) {
        String basePath = activity.getApplicationContext().getPackageName();
        File externalStorage = Environment.getExternalStorageDirectory();
        return externalStorage.getPath() + "/" + basePath + "/" + path + ".dat";
    }

    /**
     * 初回起動だけ、設定に応じて認証データを削除する処理です。
     */
    private void clearTokenOnFirstLaunch() {
        // The flag is cleared before the config is checked, so the wipe is tried at most once,
        // even if it fails.
        if (!AimingLinkGlobal.isFirstTimeLaunch(activity)) {
            return;
        }

        AimingLinkGlobal.saveFirstTimeLaunch(activity, false);

        if (!AimingLinkResource.getNeedDeleteLAT(activity)) {
            return;
        }

        try {
            // Storing null makes org.json's put remove the key, so the file is rewritten without
            // the token. The legacy file is then deleted.
            saveLinkAuthToken(null);
            deleteOldLinkDatFileIfExist();

        } catch (Exception e) {
            // The failure is only logged; the load that triggered this still goes ahead.
            AimingLinkLogger.error("LinkLib", e.getMessage());
        }
    }

    private void saveValue(String fileName, String key, String value) throws IOException {
        HashMap<String, String> values = new HashMap<>();
        // A missing, unreadable or corrupt file starts an empty map, so any other keys in a
        // corrupt file are lost on rewrite.
        HashMap<String, String> loaded = this.loadMap(fileName);
        if (loaded != null) {
            values = loaded;
        }

        values.put(key, value);
        this.saveMap(fileName, values);
    }

    private void saveMap(String fileName, HashMap<String, String> values) throws IOException {
        // Writing needs a fully mounted volume; a read-only mount throws here.
        if (!isExternalStorageWritable()) {
            AimingLinkLogger.error(logTag, "Can not save LinkAuthToken. Due to illegal Storage State");
            throw new IOException("Can not save LinkAuthToken. Due to illegal Storage State");
        }

        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String, String> entry: values.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // A failing entry is skipped and the rest are still written.
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String data = jsonObject.toString();

        try {
            File file = new File(getFilePath(fileName));
            if (!file.exists()) {
                String filePath = getFilePath(fileName);
                AimingLinkLogger.info(logTag, filePath + " has not been created yet. \nTrying to create new one");
                File directory = file.getParentFile();
                // The mkdirs result is ignored. A failed createNewFile is only logged, and the
                // stream opened below then fails with an IOException.
                directory.mkdirs();
                boolean isCreated = file.createNewFile();
                if (isCreated) {
                    AimingLinkLogger.info(logTag, filePath + " has been created successfully");
                } else {
                    AimingLinkLogger.info(logTag, "Failed to create " + filePath);
                }
            }

            // Save your stream, don't forget to flush() it before closing it.
            FileOutputStream outputStream = new FileOutputStream(file, false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

            try {
                bufferedWriter.write(data);
                bufferedWriter.flush();

            } finally {
                // Closed in finally so the file handle is released even when write throws.
                bufferedWriter.close();
            }
        } catch (Exception e) {
            // Every failure surfaces as IOException carrying only the message; the original cause
            // is dropped.
            throw new IOException(e.getMessage());
        }
    }

    private String loadValue(String fileName, String key, String defaultValue) {
        String result = null;
        HashMap<String, String> loaded = loadMap(fileName);
        if (loaded != null && loaded.containsKey(key)) {
            result = loaded.get(key);
        } else {
            result = defaultValue;
        }

        return result;
    }

    private HashMap<String, String> loadMap(String fileName) {
        HashMap<String, String> values = null;

        if (!isExternalStorageReadable()) {
            AimingLinkLogger.error(logTag, "Can not load LinkAuthToken. Due to illegal Storage State");
            return null;
        }

        File file = new File(getFilePath(fileName));
        if (!file.exists()) {
            // This compares references, so the log is skipped only for the same String instance as
            // the literal. That holds for the literal passed in loadLinkAuthToken.
            if (fileName != "link") {
                AimingLinkLogger.error(logTag, "Can not load LinkAuthToken. " + fileName + ".dat file is not exists");
            }
            return null;
        }

        try {
            String json = "";
            values = new HashMap<>();
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            try {
                String receiveString;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators; for JSON this only removes whitespace
                    // between tokens.
                    json += receiveString;
                }

                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = jsonObject.getString(key);

                    values.put(key, value);
                }
            } finally {
                bufferedReader.close();
            }
        } catch (Exception e) {
            // Read and parse errors are logged and return null, the same as a missing file.
            AimingLinkLogger.error(logTag, e.getMessage(), e);
            return null;
        }

        return values;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Reading also accepts a read-only mount, unlike isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
