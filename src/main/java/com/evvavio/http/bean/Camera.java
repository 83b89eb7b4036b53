package com.evvavio.http.bean;

/**
 * Describes one camera by number, name and position map string, plus its capability flags. Every
 * flag starts false and both strings start null, so a camera whose fields were never set reports
 * no capabilities.
 */
public class Camera {
	
	private String _number = null;
	private String _name = null;
	private String _posMap = null;
	/**
	 * The PTZ, VCM and heatmap setters are named setPTZ, setVCM and setHeatmap, without the Is
	 * prefix the other flag setters use. Anything that maps setters by name has to allow for both
	 * styles.
	 */
	private boolean _isPTZ = false;
	private boolean _isHeatmap = false;
	private boolean _isSubstream = false;
	/**
	 * The spelling of this field is kept in its accessors isRapaidstream and setIsRapaidstream, so
	 * callers depend on that spelling too.
	 */
	private boolean _isRapaidstream = false;
	private boolean _isPos = false;
	private boolean _isDio = false;
	private boolean _isVCM = false;
	private boolean _isAudioTalk = false;

	/**
	 * @return the _isAudioTalk
	 */
	public boolean isAudioTalk() {
		return _isAudioTalk;
	}

	/**
	 * @param isAudioTalk the _isAudioTalk to set
	 */
	public void setIsAudioTalk(boolean isAudioTalk) {
		this._isAudioTalk = isAudioTalk;
	}

	/**
	 * @return the _isVCM
	 */
	public boolean isVCM() {
		return _isVCM;
	}

	/**
	 * @param isVCM the _isVCM to set
	 */
	public void setVCM(boolean isVCM) {
		this._isVCM = isVCM;
	}
	
	
	/**
	 * @return the _isDio
	 */
	public boolean isDio() {
		return _isDio;
	}
	/**
	 * @param isDio the _isDio to set
	 */
	public void setIsDio(boolean isDio) {
		this._isDio = isDio;
	}
	/**
	 * @return the _posMap
	 */
	public String getPosMap() {
		return _posMap;
	}
	/**
	 * @param posMap the _posMap to set
	 */
	public void setPosMap(String posMap) {
		this._posMap = posMap;
	}
	/**
	 * @return the _isSubstream
	 */
	public boolean isSubstream() {
		return _isSubstream;
	}
	/**
	 * @param isSubstream the _isSubstream to set
	 */
	public void setIsSubstream(boolean isSubstream) {
		this._isSubstream = isSubstream;
	}
	/**
	 * @return the _isRapaidstream
	 */
	public boolean isRapaidstream() {
		return _isRapaidstream;
	}
	/**
	 * @param isRapaidstream the _isRapaidstream to set
	 */
	public void setIsRapaidstream(boolean isRapaidstream) {
		this._isRapaidstream = isRapaidstream;
	}
	/**
	 * @return the _isPos
	 */
	public boolean isPos() {
		return _isPos;
	}
	/**
	 * @param isPos the _isPos to set
	 */
	public void setIsPos(boolean isPos) {
		this._isPos = isPos;
	}
	/**
	 * @return the _number
	 */
	public String getNumber() {
		return _number;
	}
	/**
	 * @param number the _number to set
	 */
	public void setNumber(String number) {
		this._number = number;
	}
	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}
	/**
	 * @param name the _name to set
	 */
	public void setName(String name) {
		this._name = name;
	}
	/**
	 * @return the _isPTZ
	 */
	public boolean isPTZ() {
		return _isPTZ;
	}
	/**
	 * @param isPTZ the _isPTZ to set
	 */
	public void setPTZ(boolean isPTZ) {
		this._isPTZ = isPTZ;
	}
	/**
	 * @return the _isHeatmap
	 */
	public boolean isHeatmap() {
		return _isHeatmap;
	}
	/**
	 * @param isHeatmap the _isHeatmap to set
	 */
	public void setHeatmap(boolean isHeatmap) {
		this._isHeatmap = isHeatmap;
	}

}
