package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public abstract class NetworkAdapter
{

    public abstract void release();

    public abstract void delete(String s) throws IOException;

    public abstract StreamConnection openConnection(StringBuffer stringbuffer, StringBuffer stringbuffer1) throws IOException;

    public abstract void flush() throws IOException;

    public abstract void close() throws IOException;

    public abstract StreamConnection openStream(String s) throws IOException;

    public abstract void dispatch(String s, NetworkMenu networkmenu);

    public abstract void shutdown();
}
