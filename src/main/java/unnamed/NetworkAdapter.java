/*
 * Abstract network transport whose subclasses supply starting and stopping a server, accepting and
 * opening stream connections, and running a device search that reports to a NetworkMenu.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public abstract class NetworkAdapter
{

    public abstract void init();

    public abstract void startServer(String url) throws IOException;

    public abstract StreamConnection acceptConnection(StringBuffer address, StringBuffer name) throws IOException;

    public abstract void stopServer() throws IOException;

    public abstract void close() throws IOException;

    public abstract StreamConnection connect(String url) throws IOException;

    public abstract void search(String uuid, NetworkMenu networkMenu);

    public abstract void cancelSearch();
}
