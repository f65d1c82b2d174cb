/*
 * Base result holding a status string and an error string; getStatus returns whatever setSt
 * stored, and OK and ERR constants are declared beside them.
 */
package com.solnodor.Network.Model;

public class SimpleResult {
	
	public static final String STATUS_ERR = "ERR";
	public static final String STATUS_OK = "OK";
	
	String st;
	String err;

	public String getStatus() {
		return this.st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

}
