package qsbk.app.core.net.upload;

import org.json.JSONObject;

public interface IUploadListener {

    /**
     * @param ratio the part already sent, from 0 to 1
     */
    void uploadProgress(String key, double ratio);

    void uploadStat(String serverUrl, boolean success, String info, JSONObject response);
}
