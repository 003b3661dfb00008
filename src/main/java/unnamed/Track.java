/*
 * Reads a track from one stream and drives its per-frame update. The stream holds an int, the
 * resource descriptors, the terrain tile map and then the dynamic objects, read in that order.
 * update does a full DynamicMap update on every third call and then calls onDetach on every
 * subject. getRoute returns the node graph of the chosen configuration, or null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final public class Track {	
/* ========================================================== 
 *  ATTRIBUTES
 */
	public TileMap terrain;
	public DynamicMap      dynamicMap;		
	private Vector         carConfigs  = new Vector();
	public  ResourceDescriptor playerConfig;
	
	private int               frameCounter = 0;
	
	public Track(InputStream in, ProgressListener progress, boolean bestQuality, boolean createGameMap, 
			  int[] playerCarIds,
			  int[] variants, 
			  Subject[] roster, 
			  int[] playerCarTints,
			  int trackConfig, boolean isStrongLightRequired ) throws IOException 
	{        	
		
		DataInputStream src = new DataInputStream(in);
		int flag = src.readInt();
		ResourceDescriptor[] configs = ResourceDescriptor.readDescriptors(in);
				
		for (int i=0; i < configs.length; i++) {
			carConfigs.addElement(configs[i]);
		}
		
		// trackConfig -1 means no configuration. Otherwise its index is stored on the descriptor,
		// so DynamicMap keeps only objects with that slot.
		playerConfig = trackConfig != -1 ? configs[trackConfig] : null;
		if (playerConfig != null) {
			playerConfig.index = trackConfig;
		}
		
		terrain = new TileMap(in, progress, bestQuality, createGameMap);
		 
		dynamicMap = new DynamicMap(this, in, progress, bestQuality, 
				playerCarIds, 
				variants, 
				roster,
				playerCarTints,
				playerConfig, 
				isStrongLightRequired);
	}

	public final void update(RaceTimer timer) {
		
		boolean fullUpdate = false;
		// The counter runs 0, 1, 2; the call that sees 2 resets it and does a full update.
		if (frameCounter++ > 1) {
			frameCounter = 0;
			fullUpdate = true;    				
		}			
		if (dynamicMap != null) {
			dynamicMap.update(fullUpdate, this, timer);
		}
		{
			int effectCount = Subject.count();
			for (int i = 0; i < effectCount; i++) {
				Subject.getSubject(i).onDetach(this);
			}	
		}
	}		

	public final void reset() {
		if (dynamicMap != null) {
			dynamicMap.resetObjects();
		}
	}
	
	public final NodeGraph getRoute() {
		if (playerConfig != null) {
			return playerConfig.graph;
		} 
		return null;
	}
}
