/*
 * Builds visit data for the six XLS report events, generates each workbook, reads it back with POI
 * and compares rows written as "|"-joined cell text. Before each test, storePlace stores a client
 * and a table named T1. The visit and annAndBob helpers build visits on DAY, report() fills the
 * fields every AbstractVisitsListEvent shares, and one builder per report adds that report's
 * extras. generate() must run before a sheet is read, and it deletes the attachment afterwards.
 * The mailing tests store a behaviour for the place's client, publish the event through the
 * context and check the captured mail.
 */
package com.ro.lib.visit.event.reports;

import static org.junit.Assert.assertEquals;
import static com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent.*;
import static com.ro.lib.visit.entity.VisitEntity.VisitStatus.*;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.CountryEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.entity.PlaceEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.ResourceEntity;
import com.ro.lib.outlet.repo.ResourceRepository;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.VisitCheckItemEntity;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitMedium;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.VisitResourceEntity;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.event.ThankYouForVisitEvent;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * The six XLS reports, read back with POI, and their mailing through the context.
 */
public class ReportsTest extends ContextTestSupport {

	/**
	 * A fixed evening, so the expected cells can be built with the same date formats the reports
	 * use; D1 and D2 are the headings for DAY and the day after.
	 */
	private static final LocalDateTime DAY = new LocalDateTime(2020, 3, 10, 20, 0);
	private static final String D1 = DAY.toString("EEEE, MMM dd yyyy");
	private static final String D2 = DAY.plusDays(1).toString("EEEE, MMM dd yyyy");
	/**
	 * The person id that keys annStats and annCodes, so only Ann's rows get visit counts and
	 * attributes; Bob's id 12 is in neither map and shows dashes.
	 */
	private static final long ANN = 11L;
	/**
	 * "hh:mm a" is a 12-hour clock with an AM/PM marker, so DAY at 20:00 shows as 08:00 PM;
	 * SEATED_ON matches the actual arrival 10 minutes after DAY.
	 */
	private static final String ARRIVAL = at(DAY), CREATED = at(DAY.minusDays(2)), UPDATED = at(DAY.minusDays(1)), SEATED_ON = at(DAY.plusMinutes(10));

	@Autowired
	private ResourceRepository resourceRepository;
	@Autowired
	private ApplicationEventPublisher publisher;

	private PlaceEntity place;
	private ResourceEntity table;

	/**
	 * The table is stored so its generated id is real, which lets the honored reports resolve it
	 * to "T1" through resourceRepository.
	 */
	@Before
	public void storePlace() {
		ClientEntity client = new ClientEntity();
		client.setAttribute1("VIP");
		place = new PlaceEntity();
		place.setName("Le Bistro");
		place.setClient(store(client));
		table = new ResourceEntity();
		table.setName("T1");
		table = store(table);
	}

	private static String at(LocalDateTime time) {
		return time.toString("EEEE, MMM dd yyyy 'at' hh:mm a");
	}

	/** A visit on DAY; comments are "CODE:text", the first the oldest. */
	private static VisitEntity visit(String name, VisitStatus status, Integer covers, Long phone, Integer callingCode, String... comments) {
		// Covers also become the actual covers, so the honored and cancelled reports show the same
		// numbers as the booked ones.
		VisitEntity visit = new VisitEntity();
		visit.setGuestName(name);
		visit.setStatus(status);
		visit.setCovers(covers);
		visit.setActualCovers(covers);
		visit.setArrival(DAY);
		visit.setActualArrival(DAY.plusMinutes(10));
		visit.setCreateTimestamp(DAY.minusDays(2));
		visit.setUpdateTimestamp(DAY.minusDays(1));
		visit.setMedium(VisitMedium.WEBSITE);
		visit.setGuestPhoneNumber(phone);
		// Without a calling code no country is set, and the test expects the bare number, such as
		// "501234567", with no "+" prefix.
		if (callingCode != null) {
			visit.setGuestPhoneCountry(new CountryEntity());
			visit.getGuestPhoneCountry().setCallingCode(callingCode);
		}
		visit.setComments(new ArrayList<VisitCommentEntity>());
		for (String comment : comments) {
			VisitCommentEntity entity = new VisitCommentEntity();
			// Ids count up from 1 in argument order.
			entity.setId(visit.getComments().size() + 1);
			// The code is the text before the first colon and the comment the text between the
			// first and second colons, so the comment text itself must contain no colon.
			entity.setCode(comment.split(":")[0]);
			entity.setComment(comment.split(":")[1]);
			visit.getComments().add(entity);
		}
		// Empty collections rather than nulls, because the reports walk the assigned resources and
		// checks of every visit.
		visit.setAssignedResources(new HashSet<VisitResourceEntity>());
		visit.setVisitChecks(new ArrayList<VisitCheckEntity>());
		return visit;
	}

