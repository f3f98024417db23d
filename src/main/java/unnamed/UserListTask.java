/*
 * Processes a reply that carries user profiles. On success each user is updated or inserted in the
 * local store, any packets held back for that user id are replayed through their event handlers,
 * and the callback registered under the request id receives the list. A non-zero r produces
 * onError with that code and "SERVER ERROR". An empty or absent users array produces code -3 with
 * "No user found".
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserListTask implements Runnable {
    public final MilatroPacket payload;
    public final MilatroClient client;
    public UserListTask(MilatroPacket payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parseBody();
        try {
            int result = payload.getInt("r");
            int requestId = payload.getInt("requestId");

            // Callbacks for this reply come from the client's own map, not from RequestRegistry,
            // and the entry is not removed here.
            CallbackListener listener = this.client.callbacksByRequestId.get(requestId);
            if (result != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(result, "SERVER ERROR"));
                }

                return;
            }

            JSONArray userArray = (JSONArray) payload.get("users");
            if (userArray != null && userArray.length() > 0) {
                ArrayList<User> users = new ArrayList<>();
                for (int i = 0; i < userArray.length(); i++) {
                    JSONObject object = userArray.getJSONObject(i);
                    // userId is required: a missing one throws and ends the run with no callback,
                    // while users already processed stay saved. Every other field uses optString,
                    // which returns "" when absent, so missing fields overwrite stored values with
                    // empty strings.
                    String userId = object.getString("userId");
                    String userName = object.optString("displayName");
                    String userAvatar = object.optString("avatarUrl");
                    String email = object.optString("email");
                    String phone = object.optString("phone");
                    String location = object.optString("location");
                    String browser = object.optString("browser");
                    String platform = object.optString("platform");
                    String device = object.optString("device");
                    String ipAddress = object.optString("ipaddress");
                    String hostName = object.optString("hostname");
                    String userAgent = object.optString("useragent");

                    User user = ChatDatabase.getInstance(this.client.context).getUser(userId);
                    // Update versus insert is decided by whether the user already exists locally.
                    boolean needUpdate = true;
                    if (user == null) {
                        needUpdate = false;
                        user = new User(userId);
                    }

                    user.setName(userName);
                    user.setAvatarUrl(userAvatar);
                    user.setEmail(email);
                    user.setPhone(phone);
                    user.setLocation(location);
                    user.setBrowser(browser);
                    user.setPlatform(platform);
                    user.setDevice(device);
                    user.setIpAddress(ipAddress);
                    user.setHostName(hostName);
                    user.setUserAgent(userAgent);

                    if (needUpdate) {
                        ChatDatabase.getInstance(this.client.context).updateUser(user);
                    } else {
                        ChatDatabase.getInstance(this.client.context).insertUser(user);
                    }

                    users.add(user);

                    // Held-back packets for this id are replayed only after the user row is
                    // written. Each is given to the handler for its serviceType. A packet with no
                    // handler is dropped, and a handler exception is printed without stopping the
                    // loop. The drained queue is then removed from the map.
                    Queue<MilatroPacket> packetQueue = PendingQueues.queues.get(userId);
                    if (packetQueue != null) {
                        while (!packetQueue.isEmpty()) {
                            MilatroPacket packet = packetQueue.remove();
                            ConnectionThread connection = this.client.connection;
                            ConnectionManager session = connection.owner;
                            // Waits until no other thread holds the registry lock
                            synchronized (RequestRegistry.lock) {
                            }
                            // Connection activity time is refreshed for each replayed packet.
                            connection.lastActivityTime = System.currentTimeMillis();

                            EventHandler eventHandler = EventHandler.handlers.get(packet.serviceType);
                            if (eventHandler != null) {
                                try {
                                    // The handler receives the client reached through the
                                    // connection's owning manager.
                                    eventHandler.handle(packet, session.client);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        PendingQueues.queues.remove(userId);
                    }
                }

                // onSuccess gets the list only after every user is saved and its held-back packets
                // have been replayed.
                if (listener != null) {
                    listener.onSuccess(users);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(-3, "No user found"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
