/*
 * Before each test, stores the loyalty program under the ReserveOut program id, a city with a
 * level named after it, an outlet and a person living in that city. It also registers a listener
 * that keeps only VoucherEvents. The tests publish confirm, departed and new-member events through
 * the context and read back three things: the member found by program and person, that member's
 * actions in id order, and the vouchers. An action is found either by its fixed voucher-action id
 * or by the event's class name. A level is found through the city's display name.
 */
package com.ro.lib.visit.event.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.contact.CityEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.entity.PlaceEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.event.VoucherEvent;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.event.ConfirmReservationEvent;
import com.ro.lib.visit.event.DepartedReservationLoyaltyEvent;
import com.ro.lib.visit.event.NewLoyaltyMemberEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;

/**
 * Publishes the loyalty events through the context and reads back the members, member actions and
 * vouchers the three listeners store. The ReserveOut program, its city level and actions are stored
 * by each test and rolled back.
 */
public class LoyaltyEventListenersTest extends ContextTestSupport {

	@Autowired
	private ApplicationEventPublisher publisher;

	@Autowired
	private ApplicationEventMulticaster multicaster;

	@Autowired
	private MemberRepository memberRepository;

	private final List<VoucherEvent> voucherEvents = new ArrayList<VoucherEvent>();

	/**
	 * Typed on ApplicationEvent, this listener receives every event published through the
	 * multicaster, so the instanceof check keeps only the vouchers.
	 */
	private final ApplicationListener<ApplicationEvent> voucherListener = new ApplicationListener<ApplicationEvent>() {
		@Override
		public void onApplicationEvent(ApplicationEvent event) {
			if (event instanceof VoucherEvent) {
				voucherEvents.add((VoucherEvent) event);
			}
		}
	};

	private ProgramEntity program;
	private LevelEntity level;
	private OutletEntity outlet;
	private PersonEntity person;

	@Before
	public void storeProgram() {
		multicaster.addApplicationListener(voucherListener);
		program = new ProgramEntity();
		program.setId(ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID);
		program = store(program);
		CityEntity city = new CityEntity();
		city.setDisplayName("Loyalty Lisbon");
		city = store(city);
		level = new LevelEntity();
		level.setProgram(program);
		// The level's name equal to the city's display name is the only link between them. The
		// last test shows that a city without such a level gets no member.
		level.setName(city.getDisplayName());
		level = store(level);
		outlet = storeOutlet(EngineType.RO_CAPACITY);
		person = storePerson("Ann Member", null, null);
		person.setCityId(city.getId());
		person = store(person);
	}

	@After
	public void removeListener() {
		multicaster.removeApplicationListener(voucherListener);
	}

	@Test
	public void confirmEnrolsOnceAtCityLevelAndPublishesOneEventPerVoucher() {
		ActionEntity voucherAction = action(ReserveOutLoyaltyHelper.RO_LOYALTY_VOUCHER_ACTION_ID, "Voucher", 2);
		// Confirming twice is expected to enrol the person once, at the city's level. It should
		// also record two member actions of two vouchers each, so 4 vouchers are stored and each
		// is published exactly once as a VoucherEvent.
		VisitEntity visit = visit(person, VisitSource.RESERVEOUT, VisitStatus.CONFIRMED);
		PlaceEntity place = new PlaceEntity();
		place.setName("Loyalty place");
		place = store(place);

		publisher.publishEvent(reservationEvent(new ConfirmReservationEvent(), visit, place));
		publisher.publishEvent(reservationEvent(new ConfirmReservationEvent(), visit, place));

		MemberEntity member = member(person);
		assertEquals(level.getId(), member.getLevel().getId());
		assertTrue(member.isActive());
		List<MemberActionEntity> actions = memberActions(member);
		assertEquals(2, actions.size());
		MemberActionEntity recorded = actions.get(0);
		assertEquals(voucherAction.getId(), recorded.getAction().getId());
		assertEquals(String.valueOf(visit.getId()), recorded.getReference());
		// The extra JSON carries the id of the event's place, not the outlet's id.
		assertEquals("{\"venueId\":\"" + place.getId() + "\"}", recorded.getExtra());
		Set<Long> stored = new HashSet<Long>();
		for (MemberVoucherEntity voucher : entityManager.createQuery("select v from MemberVoucherEntity v where v.memberAction.member = :m", MemberVoucherEntity.class)
				.setParameter("m", member).getResultList()) {
			stored.add(voucher.getId());
		}
		Set<Long> published = new HashSet<Long>();
		for (VoucherEvent event : voucherEvents) {
			published.add(event.getMemberVoucher().getId());
		}
		assertEquals(4, stored.size());
		assertEquals(stored, published);
	}

	@Test
	public void confirmOfClientVisitEnrolsNobody() {
		action(ReserveOutLoyaltyHelper.RO_LOYALTY_VOUCHER_ACTION_ID, "Voucher", 1);
		// A CLIENT-source visit is ignored: nobody is enrolled and no voucher is issued.
		publisher.publishEvent(reservationEvent(new ConfirmReservationEvent(), visit(person, VisitSource.CLIENT, VisitStatus.CONFIRMED), null));

		assertNull(member(person));
		assertTrue(voucherEvents.isEmpty());
	}

