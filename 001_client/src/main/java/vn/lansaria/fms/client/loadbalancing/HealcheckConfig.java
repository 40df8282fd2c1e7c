/*
 * Holds the settings for a Healcheck: a connection timeout, an interval and a count for the white
 * and the black check, and the URI to request. Callers read and change these values through plain
 * getters and setters.
 */
package vn.lansaria.fms.client.loadbalancing;

public class HealcheckConfig {
	/**
	 * These defaults apply only through the no-argument constructor, for example a white check
	 * every 10 with a count of 2.
	 */
	private int timeoutConn=20;
	private int intervalWhiteCheck=10;
	private int countWhiteCheck=2;
	private int intervalBlackCheck=20;
	private int countBlackCheck=1;
	private String healUri="/";
	public HealcheckConfig() {
		
	}
	
	/**
	 * Replaces all six defaults at once, and healUri may be set to null here.
	 */
	public HealcheckConfig(int timeoutConn, int intervalWhiteCheck, int countWhiteCheck, int intervalBlackCheck, int countBlackCheck, String healUri) {
		this.timeoutConn=timeoutConn;
		this.intervalWhiteCheck=intervalWhiteCheck;
		this.countWhiteCheck=countWhiteCheck;
		this.intervalBlackCheck=intervalBlackCheck;
		this.countBlackCheck=countBlackCheck;
		this.healUri=healUri;
	}

	public int getTimeoutConn() {
		return timeoutConn;
	}

	/**
	 * No setter checks its value, so zero, negative or null values are stored as given.
	 */
	public void setTimeoutConn(int timeoutConn) {
		this.timeoutConn = timeoutConn;
	}

	public int getIntervalWhiteCheck() {
		return intervalWhiteCheck;
	}

	public void setIntervalWhiteCheck(int intervalWhiteCheck) {
		this.intervalWhiteCheck = intervalWhiteCheck;
	}

	public int getCountWhiteCheck() {
		return countWhiteCheck;
	}

	public void setCountWhiteCheck(int countWhiteCheck) {
		this.countWhiteCheck = countWhiteCheck;
	}

	public int getIntervalBlackCheck() {
		return intervalBlackCheck;
	}

	public void setIntervalBlackCheck(int intervalBlackCheck) {
		this.intervalBlackCheck = intervalBlackCheck;
	}

	public int getCountBlackCheck() {
		return countBlackCheck;
	}

	public void setCountBlackCheck(int countBlackCheck) {
		this.countBlackCheck = countBlackCheck;
	}

	public void setHealUri(String healUri) {
		this.healUri=healUri;		
	}

	public String getHealUri() {
		return healUri;
	}

	
	
	
	
	
}
