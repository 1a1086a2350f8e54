/*
 * Calls the open platform's user endpoints. Each method posts the access token as a form field to
 * a path ending in open_id under the shared base URL, and returns the response body through
 * HttpClient. setBaseApiUrl changes that host for every instance.
 */
package lib.open.qiushibaike.com;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class QiushiApi {

    public static final String BASE_API_URL = "https://open.qiushibaike.com";
    public static final String DEFAULT_REFIRECT_URL = "https://open.qiushibaike.com/sdk/default.html";

    private static String sBaseApiUrl = BASE_API_URL;

    HttpClient httpClient = new HttpClient();

    /**
     * The open platform's API host, BASE_API_URL unless set; null restores it.
     */
    public static synchronized void setBaseApiUrl(String url) {
        // An empty string also restores the default.
        sBaseApiUrl = url == null || url.length() == 0 ? BASE_API_URL : url;
    }

    // 龙源账号
    public String getLYAccount(String accessToken, String open_id) throws IOException{
        HashMap params = new HashMap();
        params.put("access_token", accessToken);
        // open_id is appended without URL encoding.
        String url = sBaseApiUrl + "/api/longyuan_pay/" + open_id;
        HttpURLConnection connection = httpClient.post(url, params);
        return httpClient.request(connection);
    }
    
    public String getUserInfo(String accessToken, String open_id)  throws IOException {
      HashMap params = new HashMap();
      params.put("access_token", accessToken);
      String url = sBaseApiUrl + "/api/user/" + open_id;
      HttpURLConnection connection = httpClient.post(url, params);
      return httpClient.request(connection);
  }

}
