/*
 * Checks three repository queries against rows stored under a client id and venue ids made for the
 * test, so unrelated data in the database cannot match. It covers a client's companies sorted by
 * name, their count, and those changed within a sync window; a company's active employees sorted
 * by name; and a venue's rules sorted by evaluation order.
 */
package com.ro.lib.visit.repo;

import static org.junit.Assert.assertEquals;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.concierge.CompanyEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;
import com.ro.lib.visit.entity.rule.StateRuleEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ConciergeCompanyRepository, ConciergeEmployeeRepository and VisitRuleRepository, on a client and
 * a venue id of the test's own.
 */
public class ConciergeAndRuleRepositoriesTest extends ContextTestSupport {

	private static final LocalDateTime SYNC = new LocalDateTime(2020, 3, 10, 12, 0);

	@Autowired
	private ConciergeCompanyRepository companyRepository;

	@Autowired
	private ConciergeEmployeeRepository employeeRepository;

	@Autowired
	private VisitRuleRepository ruleRepository;

	/**
	 * JUnit creates a new instance for each test, so every test gets its own client id.
	 */
	private final long clientId = IdUtils.newID();

	@Test
	public void clientCompaniesByNameAndThoseChangedInTheSyncPeriod() {
		// Beta changed at SYNC, while Alpha changed nine days earlier but has an employee changed
		// at SYNC+1h; Gamma has neither, so only Alpha and Beta fall in the one-hour window around
		// SYNC.
		CompanyEntity beta = company("Beta", SYNC);
		employee(beta, "Zed", true, null);
		employee(beta, "Amy", false, null);
		CompanyEntity alpha = company("Alpha", SYNC.minusDays(9));
		employee(alpha, "Cy", true, SYNC.plusHours(1));
		company("Gamma", SYNC.minusDays(9));
		entityManager.clear();

		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(companyRepository.getClientCompanies(clientId)));
		// a database that enforces full grouping rules counts them too
		String mode = (String) entityManager.createNativeQuery("SELECT @@SESSION.sql_mode").getSingleResult();
		entityManager.createNativeQuery("SET SESSION sql_mode = CONCAT(@@sql_mode, ',ONLY_FULL_GROUP_BY')").executeUpdate();
		try {
			// The count includes Gamma, which has no employees.
			assertEquals(3, companyRepository.getClientCompanyCount(clientId));
		} finally {
			entityManager.createNativeQuery("SET SESSION sql_mode = ?1").setParameter(1, mode).executeUpdate();
		}
		assertEquals(new HashSet<String>(Arrays.asList("Alpha", "Beta")),
				new HashSet<String>(names(companyRepository.getClientCompanies(clientId, SYNC.minusHours(1), SYNC.plusHours(1)))));
	}

	@Test
	public void companyEmployeesAreTheActiveOnesByName() {
		// Amy is inactive and Cy belongs to another company, so only Bob and Zed are expected,
		// sorted by name.
		CompanyEntity company = company("Beta", SYNC);
		employee(company, "Zed", true, null);
		employee(company, "Amy", false, null);
		employee(company, "Bob", true, null);
		employee(company("Alpha", SYNC), "Cy", true, null);

		List<String> names = new ArrayList<String>();
		for (EmployeeEntity employee : employeeRepository.getEmployeeByCompany(company.getId())) {
			names.add(employee.getName());
		}
		assertEquals(Arrays.asList("Bob", "Zed"), names);
	}

	@Test
	public void venueRulesComeInEvaluationOrder() {
		long venueId = IdUtils.newID();
		// Stored out of order, plus one rule on another venue, so the result must be both filtered
		// by venue and sorted.
		VisitRuleEntity third = rule(venueId, 3);
		VisitRuleEntity first = rule(venueId, 1);
		VisitRuleEntity second = rule(venueId, 2);
		rule(IdUtils.newID(), 0);

		List<Long> ids = new ArrayList<Long>();
		for (VisitRuleEntity rule : ruleRepository.getAllRulesForVenue(venueId)) {
			ids.add(rule.getId());
		}
		assertEquals(Arrays.asList(first.getId(), second.getId(), third.getId()), ids);
	}

	private CompanyEntity company(String name, LocalDateTime updated) {
		CompanyEntity company = new CompanyEntity();
		company.setClientId(clientId);
		company.setName(name);
		company.setUpdateTimestamp(updated);
		return store(company);
	}

	private void employee(CompanyEntity company, String name, boolean active, LocalDateTime updated) {
		EmployeeEntity employee = new EmployeeEntity();
		employee.setCompany(company);
		employee.setName(name);
		employee.setActive(active);
		employee.setUpdateTimestamp(updated);
		store(employee);
	}

	private VisitRuleEntity rule(long venueId, int evaluationOrder) {
		// A StateRuleEntity is stored as the concrete kind of VisitRuleEntity; only the venue and
		// evaluation order matter here.
		StateRuleEntity rule = new StateRuleEntity();
		rule.setVenueId(venueId);
		rule.setEvaluationOrder(evaluationOrder);
		return store(rule);
	}

	private static List<String> names(List<CompanyEntity> companies) {
		List<String> names = new ArrayList<String>();
		for (CompanyEntity company : companies) {
			names.add(company.getName());
		}
		return names;
	}
}
