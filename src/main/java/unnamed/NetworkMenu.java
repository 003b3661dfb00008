/*
 * Runs the Bluetooth multiplayer menu as a state machine over the mode field: setMode rebuilds the
 * items, title and soft-key labels for each mode, and the soft keys and onCancel move between
 * modes. Creating a game starts a server thread that accepts a client, then blocks in
 * waitForAccept until the user answers; on acceptance it stores a MultiplayerRaceLink. Joining
 * starts a search that is given this menu; each server added through addServerItem becomes a
 * button, and activating it connects on another thread and stores a RemotePlayer. The connector
 * and the server-running flag are static and shared by the UI and the worker threads.
 */
package unnamed;

import dare.mobile.Midlet;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Интерфейс режима многопользовательской игры через Bluetooth.
 */
public final class NetworkMenu extends MenuScreen {
    /**
     * This is the screen returned to when the user cancels from the main create/join mode.
     */
    public GameMenuScreen owner;
    private Button createItem;
    private Button joinItem;

    /**
     * Modes: 0 WAIT is the create/join menu, 1 WAITING waits for a client, 2 DISPATCH lists found
     * servers, 3 ACCEPT asks about an incoming client, and 4 CONNECT and 5 CONNECTERROR show
     * connection progress and failure. The switches below use these numbers directly.
     */
    private static final int DISPATCH = 2;
    private static final int WAIT = 0;
    private static final int WAITING = 1;
    private static final int ACCEPT = 3;
    private static final int CONNECT = 4;
    private static final int CONNECTERROR = 5;
    private int mode = 0;
    /**
     * Shared by every menu instance and thread; initConnector replaces it and closeConnector
     * releases it.
     */
    private static NetworkAdapter connector = null;
    /**
     * The UI thread writes this flag and the server thread's accept loop reads it, hence volatile;
     * clearing it turns a later accept failure into a quiet end of the loop.
     */
    private static volatile boolean serverRunning = false;
    /**
     * Counts the server buttons added since the last joinGame; it drives the title and the
     * relayout start index.
     */
    private int foundCount = 0;
    /**
     * Holds a selected item index rather than a mode: it is captured before createGame or joinGame
     * and restored when the user cancels.
     */
    private int savedMode = 0;
    private String remoteName;
    private String serverName;
    /**
     * 0 while waiting for the user's answer, 1 for accepted, 2 for rejected; the soft-key handlers
     * write it and waitForAccept reads it.
     */
    private int acceptResult = 0;
    private MultiplayerRaceLink serverConnection;
    private RemotePlayer clientConnection;

    public NetworkMenu(Midlet midlet, GameMenuScreen owner) {
        super(midlet, owner, null, null, null, null, Midlet.getBackground(), "network.", false, true);
        this.owner = owner;
        this.reload();
        show();
    }

    public final void onLoad() {
        createItem = new Button(localize("network.create", "Create game"), null) {
            public final void onActivate() {
                NetworkMenu.this.createGame();
            }
        };
        joinItem = new Button(localize("network.join", "Join game"), null) {
            public final void onActivate() {
                NetworkMenu.this.joinGame();
            }
        };
        // Join (index 1) is selected only when the menu was in CONNECT mode, otherwise Create
        // (index 0); this must be read before setMode below overwrites mode.
        int selected = mode == ACCEPT || mode != CONNECT ? 0 : 1;
        // The WAIT case adds createItem and joinItem, so both buttons must be built above first.
        setMode(WAIT);
        select(selected);
    }

    public final void onUnload() {
        createItem = null;
        joinItem = null;
        clearItems();
    }

