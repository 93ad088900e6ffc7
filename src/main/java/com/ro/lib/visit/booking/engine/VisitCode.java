/*
 * Lists the known visit codes; visitCodeContains matches a string against their names exactly and
 * gives false for null.
 */
package com.ro.lib.visit.booking.engine;

public enum VisitCode {
	COMMENT,
	SMOKING,
	PROMOTION,
	RESPAK,
	REF;
	
	public static boolean visitCodeContains(String visitCode) {
		for (VisitCode c : VisitCode.values()) {
	        if (c.name().equals(visitCode)) {
	            return true;
	        }
	    }
	    return false;
	}
}
