package unnamed;

import static org.junit.Assert.assertTrue;

import dare.mobile.net.imp.BluetoothConnector;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

import org.junit.Test;

/** The search for games (BluetoothConnector's discovery callbacks) as the network menu shows it. */
public class BluetoothSearchTest {
    // a phone found by the inquiry (made without its constructor, which starts the Bluetooth stack)
    static class Phone extends RemoteDevice {
        Phone() {
            super(null);
        }

        public String getFriendlyName(boolean ask) {
            return "B";
        }
    }

    @Test(timeout = 10000)
    public void aSearchEndsWhenTheInquiryEndsWithAPhoneStillQueued() throws Exception {
        Emu.start();
        NetworkMenu menu = new NetworkMenu(Emu.midlet(), null);
        menu.setMode(2); // searching
        BluetoothConnector connector = new BluetoothConnector();
        Fixture.field(BluetoothConnector.class, "searching").set(connector, Boolean.TRUE);
        Fixture.field(BluetoothConnector.class, "inquiryIdle").set(connector, Boolean.FALSE);
        Fixture.field(BluetoothConnector.class, "callback").set(connector, menu);
        // two search slots, one busy with transaction 7; a phone waits in the queue
        Fixture.field(BluetoothConnector.class, "maxTransactions").set(connector, Integer.valueOf(2));
        Fixture.field(BluetoothConnector.class, "activeTransactions").set(connector, Integer.valueOf(1));
        Fixture.field(BluetoothConnector.class, "transactionIds").set(connector, new int[] { 7, -1 });
        ((Vector) Fixture.get(connector, "pendingDevices")).addElement(Fixture.allocate(Phone.class));
        connector.inquiryCompleted(0); // the queued phone takes the free slot (no radio here: its search fails)
        connector.serviceSearchCompleted(7, 1);
        assertTrue(Fixture.field(MenuScreen.class, "title").get(menu).toString().startsWith("Found"));
    }
}