    /**
     * Устанавливает режим.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        System.out.println("CHANGE MODE: " + mode);
        // Every mode starts from an empty list and cleared labels, so each case adds only what it
        // shows.
        clearItems();
        setLeftLabel(null);
        setRightLabel(null);
        setDefaultHint(null);
        setHintLabel(null, false);
        switch (mode) {
            case 0:
                setTitle(localize("network.title", "Network game"), null, false);
                addItem(createItem);
                addItem(joinItem);
                createItem.setHelpText(localize("network.create.ticker", "Create bluetooth game server and wait for incoming connections"));
                joinItem.setHelpText(localize("network.join.ticker", "Join to existing bluetooth game server"));
                setFont(Midlet.getMenuFont(), true, false);
                setRightLabel(localize(".back", "Back"));
                break;
            case 1:
                setTitle(null, null, false);
                addItem(new MessageItem(localize("network.waitclient", "Waiting for incoming connection..."), null));
                setRightLabel(localize(".cancel", "Cancel"));
                setFont(Midlet.getMenuFont(), true, false);
                break;
            case 2:
                setTitle(localize("network.searching", "Searching..."), null, false);
                setRightLabel(localize(".cancel", "Cancel"));
                setFont(Midlet.getMenuFont(), false, false);
                break;
            case 3: // отображение окна подтверждения входящего соединения
                setTitle(null, null, false);
                // remoteName must be set before this mode is entered; waitForAccept does that.
                addItem(new MessageItem(localize("network.acceptquery1", "Incoming connection query from") + " " + remoteName + ". " + localize("network.acceptquery2", "Do you want to accept it?"), null));
                setRightLabel(localize(".no", "No"));
                setLeftLabel(localize(".yes", "Yes"));
                setFont(Midlet.getMenuFont(), true, false);
                break;
            case 4:
                setTitle(null, null, false);
                // connectToServer sets serverName before switching here.
                addItem(new MessageItem(localize("network.connecting", "Connecting to server:") + " " + serverName, null));
                setRightLabel(localize(".cancel", "Cancel"));
                setFont(Midlet.getMenuFont(), true, false);
                break;
            case 5:
                setTitle(null, null, false);
                addItem(new MessageItem(localize("network.connectfault", "Connecting to server fault:") + " " + serverName, null));
                setRightLabel(localize(".back", "Back"));
                setFont(Midlet.getMenuFont(), true, false);
                break;
        }
        layout();
    }

    private void initConnector() {
        // Closing an existing connector also clears serverRunning.
        if (connector != null) closeConnector();
        try {
            // The adapter is loaded by class name at run time, so a missing class or a failing
            // init lands in the catch below and ends in a fatal error.
            connector = (NetworkAdapter) Class.forName("dare.mobile.net.imp.BluetoothConnector").newInstance();
            connector.init();
        } catch (Exception ex) {
            ex.printStackTrace();
            Midlet.fatalError(localize("network.jsr82error", "Can't access bluetooth device. You must verify that your device supported JSR-82 Bluetooth API and application has permissions for access this API (" + ex.getClass() + " with message " + ex.getMessage() + ")"));
            return;
        }
    }

    /**
     * Ожидание подключения от удаленного игрока, режим создания сервера игры.
     */
    public final void createGame() {
        initConnector();
        // Remembers the selected button so that a cancel can restore it.
        savedMode = selectedIndex;
        setMode(WAITING);

        // Create a server thread
        Thread server = new Thread() {
            public final void run() {
                try {
                    // Opens a serial-port server on the same service identifier that joinGame
                    // searches for.
                    connector.startServer("btspp://localhost:3B9FA89520078C303355AAA694238F08");
                    StringBuffer serverName = new StringBuffer();
                    StringBuffer serverAddress = new StringBuffer();
                    setServerRunning(true);
                    while (isServerRunning()) {
                        try {
                            // Blocks until a client connects; the buffers receive the client's
                            // name and address.
                            StreamConnection conn = connector.acceptConnection(serverAddress, serverName);
                            // Blocks this thread until the user answers on the ACCEPT screen.
                            if (!acceptFrom(NetworkMenu.this, conn, serverName.toString(), serverAddress.toString())) {
                                // close client socket
                                try {conn.close();} catch (IOException iex) {}
                                // On rejection the whole server stops; with the flag cleared, the
                                // continue leaves the loop, and the menu goes back to WAIT.
                                try {connector.stopServer();} catch (IOException iex) {}
                                setServerRunning(false);
                                setMode(WAIT);
                                continue;
                            }
                            // client socket still open
                            Midlet.show(Midlet.getLoadingScreen());
                            // connect player client to server
                            setServerConnection(NetworkMenu.this, new MultiplayerRaceLink(SaveStorage.getPlayerName(), conn, NetworkMenu.this));
                            // disable server handler
                            setServerRunning(false);
                        } catch (IOException iex) {
                            // An accept failure after the flag was cleared, such as when onCancel
                            // closes the connector, simply ends the loop; otherwise the failure is
                            // rethrown to the handler below.
                            if (isServerRunning()) {
                                // server crashed
                                throw iex;
                            } // else client close the server socket, it's OK
                        }
                    }
                } catch (Exception ex) {
                    // Any server failure releases the connector before the fatal error is
                    // reported.
                    closeConnector();
                    ex.printStackTrace();
                    Midlet.fatalError(localize("network.servererr", "Server creating error: ") + ex.getClass() + " with message " + ex.getMessage());
                    return;
                }
            }
        };
        server.start();
    }

