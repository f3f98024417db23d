/*
 * Runs one socket connection to a server on its own thread. The constructor prepares a plain or
 * TLS socket. run() connects, checks the TLS hostname, queues an authentication packet through the
 * client's message handler, then reads bytes into a reused direct buffer and hands them to the
 * owning ConnectionManager. When the connect fails or the read loop ends, run() closes the streams
 * and notifies the client's connection listener; while the owner stays active it waits with a
 * doubling delay, picks a server address and starts a replacement ConnectionThread, pointing the
 * client, message handler and session manager at it. sendRequest writes framed packets onto the
 * same output stream.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class ConnectionThread extends Thread {
    /**
     * Created in the constructor, an SSL socket from the shared factory when secure and a plain
     * Socket otherwise; it stays unconnected until run() calls connect.
     */
    public Socket socket;
    public InetSocketAddress address;
    /**
     * The connected field becomes true only after run() has opened both streams.
     */
    public boolean secure, connected;
    /**
     * Receive buffer that carries bytes across reads: owner.enqueue sees it flipped, and whatever
     * it leaves unread is kept by compact() for the next read.
     */
    public final ByteBuffer buffer;
    public long lastActivityTime;
    /**
     * Shared by every instance and built only while it is null, so the certificates and trustAll
     * passed to later constructors have no effect once it exists.
     */
    public static SSLSocketFactory sslSocketFactory;
    public static HostnameVerifier hostnameVerifier;
    public InputStream input;
    public OutputStream output;
    public String host;
    /**
     * Milliseconds passed to Socket.connect in run().
     */
    public int connectTimeout = 15000;

    /**
     * Supplies the client, the retry delay, the active flag and the all-servers-failed flag that
     * run() reads and updates.
     */
    public ConnectionManager owner;

    /**
     * Builds an InetSocketAddress from ip and port, which resolves ip if it is a host name, and
     * delegates.
     */
    public ConnectionThread(ConnectionManager owner, String ip, int port, boolean secure, String host, List<MilatroCertificate> certificates, boolean trustAll) {
        this(owner, new InetSocketAddress(ip, port), secure, host, certificates, trustAll);
    }

    public ConnectionThread(ConnectionManager owner, InetSocketAddress address, boolean secure, String host, List<MilatroCertificate> certificates, boolean trustAll) {
        super("io-thread");
        // Each instance allocates its own 5 * 1024 * 1024 = 5,242,880-byte buffer outside the Java
        // heap.
        buffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
        lastActivityTime = System.currentTimeMillis();
        connected = false;
        this.address = address;
        this.owner = owner;
        this.secure = secure;
        this.host = host;
        if (secure) {
            // Only the first secure instance builds the factory and verifier; later ones reuse
            // them.
            if (sslSocketFactory == null) {
                initSsl(certificates, trustAll);
            }
            try {
                socket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            socket = new Socket();
        }
    }

    /**
     * Builds the shared factory from the given certificates and trust mode; an algorithm or
     * key-setup failure is only logged. The hostname verifier is set to the platform default HTTPS
     * verifier in every case.
     */
    public void initSsl(List<MilatroCertificate> certificates, boolean trustAll) {
        try {
            SslSocketFactoryProvider sslSocketFactoryProvider = new SslSocketFactoryProvider(certificates, trustAll);
            sslSocketFactory = sslSocketFactoryProvider.createSslSocketFactory();
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyManagementException ex) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Frames a packet as HEADER, a 4-byte length, a 2-byte service type and the body; the 8 spare
     * bytes cover HEADER and these two fields, e.g. a 10-byte body gives an 18-byte allocation.
     */
    public void sendRequest(MilatroPacket request) {
        JSONObject jsonRequest = request.data;
        // JSON data is serialized only while length is still 0, so a packet that already has a
        // body keeps it.
        if (jsonRequest != null && request.length == 0) {
            try {
                byte[] body = jsonRequest.toString().getBytes("UTF-8");
                request.body = body;
                request.length = body.length;
            } catch (UnsupportedEncodingException ex) {
                // If UTF-8 is reported unsupported the packet is dropped without a message.
                return;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(request.length + 8);
        buffer.put(MilatroPacket.HEADER);
        buffer.putInt(request.length);
        buffer.putShort(request.serviceType);
        buffer.put(request.body);
        ((Buffer) buffer).flip();
        byte[] buf = buffer.array();
        int length = buffer.remaining();
        // Until run() opens the streams, output is null and the packet is dropped rather than
        // queued.
        if (output != null && socket.isConnected()) {
            try {
                output.write(buf, 0, length);
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void run() {
        // This local hides the field of the same name; the field is set only after the streams are
        // open.
        boolean connected = false;
        try {
            // Blocks for up to connectTimeout; a timeout or refusal goes to the IOException
            // handler and then on to the disconnect and reconnect path.
            socket.connect(address, connectTimeout);
            if (secure) {
                SSLSocket secureSocket = (SSLSocket) socket;
                secureSocket.addHandshakeCompletedListener(new HandshakeListener());
                // initiate the actual handshake
                secureSocket.startHandshake();
                SSLSession session = secureSocket.getSession();
                // throws if the peer's identity could not be verified
                Principal principal = session.getPeerPrincipal();
                // The name checked is host, which on reconnects is the server's sslAcceptedIP, not
                // the address dialled, which may be a resolved IP.
                if (hostnameVerifier.verify(host, session)) {
                    connected = true;
                } else {
                    try {
                        if (socket.isConnected() && !socket.isClosed()) socket.close();
                    } catch (IOException ex) {
                        Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Thrown inside the try, so the catch below handles it like any connect
                    // failure; it is not an SSLHandshakeException, so no certificate error is
                    // reported for it.
                    throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: "
                            + session.getPeerPrincipal());
                }
            } else {
                connected = true;
            }
            if (connected) {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                this.connected = true;
            }
        } catch (IOException e) {
            address.getHostName();
            address.getPort();
            // Only a handshake failure whose message starts with "Unacceptable certificate" is
            // reported to the listener, as error -101; any other connect failure is silent here
            // and goes straight to the disconnect path.
            if (e instanceof SSLHandshakeException) {
                if (!AppUtils.isBlank(e.getMessage()) && e.getMessage().startsWith("Unacceptable certificate")) {
                    synchronized (RequestRegistry.stateLock) {
                        MilatroClient client = owner.client;
                        MilatroConnectionListener listener = client.connectionListener;
                        if (listener != null) {
                            listener.onConnectionError(client, new MilatroError(-101, "Certificate is invalid"));
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
        // A successful connect resets the backoff to 500 ms and the attempt counter, then
        // authenticates.
        if (connected && socket.isConnected()) {
            owner.retryDelay = 500;
            MilatroClient client = owner.client;
            client.reconnectAttempts = 0;

            MilatroPacket authenRequest = new MilatroPacket(EventType.AUTHEN);
            authenRequest.put("accesstoken", client.accessToken);
            synchronized (RequestRegistry.lock) {
                // Incremented under RequestRegistry.lock so threads building requests concurrently
                // get distinct ids.
                authenRequest.put("requestId", ++RequestRegistry.lastRequestId);
            }
            authenRequest.put("sdkVersion", "1.1.8");
            Point point = AppUtils.getScreenSize(client.context);
            authenRequest.put("screenSize", point.x + "x" + point.y);
            authenRequest.put("platformVersion", Build.VERSION.RELEASE);
            authenRequest.put("deviceName", Build.MODEL);
            authenRequest.put("platform", 2);
            authenRequest.put("deviceId", client.deviceId);
            // Without keepSessionId, a new id of the form deviceId-currentMillis is created on
            // every connect and stored on the client; with it, the stored id is sent again.
            if (!client.keepSessionId) {
                authenRequest.put("sessionId", client.sessionId = client.deviceId + "-" + System.currentTimeMillis());
            } else {
                authenRequest.put("sessionId", client.sessionId);
            }
            RequestDispatcher sender = client.messageHandler;
            if (sender != null) {
                // The packet is queued, not written here; with no message handler no
                // authentication is sent.
                sender.enqueue(authenRequest);
            }
            // After a good connection, clearing the failed-address record and the report flag
            // restarts failure tracking.
            ServerAddressRegistry.ips.clear();
            owner.allServersFailedReported = false;

            // isConnected stays true once the socket has connected, even after close, so the loop
            // ends only on end of stream (-1) or a read error.
            while (socket.isConnected()) {
                try {
                    byte[] buf = new byte[4096];
                    int readByte = input.read(buf);
                    // A read of 0 bytes is ignored and the loop reads again.
                    if (readByte > 0) {
                        buffer.put(buf, 0, readByte);
                        ((Buffer) buffer).flip();
                        // enqueue gets the buffer with position 0 and limit at the bytes held;
                        // compact then moves what it left unread to the front, e.g. 100 held and
                        // 60 consumed leaves 40 bytes with position 40.
                        owner.enqueue(this, buffer);
                        buffer.compact();
                    } else if (readByte < 0) {
                        break;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
        // Reached both after a failed connect and after the read loop ends.
        closeResources();
        // The whole disconnect, server rotation and reconnect sequence, including the sleep, runs
        // while holding stateLock.
        synchronized (RequestRegistry.stateLock) {
            MilatroClient client = owner.client;
            client.connected = false;
            MilatroConnectionListener listener = client.connectionListener;
            if (listener != null) {
                listener.onConnectionDisconnected(client, owner.active);
            }
            // The counter is zeroed on a good connect and raised once per replacement thread
            // started below, so this branch is taken after repeated failures against the current
            // server.
            if (owner.client.reconnectAttempts >= 2) {
                ServerAddressRegistry.recordCurrentIp();
                // Once ips holds as many entries as there are configured addresses, error -100 is
                // reported, at most once until a good connect clears the flag.
                if (ServerAddressRegistry.ips.size() == ServerAddressRegistry.addresses.size() && !owner.allServersFailedReported) {
                    owner.allServersFailedReported = true;
                    if (listener != null) {
                        listener.onConnectionError(owner.client,
                                new MilatroError(-100, "Failed to connect after retrying all servers"));
                    }
                }
            }
            // Only an active owner reconnects; otherwise the thread ends after notifying the
            // listener.
            if (owner.active) {
                long delay = owner.retryDelay;
                try {
                    // The sleep uses the value from before doubling, so after a good connect the
                    // waits go 500, 1000, 2000, then 2000 ms for each later failure.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                // exponential backoff, capped at 2 seconds
                if ((owner.retryDelay *= 2) > 2000) {
                    owner.retryDelay = 2000;
                }
                int serverIndex = owner.client.serverIndex;
                // Rotation wraps around: with 3 addresses index 1 goes to 2, index 2 goes to 0,
                // and -1 goes to 0.
                if (owner.client.reconnectAttempts >= 2) {
                    // move on to the next server in the list
                    if (serverIndex == -1 || serverIndex > ServerAddressRegistry.addresses.size() - 2) {
                        serverIndex = 0;
                    } else {
                        serverIndex++;
                    }
                    owner.client.serverIndex = serverIndex;
                    // Set to -1 so that the increment at the end of this block leaves the new
                    // server at 0 attempts.
                    owner.client.reconnectAttempts = -1;
                }
                SocketAddress server;
                // An index of -1 reuses the last address that was dialled.
                if (serverIndex == -1) {
                    server = ServerAddressRegistry.lastAddress;
                } else {
                    server = ServerAddressRegistry.addresses.get(serverIndex);
                }
                ServerAddressRegistry.lastAddress = server;
                String ip = server.getIp();
                int port = server.getPort();
                // sslAcceptedIP becomes the new thread's host, the name passed to the hostname
                // verifier.
                String sslAcceptedIP = server.getSslAcceptedIP();
                String connectAddress = "";
                String ipv6Address = "";
                try {
                    // Among the resolved addresses, the last IPv4 and the last IPv6 each win; a
                    // lookup failure leaves both empty, and the raw ip is used below.
                    InetAddress[] allByName = InetAddress.getAllByName(ip);
                    if (allByName != null) {
                        for (InetAddress resolved : allByName) {
                            if (resolved != null) {
                                if (resolved instanceof Inet4Address) {
                                    connectAddress = resolved.getHostAddress();
                                } else if (resolved instanceof Inet6Address) {
                                    ipv6Address = resolved.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // whether the device has a non-loopback address short enough to be IPv4
                boolean hasLocalIpv4 = false;
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                            if (inetAddresses != null) {
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress local = inetAddresses.nextElement();
                                    String hostAddress = local.getHostAddress();
                                    if (hostAddress != null && !local.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasLocalIpv4 = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a local IPv4 address, the resolved IPv4 address is preferred, else ip;
                // without one, the resolved IPv6 address is preferred, else ip. For example, on an
                // IPv6-only network a host resolving to both families is dialled by its IPv6 text.
                if (hasLocalIpv4) {
                    if (connectAddress.length() <= 0) {
                        connectAddress = ip;
                    }
                } else if (ipv6Address.length() > 0) {
                    connectAddress = ipv6Address;
                } else {
                    connectAddress = ip;
                }
                // The new thread keeps this connection's secure flag and takes the client's
                // current certificates and trust mode.
                ConnectionThread thread = new ConnectionThread(owner, connectAddress, port, this.secure, sslAcceptedIP,
                        owner.client.certificates, owner.client.trustAllSsl);
                MilatroClient currentClient = owner.client;
                // The client, dispatcher and keep-alive thread are pointed at the new connection
                // before it starts, so their sends go to it and are dropped until its streams
                // open.
                currentClient.connection = thread;
                RequestDispatcher messageSender = currentClient.messageHandler;
                if (messageSender != null) {
                    messageSender.connection = thread;
                }
                KeepAliveThread connectionUser = currentClient.sessionManager;
                if (connectionUser != null) {
                    connectionUser.connection = thread;
                }
                try {
                    // Each thread starts its successor and then ends, so a reconnect chain is a
                    // sequence of short-lived threads.
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                owner.client.reconnectAttempts++;
            }
        }
    }


    /**
     * Closing the socket also closes its streams; the separate stream closes follow, and any of
     * their errors are only logged. A socket that never connected is not closed here.
     */
    public void closeResources() {
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public ConnectionManager getOwner() {
        return owner;
    }

    public boolean isSecure() {
        return secure;
    }

}
