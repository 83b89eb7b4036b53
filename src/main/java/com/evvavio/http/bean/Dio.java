package com.evvavio.http.bean;

/**
 * Describes one Dio by number and name. _cameras is a single string, not a list; _enabled starts
 * false and the strings start null.
 */
public class Dio {

	private String _cameras;
	private String _number;
	private String _name;
	private boolean _enabled;
	/**
	 * @return the cameras
	 */
	public String getCameras() {
		return _cameras;
	}
	/**
	 * @param cameras the cameras to set
	 */
	public void setCameras(String cameras) {
		this._cameras = cameras;
	}
	/**
	 * @return the number
	 */
	public String getNumber() {
		return _number;
	}
	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this._number = number;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this._name = name;
	}
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return _enabled;
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this._enabled = enabled;
	}
}
