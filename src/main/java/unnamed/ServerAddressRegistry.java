/*
 * Process-wide static state for server addresses; recordCurrentIp adds the IP of lastAddress to
 * ips once, skipping duplicates, and needs lastAddress to be set beforehand.
 */
package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

public final class ServerAddressRegistry {
    public static SocketAddress lastAddress;
    public static ArrayList<SocketAddress> addresses = new ArrayList<>();
    public static SocketAddress currentAddress;
    public static ArrayList<String> ips = new ArrayList<>();

    public static void recordCurrentIp() {
        if (!ips.contains(lastAddress.getIp())) {
            ips.add(lastAddress.getIp());
        }
    }
}
