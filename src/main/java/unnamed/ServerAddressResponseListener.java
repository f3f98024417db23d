/*
 * Receives a successful server-address response and hands the JSON to a ServerAddressTask on
 * client.executor. The task keeps this listener as its owner to reach the client and the access
 * token.
 */
package unnamed;

import com.android.volley.Response;
import com.milatro.MilatroClient;

import org.json.JSONObject;

public final class ServerAddressResponseListener implements Response.Listener {

  public final MilatroClient client;
  public final String accessToken;

  public ServerAddressResponseListener(MilatroClient client, String accessToken) {
    this.client = client;
    this.accessToken = accessToken;
  }

  @Override
  public final void onResponse(Object object) {
    JSONObject response = (JSONObject) object;
    client.executor.execute(new ServerAddressTask(this, response));
  }
}
