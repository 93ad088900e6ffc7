/*
 * Composite key class for VisitResourceEntity. It holds the resource id and the visit id under the
 * same names and types as that entity's two @Id fields. Hibernate compares keys with its equals
 * and hashCode, which use only those two ids.
 */
package com.ro.lib.visit.entity;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class VisitResourcePK implements Serializable {

    private static final long serialVersionUID = 5859461035099942175L;
    private Long resourceId;
    private Long visitId;

    // Lombok getter
    public Long getResourceId() {
        return this.resourceId;
    }

    // Lombok getter
    public Long getVisitId() {
        return this.visitId;
    }

    // Lombok setter
    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    // Lombok setter
    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    // Lombok equals override
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VisitResourcePK)) return false;
        final VisitResourcePK other = (VisitResourcePK) o;
        if (!other.canEqual(this)) return false;
        final Object thisResourceId = this.getResourceId();
        final Object otherResourceId = other.getResourceId();
        // A null id matches only another null id, so two keys with both ids null are equal.
        if (thisResourceId == null ? otherResourceId != null : !thisResourceId.equals(otherResourceId)) return false;
        final Object thisVisitId = this.getVisitId();
        final Object otherVisitId = other.getVisitId();
        if (thisVisitId == null ? otherVisitId != null : !thisVisitId.equals(otherVisitId)) return false;
        return true;
    }

    // Lombok helper for equals override
    protected boolean canEqual(final Object other) {
        return other instanceof VisitResourcePK;
    }

    // Lombok hashcode override
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object resourceId = this.getResourceId();
        result = result * PRIME + (resourceId == null ? 0 : resourceId.hashCode());
        final Object visitId = this.getVisitId();
        // Example: resourceId 3 and visitId 7 give (1 * 59 + 3) * 59 + 7 = 3665, because a Long's
        // hash equals its value when that value fits in 32 bits; a null id adds 0.
        result = result * PRIME + (visitId == null ? 0 : visitId.hashCode());
        return result;
    }

    // Lombok toString override
    @Override
    public String toString() {
        return "VisitResourcePK(resourceId=" + this.getResourceId() + ", visitId=" + this.getVisitId() + ")";
    }
}
