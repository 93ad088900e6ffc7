/*
 * Writes loyalty data: it enrolls a person as a program member and records member actions together
 * with the vouchers each one grants. The class-level annotation runs every public method in a
 * transaction. Each write ends with saveAndFlush, so SQL errors are raised inside the call. The
 * short addMemberAction passes quantity 1 to the long one.
 */
package com.ro.lib.loyalty.service;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.loyalty.repo.MemberActionRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LoyaltyService {

	@Autowired
	private ProgramRepository programRepository;

	@Autowired
	private MemberRepository memberRepository;

	@Autowired
	private MemberActionRepository memberActionRepository;

	/**
	 * Enrolls the person in the program at the level, active from today.
	 */
	public MemberEntity addProgramMember(long programId, PersonEntity person, LevelEntity level) {
		MemberEntity member = new MemberEntity();
		// findOne returns null for an unknown program id, and the member is then saved with no
		// program.
		member.setProgram(programRepository.findOne(programId));
		member.setPerson(person);
		member.setLevel(level);
		member.setActive(true);
		// Today in the JVM's default time zone.
		member.setSince(new LocalDate());
		return memberRepository.saveAndFlush(member);
	}

	public MemberActionEntity addMemberAction(long sourceId, MemberEntity member, ActionEntity action, String reference, Map<String, String> extra) {
		return addMemberAction(sourceId, member, action, 1.0f, reference, extra, null);
	}

	/**
	 * Records the action and issues the vouchers it grants: the action's voucher count for each
	 * unit of quantity.
	 */
	public MemberActionEntity addMemberAction(long sourceId, MemberEntity member, ActionEntity action, float quantity, String reference, Map<String, String> extra, String note) {
		// One timestamp is shared by the action and all of its vouchers.
		LocalDateTime now = LocalDateTime.now();
		MemberActionEntity memberAction = new MemberActionEntity();
		memberAction.setSourceId(sourceId);
		memberAction.setMember(member);
		memberAction.setAction(action);
		memberAction.setQuantity(quantity);
		memberAction.setReference(reference);
		// The extra map is stored as JSON text; a null map stays null and is not encoded as the
		// text null.
		memberAction.setExtra(extra == null ? null : JsonUtils.instance.encode(extra));
		memberAction.setCreateTimestamp(now);

		List<MemberVoucherEntity> vouchers = new ArrayList<>();
		// The voucher count is quantity times the action's voucher count, rounded to the nearest
		// integer. For example, quantity 1.5 with a count of 3 gives 4.5, which rounds to 5. A
		// null action, or a product below 0.5, gives no vouchers.
		int count = action == null ? 0 : Math.round(quantity * action.getVoucherCount());
		for (int i = 0; i < count; i++) {
			MemberVoucherEntity voucher = new MemberVoucherEntity();
			voucher.setMemberAction(memberAction);
			voucher.setCode(IdUtils.getHumanReadableId(IdUtils.newID()));
			voucher.setCreateTimestamp(now);
			vouchers.add(voucher);
		}
		// Each voucher already points at the action; this sets the other side of the link before
		// the single save.
		memberAction.setVouchers(vouchers);
		return memberActionRepository.saveAndFlush(memberAction);
	}
}
