package com.ro.lib.loyalty.helper;

import com.ro.lib.common.entity.contact.CityEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.CityRepository;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.repo.LevelRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The ids of ReserveOut's own loyalty program, and its level choice.
 */
@Component
public class ReserveOutLoyaltyHelper {

	/**
	 * The program id that getPersonLevel looks up.
	 */
	public static final long RO_LOYALTY_PROGRAM_ID = 1L;

	public static final long RO_LOYALTY_VOUCHER_ACTION_ID = 1L;

	// The source that ReserveOut records its member actions under.
	public static final long RO_LOYALTY_SOURCE_ID = 1L;

	@Autowired
	private ProgramRepository programRepository;

	@Autowired
	private LevelRepository levelRepository;

	@Autowired
	private CityRepository cityRepository;

	/**
	 * The program level named after the person's city, or null when there is none.
	 */
	public LevelEntity getPersonLevel(PersonEntity person) {
		// No program or no city id gives no level rather than an error; a null person still
		// throws.
		ProgramEntity program = programRepository.findOne(RO_LOYALTY_PROGRAM_ID);
		if (program == null || person.getCityId() == null) {
			return null;
		}
		CityEntity city = cityRepository.findOne(person.getCityId());
		// Levels are matched on the city's display name, so renaming a city or a level breaks the
		// match.
		return city == null ? null : levelRepository.findOneByProgramAndName(program, city.getDisplayName());
	}
}
