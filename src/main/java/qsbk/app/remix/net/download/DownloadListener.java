package qsbk.app.remix.net.download;

/**
 * What a FileDownloader reports; total is -1 when the server sends no length.
 */
public interface DownloadListener {
    void onProgress(String url, int current, int total);

    void onSuccess(String url);

    void onFailed(String url, String errMsg);
}
