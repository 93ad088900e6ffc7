/*
 * Extends a booking request with the creator id, an attribute array, an employee, a reference
 * string, a list of assigned resource ids and an optional visit status. Both constructors forward
 * the shared values to the base constructor that takes plain comment and smoking strings, passing
 * null as the attribute string. As a result, channel, clientVisitAttribute and the attribute map
 * are always null on this type. The two constructors differ only in whether a status is supplied.
 * equals and hashCode apply the base-class comparison first and then the fields declared here,
 * with canEqual keeping comparisons symmetric between base and subclass objects.
 */
package com.ro.lib.visit.booking.query;

import com.ro.lib.content.entity.promotion.PromotionEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;

public class HostedBookingRequest extends BookingRequest {

	private static final long serialVersionUID = 1L;
	
	public final Long createdBy;
	/**
	 * The array reference is kept as passed, without copying. Equality and hashing compare its
	 * contents element by element through Arrays.deepEquals and Arrays.deepHashCode.
	 */
	public final String[] visitAttrArray;
	public final EmployeeEntity employee;
	public final String reference;
	public final List<Long> assignedResources;
	public final VisitEntity.VisitStatus status;

	/**
	 * Leaves status null; otherwise it is identical to the second constructor.
	 */
	public HostedBookingRequest(long visitId, long venueId, long areaId,
			LocalDateTime start, LocalDateTime end, int covers,
			boolean waitingList, Long personId, PromotionEntity promotion,
			VisitEntity.VisitSource source, VisitEntity.VisitMedium medium, long referrer,
			String comment, String smokingArea, boolean multipleReservation,
			String guestName, Long guestPhone, Boolean walkin, 
			Long createdBy, String[] visitAttrArray, EmployeeEntity employee,
			final String reference, List<Long> assignedResources) {
		super(visitId, venueId, areaId, start, end, covers, waitingList,
				personId, promotion, source, medium, referrer, comment, smokingArea,
				multipleReservation, guestName, guestPhone, walkin, null);
		
		this.createdBy = createdBy;
		this.visitAttrArray = visitAttrArray;
		this.reference = reference;
		this.employee = employee;
		this.assignedResources = assignedResources;
        this.status = null;
	}

	/**
	 * Full form that also records a visit status.
	 */
	public HostedBookingRequest(long visitId, 
		long venueId, 
		long areaId, 
		LocalDateTime start, 
		LocalDateTime end, 
		int covers,
		boolean waitingList, 
		Long personId, 
		PromotionEntity promotion, 
		VisitEntity.VisitSource source, 
		VisitEntity.VisitMedium medium, 
		long referrer,
		String comment, 
		String smokingArea, 
		boolean multipleReservation, 
		String guestName, 
		Long guestPhone, 
		Boolean walkin, 
		Long createdBy, 
		String[] visitAttrArray, 
		EmployeeEntity employee,
		String reference, 
		List<Long> assignedResources,
        VisitEntity.VisitStatus status) {
		super(visitId, venueId, areaId, start, end, covers, waitingList,
				personId, promotion, source, medium, referrer, comment, smokingArea,
				multipleReservation, guestName, guestPhone, walkin, null);
		
		this.createdBy = createdBy;
		this.visitAttrArray = visitAttrArray;
		this.reference = reference;
		this.employee = employee;
		this.assignedResources = assignedResources;
        this.status = status;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public String[] getVisitAttrArray() {
		return visitAttrArray;
	}

	public EmployeeEntity getEmployee() {
		return employee;
	}
	
	public String getReference() {
		return reference;
	}
	
	public List<Long> getAssignedResources() {
		return assignedResources;
	}

    public VisitEntity.VisitStatus getStatus() { return status; }

	/**
	 * Prints only the fields declared in this class, not the inherited request fields.
	 * Arrays.deepToString shows the array's contents rather than its identity.
	 */
	@Override
	public String toString() {
		return "HostedBookingRequest(createdBy=" + createdBy
				+ ", visitAttrArray=" + Arrays.deepToString(visitAttrArray)
				+ ", employee=" + employee + ", reference=" + reference
				+ ", assignedResources=" + assignedResources + ", status=" + status + ")";
	}

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof HostedBookingRequest)) return false;
        final HostedBookingRequest other = (HostedBookingRequest) o;
        // Asking the other object whether it accepts this one keeps a.equals(b) matching
        // b.equals(a) when a further subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        // The base equals compares every inherited field. Only if that passes are the fields
        // declared here compared.
        if (!super.equals(o)) return false;
        final Object thisCreatedBy = this.getCreatedBy();
        final Object otherCreatedBy = other.getCreatedBy();
        // Each object field below follows the same rule: two nulls match, a null and a non-null do
        // not, and otherwise equals decides.
        if (thisCreatedBy == null ? otherCreatedBy != null : !thisCreatedBy.equals(otherCreatedBy))
            return false;
        if (!java.util.Arrays.deepEquals(this.getVisitAttrArray(), other.getVisitAttrArray()))
            return false;
        final Object thisEmployee = this.getEmployee();
        final Object otherEmployee = other.getEmployee();
        if (thisEmployee == null ? otherEmployee != null : !thisEmployee.equals(otherEmployee))
            return false;
        final Object thisReference = this.getReference();
        final Object otherReference = other.getReference();
        if (thisReference == null ? otherReference != null : !thisReference.equals(otherReference))
            return false;
        final Object thisAssignedResources = this.getAssignedResources();
        final Object otherAssignedResources = other.getAssignedResources();
        if (thisAssignedResources == null ? otherAssignedResources != null : !thisAssignedResources.equals(otherAssignedResources))
            return false;
        final Object thisStatus = this.getStatus();
        final Object otherStatus = other.getStatus();
        if (thisStatus == null ? otherStatus != null : !thisStatus.equals(otherStatus))
            return false;
        return true;
    }

    /**
     * With this override, a plain BookingRequest never equals a HostedBookingRequest. The base
     * equals asks the hosted object whether it can equal a plain request, and this method returns
     * false.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof HostedBookingRequest;
    }

    /**
     * Folds the base hash and each field into the result with multiplier 59, counting null as 0.
     * Starting from 1, the result becomes 59 plus super.hashCode(), and that value times 59 plus
     * the createdBy hash. The fields hashed are exactly the ones equals compares, so equal objects
     * hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + super.hashCode();
        final Object createdBy = this.getCreatedBy();
        result = result * PRIME + (createdBy == null ? 0 : createdBy.hashCode());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getVisitAttrArray());
        final Object employee = this.getEmployee();
        result = result * PRIME + (employee == null ? 0 : employee.hashCode());
        final Object reference = this.getReference();
        result = result * PRIME + (reference == null ? 0 : reference.hashCode());
        final Object assignedResources = this.getAssignedResources();
        result = result * PRIME + (assignedResources == null ? 0 : assignedResources.hashCode());
        final Object status = this.getStatus();
        result = result * PRIME + (status == null ? 0 : status.hashCode());
        return result;
    }
}
