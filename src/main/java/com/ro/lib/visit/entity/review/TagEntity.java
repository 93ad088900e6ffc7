/*
 * Maps one visitdb.tag row: a text label tied to a venue type, with an identity-generated id.
 * Reviews reach tags through ReviewEntity.tagSet, and this class holds the inverse side of that
 * link. The back-link and both timestamps are hidden from JSON.
 */
package com.ro.lib.visit.entity.review;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ro.lib.common.domain.venue.VenueType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "tag", schema = "visitdb")
@NamedQueries({
              @NamedQuery(name = "TagEntity.findAll", query = "SELECT t FROM TagEntity t")})
@Data
@EqualsAndHashCode(exclude = "reviewSet")
@ToString(exclude = "reviewSet")
public class TagEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "tag_id")
    private Integer tagId;

    @Column(name = "tag_text")
    private String tagText;

    // Stored as the constant's name, so renaming a VenueType constant leaves existing rows
    // unreadable.
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private VenueType venueType;

    // Inverse side; only changes made through ReviewEntity.tagSet are written to review_tag.
    @JsonIgnore
    @ManyToMany(mappedBy = "tagSet", fetch = FetchType.LAZY)
    private List<ReviewEntity> reviewSet;

    // Both timestamps are mapped with full date and time precision.
    @JsonIgnore
    @Column(name = "create_timestamp")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTimestamp;

    @JsonIgnore
    @Column(name = "update_timestamp")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTimestamp;
}
