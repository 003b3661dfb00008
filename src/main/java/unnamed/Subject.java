/*
 * Global registry of subjects, each with a name and a list of controller listeners, plus hooks
 * that do nothing here and that the track calls. Index 0 holds a placeholder subject, set up when
 * the class loads and again after clearSubjects. getSubject returns that placeholder for any
 * out-of-range index. DynamicMap attaches every registered subject when it loads, and Track
 * detaches every subject on each update.
 */
package unnamed;

import java.util.Vector;

public class Subject {
	
	private static Vector subjects = new Vector();
	
	static {
		register(new Subject("<EMPTY SUBJECT>"));
	}
	
	public static void register(Subject subject) {
		subjects.addElement(subject);
	}
	
	/**
	 * Listeners are removed from every subject before the list is emptied, and then the
	 * placeholder goes back at index 0.
	 */
	public static void clearSubjects() {
		for (int i=0; i < count(); i++) {
			Subject s = getSubject(i);
			s.removeAllListeners();
		}
		subjects.removeAllElements();
		register(new Subject("<EMPTY SUBJECT>"));
	}
	
	public static int count() {
		return subjects.size();
	}

	public static Subject getSubject(int i) {
		if (i < 0 || i >= subjects.size()) { 
			return (Subject)subjects.elementAt(0);
		}
		return (Subject)subjects.elementAt(i);
	}
	
	private String name;	
	
	private Vector listeners = new Vector();
	
	public Subject(String name) {
		this.name = name;
	}

	public final void addListener(Controller listener) {
		listeners.addElement(listener);
	}
	
	public final void removeAllListeners() {
		listeners.removeAllElements();
	}
	
	public final Controller getListener(int index) {
		if (index >= 0 && index < listeners.size()) {
			return (Controller)listeners.elementAt(index);
		} 
		return null;
	}
	
	public final void removeListener(Controller listener) {
		listeners.removeElement(listener);
	}
	
	public final int listenerCount() {
		return listeners.size();
	}
		
	public String getName() {
		return name;
	}
	
	public void onAttach(Track world) { }

	public void onDetach(Track world) { }
	
	public void onReset() { }
	
	public String toString() {
		return "Subject NAME = " + getName();
	}
	public void onEvent(int x, int y) { }
	
	public void onFinish() { }
}
