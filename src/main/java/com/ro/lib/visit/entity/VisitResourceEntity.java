/*
 * Maps one row of visitdb.visit_assigned_resource, which links a visit to a resource by the pair
 * of ids that forms its composite key. Both key fields carry @Id and are mirrored by
 * VisitResourcePK, the class @IdClass names, so the two classes must keep the same field names and
 * types. The visit_id column is written from visitId, while the visit relation only reads it.
 * Callers therefore set both so that they agree: visitId for the stored row, and visit for the
 * owning collection on VisitEntity.
 */
package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Audited so that Envers can record VisitEntity.assignedResources, which is audited without a
 * NOT_AUDITED target mode.
 */
@IdClass(VisitResourcePK.class)
@Entity
@Audited
@Table(name = "visit_assigned_resource", schema = "visitdb")
public class VisitResourceEntity implements Serializable {

    private static final long serialVersionUID = 4258457633709833484L;

    @Id
    @Column(name = "resource_id")
    private Long resourceId;

    @Id
    @Column(name = "visit_id")
    private Long visitId;

    /**
     * Back side of VisitEntity.assignedResources. A resource's JSON omits the visit, which stops
     * the loop from visit to resources and back when a visit is serialized.
     */
    @JsonBackReference
    @ManyToOne
    @JoinColumn(name = "visit_id", referencedColumnName = "visit_id", insertable = false, updatable = false)
    private VisitEntity visit;

    // Lombok getter
    public Long getResourceId() {
        return this.resourceId;
    }

    // Lombok getter
    public Long getVisitId() {
        return this.visitId;
    }

    // Lombok getter
    public VisitEntity getVisit() {
        return this.visit;
    }

    // Lombok setter
    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    // Lombok setter
    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    // Lombok setter
    public void setVisit(VisitEntity visit) {
        this.visit = visit;
    }

    // Lombok equals override
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VisitResourceEntity)) return false;
        final VisitResourceEntity other = (VisitResourceEntity) o;
        if (!other.canEqual(this)) return false;
        final Object thisResourceId = this.getResourceId();
        final Object otherResourceId = other.getResourceId();
        if (thisResourceId == null ? otherResourceId != null : !thisResourceId.equals(otherResourceId)) return false;
        final Object thisVisitId = this.getVisitId();
        final Object otherVisitId = other.getVisitId();
        if (thisVisitId == null ? otherVisitId != null : !thisVisitId.equals(otherVisitId)) return false;
        final Object thisVisit = this.getVisit();
        final Object otherVisit = other.getVisit();
        // Comparing visit calls VisitEntity.equals, which checks BaseEntity equality and the visit
        // id.
        if (thisVisit == null ? otherVisit != null : !thisVisit.equals(otherVisit)) return false;
        return true;
    }

    // Lombok helper for equals override
    protected boolean canEqual(final Object other) {
        return other instanceof VisitResourceEntity;
    }

    // Lombok hashcode override
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object resourceId = this.getResourceId();
        result = result * PRIME + (resourceId == null ? 0 : resourceId.hashCode());
        final Object visitId = this.getVisitId();
        result = result * PRIME + (visitId == null ? 0 : visitId.hashCode());
        final Object visit = this.getVisit();
        // The visit's hash comes from VisitEntity.hashCode, which mixes in the visit id.
        result = result * PRIME + (visit == null ? 0 : visit.hashCode());
        return result;
    }

    // Lombok toString override
    @Override
    public String toString() {
        // Printing the visit uses VisitEntity.toString, which lists only scalar fields and not
        // assignedResources, so the text does not recurse.
        return "VisitResourceEntity(resourceId=" + this.getResourceId() + ", visitId=" + this.getVisitId() + ", visit=" + this.getVisit() + ")";
    }
}
