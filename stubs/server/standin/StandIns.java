// Starts the stand-ins of the outside world: the cloud server (HTTP :80 and the voice server :6082) and the device side
// (the server link :56801 and the simulated air conditioners).
package standin;

public class StandIns {
	private static boolean started;

	/** Starts the cloud server, then the device side; once per JVM (the ports stay bound). */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			CloudServer.start();
			DeviceNet.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins did not start", e);
		}
		started = true;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-ins running: cloud API 127.0.0.1:80, voice 127.0.0.1:6082, devices " + String.join(",", DeviceNet.DEFAULT_MACS));
		Thread.currentThread().join();
	}
}
