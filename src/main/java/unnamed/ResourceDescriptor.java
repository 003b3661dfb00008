/*
 * Reads a list of named resources from a stream whose first byte is the count; each resource has a
 * map file name and a node graph.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceDescriptor {
    public int index;
    public String name;
    public String mapFile;
    public NodeGraph graph;

    private ResourceDescriptor(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.mapFile = stream.readUTF();
        this.index = stream.readByte();
        this.graph = new NodeGraph(stream, null);
    }

    /**
     * The count byte is signed. Each entry's stored index byte is replaced by the entry's position
     * in the array.
     */
    public static ResourceDescriptor[] readDescriptors(InputStream stream)
            throws IOException {
        DataInputStream dataInputStream = new DataInputStream(stream);
        int length = dataInputStream.readByte();
        ResourceDescriptor[] arrayOfResources = new ResourceDescriptor[length];

        for (int index = 0; index < length; index++) {
            arrayOfResources[index] = new ResourceDescriptor(dataInputStream);
            arrayOfResources[index].index = index;
        }
        return arrayOfResources;
    }
}
