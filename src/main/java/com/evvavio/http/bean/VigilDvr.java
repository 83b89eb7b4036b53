package com.evvavio.http.bean;

import java.util.List;

/**
 * Connection and state record for one DVR: addresses, ports, credentials, versions, capability and
 * permission flags. Every port is held as a String and nothing here checks its range or format, so
 * callers parse or join them themselves.
 */
public class VigilDvr {
	/**
	 * Both lists start null rather than empty. Their getters return the stored reference itself,
	 * so callers must null-check, and a change made through one caller is seen by every holder of
	 * this object.
	 */
	private List<Camera> _cameraList = null;
	private List<Dio> _dioList = null;

	private String _ip = null;
	private String _externalIp = null;
	private String _traversalIp = null;
	private String _port = null;
	private String _dataPort =null;
	private String _livePort = null;
	private String _playbackPort = null;
	private String _cameraControlPort = null;
	private String _smartSearchPort = null;
	private String _chatPort = null;
	private String _dstPort = null;
	private String _dstMac = null;
	private String _dvrName = null;
	private String _password = null;
	private String _alias = null;
	private String _serviceVersion = null;
	private String _vigilVersion = null;
	/**
	 * The default is the full scheme prefix including "://". setHttpHeader stores its argument as
	 * given, with no check of its form.
	 */
	private String _httpHeader = "http://";
	private String _serial = null;
	private String _siteName = null;
	private String _guid = null;
	private String _vcmPath = null;
	private String _serverType = null;
	
	/**
	 * Starts at 0, so a DVR whose offset was never set reads as having none.
	 */
	private long _timeDifference = 0L;
	
	private boolean _isVigilConnect = false;
	private boolean _isDemo = false;
	private boolean _hasPos = false;
	private boolean _isPush = false;
	/**
	 * _isHttpOnly and _isHttpsOnly are set independently; nothing here stops both from being true
	 * at once.
	 */
	private boolean _isHttpOnly = false;
	private boolean _isHttpsOnly = false;
	/**
	 * Written directly by setRegisteredForPush and also forced to true by setIsPush(true).
	 * setIsPush(false) never clears it.
	 */
	private boolean _hasRegisteredForPush = false;
	private boolean _isLoginFailed = false;
	private boolean _isUsernamePasswordError = false;
	
	/**
	 * Permission flags start true, so a DVR whose permissions were never loaded allows every
	 * action until the setters lower them.
	 */
	private boolean _isPermissionViewlive = true;
	private boolean _isPermissionViewplayback = true;
	private boolean _isPermissionPTZ = true;
	private boolean _isPermissionRelay = true;
	private boolean _isPermissionPoslive = true;
	private boolean _isPermissionAlarm = true; 

	/**
	 * Both indices default to 0, so an index that was never set reads the same as a stored 0.
	 */
	private int _cloudIndex=0;
	private int _dvrIndex=0;
	
	public boolean hasRegisteredForPush() {
		return _hasRegisteredForPush;
	}

	public void setRegisteredForPush(boolean hasRegisteredForPush) {
		this._hasRegisteredForPush = hasRegisteredForPush;
	}
	/**
	 * @return the _guid
	 */
	public String getGuid() {
		return _guid;
	}
	/**
	 * @param guid the _guid to set
	 */
	public void setGuid(String guid) {
		this._guid = guid;
	}
	/**
	 * @return the _siteName
	 */
	public String getSiteName() {
		return _siteName;
	}
	/**
	 * @param siteName the _siteName to set
	 */
	public void setSiteName(String siteName) {
		this._siteName = siteName;
	}
	/**
	 * @return the _serial
	 */
	public String getSerial() {
		return _serial;
	}
	/**
	 * @param serial the _serial to set
	 */
	public void setSerial(String serial) {
		this._serial = serial;
	}
	/**
	 * @return the _httpHeader
	 */
	public String getHttpHeader() {
		return _httpHeader;
	}
	/**
	 * @param httpHeader the _httpHeader to set
	 */
	public void setHttpHeader(String httpHeader) {
		this._httpHeader = httpHeader;
	}
	/**
	 * @return the _serviceVersion
	 */
	public String getServiceVersion() {
		return _serviceVersion;
	}
	/**
	 * @param serviceVersion the _serviceVersion to set
	 */
	public void setServiceVersion(String serviceVersion) {
		this._serviceVersion = serviceVersion;
	}
	/**
	 * @return the _vigilVersion
	 */
	public String getVigilVersion() {
		return _vigilVersion;
	}
	/**
	 * @param vigilVersion the _vigilVersion to set
	 */
	public void setVigilVersion(String vigilVersion) {
		this._vigilVersion = vigilVersion;
	}
	/**
	 * @return the _isHttpOnly
	 */
	public boolean isHttpOnly() {
		return _isHttpOnly;
	}
	/**
	 * @param isHttpOnly the _isHttpOnly to set
	 */
	public void setIsHttpOnly(boolean isHttpOnly) {
		this._isHttpOnly = isHttpOnly;
	}
	/**
	 * @return the _isHttpsOnly
	 */
	public boolean isHttpsOnly() {
		return _isHttpsOnly;
	}
	/**
	 * @param isHttpsOnly the _isHttpsOnly to set
	 */
	public void setIsHttpsOnly(boolean isHttpsOnly) {
		this._isHttpsOnly = isHttpsOnly;
	}
	/**
	 * @return the externalIp
	 */
	public String getExternalIp() {
		return _externalIp;
	}
	/**
	 * @param externalIp the externalIp to set
	 */
	public void setExternalIp(String externalIp) {
		this._externalIp = externalIp;
	}
	/**
	 * @return the traversalIp
	 */
	public String getTraversalIp() {
		return _traversalIp;
	}
	/**
	 * @param traversalIp the traversalIp to set
	 */
	public void setTraversalIp(String traversalIp) {
		this._traversalIp = traversalIp;
	}
	/**
	 * @return the isPush
	 */
	public boolean isPush() {
		return _isPush;
	}
	/**
	 * @param isPush the isPush to set
	 */
	public void setIsPush(boolean isPush) {
		_isPush = isPush;
		// Turning push on also marks the DVR as registered for push. Turning it off leaves that
		// mark as it was, so hasRegisteredForPush can still be true after push is disabled.
		if(isPush){
			_hasRegisteredForPush = true;
		}
	}
	