    /**
     * Поиск и отображение найденных серверов, режим клиента.
     */
    public final void joinGame() {
        initConnector();

        savedMode = selectedIndex;
        // Resetting the count lets the first server found get selected and trigger a full layout.
        foundCount = 0;
        setMode(DISPATCH);
        try {
            // The search receives this menu, and its identifier matches the one the server
            // registers.
            connector.search("3B9FA89520078C303355AAA694238F08", this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Midlet.fatalError(ex.getClass() + " with message " + ex.getMessage());
        }
    }

    private static void cancelJoin() {
        // Only reached from DISPATCH mode, which joinGame enters after creating the connector.
        connector.cancelSearch();
    }

    private static void resetServer() {
        // Clearing the flag before closing makes the blocked accept's IOException end the server
        // loop quietly.
        serverRunning = false;
        closeConnector();
    }

    public static void closeConnector() {
        serverRunning = false;
        if (connector != null) {
            try {
                // Close failures are ignored, and the reference is dropped either way, so the next
                // initConnector starts fresh.
                connector.close();
            } catch (Exception ex) {}
            connector = null;
        }
    }

    public final void showFoundCount() {
        // The title changes only while the search screen is shown; calls made in other modes leave
        // them untouched.
        if (mode == DISPATCH)
            setTitle(localize("network.found", "Found:") + " " + foundCount, null, true);
    }

    public final void addServerItem(final String name, final String address) {
        Button item = new Button(name, null) {
            public final void onActivate() {
                NetworkMenu.connectTo(NetworkMenu.this, name, address);
            }
        };
        // The button is set up and given the menu font here, before it joins the list.
        item.onShow();
        item.font = Midlet.getMenuFont();
        this.addItem(item);
        foundCount++;
        // The first server found is selected and the whole list is laid out; later servers
        // relayout only from their own index, so the third server calls relayoutFrom(2).
        if (foundCount == 1) {
            select(0);
            layout();
        }
        relayoutFrom(foundCount - 1);
    }

    /**
     * Runs on the server thread and holds this menu's monitor; wait releases the monitor so the
     * soft-key handlers can enter their synchronized blocks and call notifyAll.
     */
    private synchronized boolean waitForAccept(StreamConnection client, String name) {
        remoteName = name;
        acceptResult = 0;
        setMode(ACCEPT);
        // The loop ends only when a soft key sets a nonzero result, so a spurious wake-up or an
        // ignored interrupt keeps it waiting.
        while (acceptResult == 0) {
            try {
                wait();
            } catch (InterruptedException ex) {}
        }
        return acceptResult == 1;
    }

    public final void onCancel() {
        switch (mode) {
            // From the main menu, cancel returns to the owning screen.
            case 0:
                owner.show();
                break;
            case 1:
                // Server mode
                serverRunning = false;
                resetServer();
                setMode(WAIT);
                select(savedMode);
                break;
            case 2:
                // Client mode
                cancelJoin();
                setMode(WAIT);
                select(savedMode);
                break;
            // After a connection error the menu returns to create/join with Join (index 1)
            // selected.
            case 5:
                setMode(WAIT);
                select(1);
                break;
        }
    }

    private void connectToServer(final String name, final String address) {
        // Kept for the messages shown in CONNECT and CONNECTERROR modes.
        serverName = name;
        setMode(CONNECT);
        Thread connect = new Thread() {
            public final void run() {
                try {
                    // Runs off the UI thread because connect blocks until the link is made or
                    // fails.
                    StreamConnection conn = connector.connect(address);
                    // connected
                    try {
                        // If building the player fails, the new connection is closed before the
                        // error screen is shown.
                        setClientConnection(NetworkMenu.this, new RemotePlayer(SaveStorage.getPlayerName(), conn, NetworkMenu.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {conn.close();} catch (IOException iex) {}
                        setMode(CONNECTERROR);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setMode(CONNECTERROR);
                }
            }
        };
        connect.start();
    }

    public final void onLeftSoftKey() {
        switch (mode) {
            case 0:
                break;
            case 3:
                // Accept connection confirm
                acceptResult = 1;
                synchronized (this) {
                    notifyAll();
                }
                break;
            case 1:
                // Server mode
                break;
            case 2:
                // Sever search mode
                break;
            case 4:
                // Connecting to server mode
                break;
            case 5:
                // Connect (link) error
                break;
        }
    }

    public final void onRightSoftKey() {
        // Every mode except ACCEPT treats the right key as cancel.
        if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 4) || (mode == 5)) {
            onCancel();
        } else if (mode == 3) {
            // Reject connection confirm
            acceptResult = 2;
            setMode(WAITING);
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void startRace(final String map, final int trackConfig, final int laps) {
        // Preparation runs on its own thread because it sends over the link.
        RacePrepareThread s = new RacePrepareThread(this, map, trackConfig, laps);
        s.start();
    }

    public final void closeConnections() {
        // Either link can be null if that side never connected.
        if (serverConnection != null) serverConnection.onFinish();
        if (clientConnection != null) clientConnection.onFinish();
    }
    public static NetworkAdapter getConnector() {
        return connector;
    }
    /**
     * These static accessors let the anonymous threads and other classes reach private state.
     */
    public static boolean setServerRunning(boolean val) {
        return serverRunning = val;
    }
    public static boolean isServerRunning() {
        return serverRunning;
    }
    public static boolean acceptFrom(NetworkMenu obj, StreamConnection client, String name, String address) {
        return obj.waitForAccept(client, name);
    }
    public static MultiplayerRaceLink setServerConnection(NetworkMenu obj, MultiplayerRaceLink val) {
        return obj.serverConnection = val;
    }
    public static void connectTo(NetworkMenu obj, String name, String address) {
        obj.connectToServer(name, address);
    }
    public static RemotePlayer setClientConnection(NetworkMenu obj, RemotePlayer val) {
        return obj.clientConnection = val;
    }
    public static MultiplayerRaceLink getServerConnection(NetworkMenu obj) {
        return obj.serverConnection;
    }
}
