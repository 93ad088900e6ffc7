/*
 * Maps one row of the visit connection status table, keyed by visit id, recording whether the
 * restaurant and customer were contacted and whether the connection is archived.
 */
package com.ro.lib.visit.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "visit_connection_status", schema = "visitdb")
@Data
@EqualsAndHashCode(callSuper = true)
public class OnlineVisitConnectionEntity extends BaseEntity {

    /**
     * No generator is declared, so the visit id must be set before saving.
     */
    @Id
    @Column(name = "visit_id")
    private long id;
    @Column(name = "restaurant_contacted")
    private boolean restaurantContacted;
    @Column(name = "customer_contacted")
    private boolean customerContacted;
    @Column(name = "connection_archived")
    private boolean archived;
}