    /**
     * @return the livePort
     */
    public String getLivePort() {
        return _livePort;
    }

    /**
     * @param livePort the livePort to set
     */
    public void setLivePort(String livePort) {
        this._livePort = livePort;
    }

    /**
     * @return the playbackPort
     */
    public String getPlaybackPort() {
        return _playbackPort;
    }

    /**
     * @param playbackPort the playbackPort to set
     */
    public void setPlaybackPort(String playbackPort) {
        this._playbackPort = playbackPort;
    }

    /**
     * @return the cameraControlPort
     */
    public String getCameraControlPort() {
        return _cameraControlPort;
    }

    /**
     * @param cameraControlPort the cameraControlPort to set
     */
    public void setCameraControlPort(String cameraControlPort) {
        this._cameraControlPort = cameraControlPort;
    }

    /**
     * @return the smartSearchPort
     */
    public String getSmartSearchPort() {
        return _smartSearchPort;
    }

    /**
     * @param smartSearchPort the smartSearchPort to set
     */
    public void setSmartSearchPort(String smartSearchPort) {
        this._smartSearchPort = smartSearchPort;
    }

    /**
     * @return the chatPort
     */
    public String getChatPort() {
        return _chatPort;
    }

    /**
     * @param chatPort the chatPort to set
     */
    public void setChatPort(String chatPort) {
        this._chatPort = chatPort;
    }

    /**
     * @return the dataPort
     */
    public String getDataPort() {
        return _dataPort;
    }

    /**
     * @param dataPort the dataPort to set
     */
    public void setDataPort(String dataPort) {
        this._dataPort = dataPort;
    }
    
	/**
	 * @return the _hasPos
	 */
	public boolean isPos() {
		// isPos reads _hasPos, the same field setIsPos writes; this class has no field named
		// _isPos.
		return _hasPos;
	}
	/**
	 * @param hasPos the _hasPos to set
	 */
	public void setIsPos(boolean hasPos) {
		this._hasPos = hasPos;
	}
	/**
	 * @return the _dioList
	 */
	public List<Dio> getDioList() {
		return _dioList;
	}
	/**
	 * @param dioList the _dioList to set
	 */
	public void setDioList(List<Dio> dioList) {
		this._dioList = dioList;
	}
	/**
	 * @return the _cloudIndex
	 */
	public int getCloudIndex() {
		return _cloudIndex;
	}
	/**
	 * @param cloudIndex the _cloudIndex to set
	 */
	public void setCloudIndex(int cloudIndex) {
		this._cloudIndex = cloudIndex;
	}
	/**
	 * @return the _dvrIndex
	 */
	public int getDvrID() {
		// getDvrID and setDvrID read and write _dvrIndex; the class has no separate id field.
		return _dvrIndex;
	}
	/**
	 * @param dvrIndex the _dvrIndex to set
	 */
	public void setDvrID(int dvrIndex) {
		this._dvrIndex = dvrIndex;
	}
	/**
	 * @return the _dstPort
	 */
	public String getDstPort() {
		return _dstPort;
	}
	/**
	 * @param dstPort the _dstPort to set
	 */
	public void setDstPort(String dstPort) {
		this._dstPort = dstPort;
	}
	/**
	 * @return the _dstMac
	 */
	public String getDstMac() {
		return _dstMac;
	}
	/**
	 * @param dstMac the _dstMac to set
	 */
	public void setDstMac(String dstMac) {
		this._dstMac = dstMac;
	}
    /**
     * @return the _isDemo
     */
    public boolean isDemo() {
        return _isDemo;
    }

    /**
     * @param isDemo the _isDemo to set
     */
    public void setIsDemo(boolean isDemo) {
        this._isDemo = isDemo;
    }
    /**
     * @return the isVigilConnect
     */
    public boolean isVigilConnect() {
        return _isVigilConnect;
    }

