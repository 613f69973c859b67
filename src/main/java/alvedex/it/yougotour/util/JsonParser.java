/*
 * Sends one form-encoded POST per call and turns a successful reply into a JSONObject, reducing
 * every failure to null. The call blocks the calling thread until the reply arrives.
 */
package alvedex.it.yougotour.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts form parameters to the web service and reads its JSON reply.
 */
public class JsonParser {

    /**
     * Posts params form-encoded (UTF-8) to url, synchronously. Returns the reply as a JSONObject,
     * or null on any failure: no connection, a status other than 2xx, or a reply that is not JSON.
     */
    public JSONObject makeHttpRequest(String url, List<NameValuePair> params) {
        // A new client is made for each call. The finally block shuts its connection manager down
        // on every path, including the early null return.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            // A 2xx reply with no entity leaves body null and also yields null.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            if (status < 200 || status >= 300 || body == null) {
                return null;
            }
            // A body that is valid JSON but not an object, such as "[]", throws JSONException
            // here; it is caught and gives null.
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
