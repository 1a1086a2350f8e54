/*
 * Downloads one URL into a file on a shared background thread pool and reports progress, success
 * or failure to a single listener. downLoad checks connectivity on the caller's thread. A pool
 * task then opens the connection, retries while the response is not 200, and hands the stream to
 * writeFile, which copies it in 8 KB chunks and reports progress after each one. The listener must
 * be set with addDownloadListener before downLoad, because every path calls it without a null
 * check. Every callback except the no-network failure runs on a pool thread.
 */
package qsbk.app.remix.net.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qsbk.app.core.utils.NetworkMonitor;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

public class FileDownloader {
    private final static int QUEUE_CAPACITY = 3;
    /**
     * Shared by every downloader: it runs up to 5 core threads, then queues 3 tasks, then grows to
     * 10 threads. Past that, the oldest queued task is discarded without running, so its listener
     * gets no callback.
     */
    private static ThreadPoolExecutor sDownloadPoolExecutor = new ThreadPoolExecutor(5, 10, 500, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Decremented and never reset, so the retries are spent across all downLoad calls on this
     * instance; with 2, a single call makes at most three requests.
     */
    private int mRetryCount = 2; //重试次数
    private String mFileUrl;
    private DownloadListener mDownloadListener;

    public FileDownloader(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public void addDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * @param filePath : 文件保存的目录
     * @param fileName : 文件保存的名称，包括后缀
     */
    public void downLoad(final String filePath, final String fileName) {
        //检测网络环境
        if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
            // Runs synchronously on the caller's thread, before anything is queued.
            mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_not_connected));
            return;
        }

        sDownloadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection urlConnection = buildURLConnection(mFileUrl);

                    // getResponseCode sends the request. With 2 retries, the first non-200 opens a
                    // new connection and leaves 1, the second leaves 0, and a third non-200
                    // throws, which the catch below reports as net_download_fail.
                    while (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) { //未下载成功，根据重试次数进行重试
                        if (mRetryCount > 0) {
                            urlConnection = buildURLConnection(mFileUrl);
                            mRetryCount--;
                        } else {
                            throw new IOException("response code " + urlConnection.getResponseCode());
                        }
                    }

                    // This is -1 when the server sends no length, and it is passed through
                    // unchanged as the progress total.
                    int fileLength = urlConnection.getContentLength();
                    InputStream inputStream = urlConnection.getInputStream();

                    // writeFile already reports its own failures, so only onSuccess is left to
                    // call here.
                    boolean written = writeFile(filePath, fileName, inputStream, fileLength);
                    inputStream.close();
                    if (written) {
                        mDownloadListener.onSuccess(mFileUrl);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_download_fail));
                }
            }
        });
    }

    private HttpURLConnection buildURLConnection(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Allows 10 s to connect and 60 s between reads; a timeout surfaces as an IOException and
        // ends in onFailed.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(60000);
        return urlConnection;
    }

    // False after a failure, which is already reported to the listener.
    private boolean writeFile(final String filePath, final String fileName, InputStream inputStream, final int fileLength) {
        if (!StorageUtils.isSDCardMounted()) {
            mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_sdcard_not_mount));
            return false;
        }

        FileOutputStream fileOutputStream = null;
        try {
            File file = StorageUtils.createNewFile(filePath, fileName);

            byte[] buffer = new byte[1024 * 8];
            int len;
            int currentLength = 0;
            fileOutputStream = new FileOutputStream(file);

            // currentLength is the running byte count. For example, a 20,000-byte body whose reads
            // each fill the buffer gives callbacks of 8192, 16384, then 20000 against the same
            // total.
            while (-1 != (len = inputStream.read(buffer))) {
                fileOutputStream.write(buffer, 0, len);
                fileOutputStream.flush();

                currentLength += len;
                mDownloadListener.onProgress(mFileUrl, currentLength, fileLength);
            }

            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mDownloadListener.onFailed(mFileUrl, AppController.getAppContext().getString(R.string.net_download_fail));
            return false;
        } finally {
            // Closing in finally covers both the success and the failure path; an error on close
            // is only logged.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the only listener reference, so addDownloadListener must run again before another
     * downLoad.
     */
    public void removeListener() {
        if (mDownloadListener != null)
            mDownloadListener = null;
    }
}
