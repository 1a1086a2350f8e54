package lib.open.qiushibaike.com;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class QiushiApi {

    public static final String BASE_API_URL = "https://open.qiushibaike.com";
    public static final String DEFAULT_REFIRECT_URL = "https://open.qiushibaike.com/sdk/default.html";

    HttpClient httpClient = new HttpClient();

    // 龙源账号
    public String getLYAccount(String client_id, String open_id) throws IOException{
        HashMap params = new HashMap();
        params.put("access_token", client_id);
        String url = BASE_API_URL + "/api/longyuan_pay/" + open_id;
        HttpURLConnection connection = httpClient.post(url, params);
        return httpClient.request(connection);
    }
    
    /**
     * Same request shape as getLYAccount, but to the user path.
     */
    public String getUserInfo(String client_id, String open_id)  throws IOException {
      HashMap params = new HashMap();
      params.put("access_token", client_id);
      String url = BASE_API_URL + "/api/user/" + open_id;
      HttpURLConnection connection = httpClient.post(url, params);
      return httpClient.request(connection);
  }

}
