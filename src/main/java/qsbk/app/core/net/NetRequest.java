/*
 * Lazily creates one shared NetRequest, an HttpClient, while holding the class lock.
 */
package qsbk.app.core.net;

public class NetRequest extends HttpClient {

    private static NetRequest mInstance;

    public static synchronized NetRequest getInstance() {
        if (mInstance == null) {
            mInstance = new NetRequest();
        }
        return mInstance;
    }
}