	/** Ann (a known guest with an email and a table) and Bob. */
	private List<VisitEntity> annAndBob(VisitStatus ann, VisitStatus bob, String... annComments) {
		// Ann's number and calling code 44 appear as "+442071234567"; her stored person supplies
		// the email column, while Bob has no person and shows "-".
		VisitEntity first = visit("Ann Guest", ann, 2, 2071234567L, 44, annComments);
		first.setPersonId(ANN);
		first.setPerson(storePerson("Ann Guest", "ann@ro-lib.example", null));
		VisitResourceEntity resource = new VisitResourceEntity();
		resource.setResourceId(table.getId());
		first.getAssignedResources().add(resource);
		VisitEntity second = visit("Bob Other", bob, 4, 501234567L, 971);
		second.setPersonId(12L);
		return Arrays.asList(first, second);
	}

	private static Map<Long, List<Object[]>> annStats() {
		// Each row is status, count and last date: Ann has 3 departed visits, the last 30 days
		// before DAY, and 1 no-show, which the reports show as "3|1|-".
		return Collections.singletonMap(ANN, Arrays.asList(new Object[] { DEPARTED, 3, DAY.minusDays(30) }, new Object[] { NO_SHOW, 1, null }));
	}

	private static Map<Long, List<String>> annCodes() {
		return Collections.singletonMap(ANN, Arrays.asList("VIP", "Wine"));
	}

