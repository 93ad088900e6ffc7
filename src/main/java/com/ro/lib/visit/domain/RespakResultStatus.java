/*
 * Two-valued status that the query result reads to answer availability.
 */
package com.ro.lib.visit.domain;

public enum RespakResultStatus {
    AVAILABLE,
    NOT_AVAILABLE;
}
