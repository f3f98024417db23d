/*
 * Background watchdog that wakes every 15 seconds and closes the assigned connection once it has
 * been silent too long. The connection can be set or replaced at any time through setConnection.
 * The loop runs while running stays true.
 */
package unnamed;

public final class KeepAliveThread extends Thread {

  public ConnectionThread connection;
  public boolean running = false;

  public final void setConnection(ConnectionThread connection) {
    this.connection = connection;
  }

  @Override
  public final void run() {
    running = true;
    while (running) {
      boolean isConnected =
        connection != null && connection.socket != null && connection.connected
          && connection.socket.isConnected() && !connection.socket.isClosed();
      if (isConnected) {
        long now = System.currentTimeMillis();
        // Close the connection once nothing has arrived for longer than the heartbeat interval plus 15 seconds.
        if (now - connection.lastActivityTime > RequestRegistry.heartbeatInterval.intValue() + 15000) {
          connection.closeResources();
        }
      }
      try {
        Thread.sleep(15000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final boolean isRunning() {
    return running;
  }
}
