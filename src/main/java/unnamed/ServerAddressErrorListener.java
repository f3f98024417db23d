/*
 * Handles a failed server-address request on the client's executor. If the failure has no HTTP
 * response, it turns on backoff and calls requestAccessToken again with the same token. If the
 * response body carries an r code, it ends the connecting attempt and reports a MilatroError to
 * the connection listener.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerAddressErrorListener implements Response.ErrorListener {

  public final MilatroClient client;
  public final String accessToken;

  public ServerAddressErrorListener(MilatroClient client, String accessToken) {
    this.client = client;
    this.accessToken = accessToken;
  }

  @Override
  public final void onErrorResponse(final VolleyError error) {
    // The work runs on client.executor, the same executor that ServerAddressTask runs on.
    client.executor.execute(new Runnable() {
      @Override
      public final void run() {
        // An error that arrives after connecting was stopped is ignored.
        if (!MilatroClient.isConnectingOf(client)) return;

        NetworkResponse response = error.networkResponse;
        if (response == null) {
          MilatroClient.setBackoffEnabled(client, true);
          MilatroClient.requestAccessToken(client, accessToken);
        } else {
          try {
            String data = new String(response.data);
            JSONObject json = new JSONObject(data);
            int r = json.getInt("r");
            client.resetConnecting();
            String message = json.optString("message", "");
            // Known codes get fixed texts: 1, 2, 4 and 5. Any other code keeps the message field,
            // or empty text if there is none.
            if (r == 1) {
              message = "Access token is invalid";
            }
            if (r == 4 || r == 5) {
              message = "Key SID not found or access token invalid";
            }
            // r 2 first asks the listener for a new token, then still reports the connection error
            // below.
            if (r == 2) {
              message = "Access token is expired or invalid.";
              if (MilatroClient.getConnectionListenerOf(client) != null) {
                MilatroClient.getConnectionListenerOf(client).onRequestNewToken(client);
              }
            }
            if (MilatroClient.getConnectionListenerOf(client) != null) {
              MilatroClient.getConnectionListenerOf(client).onConnectionError(client, new MilatroError(r, message));
            }
          } catch (JSONException e) {
            // A body that is not JSON or lacks r is handled like a network failure: backoff is
            // turned on and the token is requested again.
            e.printStackTrace();
            MilatroClient.setBackoffEnabled(client, true);
            MilatroClient.requestAccessToken(client, accessToken);
          }
        }
      }
    });
  }
}
