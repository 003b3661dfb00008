/*
 * Loads a track's dynamic objects from a stream, keeps them in two lists, and runs per-frame
 * collisions and animations over them. The constructor reads a count and then each object. It
 * drops objects the track configuration doesn't allow, swaps car objects for the cars chosen per
 * roster subject, and builds the car controller array and the animated object array. It can then
 * unregister unused resource types, builds four invisible walls around the terrain, and can
 * preload graphics. loadedObjects keeps load order, and the indices used by setObjectPosition and
 * restoreObjects refer to it. sortedObjects is reordered by status and is the list update scans;
 * every reorder holds its lock.
 */
package unnamed;

import dare.mobile.CarController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DynamicMap {

	/**
	 * Reordered by setObjectPosition. update stops its collision scan at the first status of 100
	 * or more, and every change after loading is made while synchronized on this Vector.
	 */
	private Vector         sortedObjects = new Vector();
	/**
	 * The same objects in load order; only the constructor adds to it, so an index here stays
	 * fixed for the map's life.
	 */
	private Vector         loadedObjects = new Vector();
	private Track           world;
	
	/**
	 * Boundary objects kept out of both lists, so update tests each car against them separately.
	 */
	private WorldObject   leftWall;
	private WorldObject   rightWall;
	private WorldObject   topWall;
	private WorldObject   bottomWall;
	
	/**
	 * With car replacement data, the index is the roster index of the car's subject; otherwise it
	 * is the order in which playable cars were loaded.
	 */
	public CarController[] cars;
	/**
	 * Objects advanced by updateMovingObjects: those with more than one frame in group 0, or with
	 * more than two frames under controller id 2.
	 */
	private WorldObject[]         movingObjects;

	public DynamicMap() { }

	/**
	 * roster must not be null, since its length sizes cars. When playerCarIds is given, carTints
	 * needs an entry for every roster index that matches a car, and variants may be null to mean
	 * variant 0.
	 */
	public DynamicMap(Track world, InputStream in, ProgressListener progress, boolean optimize,
	/** CAR REPLACEMENT DATA */				  int[] playerCarIds,
								  int[] variants, 
								  Subject[] roster, 
								  int[] carTints,
	/** CAR SETUP DATA */					    ResourceDescriptor playerConfig,
						  boolean useBrightLights  ) throws IOException {
		
		this.world = world;
		short size;
		DataInputStream src = new DataInputStream(in);
		
		if (progress != null) {
			progress.setMessage(progress.localize("loading.dynmap", "Loading map objects"));
			progress.setProgress(0);	
		}

		// Read as a signed short, so a negative count loads nothing.
		size = src.readShort();
		sortedObjects = new Vector();
		Vector activeTypes = new Vector(DynamicResource.getCount());
		// Grows only for objects that are kept, so skipped or failed objects leave no gaps in the
		// ids handed out.
		int currentCarId = 0;
		     Vector movingObj = new Vector();		     
		cars = new CarController[roster.length];
		Vector allPlayableCars = new Vector();
		
		for (int i = 0; i < size; i++) {
			try {
				WorldObject added = new WorldObject(src, this, currentCarId, useBrightLights);
				

/** =========================================================================================
 *  CHECK WHETHER OBJECT CAN BE USED FOR THIS CAR LEVEL
 */
				
				if (playerConfig != null && 
				       !added.hasSlot(playerConfig.index)) {
					continue; // skip object which must not appears on this level
				}
/** =========================================================================================
 *  CHECK WHATHER OBJECT IS A CAR
 */				
				if (added.type.name.equals("car")) {
					
/** =========================================================================================
 *	ACTUALIZE CAR
 */					if (playerCarIds != null) {
						
						// Matches the roster slot by identity of the subject. A car whose subject
						// isn't in the roster is dropped from the map entirely, not just left
						// unchanged.
						int carId;
						for (carId=0; carId < roster.length; carId++) {
							if (roster[carId] == added.getSubject()) break;
						}
						if (carId >= roster.length) continue; 
						Log.debug("Change CAR for subject " + carId + " of " + roster.length);
												
						// Example: with a roster of 4 but playerCarIds of length 2, the cars of
						// subjects 2 and 3 are kept with their loaded type, and their cars entries
						// stay null.
						if (playerCarIds.length > carId && carId >= 0) {							
							added.changeType(DynamicResource.getById(
								playerCarIds[carId]), 
								this, 
								currentCarId, 
								variants != null ? variants[carId] : 0,
								carTints[carId] 
							);
							// the controller is read only after the type change
							cars[carId] = ((CarController)added.behavior);
						}
					}
				} else {
					
					// Reached only for objects whose type isn't named "car". The collected
					// behaviours are used only when no player car ids are given.
					if (added.type.resourceClass.className.equals("cars") && added.behavior != null) {						
						allPlayableCars.addElement(added.behavior);
					}
				}
				
				sortedObjects.addElement(added);
				loadedObjects.addElement(added);

				// && binds tighter than ||, so this reads (group 0 and more than one frame) or
				// (controller 2 and more than two frames).
				if (added.type.groupId == 0 && added.getFrameCount() > 1 || 
					added.type.getControllerId() == 2 && added.getFrameCount() > 2)
				{
					movingObj.addElement(added);
				}
				currentCarId++;
				// The type is recorded after any changeType, so replacement car types count as in
				// use for the optimize pass.
				if (!activeTypes.contains(added.type)) {
					activeTypes.addElement(added.type);
				}
			} catch (IOException e) {
				// A failed object is logged and not added, and the loop goes on to the next index.
				System.err.println("WARNING: Can't load dynamic map item (" + e.getMessage() + ")");
			}
			
			if (progress != null) {
				// Example: size 40 reports 0, 2, 5 and so on up to 97; the final 100 is set later.
				progress.setProgress(100 * i / size);
			}
		} 
		
		
/**	=========================================================================================
 *  ALL CARS FROM THE TRACK MUST BE GATHERED IN THE CONTROLLER LIST
 */
		if (playerCarIds == null || playerCarIds.length == 0) {
			// Fallback when no car replacement was requested: controllers in load order.
			cars = new CarController[allPlayableCars.size()]; 
			allPlayableCars.copyInto(cars);
		} else {
			// subjects after the track's last car take no part; each car keeps its subject's index
			int carCount = cars.length;
			// Example: a roster of 4 with cars [A, null, C, null] becomes [A, null, C]. Gaps
			// before the last placed car stay null.
			while (carCount > 0 && cars[carCount - 1] == null) {
				carCount--;
			}
			CarController[] placedCars = new CarController[carCount];
			System.arraycopy(cars, 0, placedCars, 0, carCount);
			cars = placedCars;
		}
		
		movingObjects = new WorldObject[movingObj.size()];
		movingObj.copyInto(movingObjects);
		
/** =========================================================================================
 *  OPTIMIZE SECTION
 */	 	
		if (optimize) {
			
			if (progress != null) {
				progress.setMessage(progress.localize("loading.optimize", "Optimization"));
				progress.setProgress(0);	
			}
			// Every registered resource not used by a kept object is unregistered, including types
			// that were replaced when a car changed type.
			DynamicResource[] loadedResources = DynamicResource.getAll();
			for (int i = 0; i < loadedResources.length; i++) {
				
				if (!activeTypes.contains(loadedResources[i])) {
					DynamicResource.unregister(
						loadedResources[i]
					);
				}
				if (progress != null) {
					progress.setProgress(100 * i / loadedResources.length);
				}
			}
			if (progress != null) {
				progress.setProgress(100);
			}
		}

/** =========================================================================================
 *  WORLD BOUNDARIES SETTING SECTION
 */
		for (int i=0; i < Subject.count(); i++) {			
			// Every registered subject is attached to the track before the walls are built.
			Subject.getSubject(i).onAttach(world);
		}
		// Terrain extent in layout units is divided by the layout scale and rounded to get map
		// units.
		int worldWidth  = MathUtil.round(Layout.getColumnX(world.terrain) / Layout.getScale().doubleValue());
		int worldHeight = MathUtil.round(Layout.getRowY(world.terrain) / Layout.getScale().doubleValue());
		
		Polyline border;
		(border = new Polyline()).addPoint(0, 0);
		// A vertical segment 200 longer than the world height, shared by the left and right walls.
		border.addPoint(0, worldHeight+200);
		leftWall = new WorldObject(new DynamicResource(
				border, 					// scanline
				1,          				// width
				worldHeight + 200,          // height
				-1000,                      // shiftx
				(worldHeight + 200) / 2     // shifty (center)
		), false, false, this);
		
		// The left wall is on x 0 and the right wall on x worldWidth; both start 100 above the top
		// edge.
		leftWall .setPosition(0          , -100);
		
		rightWall = new WorldObject(new DynamicResource(
				border, 					// scanline
				1,          				// width
				worldHeight + 200,          // height
				worldWidth + 1000,          // shiftx
				(worldHeight + 200) / 2     // shifty (center)
		), false, false, this);
		
		rightWall.setPosition(worldWidth , -100);
		
		
		// A new horizontal segment, 200 longer than the world width, for the top and bottom walls.
		// The earlier polyline stays with the side walls.
		border = new Polyline();
		border.addPoint(0, 0);
		border.addPoint(worldWidth + 200, 0);
				
		topWall = new WorldObject(new DynamicResource(
				border, 					// scanline
				worldWidth + 200,   // width
				1,                  // height
				(worldWidth + 200) / 2, // shiftx (center)
				-1000   	// shifty
		), false, false, this);
		
		// The top and bottom walls start 100 left of the left edge, at y 0 and y worldHeight.
		topWall .setPosition(-100        , 0);
		
		bottomWall = new WorldObject(new DynamicResource(
				border, 					// scanline
				worldWidth + 200,   // width
				1,                  // height
				(worldWidth + 200) / 2, // shiftx (center)
				worldHeight + 1000   	// shifty
		), false, false, this);
		
		bottomWall.setPosition(-100      , worldHeight);
					
		if (progress != null) {	
			progress.setProgress(100);
			progress.setMessage(null);
		}	
		
/** =========================================================================================
 *  PRE LOAD SECTION
 */
	
		if (SaveStorage.getPreloading()) {

			// preload all images
			if (progress != null) {
				progress.setProgress(0);
				progress.setMessage(progress.localize("loading.dynpreloading", "Loading object graphics"));
			}
			
			for (int i=0; i < sortedObjects.size(); i++) {
				
				// Runs in sorted order, which at this point still matches load order because both
				// lists were filled together.
				getObject(i).reload();
				
				if (progress != null) {
					progress.setProgress(100 * i / sortedObjects.size());
				}				
			}
			if (progress != null) {
				progress.setProgress(100);
				progress.setMessage(null);
			}
		}
	}
	
	public final int size() {
		return sortedObjects.size();
	}
	
	public final WorldObject getObject(int i) {
		return (WorldObject)sortedObjects.elementAt(i);
	}
	                                                                            
	public final WorldObject getLoadedObject(int i) {
		return (WorldObject)loadedObjects.elementAt(i);
	}
	
	/**
	 * Holds the sortedObjects lock for the whole pass. Cars the timer releases get their event,
	 * cars with status -1 resolve collisions, and on full updates animations advance. The
	 * animation step is nested inside the cars check, so a map built with the empty constructor
	 * never animates here.
	 */
	public final void update(boolean fullUpdate, Track world, RaceTimer timer) {
		
		synchronized(sortedObjects) {
			
	  /**	=========================================================================================
	   *  COLLECT AND HANDLE COLLISIONS
	   */
			if (cars != null) { // can't collect collisions without cars
				
				for (int j = 0; j < cars.length; j++) {
										
					// Each controller's owner is the car object in this map, so every entry of
					// cars must be set at this point.
					WorldObject playerCar = cars[j].owner;
									
					if (timer.isReleased(j)) {
						playerCar.onEvent(world);
					}
					// Only cars with status -1 test for collisions; any other status skips the
					// whole scan.
					if (playerCar.status == -1) {
						
						for (int i = 0; i < sortedObjects.size(); i++) {
							WorldObject collWith = ((WorldObject)sortedObjects.elementAt(i));
							if (collWith == playerCar) continue;
							if (collWith.status >= 100) break; // the list is sorted by status
							// Objects with a status below -1 are passed over, but the scan goes on
							// past them.
							if (collWith.status < -1) {							  
								continue;
							} 
							if (MathUtil.overlaps(playerCar, collWith)) {
								MathUtil.collide(playerCar, collWith, world);
							}
						}
						// check for walls, which are not in the object list
						if (MathUtil.overlaps(playerCar, bottomWall)) {
							MathUtil.collide(playerCar, bottomWall, world);
						}
		
						if (MathUtil.overlaps(playerCar, leftWall)) {
							MathUtil.collide(playerCar, leftWall, world);
						}
		
						if (MathUtil.overlaps(playerCar, topWall)) {
							MathUtil.collide(playerCar, topWall, world);
						}
		
						if (MathUtil.overlaps(playerCar, rightWall)) {
							MathUtil.collide(playerCar, rightWall, world);
						}
					}
				}
				
		 /**	=========================================================================================
					 *  KICK START ANIMATIONS
					 */
				if (fullUpdate) {
					updateMovingObjects();    // advance animations on full updates only
				}
			}
		}
	}

	/**
	 * Takes no lock itself; update calls it while holding the sortedObjects lock.
	 */
	public final void updateMovingObjects() {
		
		for (int i=0; i < movingObjects.length; i++) {
			movingObjects[i].update(world);
		}
	}		
	
	/**
	 * Puts sortedObjects back into load order. Each controller is re-attached with its load index
	 * and then stepped once against this map.
	 */
	public final void restoreObjects() {
		synchronized(sortedObjects) {
			for (int i=0; i < sortedObjects.size(); i++) {		
				// Indexes both lists with one counter; they always hold the same number of
				// objects, because setObjectPosition only moves elements.
				WorldObject loaded  = (WorldObject)loadedObjects.elementAt(i);
				Controller  ctrl = loaded.behavior;
				if (ctrl != null) {
					ctrl.attach(loaded, i);
					ctrl.onStep(this);
				}
				sortedObjects.setElementAt(loaded, i);
				
			}		
		}
	}
	
	/**
	 * Refreshes every object in the current sorted order; the order itself is not restored here.
	 */
	public final void resetObjects() {
		synchronized(sortedObjects) {
			for (int i=0; i < sortedObjects.size(); i++) {	
				getObject(i).refresh();
			}		
		}
	}
	
	/**
	 * number is a load index. The object gets the new status and is moved within sortedObjects to
	 * match it.
	 */
	public final void setObjectPosition(int number, int status) {
		
		synchronized(sortedObjects) {
			WorldObject no  = getLoadedObject(number);
			// Looked up before the status change. A result of -1 means the object isn't in the
			// sorted list, and then only its status changes.
			int oldIndex = sortedObjects.indexOf(no);
			
			no.setStatus(status);
			
			if (oldIndex != -1) {
				sortedObjects.removeElementAt(oldIndex);

				boolean inserted = false;
				for (int i = 0; i < sortedObjects.size(); i++) {
					WorldObject o = getObject(i);
		
					// The test is strictly greater, so the moved object lands after others with an
					// equal status. Example: statuses -1, 0, 5, 100 and a new status of 5 put it
					// between 5 and 100.
					if (o.status > no.status) {
						sortedObjects.insertElementAt(no, i);
						inserted = true;
						break;
					}
				}		
		
				// No object has a larger status, so it goes to the end.
				if (!inserted) {
					sortedObjects.addElement(no);
				}
			}
		}
	}
}
