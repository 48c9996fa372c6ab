/*
 * Declares one method, setHover, which takes a boolean.
 */
package eu.gardetro.web.ccddiagram;

public interface Hover {
	public void setHover(boolean hover);
}
