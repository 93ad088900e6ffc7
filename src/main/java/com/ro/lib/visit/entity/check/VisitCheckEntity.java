/*
 * Maps one row of visitdb.visit_check: the check for a visit, with its amount, average per cover,
 * currency, payment method and line items. The visit association and a read-only visitId share the
 * visit_id column, so the foreign key is written only through visit. Lombok builds accessors,
 * equals, hashCode and toString, all without the two relations.
 */
package com.ro.lib.visit.entity.check;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ro.lib.visit.entity.VisitCheckItemEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.NotAudited;

@Entity
@Table(name = "visit_check", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(exclude = { "visit", "visitCheckItems" })
@ToString(exclude = { "visit", "visitCheckItems" })
public class VisitCheckEntity {

  // Ids come from the IdGenerator strategy class declared on the class, referred to here by its
  // generator name.
  @Id
  @GeneratedValue(generator = "IdGenerator")
  @Column(name = "visit_check_id")
  private Long visitCheckId;

  @ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
  @JoinColumn(name = "visit_id")
  @JsonIgnore
  private VisitEntity visit;

  // Setting this field changes nothing in the row, because insertable and updatable are false; it
  // only exposes the stored visit_id without loading the lazy visit.
  @Column(name = "visit_id",insertable = false,updatable = false)
  private Long visitId;

  // With no mappedBy, the join column lives on the item table. SUBSELECT loads the items of all
  // checks from one query in one extra query. NotAudited keeps the list out of Envers revisions.
  @OneToMany
  @JoinColumn(name = "visit_check_id")
  @Fetch(FetchMode.SUBSELECT)
  @NotAudited
  private List<VisitCheckItemEntity> visitCheckItems;

  @Column(name = "amount")
  private Float amount;

  @Column(name = "average_per_cover")
  private Float averagePerCover;

  @Column(name = "currency")
  private String currency;

  @Column(name = "payment_method")
  private String paymentMethod;
}