	/** Query rows: date, covers, status, concierge, first time, attribute 1..8. */
	private static List<Object[]> rangeRows() {
		Date d1 = new Date(DAY.toDate().getTime());
		Date d2 = new Date(DAY.plusDays(1).toDate().getTime());
		return Arrays.asList(new Object[] { d1, 6, "DEPARTED", 1, 2, 3, 0, 0, 0, 0, 0, 0, 0 }, new Object[] { d1, 2, "NO_SHOW", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new Object[] { d2, 4, "DEPARTED", 0, 4, 1, 0, 0, 0, 0, 0, 0, 0 }, new Object[] { d2, 2, "CANCELLED", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	/**
	 * Range reports pass null visits because they read query rows instead; every event gets the
	 * same target email so the mail tests can check the recipient.
	 */
	private <E extends AbstractVisitsListEvent> E report(E event, List<VisitEntity> visits) {
		event.setPlace(place);
		event.setTargetEmail("reports@ro-lib.example");
		event.setVisits(visits);
		event.setGuestsStats(annStats());
		return event;
	}

	/**
	 * Ann is cancelled with a REF, a CANCEL and a COMMENT comment; the expected row shows the REF
	 * text as concierge and the CANCEL text as the reason, and not the COMMENT text.
	 */
	private CanceledAndNotShownListEvent canceled() {
		return report(new CanceledAndNotShownListEvent(), annAndBob(CANCELLED, NO_SHOW, "REF:Concierge Bob", "CANCEL:Ill", "COMMENT:Window"));
	}

	private HonoredReservationsListEvent honored() {
		// Ann's HOST comment becomes the host column and her COMMENT the last column.
		HonoredReservationsListEvent event = report(new HonoredReservationsListEvent(), annAndBob(DEPARTED, SEATED, "HOST:Mia", "COMMENT:Window"));
		event.setGuestsAttributes(annCodes());
		event.setResourceRepository(resourceRepository);
		return event;
	}

	private ItemizedBillReportEvent itemizedBill() {
		List<VisitEntity> visits = annAndBob(DEPARTED, PAID);
		VisitCheckEntity check = new VisitCheckEntity();
		check.setCurrency("AED");
		check.setPaymentMethod("CARD");
		check.setVisitCheckItems(new ArrayList<VisitCheckItemEntity>());
		for (String item : new String[] { "Soup", "Steak" }) {
			VisitCheckItemEntity checkItem = new VisitCheckItemEntity();
			checkItem.setName(item);
			checkItem.setQuantity(2);
			// Prices are the name length times 5: Soup 4×5=20 and Steak 5×5=25, so with quantity 2
			// the unit prices are 10.0 and 12.5, and they add up to the visit total of 45.
			checkItem.setTotalPrice(item.length() * 5f);
			checkItem.setRefCheckSeq("INV-1");
			check.getVisitCheckItems().add(checkItem);
		}
		visits.get(0).getVisitChecks().add(check);
		visits.get(0).setSeatedResource(7L);
		visits.get(0).setTotalPrice(45f);
		// Bob's null actual covers are expected to show as 0 in this report.
		visits.get(1).setActualCovers(null);
		return report(new ItemizedBillReportEvent(), visits);
	}

	private RangeStatusReportEvent rangeStatus() {
		RangeStatusReportEvent event = report(new RangeStatusReportEvent(), null);
		event.setQueryResults(rangeRows());
		return event;
	}

	private TodaysExpectedVisitsListEvent todaysExpected(List<VisitEntity> visits) {
		TodaysExpectedVisitsListEvent event = report(new TodaysExpectedVisitsListEvent(), visits);
		event.setGuestsAttributes(annCodes());
		return event;
	}

	/**
	 * Combines the range rows with the honored and cancelled lists, which go on separate sheets;
	 * the honored visits also need resourceRepository for the table name.
	 */
	private TotalCoversAnalysisReportEvent totalCovers() {
		TotalCoversAnalysisReportEvent event = report(new TotalCoversAnalysisReportEvent(), null);
		event.setRangeQueryResults(rangeRows());
		event.setHonoredVisits(honored().getVisits());
		event.setHonoredGuestsStats(annStats());
		event.setHonoredGuestsAttributes(annCodes());
		event.setCanceledAndNoShowVisits(canceled().getVisits());
		event.setCanceledGuestsStats(annStats());
		event.setResourceRepository(resourceRepository);
		return event;
	}

	/** Generates the report and reads it back; the file is then removed. */
	private static HSSFWorkbook generate(AbstractVisitsListEvent event) throws Exception {
		// The report is written to the file at getAttachmentPath.
		event.generateXLSReport();
		File file = new File(event.getAttachmentPath());
		try (FileInputStream in = new FileInputStream(file)) {
			// HSSFWorkbook reads the whole .xls into memory, so the file can be deleted in finally
			// once the workbook is built, and also when parsing fails.
			return new HSSFWorkbook(in);
		} finally {
			file.delete();
		}
	}

	/** The rows' cells as shown, joined with "|". */
	private static List<String> rows(Sheet sheet, int from, int count) {
		List<String> rows = new ArrayList<String>();
		for (int index = from; index < from + count; index++) {
			List<String> cells = new ArrayList<String>();
			for (Cell cell : sheet.getRow(index)) {
				// DataFormatter gives each cell's displayed text whatever its type, so numbers and
				// strings compare alike.
				cells.add(new DataFormatter().formatCellValue(cell));
			}
			rows.add(StringUtils.join(cells, "|"));
		}
		return rows;
	}

	private static void assertRows(Sheet sheet, int from, String... expected) {
		assertEquals(Arrays.asList(expected), rows(sheet, from, expected.length));
	}

	/** The cancelled and no-show day summary: its rows come in no fixed order. */
	private static void assertCanceledSummary(Sheet sheet) {
		// On DAY, Ann is 1 cancelled visit of 2 covers and Bob 1 no-show of 4 covers, in sheet
		// rows 3 and 4.
		assertEquals(new HashSet<String>(Arrays.asList(D1 + "|cancelled|1|2", D1 + "|no_show|1|4")), new HashSet<String>(rows(sheet, 3, 2)));
	}

	@Test
	public void canceledAndNoShowReport() throws Exception {
		Sheet sheet = generate(canceled()).getSheetAt(0);

		assertRows(sheet, 0, "ReserveOut|Cancellation and No show report");
		assertCanceledSummary(sheet);
		// The visit rows start at row 7, with Ann's REF text as concierge, her stats as 3|1|-,
		// then covers 2 and the CANCEL text "Ill".
		assertRows(sheet, 7, "Ann Guest|+442071234567|cancelled|website|" + ARRIVAL + "|" + UPDATED + "|Concierge Bob|3|1|-|2|Ill",
				"Bob Other|+971501234567|no_show|website|" + ARRIVAL + "|" + UPDATED + "|-|-|-|-|4|-");
	}

	@Test
	public void honoredReservationsReport() throws Exception {
		Sheet sheet = generate(honored()).getSheetAt(0);

		assertRows(sheet, 0, "ReserveOut|Honored reservations");
		// The day summary shows 2 visits and 2+4=6 covers.
		assertRows(sheet, 3, D1 + "|2|6");
		assertRows(sheet, 6,
				"Ann Guest|+442071234567|ann@ro-lib.example|" + CREATED + "|" + ARRIVAL + "|2|" + SEATED_ON + "|Mia|T1|3|1|-|VIP, Wine|Window",
				"Bob Other|+971501234567|-|" + CREATED + "|" + ARRIVAL + "|4|" + SEATED_ON + "|-|-|-|-|-|-|-");
	}

	@Test
	public void itemizedBillReport() throws Exception {
		Sheet sheet = generate(itemizedBill()).getSheetAt(0);

		assertRows(sheet, 0, "ReserveOut|Itemizedbill - Le Bistro");
		// Each check item sits in its own row behind eight empty cells, and an empty row ends each
		// visit; Bob has no seated resource ("-"), 0 covers and 0.0 total.
		assertRows(sheet, 3, D1 + "|Ann Guest|7|2|INV-1|AED|CARD|45.0", "||||||||Soup|2|10.0|20.0", "||||||||Steak|2|12.5|25.0", "||||||||||||",
				D1 + "|Bob Other|-|0||||0.0", "||||||||||||");
	}

	@Test
	public void anItemizedBillOfNoVisitsIsMailedWithTheHeadersOnly() throws Exception {
		// With the behaviour active, publishing the event sends the mail even for an empty visit
		// list.
		storeBehavior(place.getClient().getId(), CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT, true);
		ItemizedBillReportEvent event = report(new ItemizedBillReportEvent(), new ArrayList<VisitEntity>());

		publisher.publishEvent(event);

		assertEquals(Arrays.asList("reports@ro-lib.example: CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT"), mails());
		// The last row index is 1, so only the title row and the header row are written.
		assertEquals(1, generate(event).getSheetAt(0).getLastRowNum());
	}

	@Test
	public void rangeStatusReport() throws Exception {
		Sheet sheet = generate(rangeStatus()).getSheetAt(0);

		// The title covers the range from the first row's date to the last row's date.
		assertRows(sheet, 0, "ReserveOut|Cover Analysis ( " + D1 + " - " + D2 + " )");
		assertRows(sheet, 2, "Summary|" + D1 + "|" + D2, "Status|Covers|%|Covers|%|Covers|%");
		// Percentages are truncated and not rounded: departed 10/14 gives 71%, and on the second
		// day 4/6 gives 66%; a zero count shows "-".
		assertRows(sheet, 4, "Departed|10|71%|6|75%|4|66%", "No_show|2|14%|2|25%|-|0%", "Cancelled|2|14%|-|0%|2|33%", "TOTAL COVERS|14|100%|8|100%|6|100%");
		// Repeated is departed covers minus first-time covers and is taken as a share of departed
		// covers: DAY has 6−2=4, 4/6 gives 66%, and over both days 4/10 gives 40%; Vip adds the
		// first attribute column, 3+1=4 of 14, giving 28%.
		assertRows(sheet, 9, "Concierge|1|7%|1|12%|0|0%", "First time|6|42%|2|25%|4|66%", "Repeated|4|40%|4|66%|0|0%", "Vip|4|28%|3|37%|1|16%");
	}

	@Test
	public void todaysExpectedVisitsReport() throws Exception {
		// This report's title starts with "TableBook", and Ann's row adds her last visit date from
		// the stats plus an empty last cell.
		Sheet sheet = generate(todaysExpected(annAndBob(PENDING, CONFIRMED, "REF:Concierge Bob", "HOST:Mia", "COMMENT:Window"))).getSheetAt(0);

		assertRows(sheet, 0, "TableBook|Upcoming Reservations");
		assertRows(sheet, 3, D1 + "|2|6");
		assertRows(sheet, 6, "Ann Guest|+442071234567|ann@ro-lib.example|" + ARRIVAL + "|2|Concierge Bob|Mia|" + CREATED + "|3|1|-|"
				+ DAY.minusDays(30).toString("EEEE, MMM dd yyyy") + "|VIP, Wine|Window|",
				"Bob Other|+971501234567|-|" + ARRIVAL + "|4|-|-|" + CREATED + "|-|-|-|-|-|-|");
	}

	@Test
	public void aVisitWithoutPhoneCountryCoversOrCommentsShowsDashes() throws Exception {
		VisitEntity noCountry = visit("No Country", PENDING, 3, 501234567L, null);
		VisitEntity bare = visit("Bare", CONFIRMED, null, null, null);

		// The day summary counts 2 visits, and 3 covers because Bare's null covers add nothing.
		Sheet sheet = generate(todaysExpected(Arrays.asList(noCountry, bare))).getSheetAt(0);

		assertRows(sheet, 3, D1 + "|2|3");
		assertRows(sheet, 6, "No Country|501234567|-|" + ARRIVAL + "|3|-|-|" + CREATED + "|-|-|-|-|-|-|",
				"Bare|-|-|" + ARRIVAL + "|-|-|-|" + CREATED + "|-|-|-|-|-|-|");
	}

	@Test
	public void totalCoversAnalysisReport() throws Exception {
		HSSFWorkbook workbook = generate(totalCovers());

		// One workbook with three sheets: the range overview, the honored list and the cancelled
		// and no-show list.
		assertEquals("Overview|Honored list|Cancelled and no show list",
				workbook.getSheetName(0) + "|" + workbook.getSheetName(1) + "|" + workbook.getSheetName(2));
		assertRows(workbook.getSheetAt(0), 0, "ReserveOut|Cover Analysis ( " + D1 + " - " + D2 + " )");
		assertRows(workbook.getSheetAt(0), 7, "TOTAL COVERS|14|100%|8|100%|6|100%");
		assertRows(workbook.getSheetAt(0), 12, "Vip|4|28%|3|37%|1|16%");
		assertRows(workbook.getSheetAt(1), 3, D1 + "|2|6");
		assertRows(workbook.getSheetAt(1), 6,
				"Ann Guest|+442071234567|ann@ro-lib.example|" + CREATED + "|" + ARRIVAL + "|2|" + SEATED_ON + "|Mia|T1|3|1|-|VIP, Wine|Window");
		assertCanceledSummary(workbook.getSheetAt(2));
		// On the cancelled sheet, Ann's row is at 7 and Bob's at 8.
		assertRows(workbook.getSheetAt(2), 8, "Bob Other|+971501234567|no_show|website|" + ARRIVAL + "|" + UPDATED + "|-|-|-|-|4|-");
	}

	@Test
	public void coverAnalysesOfARangeWithNoVisitsHaveNoDatesInTheirTitle() throws Exception {
		TotalCoversAnalysisReportEvent totalCovers = totalCovers();
		// Emptying the query rows removes the date range from both cover-analysis titles.
		totalCovers.setRangeQueryResults(new ArrayList<Object[]>());
		totalCovers.setHonoredVisits(new ArrayList<VisitEntity>());
		totalCovers.setCanceledAndNoShowVisits(new ArrayList<VisitEntity>());
		RangeStatusReportEvent rangeStatus = rangeStatus();
		rangeStatus.setQueryResults(new ArrayList<Object[]>());

		assertRows(generate(totalCovers).getSheetAt(0), 0, "ReserveOut|Cover Analysis");
		assertRows(generate(rangeStatus).getSheetAt(0), 0, "ReserveOut|Cover Analysis");
	}

	@Test
	public void anHonoredGuestWithoutContactOrActualArrivalShowsDashes() throws Exception {
		HonoredReservationsListEvent honored = honored();
		VisitEntity bob = honored.getVisits().get(1);
		// An empty person gives Bob no email, and without an actual arrival the seated-on column
		// shows "-"; the honored sheet of the total covers report must render the same row.
		bob.setPerson(new PersonEntity());
		bob.setActualArrival(null);
		TotalCoversAnalysisReportEvent totalCovers = totalCovers();
		totalCovers.setHonoredVisits(honored.getVisits());
		String bobRow = "Bob Other|+971501234567|-|" + CREATED + "|" + ARRIVAL + "|4|-|-|-|-|-|-|-|-";

		assertRows(generate(honored).getSheetAt(0), 7, bobRow);
		assertRows(generate(totalCovers).getSheetAt(1), 7, bobRow);
	}

	@Test
	public void reportsOfAStoredStaffVisitWithoutMediumLeaveItsCommentsInPlace() throws Exception {
		// A visit stored through the support code with no medium set, to which REF, HOST and
		// CANCEL comments are attached and persisted together.
		VisitEntity visit = storeVisit(storeOutlet(EngineType.RO_CAPACITY), 0, null, VisitSource.CLIENT, DEPARTED, DAY);
		visit.setCreateTimestamp(DAY.minusDays(2));
		visit.setUpdateTimestamp(DAY.minusDays(1));
		visit.setActualCovers(2);
		visit.setComments(new ArrayList<VisitCommentEntity>());
		for (String code : new String[] { "REF", "HOST", "CANCEL" }) {
			VisitCommentEntity comment = new VisitCommentEntity();
			// Stored comments need unique ids, so they come from IdUtils rather than a counter.
			comment.setId(IdUtils.newID());
			comment.setCode(code);
			comment.setComment(code.toLowerCase());
			comment.setVisit(visit);
			visit.getComments().add(comment);
		}
		List<VisitEntity> visits = Arrays.asList(store(visit));
		HonoredReservationsListEvent honored = honored();
		honored.setVisits(visits);
		TotalCoversAnalysisReportEvent totalCovers = totalCovers();
		totalCovers.setHonoredVisits(visits);
		totalCovers.setCanceledAndNoShowVisits(visits);

		for (AbstractVisitsListEvent report : Arrays.asList(report(new CanceledAndNotShownListEvent(), visits), honored, todaysExpected(visits), totalCovers)) {
			generate(report);
		}

		// Flushing and clearing makes the find reload the visit from the database, so the count
		// shows whether generating the four reports removed any stored comment.
		entityManager.flush();
		entityManager.clear();
		assertEquals(3, entityManager.find(VisitEntity.class, visits.get(0).getId()).getComments().size());
	}

	@Test
	public void eachPublishedReportIsMailedWithItsWorkbookWhenItsBehaviourIsActive() throws Exception {
		// A LinkedHashMap keeps the publishing order.
		Map<BehaviorEvent, AbstractVisitsListEvent> reports = new LinkedHashMap<BehaviorEvent, AbstractVisitsListEvent>();
		reports.put(CLIENT_NO_SHOW_CANCELATION_EVENT, canceled());
		reports.put(CLIENT_HONORED_RESERVATIONS_EVENT, honored());
		reports.put(CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT, itemizedBill());
		reports.put(CLIENT_RANGE_STATUS_REPORT, rangeStatus());
		reports.put(CLIENT_TODAYS_EXPECTED_VISITS_EVENT, todaysExpected(annAndBob(PENDING, CONFIRMED)));
		reports.put(CLIENT_TOTAL_COVERS_ANALYSIS_EVENT, totalCovers());
		// The range status behaviour is stored inactive, so its report must produce no mail and is
		// left out of the expected map.
		storeBehavior(place.getClient().getId(), CLIENT_RANGE_STATUS_REPORT, false);
		Map<String, String> expected = new HashMap<String, String>();
		for (Map.Entry<BehaviorEvent, AbstractVisitsListEvent> report : reports.entrySet()) {
			if (report.getKey() != CLIENT_RANGE_STATUS_REPORT) {
				storeBehavior(place.getClient().getId(), report.getKey(), true);
				// The expected map is keyed by behaviour name because each mail's subject is that
				// name, and its value is the attachment's file name.
				expected.put(report.getKey().name(), new File(report.getValue().getAttachmentPath()).getName());
			}
			publisher.publishEvent(report.getValue());
		}

		Map<String, String> mailed = new HashMap<String, String>();
		for (MimeMessage message : mail.getReceivedMessages()) {
			assertEquals("reports@ro-lib.example", message.getAllRecipients()[0].toString());
			// Body part 1 is read as the attachment, whose file name must match the report's.
			mailed.put(message.getSubject(), ((MimeMultipart) message.getContent()).getBodyPart(1).getFileName());
		}
		assertEquals(expected, mailed);
		// Published reports bypass generate(), so their files are deleted here.
		for (AbstractVisitsListEvent report : reports.values()) {
			new File(report.getAttachmentPath()).delete();
		}
	}

	@Test
	public void theThankYouForVisitIsMailedToTheGuest() throws Exception {
		ThankYouForVisitEvent event = new ThankYouForVisitEvent();
		// Ann's visit is used because her stored person has an email to send to; the client is set
		// so the behaviour stored for it applies.
		event.setVisit(annAndBob(DEPARTED, DEPARTED).get(0));
		event.getVisit().setClient(place.getClient());
		storeBehavior(place.getClient().getId(), THANK_YOU_FOR_VISIT_EVENT, true);

		publisher.publishEvent(event);

		assertEquals(Arrays.asList("ann@ro-lib.example: THANK_YOU_FOR_VISIT_EVENT"), mails());
	}
}