	@Test
	public void departedRecordsTheActionNamedAfterTheEventForAMember() {
		// No id is given, so this action is found by name, the simple class name of the event. It
		// is recorded with quantity 1 and the visit id as reference.
		ActionEntity departed = action(null, "DepartedReservationLoyaltyEvent", 0);
		MemberEntity member = enrol(person);
		VisitEntity visit = visit(person, VisitSource.RESERVEOUT, VisitStatus.DEPARTED);

		publisher.publishEvent(reservationEvent(new DepartedReservationLoyaltyEvent(), visit, null));

		List<MemberActionEntity> actions = memberActions(member);
		assertEquals(1, actions.size());
		assertEquals(departed.getId(), actions.get(0).getAction().getId());
		assertEquals(Long.toString(visit.getId()), actions.get(0).getReference());
		assertEquals(1.0f, actions.get(0).getQuantity(), 0f);
	}

	@Test
	public void departedSkipsClientVisitsVisitsNotDepartedNonMembersAndUnknownActions() {
		MemberEntity member = enrol(person);
		PersonEntity stranger = storePerson("Bob Stranger", null, null);
		VisitEntity departed = visit(person, VisitSource.RESERVEOUT, VisitStatus.DEPARTED);

		// Before any matching action exists, a valid departed event records nothing for the
		// member.
		publisher.publishEvent(reservationEvent(new DepartedReservationLoyaltyEvent(), departed, null));
		assertTrue(memberActions(member).isEmpty());

		action(null, "DepartedReservationLoyaltyEvent", 0);
		// The three events in turn fail on source, status and membership. A departed event never
		// enrols a non-member, which is why the stranger has no member row.
		publisher.publishEvent(reservationEvent(new DepartedReservationLoyaltyEvent(), visit(person, VisitSource.CLIENT, VisitStatus.DEPARTED), null));
		publisher.publishEvent(reservationEvent(new DepartedReservationLoyaltyEvent(), visit(person, VisitSource.RESERVEOUT, VisitStatus.SEATED), null));
		publisher.publishEvent(reservationEvent(new DepartedReservationLoyaltyEvent(), visit(stranger, VisitSource.RESERVEOUT, VisitStatus.DEPARTED), null));

		assertTrue(memberActions(member).isEmpty());
		assertNull(member(stranger));
	}

	@Test
	public void newMemberIsCreatedAtTheCityLevelWithTheEventAction() {
		ActionEntity joined = action(null, "NewLoyaltyMemberEvent", 0);

		// The member is placed at the level of the person's city. Its single action is the
		// "NewLoyaltyMemberEvent" one, with no reference because no visit is involved.
		publisher.publishEvent(newMemberEvent(person));

		MemberEntity member = member(person);
		assertEquals(level.getId(), member.getLevel().getId());
		List<MemberActionEntity> actions = memberActions(member);
		assertEquals(1, actions.size());
		assertEquals(joined.getId(), actions.get(0).getAction().getId());
		assertNull(actions.get(0).getReference());
	}

	@Test
	public void newMemberIsNotCreatedWithoutALevelForTheCityOrTheEventAction() {
		// First there is no action yet, then the person's city has no level of that name; in
		// either case no member is created.
		publisher.publishEvent(newMemberEvent(person));
		assertNull(member(person));

		action(null, "NewLoyaltyMemberEvent", 0);
		CityEntity otherCity = new CityEntity();
		otherCity.setDisplayName("Loyalty Nowhere");
		PersonEntity elsewhere = storePerson("Cy Elsewhere", null, null);
		elsewhere.setCityId(store(otherCity).getId());
		publisher.publishEvent(newMemberEvent(store(elsewhere)));
		assertNull(member(elsewhere));
	}

	/**
	 * A null id lets the store assign one. Otherwise a fixed id, such as the voucher action's, is
	 * used so the listener can find it.
	 */
	private ActionEntity action(Long id, String name, int voucherCount) {
		ActionEntity action = new ActionEntity();
		action.setId(id);
		action.setProgram(program);
		action.setName(name);
		action.setVoucherCount(voucherCount);
		return store(action);
	}

	private MemberEntity enrol(PersonEntity guest) {
		MemberEntity member = new MemberEntity();
		member.setProgram(program);
		member.setPerson(guest);
		member.setLevel(level);
		member.setActive(true);
		return store(member);
	}

	private MemberEntity member(PersonEntity guest) {
		// Returns null when the person has no member of this program, which the negative tests
		// assert.
		return memberRepository.findOneByProgramIdAndPerson(program.getId(), guest);
	}

	private List<MemberActionEntity> memberActions(MemberEntity member) {
		// Ordered by id so that get(0) is the first action recorded.
		return entityManager.createQuery("select a from MemberActionEntity a where a.member = :m order by a.id", MemberActionEntity.class).setParameter("m", member)
				.getResultList();
	}

	private VisitEntity visit(PersonEntity guest, VisitSource source, VisitStatus status) {
		// Every visit uses area 0 and the same fixed arrival, so only the person, source and
		// status differ between events.
		return storeVisit(outlet, 0, guest, source, status, new LocalDateTime(2020, 3, 10, 20, 0));
	}

	private static AbstractReservationEvent reservationEvent(AbstractReservationEvent event, VisitEntity visit, PlaceEntity place) {
		// The events are filled through setters and returned, so each one can be published in a
		// single expression.
		event.setVisit(visit);
		event.setPlace(place);
		return event;
	}

	private static NewLoyaltyMemberEvent newMemberEvent(PersonEntity guest) {
		NewLoyaltyMemberEvent event = new NewLoyaltyMemberEvent();
		event.setPerson(guest);
		return event;
	}
}
