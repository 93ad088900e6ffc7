/*
 * Maps a loyalty program row that holds only its generated id; Lombok's @Data makes two instances
 * with the same id equal.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "program", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class ProgramEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "program_id")
	private Long id;
}
