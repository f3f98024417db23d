/*
 * Processes a server-address response on the client's executor while a connection attempt is in
 * progress. For r 0 it replaces the shared ServerAddressRegistry list with the mobile hosts and
 * connects with the stored token. Any other r ends the attempt and reports a MilatroError to the
 * connection listener. Malformed JSON turns on backoff and calls requestAccessToken again, the
 * same way ServerAddressErrorListener does.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerAddressTask implements Runnable {

  public final ServerAddressResponseListener owner;
  public final JSONObject response;

  public ServerAddressTask(ServerAddressResponseListener owner, JSONObject response) {
    this.owner = owner;
    this.response = response;
  }

  @Override
  public final void run() {
    // A response that arrives once connecting is false is dropped.
    if (!owner.client.connecting) {
      return;
    }
    try {
      int r = response.getInt("r");
      if (r == 0) {
        JSONObject data = response.getJSONObject("data");
        JSONObject milatroServerAddrs = data.getJSONObject("milatroServerAddrs");
        JSONArray hosts = milatroServerAddrs.getJSONArray("mobile");
        // An empty mobile list keeps the old addresses, does not connect and reports nothing.
        if (hosts.length() > 0) {
          // The old list is cleared only when new hosts exist, so two new hosts replace three old
          // ones instead of being added to them.
          if (!ServerAddressRegistry.addresses.isEmpty()) {
            ServerAddressRegistry.addresses.clear();
          }
          for (int i = 0; i < hosts.length(); i++) {
            JSONObject ip = hosts.getJSONObject(i);
            String host = ip.getString("ip");
            int port = ip.getInt("port");
            ServerAddressRegistry.addresses.add(new SocketAddress(host, port));
          }
          // connectToHost is called only after every host has been added to the registry.
          MilatroClient.connectToHost(owner.client, owner.accessToken);
        }
      } else {
        owner.client.resetConnecting();
        String message = response.optString("message", "");
        // Codes 1, 2, 4 and 5 get fixed texts, and r 2 also asks the listener for a new token
        // before the error is reported.
        if (r == 1) {
          message = "Access token is invalid";
        }
        if (r == 4 || r == 5) {
          message = "Key SID not found or access token invalid";
        }
        if (r == 2) {
          message = "Access token is expired or invalid.";
          MilatroConnectionListener connectionListener = owner.client.connectionListener;
          if (connectionListener != null) {
            connectionListener.onRequestNewToken(owner.client);
          }
        }
        MilatroConnectionListener connectionListener = owner.client.connectionListener;
        if (connectionListener != null) {
          connectionListener.onConnectionError(owner.client, new MilatroError(r, message));
        }
      }
    } catch (JSONException e) {
      // A JSONException partway through the host loop leaves the registry holding only the hosts
      // read before it.
      e.printStackTrace();
      owner.client.backoffEnabled = true;
      MilatroClient.requestAccessToken(owner.client, owner.accessToken);
    }
  }
}