    /**
     * @param isVigilConnect the isVigilConnect to set
     */
    public void setIsVigilConnect(boolean isVigilConnect) {
        this._isVigilConnect = isVigilConnect;
    }
    /**
	 * @return the cameraList
	 */
	public List<Camera> getCameraList() {
		// Returns the stored list itself, which is null until setCameraList is called.
		return _cameraList;
	}
	/**
	 * @param cameraList the cameraList to set
	 */
	public void setCameraList(List<Camera> cameraList) {
		this._cameraList = cameraList;
	}
	/**
	 * @return the timeDifference
	 */
	public long getTimeDifference() {
		return _timeDifference;
	}
	/**
	 * @param timeDifference the timeDifference to set
	 */
	public void setTimeDifference(long timeDifference) {
		this._timeDifference = timeDifference;
	}
	/**
	 * @return the alias
	 */
	public String getAlias() {
		return _alias;
	}
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this._alias = alias;
	}
	/**
	 * @return the dvrName
	 */
	public String getDvrName() {
		return _dvrName;
	}
	/**
	 * @param dvrName the dvrName to set
	 */
	public void setDvrName(String dvrName) {
		this._dvrName = dvrName;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return _password;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this._password = password;
	}
	/**
	 * @return the port
	 */
	public String getPort() {
		return _port;
	}
	/**
	 * @param port the port to set
	 */
	public void setPort(String port) {
		this._port = port;
	}
	/**
	 * @return the _ip
	 */
	public String getIP() {
		return _ip;
	}
	/**
	 * @param ip the _ip to set
	 */
	public void setIP(String ip) {
		this._ip = ip;
	}
	/**
	 * @return the _vcmPath
	 */
	public String getVcmPath() {
		return _vcmPath;
	}
	/**
	 * @param vcmPath the _vcmPath to set
	 */
	public void setVcmPath(String vcmPath) {
		this._vcmPath = vcmPath;
	}
	/**
	 * @return the _isLoginFailed
	 */
	public boolean isLoginFailed() {
		return _isLoginFailed;
	}
	/**
	 * @param isLoginFailed the _isLoginFailed to set
	 */
	public void setIsLoginFailed(boolean isLoginFailed) {
		this._isLoginFailed = isLoginFailed;
	}
	/**
	 * @return the _isUsernamePasswordError
	 */
	public boolean isUsernamePasswordError() {
		return _isUsernamePasswordError;
	}
	/**
	 * @param isUsernamePasswordError the _isUsernamePasswordError to set
	 */
	public void setIsUsernamePasswordError(boolean isUsernamePasswordError) {
		this._isUsernamePasswordError = isUsernamePasswordError;
	}
	/**
	 * @return the _isPermissionViewlive
	 */
	public boolean isPermissionViewlive() {
		return _isPermissionViewlive;
	}
	/**
	 * @param isPermissionViewlive the _isPermissionViewlive to set
	 */
	public void setIsPermissionViewlive(boolean isPermissionViewlive) {
		this._isPermissionViewlive = isPermissionViewlive;
	}
	/**
	 * @return the _isPermissionViewplayback
	 */
	public boolean isPermissionViewplayback() {
		return _isPermissionViewplayback;
	}
	/**
	 * @param isPermissionViewplayback the _isPermissionViewplayback to set
	 */
	public void setIsPermissionViewplayback(boolean isPermissionViewplayback) {
		this._isPermissionViewplayback = isPermissionViewplayback;
	}
	/**
	 * @return the _isPermissionPTZ
	 */
	public boolean isPermissionPTZ() {
		return _isPermissionPTZ;
	}
	/**
	 * @param isPermissionPTZ the _isPermissionPTZ to set
	 */
	public void setIsPermissionPTZ(boolean isPermissionPTZ) {
		this._isPermissionPTZ = isPermissionPTZ;
	}
	/**
	 * @return the _isPermissionRelay
	 */
	public boolean isPermissionRelay() {
		return _isPermissionRelay;
	}
	/**
	 * @param isPermissionRelay the _isPermissionRelay to set
	 */
	public void setIsPermissionRelay(boolean isPermissionRelay) {
		this._isPermissionRelay = isPermissionRelay;
	}
	/**
	 * @return the _isPermissionPoslive
	 */
	public boolean isPermissionPoslive() {
		return _isPermissionPoslive;
	}
	/**
	 * @param isPermissionPoslive the _isPermissionPoslive to set
	 */
	public void setIsPermissionPoslive(boolean isPermissionPoslive) {
		this._isPermissionPoslive = isPermissionPoslive;
	}
	/**
	 * @return the _isPermissionAlarm
	 */
	public boolean isPermissionAlarm() {
		return _isPermissionAlarm;
	}
	/**
	 * @param isPermissionAlarm the _isPermissionAlarm to set
	 */
	public void setIsPermissionAlarm(boolean isPermissionAlarm) {
		this._isPermissionAlarm = isPermissionAlarm;
	}

	/**
	 * @return the _serverType
	 */
	public String getServerType() {
		return _serverType;
	}
	
	/**
	 * @param serverType the _serverType to set
	 */
	public void setServerType(String serverType) {
		this._serverType = serverType;
	}
}
