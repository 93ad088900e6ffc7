/*
 * Maps one row of visitdb.visit_check_item, an item tied to a visit check through visit_check_id,
 * with its reference keys, quantity, pricing and flags. Lombok's @Data generates the accessors,
 * and getUnitPrice derives a per-unit price from the stored total.
 */
package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ro.lib.visit.entity.check.VisitCheckEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "visit_check_item", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class VisitCheckItemEntity {
	@Id
	@GeneratedValue(generator = "IdGenerator")
	private Long id;

	/**
	 * Loaded lazily and left out of JSON, so serializing an item does not pull in its parent
	 * check. REFRESH means only a refresh of this item cascades to that check.
	 */
	@ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
	@JsonIgnore
	@JoinColumn(name = "visit_check_id")
	private VisitCheckEntity visitCheck;

	@Column(name = "ref_id")
	private String refId;
	
	@Column(name = "ref_seq")
	private String refSeq;
	
	@Column(name = "ref_check_seq")
	private String refCheckSeq;
	
	@Column(name = "quantity")
	private Integer quantity;

	@Column(name = "name")
	private String name;

	@Column(name = "total_price")
	private Float totalPrice;
	
	@Column(name = "item_type")
	private Integer type;
	
	@Column(name = "discount")
	private Float discount;
	
	@Column(name = "service_charge")
	private Float serviceCharge;
	
	@Column(name = "is_return")
	private Boolean isReturn;
	
	@Column(name = "is_condiment")
	private Boolean isCondiment;
	
	@Column(name = "is_combo")
	private Boolean isCombo;
	
	@Column(name = "family_group")
	private String familyGroup;
	
	@Column(name = "major_group")
	private String majorGroup;
	
	/**
	 * Divides the stored total by quantity, so 12.0 over 3 gives 4.0. A zero quantity, or a NaN or
	 * infinite quotient, returns 0 instead.
	 */
	public Float getUnitPrice() {
		return quantity == 0? 0 : 
			Float.isFinite(totalPrice/quantity) ? totalPrice/quantity : 0;
	}
}
