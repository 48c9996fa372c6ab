package eu.gardetro.web.jgraphx;

/**
 * Interface to guarantee that any instances of the class implementing it have
 * a function called "visible" that indicates whether a shape is visible or not.
 */
public interface Hideable {

	/**
	 * ConnectorX reads this on both endpoints to decide whether an edge is shown while filtering.
	 */
	boolean visible();
}
