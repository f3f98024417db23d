/*
 * Processes the server's answer to a connect request, keyed on result code r. When r is 0 it marks
 * the client connected, stores identity, ICE servers and the user record, resumes deferred
 * requests, replays saved push-token requests, notifies the listener, starts keep-alive on first
 * authentication and uploads saved stats. Any other code first releases and closes the current
 * connection. Code 15 then switches to the server named in change_to_server by building a new
 * ConnectionThread and handing it to the client, dispatcher and keep-alive thread. Other codes
 * reset the connecting state and report a per-code message.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientConnectTask implements Runnable {
    public final ConnectionManager manager;
    public final MilatroPacket packet;
    public final MilatroClient client;

    public ClientConnectTask(ConnectionManager manager, MilatroPacket packet, MilatroClient client) {
        this.manager = manager;
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        this.packet.parseBody();
        MilatroConnectionListener listener = this.client.getConnectionListener();
        int responseCode = 0;

        try {
            this.packet.parseBody();
            responseCode = this.packet.getInt("r");
            int projectId;
            if (responseCode == 0) {   // SUCCESS
                this.client.setConnected();
                JSONObject object = new JSONObject();
                String userId = this.packet.getString("userId");
                String name = this.packet.optString("displayName");
                // optInt yields 0 when projectId is absent or not numeric; chatAgent below is
                // likewise false when absent.
                projectId = this.packet.getIntOrDefault("projectId", 0);
                int connectionId = this.packet.getInt("connectionId");
                boolean chatAgent = this.packet.optBoolean("chatAgent");
                object.put("userId", userId);
                object.put("connectionId", connectionId);

                // ice_servers is optional, and setTracks is not called when it is absent. Each
                // entry needs a urls string, otherwise getString throws and the outer catch ends
                // the whole run; username and credential default to empty strings.
                JSONArray iceServerList = this.packet.optJsonArray("ice_servers");
                if (iceServerList != null) {
                    LinkedList<IceServer> arrayList = new LinkedList<>();

                    for (int i = 0; i < iceServerList.length(); i++) {
                        JSONObject entry = iceServerList.getJSONObject(i);
                        IceServer iceServer = new IceServer(entry.getString("urls"), entry.optString("username"), entry.optString("credential"));
                        arrayList.add(iceServer);
                    }
                    MilatroVideo.setTracks(arrayList);
                }

                this.client.setUserId(userId);
                this.client.setProjectId(projectId);
                ChatDatabase database = ChatDatabase.getInstance(this.client.getContext());
                // Inserts a new local user row or updates the existing one; a blank displayName
                // never overwrites a stored name, and a new user is then inserted without a name.
                User user = database.getUser(userId);
                if (user == null) {
                    user = new User(userId);
                    if (!AppUtils.isBlank(name)) user.setName(name);
                    database.insertUser(user);
                } else {
                    if (!AppUtils.isBlank(name)) user.setName(name);
                    database.updateUser(user);
                }

                String clientTag = this.packet.optString("clientIp");
                if (!AppUtils.isBlank(clientTag)) {
                    Matcher matcher = PatternsCompat.IP_ADDRESS.matcher(clientTag);
                    // The first address is the client's own; a forwarded chain lists proxies after it.
                    if (matcher.find()) {
                        int start = matcher.start();
                        int end = matcher.end();
                        clientTag = clientTag.substring(start, end);
                        this.client.setClientTag(clientTag);
                    }
                }

                RequestDispatcher dispatcher = this.client.getMessageHandler();
                if (dispatcher != null) {
                    // Deferred requests resume only after userId and projectId have been stored on
                    // the client.
                    dispatcher.resumeDeferred();
                }

                Context context = this.client.getContext();
                String packageName = context.getPackageName();
                // The saved registration is a JSON object with status and token, kept under a
                // per-package key; the token is sent again unless status is exactly registered. A
                // missing field throws, and the inner catch logs it without stopping the rest of
                // the run.
                String key = "push_register_" + packageName;
                String registerData = SettingsStore.getInstance(context).getString(key);
                JSONObject entry;
                String status;
                String token;
                int requestId;
                if (registerData != null) {
                    try {
                        entry = new JSONObject(registerData);
                        status = entry.getString("status");
                        if (status == null || !status.equals("registered")) {
                            token = entry.getString("token");
                            // Each outgoing request takes a fresh id from the shared counter,
                            // which is incremented and read under one lock.
                            synchronized (RequestRegistry.lock) {
                                ++RequestRegistry.lastRequestId;
                                requestId = RequestRegistry.lastRequestId;
                            }

                            ChatRequests.registerPushToken(requestId, this.client, token, packageName);
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                // push_unregister holds a JSON array of objects with token, user_id and
                // project_id, and one unregister request goes out per entry. Because the catch
                // wraps the whole loop, a malformed entry is logged and skips itself and every
                // entry after it.
                key = "push_unregister";
                registerData = SettingsStore.getInstance(context).getString(key);
                if (registerData != null) {
                    try {
                        JSONArray tokensObjectArray = new JSONArray(registerData);
                        for (int i = 0; i < tokensObjectArray.length(); i++) {
                            entry = tokensObjectArray.getJSONObject(i);
                            String tokenString = entry.getString("token");
                            String userIdString = entry.getString("user_id");
                            projectId = entry.getInt("project_id");
                            synchronized (RequestRegistry.lock) {
                                ++RequestRegistry.lastRequestId;
                                requestId = RequestRegistry.lastRequestId;
                            }

                            ChatRequests.unregisterPushToken(this.client, tokenString, packageName, userIdString, projectId, requestId);
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                // The authenticated flag tells the first successful connect apart from later ones.
                // The first is reported with false and followed by starting keep-alive if it is
                // not running; later connects are reported with true and leave the keep-alive
                // thread alone. The chat-agent hook runs in both cases when chatAgent is set.
                if (!this.client.isAuthenticated()) {
                    this.client.setAuthenticated();
                    if (listener != null) {
                        listener.onConnectionConnected(this.client, false);
                    }

                    KeepAliveThread session = this.client.getSessionManager();
                    if (!session.isRunning()) {
                        session.start();
                    }

                    if (chatAgent) ConnectionManager.onChatAgentConnected(this.manager, this.client);
                } else {
                    if (listener != null)
                        listener.onConnectionConnected(this.client, true);
                    if (chatAgent) ConnectionManager.onChatAgentConnected(this.manager, this.client);
                }

                // stats is a JSON array of single-key objects that map a stat name to its records,
                // and only the first key of each object is read. Malformed stats JSON reaches the
                // outer catch, and since this is the last step nothing after it is skipped.
                key = "stats";
                registerData = SettingsStore.getInstance(context).getString(key);
                if (registerData != null && registerData.length() > 0) {
                    JSONArray statsObjectArray = new JSONArray(registerData);
                    if (statsObjectArray.length() > 0) {
                        for (int i = 0; i < statsObjectArray.length(); ++i) {
                            entry = statsObjectArray.getJSONObject(i);
                            String statsName = entry.keys().next();
                            JSONArray userStatsArray = entry.getJSONArray(statsName);
                            if (userStatsArray != null && userStatsArray.length() > 0) {
                                if (userStatsArray.length() <= 60) {
                                    AppUtils.reportStats(context, this.client.getAccessToken(), statsName, this.client.getDeviceId(), userStatsArray);
                                } else {
                                    // Arrays longer than 60 are sent in chunks of 60. With 130
                                    // records, flushes happen at j = 59 (60 records), j = 119 (60
                                    // records) and j = 129, the last index (10 records).
                                    JSONArray smallStatsArray = new JSONArray();

                                    for (int j = 0; j < userStatsArray.length(); j++) {
                                        smallStatsArray.put(userStatsArray.getJSONObject(j));
                                        if ((j + 1) % 60 == 0 || j == userStatsArray.length() - 1) {
                                            AppUtils.reportStats(context, this.client.getAccessToken(), statsName, this.client.getDeviceId(), smallStatsArray);
                                            smallStatsArray = new JSONArray();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {    // FAIL
                // Every failure code tears down the current connection first: its owner is
                // released and its resources are closed.
                ConnectionThread thisConnectionThread = this.client.getConnection();
                if (thisConnectionThread != null) {
                    ConnectionManager owner = thisConnectionThread.getOwner();
                    if (owner != null) {
                        owner.release();
                    }
                    thisConnectionThread.closeResources();
                }

                if (responseCode == 15) {   // REDIRECT TO SLAVE SERVER
                    int length;
                    String slaveUrl = this.packet.getStringOrDefault("change_to_server", "");
                    // A blank redirect target only resets the connecting state, and code 15 is
                    // still reported to the listener below.
                    if (AppUtils.isBlank(slaveUrl)) {
                        this.client.resetConnecting();
                    } else {
                        // This must run before lastAddress is replaced below, so that the recorded
                        // IP is that of the server being left.
                        ServerAddressRegistry.recordCurrentIp();

                        try {
                            URI uri = new URI(slaveUrl);
                            String host = uri.getHost();
                            // getPort returns -1 when the URL has no explicit port, and that value
                            // is used as is. The host is also stored as the address's SSL accepted
                            // IP, which is read back when the new connection is built.
                            length = uri.getPort();
                            SocketAddress slaveAddr = new SocketAddress(host, length, host);
                            ServerAddressRegistry.currentAddress = slaveAddr;
                            ServerAddressRegistry.lastAddress = slaveAddr;
                            // The reconnect and connect counters restart for the new server.
                            this.client.resetReconnectAttempts();
                            this.client.resetConnectCount();

                            String ipv4Address = "";
                            String ipv6Address = "";
                            String ipAddress = ServerAddressRegistry.currentAddress.getIp();

                            try {
                                // When resolution yields several addresses, the last IPv4 and the
                                // last IPv6 address seen are kept. On failure both stay empty and
                                // the hostname itself is used.
                                InetAddress[] socketAddresses = InetAddress.getAllByName(ipAddress);
                                if (socketAddresses != null) {
                                    for (InetAddress socketAddress : socketAddresses) {
                                        if (socketAddress != null) {
                                            if (socketAddress instanceof Inet4Address) {
                                                ipv4Address = socketAddress.getHostAddress();
                                            } else if (socketAddress instanceof Inet6Address) {
                                                ipv6Address = socketAddress.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // ipv6Only stays true only if every non-loopback local address has a
                            // textual form of 17 or more characters, or if listing the interfaces
                            // fails before any shorter address is seen.
                            boolean ipv6Only = true;
                            try {
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                if (interfaces != null) {
                                    NetworkInterface i;
                                    while (interfaces.hasMoreElements()) {
                                        i = interfaces.nextElement();
                                        Enumeration<InetAddress> inetAddresses = i.getInetAddresses();
                                        if (inetAddresses != null) {
                                            while (inetAddresses.hasMoreElements()) {
                                                InetAddress inetAddress = inetAddresses.nextElement();
                                                String ip = inetAddress.getHostAddress();
                                                if (ip != null && !inetAddress.isLoopbackAddress() && ip.length() < 17) {
                                                    ipv6Only = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Picks the resolved IPv4 address when a short-form local address
                            // exists, and the resolved IPv6 address otherwise; if the chosen
                            // family did not resolve, ipAddress keeps its earlier value.
                            if (!ipv6Only) {
                                if (ipv4Address.length() > 0) {
                                    ipAddress = ipv4Address;
                                }
                            } else {
                                if (ipv6Address.length() > 0) {
                                    ipAddress = ipv6Address;
                                }
                            }

                            // Uses a fresh ConnectionManager and copies the secure flag,
                            // certificates and trust setting from the client. The new thread is
                            // handed to the client, dispatcher and keep-alive thread before start,
                            // so none of them still points at the closed connection once it runs.
                            ConnectionThread connectionThread = new ConnectionThread(new ConnectionManager(this.client), ipAddress, ServerAddressRegistry.currentAddress.getPort(), this.client.getConnection().isSecure(), ServerAddressRegistry.currentAddress.getSslAcceptedIP(), this.client.getCertificates(), this.client.isTrustAllSsl());
                            this.client.setConnection(connectionThread);
                            RequestDispatcher dispatcher = this.client.getMessageHandler();
                            if (dispatcher != null) {
                                dispatcher.setConnection(connectionThread);
                            }

                            KeepAliveThread sessionManager = this.client.getSessionManager();
                            if (sessionManager != null) {
                                sessionManager.setConnection(connectionThread);
                            }

                            try {
                                // A failure to start is only logged, and the listener still
                                // receives code 15 below.
                                connectionThread.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Code 15 is reported as an error whether or not the redirect was set up.
                    if (listener != null) {
                        listener.onConnectionError(this.client, new MilatroError(responseCode, "Current server is slave."));
                    }
                } else {
                    // All other codes clear the connecting state and then map to a fixed message.
                    // Code 6 also calls onRequestNewToken, and codes with no case, such as 9 or
                    // 13, fall through to Authentication failed.
                    this.client.resetConnecting();
                    if (listener != null) {
                        switch (responseCode) {
                            case 1:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Access token is missing."));
                                break;
                            case 2:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Access token can not be decoded."));
                                break;
                            case 3:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Access token format is invalid."));
                                break;
                            case 4:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "HS256 must be used to generate the access token."));
                                break;
                            case 5:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "API key is not found."));
                                break;
                            case 6:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Access token is expired or invalid."));
                                listener.onRequestNewToken(this.client);
                                break;
                            case 7:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Access token payload is incorrect."));
                                break;
                            case 8:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Project is not found."));
                                break;
                            case 10:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Invalid signature."));
                                break;
                            case 11:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Account expired."));
                                break;
                            case 12:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Account deactivated."));
                                break;
                            default:
                                listener.onConnectionError(this.client, new MilatroError(responseCode, "Authentication failed."));
                                break;
                        }
                    }
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
}
