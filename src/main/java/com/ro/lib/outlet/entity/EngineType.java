package com.ro.lib.outlet.entity;

// The booking engine an outlet uses; stored by name.
public enum EngineType {
	/**
	 * Renaming a constant orphans outlets stored under the old name.
	 */
	RESPAK, RO_CAPACITY
}
