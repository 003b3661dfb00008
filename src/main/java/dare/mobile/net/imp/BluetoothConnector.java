/*
 * Wraps the JSR-82 Bluetooth API so the device can act as a server that accepts stream
 * connections, or as a client that searches nearby devices for one service UUID and reports
 * matching connection URLs to a NetworkMenu. The server path is init, then startServer, then
 * repeated acceptConnection, ended by close or stopServer. The search path is search, which starts
 * a device inquiry. deviceDiscovered then starts a service search for each new device and queues
 * devices once maxTransactions searches are running. servicesDiscovered hands URLs to the menu,
 * and serviceSearchCompleted and inquiryCompleted drain the queue and finish the search. init must
 * run first because it sets localDevice.
 */
package dare.mobile.net.imp;

import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.DiscoveryListener;

import unnamed.NetworkAdapter;
import unnamed.NetworkMenu;

public class BluetoothConnector extends NetworkAdapter implements
		DiscoveryListener {
	private javax.bluetooth.LocalDevice localDevice;

	private javax.microedition.io.StreamConnectionNotifier notifier;

	/**
	 * Holds only connections returned by acceptConnection, so close can shut them; connections
	 * opened through connect are not tracked here.
	 */
	private java.util.Vector connections = new java.util.Vector();

	// Devices are compared by Bluetooth address
	private java.util.Vector seenDevices = new java.util.Vector() {
		public final boolean contains(Object obj) {
			javax.bluetooth.RemoteDevice device = (javax.bluetooth.RemoteDevice) obj;
			for (int i = 0; i < this.size(); i++) {
				javax.bluetooth.RemoteDevice elem = (javax.bluetooth.RemoteDevice) elementAt(i);
				if (elem.getBluetoothAddress().equals(
						device.getBluetoothAddress()))
					return true;
			}
			return false;
		}
	};

	/**
	 * Stays at 1 until init reads the stack's limit on concurrent service searches;
	 * activeTransactions counts searches currently running.
	 */
	private int maxTransactions = 1;

	private int activeTransactions = 0;

	/**
	 * Field initializers run in order, so this array has length 1 until init reallocates it; a
	 * slot holding -1 is free.
	 */
	private int[] transactionIds = new int[maxTransactions];


	/**
	 * Maps a transaction ID, boxed as Integer, to the last service record stored for it.
	 */
	private java.util.Hashtable serviceRecords = new java.util.Hashtable();

	private boolean searching = false;

	private NetworkMenu callback;

	private javax.bluetooth.DiscoveryAgent discoveryAgent;

	private javax.bluetooth.UUID uuid;

	private java.util.Vector pendingDevices = new java.util.Vector();

	/**
	 * True while no device inquiry is running; a search finishes only when this is true and
	 * activeTransactions is zero.
	 */
	private boolean inquiryIdle = true;

	/**
	 * Fills the first free slot; if every slot is taken the ID is not recorded, and cancelSearch
	 * cannot cancel it.
	 */
	private void addTransaction(int transId) {
		for (int i = 0; i < transactionIds.length; i++) {
			if (transactionIds[i] == -1) {
				transactionIds[i] = transId;
				break;
			}
		}
	}

	/**
	 * Clears the first slot matching transId; an unknown ID leaves the array unchanged.
	 */
	private void removeTransaction(int transId) {
		for (int i = 0; i < transactionIds.length; i++)
			if (transactionIds[i] == transId) {
				transactionIds[i] = -1;
				break;
			}
	}

	public final void init() {
		try {
			localDevice = javax.bluetooth.LocalDevice.getLocalDevice();
			String maxTrans = javax.bluetooth.LocalDevice
					.getProperty("bluetooth.sd.trans.max");
			try {
				// Integer.parseInt throws NumberFormatException for null as well as for
				// non-numeric text, so a missing property also keeps the previous value.
				maxTransactions = Integer.parseInt(maxTrans);
			} catch (NumberFormatException e) {
				System.err
						.println("WARNING: Bad property bluetooth.sd.trans.max value");
			}
			// The new array is zero-filled; search resets every slot to -1 before any transaction
			// is recorded.
			transactionIds = new int[maxTransactions];
			
		} catch (javax.bluetooth.BluetoothStateException e) {
			throw new IllegalStateException(
					"Can't initialize local device (" + e.getClass() + " with message " + e.getMessage() + ")");
		}
	}

	public final void startServer(String serviceURL) throws IOException {

		// The device is made discoverable by general inquiry before the notifier opens, so clients
		// can find the service.
		localDevice
				.setDiscoverable(javax.bluetooth.DiscoveryAgent.GIAC);

		notifier = (javax.microedition.io.StreamConnectionNotifier) javax.microedition.io.Connector
				.open(serviceURL, javax.microedition.io.Connector.READ_WRITE);

		System.out.println("Server started at device: "
				+ localDevice.getBluetoothAddress());
		System.out.println("Server address is: " + serviceURL);

	}

	public final javax.microedition.io.StreamConnection acceptConnection(
			StringBuffer addr, StringBuffer name) throws IOException {
		if (notifier == null)
			throw new IllegalStateException("Illegal server state");
		System.out.println("Waiting for incoming connections...");
		// Blocks until a client connects.
		javax.microedition.io.StreamConnection conn = notifier.acceptAndOpen();
		System.out.println("Device connected!!!");
		javax.bluetooth.RemoteDevice device = javax.bluetooth.RemoteDevice
				.getRemoteDevice(conn);
		// addr and name act as output parameters and are emptied before being filled; the name
		// falls back to the address in brackets when the friendly name can't be read.
		addr.setLength(0);
		addr.append(device.getBluetoothAddress());
		name.setLength(0);
		try {
			name.append(device.getFriendlyName(false));
		} catch (IOException e) {
			name.append("[" + addr + "]");
		}
		System.out.println("Incoming connection query!!!");
		connections.addElement(conn);
		return conn;
	}

	public final void stopServer() throws IOException {
		notifier.close();
	}

	/**
	 * Errors from each close are swallowed so that one failing connection doesn't stop the rest
	 * from being closed.
	 */
	public final void close() throws IOException {
		Enumeration e = connections.elements();
		while (e.hasMoreElements()) {
			javax.microedition.io.StreamConnection conn = (javax.microedition.io.StreamConnection) e
					.nextElement();
			try {
				conn.close();
			} catch (Exception ex) {
			}
		}
		connections.removeAllElements();
		notifier.close();
	}

	/**
	 * Opens url as a client; the caller owns the returned connection and must close it.
	 */
	public final javax.microedition.io.StreamConnection connect(String url)
			throws IOException {
		javax.microedition.io.StreamConnection conn = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector
				.open(url, javax.microedition.io.Connector.READ_WRITE);
		return conn;
	}

	/**
	 * Resets all per-search state before the inquiry starts, so results from an earlier search
	 * can't leak in.
	 */
	public final void search(String searchedUUID, NetworkMenu networkMenu) {
		searching = true;
		callback = networkMenu;
		discoveryAgent = localDevice.getDiscoveryAgent();
		for (int i = 0; i < transactionIds.length; i++)
			transactionIds[i] = -1;
		activeTransactions = 0;
		seenDevices.removeAllElements();
		pendingDevices.removeAllElements();
		// The false flag makes the UUID constructor read searchedUUID as a 128-bit hex string, not
		// a short UUID.
		uuid = new javax.bluetooth.UUID(searchedUUID, false);
		try {
			inquiryIdle = false;
			discoveryAgent.startInquiry(
					javax.bluetooth.DiscoveryAgent.GIAC, this);
		} catch (javax.bluetooth.BluetoothStateException e) {
			throw new IllegalStateException(
					"Can't initialize serach (" + e.getClass()
							+ " with message " + e.getMessage() + ")");
		}
	}

	/**
	 * Does nothing if search was never called; it cancels the inquiry and every recorded service
	 * search but does not call showFoundCount.
	 */
	public final void cancelSearch() {
		if (discoveryAgent != null) {
			searching = false;
			discoveryAgent.cancelInquiry(this);
			inquiryIdle = true;
			for (int i = 0; i < transactionIds.length; i++) {
				if (transactionIds[i] != -1)
					discoveryAgent.cancelServiceSearch(transactionIds[i]);
				transactionIds[i] = -1;
			}
			pendingDevices.removeAllElements();
			serviceRecords.clear();
			seenDevices.removeAllElements();
			System.out.println("Search cancelled");
		}
	}

	/**
	 * Also called internally with a null DeviceClass to resume a queued device. Devices are
	 * ignored when no search is active or when already seen.
	 */
	public void deviceDiscovered(javax.bluetooth.RemoteDevice btDevice,
			javax.bluetooth.DeviceClass cod) {
		try {
			if (!searching)
				return;
			if (seenDevices.contains(btDevice))
				return;
			String addr = btDevice.getBluetoothAddress();
			String name = "[" + addr + "]";
			try {
				name = btDevice.getFriendlyName(true);
			} catch (IOException e) {
				System.err
						.println("WARNING: Can't get device friendly name for device "
								+ addr);
			}
			System.out.println("Found device: " + name + " address " + addr);
			// For example, with maxTransactions 1 and one search running, a second device goes to
			// the end of pendingDevices and is handled when that search completes.
			if (activeTransactions >= maxTransactions) {
				System.out.println("Added device to queue: " + name);
				pendingDevices.addElement(btDevice);
				return;
			}
			// A result of -1 means no service search started; the device is not marked seen, and
			// the next queued device is tried instead.
			int transId = searchServices(btDevice);
			if (transId != -1) {
				System.out.println("Processing device: " + name + " address "
						+ addr + " transaction " + transId);
				seenDevices.addElement(btDevice);
				activeTransactions++;
				addTransaction(transId);
				System.out.println("Transaction started: "
					+ transId);
			} else {
				System.out.println("Processing cancelled for device: " + name);
				if ((activeTransactions < maxTransactions)
							&& (pendingDevices.size() > 0)) {
					
					javax.bluetooth.RemoteDevice dev = (javax.bluetooth.RemoteDevice) pendingDevices
								.elementAt(0);
					pendingDevices.removeElementAt(0);
					deviceDiscovered(dev, null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the field, so the Hashtable is reached through this.serviceRecords.
	 */
	public void servicesDiscovered(int transID,
			javax.bluetooth.ServiceRecord[] serviceRecords) {
		System.out.println("Services discovered for transaction "
				+ transID);

		// Only the last record of each batch is handled
		for (int i = serviceRecords.length - 1; i < serviceRecords.length; i++) {
			try {
				javax.bluetooth.RemoteDevice device = serviceRecords[i]
						.getHostDevice();
				String addr = device.getBluetoothAddress();
				String name = "[" + addr + "]";
				try {
					name = device.getFriendlyName(false);
				} catch (IOException e) {
					System.err
							.println("WARNING: Can't get device friendly name for device "
									+ addr);
				}
				System.out.println("Found service record: device " + name
						+ " URL " + serviceRecords[i].getConnectionURL(0, false));
				// Hashtable.put returns the record previously stored for this transaction, which
				// is then replaced and only logged.
				Integer key = new Integer(transID);
				javax.bluetooth.ServiceRecord sr = (javax.bluetooth.ServiceRecord) this.serviceRecords
						.put(key, serviceRecords[i]);
				if (sr != null) {
					
					System.out
							.println("WARNING: Ignored service record with connection string "
									+ sr.getConnectionURL(0, false));
					
				}
				// Once the search is cancelled or finished, records are still stored but the menu
				// is not updated.
				if (searching) {
					callback.addServerItem(name,
							serviceRecords[i].getConnectionURL(0, false));
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err
						.println("WARNING: Can't init remote device " + serviceRecords[i].getHostDevice().getBluetoothAddress());
			}
		}
	}

	/**
	 * Frees the transaction's slot whatever respCode is, then starts the oldest queued device.
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		
		removeTransaction(transID);
		activeTransactions--;
		if (pendingDevices.size() > 0) {
			javax.bluetooth.RemoteDevice dev = (javax.bluetooth.RemoteDevice) pendingDevices
					.elementAt(0);
			pendingDevices.removeElementAt(0);
			deviceDiscovered(dev, null);
		}

		// Clearing searching inside the block makes sure showFoundCount runs once, even though
		// inquiryCompleted checks the same condition.
		if (inquiryIdle && (activeTransactions == 0) && searching)
			synchronized (this){
				searching = false;
				pendingDevices.removeAllElements();
				serviceRecords.clear();
				seenDevices.removeAllElements();
				callback.showFoundCount();
			}else {
			return;
		}
	}

	/**
	 * Resumes a queued device if a slot is free. Otherwise it finishes the search here when
	 * nothing is running, which covers inquiries that found no devices.
	 */
	public void inquiryCompleted(int respCode) {
		inquiryIdle = true;
		if (searching && activeTransactions < maxTransactions
				&& pendingDevices.size() > 0) {
			javax.bluetooth.RemoteDevice btDevice = (javax.bluetooth.RemoteDevice) pendingDevices
					.elementAt(0);
			pendingDevices.removeElementAt(0);
			deviceDiscovered(btDevice, null);
		} else {

			if ((activeTransactions == 0) && searching)
				{
				synchronized (this){
					searching = false;
					pendingDevices.removeAllElements();
					serviceRecords.clear();
					seenDevices.removeAllElements();
					callback.showFoundCount();
				}
			} else {
				return;
			}
		}
	}

	/**
	 * A null attribute set asks only for the default attributes; -1 signals that the stack refused
	 * to start the search.
	 */
	private int searchServices(javax.bluetooth.RemoteDevice btDevice) {
		int transID;
		try {

			transID = discoveryAgent.searchServices(null,
					new javax.bluetooth.UUID[] { uuid }, btDevice, this);
		} catch (javax.bluetooth.BluetoothStateException e) {
			String addr = btDevice.getBluetoothAddress();
			String trames = "Can't search services on device " + addr
					+ " (BluetoothStateException with message: "
					+ e.getMessage() + ")";
			return -1;
		}
		return transID;
	}

}
