/*
 * Builds a three-sheet .xls cover analysis from query rows and visit lists that callers set on the
 * event, then writes it to the attachment path. generateXLSReport drives the work: the overview
 * sheet turns rangeQueryResults into per-date, per-status covers with percentages. The honored
 * sheet totals honored visits by day, then lists each visit with contact, host, table and comment
 * details. The cancelled sheet does the same by day and status for cancelled and no-show visits.
 * All sheets share one style map and pick alternating row styles by row parity, and every field
 * must be set before generation because each sheet reads its list with no null check.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.outlet.entity.ResourceEntity;
import com.ro.lib.outlet.repo.ResourceRepository;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitResourceEntity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.joda.time.LocalDateTime;

/**
 * Lombok generates an accessor for each field, which is how callers hand in the query rows, visit
 * lists, guest maps and repository; equality also takes in the parent's fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TotalCoversAnalysisReportEvent extends AbstractVisitsListEvent {
	private static final long serialVersionUID = -20622394853713247L;

	/**
	 * The order must match the order in which createHonoredSheet writes each detail row, and its
	 * length of 14 also bounds the autosize loop for that sheet.
	 */
	private static final String[] HONORED_TITLES = new String[] { "Name", "Phone", "Email", "Created on",
			"Reservation date/time", "Covers", "Seated on", "Host", "Table(s)", "# Visits", "# No Show",
			"# Cancellations", "Guest codes", "Reservation notes" };
	private static final String[] HONORED_STATUS_TITLES = new String[] { "Date", "# Reservations", "Covers" };

	/**
	 * The order must match the cells of each cancelled or no-show detail row, and its length of 12
	 * also bounds that sheet's autosize loop.
	 */
	private static final String[] CANCLED_AND_NO_SHOW_TITLES = new String[] { "Name", "Phone", "Status", "Medium",
			"Date of Reservation", "Date of cancelation", "Source / Concierge", "# Visits", "# No Show",
			"# Cancellations", "Covers", "Last comment" };
	private static final String[] CANCLED_AND_NO_SHOW_STATUS_TITLES = new String[] { "Date", "Status", "# Reservations",
			"Covers" };

	/**
	 * Each row is read by position: 0 is a java.sql.Date, 1 covers, 2 a VisitStatus name, 3
	 * concierge, 4 first-time, and 5 to 12 the counts for attr1 to attr8.
	 */
	private List<Object[]> rangeQueryResults;

	/**
	 * Maps a person id to that guest's code strings, which are joined into the "Guest codes"
	 * column.
	 */
	private Map<Long, List<String>> honoredGuestsAttributes;
	/**
	 * Passed to getGuestStatusCount to fill the "# Visits", "# No Show" and "# Cancellations"
	 * columns of the honored list.
	 */
	protected Map<Long,List<Object[]>> honoredGuestsStats;
	private List<VisitEntity> honoredVisits;

	/**
	 * Each visit's booked arrival is formatted without a null check, so every visit here needs
	 * one.
	 */
	private List<VisitEntity> canceledAndNoShowVisits;
	protected Map<Long,List<Object[]>> canceledGuestsStats;

	/**
	 * Used only to turn a visit's assigned resource ids into table names.
	 */
	private ResourceRepository resourceRepository;


	@Override
	public void generateXLSReport() {
		// HSSF writes the binary .xls format, and the sheets are created in the order they appear
		// as tabs.
		HSSFWorkbook xlsFile = new HSSFWorkbook();
		Map<String, CellStyle> styles = createStyles(xlsFile);

		Sheet overviewSheet = xlsFile.createSheet("Overview");
		Sheet honoredSheet = xlsFile.createSheet("Honored list");
		Sheet cancelledSheet = xlsFile.createSheet("Cancelled and no show list");


		createRangeSheet(overviewSheet, styles);
		createHonoredSheet(honoredSheet, styles);
		createCancledAndNoShowSheet(cancelledSheet, styles);

		// A failed write reaches the caller, so no report goes out without its workbook.
		try (FileOutputStream fos = new FileOutputStream(getAttachmentPath())) {
			xlsFile.write(fos);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	/**
	 * Row 0 holds the title, row 1 stays empty, row 2 holds the date headers and row 3 the Covers
	 * and % labels. Status rows follow, then the total, a spacer row and the DEPARTED breakdown
	 * rows.
	 */
	private void createRangeSheet(final Sheet sheet, final Map<String, CellStyle> styles) {
		createRangeRow0(sheet, styles);
		createRangeBaseHeader(sheet, styles);
		createRangeSubHeader(sheet, styles);

		// Built once from the query rows and shared by every row writer, so all rows agree on the
		// same per-date numbers.
		Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statePerDay = getRangeStatusDateStatMap();


		// Row 4 is the first row after the three header rows. Each status row uses the "covers"
		// key, so it shows covers rather than one of the breakdown counts.
		int rownum = 4;
		for( VisitEntity.VisitStatus status: getRangeAvailableStatuses()) {
			createRangeStatusRow(sheet, styles, status, rownum++, statePerDay, "covers", status.toString());
		}

		// The total comes after the status rows, since their count sets its row number.
		createRangeTotal(sheet, styles, rownum++, statePerDay);


		// Each breakdown row below counts only DEPARTED rows, but its % cells divide by covers of
		// all statuses.
		sheet.createRow(rownum++);
		createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "concierge", "Concierge");
		createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "first_time", "First time");
		// "Repeated" is DEPARTED covers minus the first-time count. With 50 departed covers and 20
		// first-time, it shows 30.
		createRangeNegateStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "first_time", "Repeated");
		// An attribute row appears only when the client has a non-blank label for it. The label
		// becomes the caption, and the count is read from the matching query column.
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute1()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr1", getPlace().getClient().getAttribute1());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute2()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr2", getPlace().getClient().getAttribute2());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute3()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr3", getPlace().getClient().getAttribute3());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute4()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr4", getPlace().getClient().getAttribute4());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute5()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr5", getPlace().getClient().getAttribute5());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute6()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr6", getPlace().getClient().getAttribute6());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute7()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr7", getPlace().getClient().getAttribute7());
		}
		if( !StringUtils.isBlank(getPlace().getClient().getAttribute8()) ) {
			createRangeStatusRow(sheet, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr8", getPlace().getClient().getAttribute8());
		}

		// Autosizing covers the 3 + 2 × dates columns that are written.
		for( int i=0; i<(3 + 2 * getRangeDates().size()); i++ ) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Writes the two-column labels under each date header, after the three summary columns, to
	 * match the row writers' layout.
	 */
	private void createRangeSubHeader(final Sheet sheet, final Map<String, CellStyle> styles) {
		Cell cell = null;
		Row row = sheet.createRow(3);
		CellStyle style = styles.get("header_simple");


		int subheaderIndex = 0;
		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(style);
		cell.setCellValue("Status");

		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(style);
		cell.setCellValue("Covers");


		// The thick right border on the third column separates the range summary from the per-date
		// columns. A fresh style is added to the workbook on each call.
		CellStyle thickStyle = sheet.getWorkbook().createCellStyle();
		thickStyle.cloneStyleFrom(style);
		thickStyle.setBorderRight(CellStyle.BORDER_THICK);

		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(thickStyle);
		cell.setCellValue("%");


		for( String date : getRangeDates() ) {
			cell = row.createCell(subheaderIndex++);
			cell.setCellStyle(style);
			cell.setCellValue("Covers");

			cell = row.createCell(subheaderIndex++);
			cell.setCellStyle(style);
			cell.setCellValue("%");

		}
	}

	/**
	 * Writes the title row: a fixed label over columns 0 to 2 and the report name over columns 3
	 * to 16, whatever the number of dates.
	 */
	private void createRangeRow0(final Sheet sheet, final Map<String, CellStyle> styles) {
		Cell cell = null;
		Row row = sheet.createRow(0);
		CellStyle style = styles.get("header_bold");

		cell =row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue("ReserveOut");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
		
		List<String> listOfDates = new LinkedList<>(getRangeDates());
		cell =row.createCell(3);
		cell.setCellStyle(style);
		// The title reads the first and last dates; a range with no results has none to show.
		cell.setCellValue(listOfDates.isEmpty() ? "Cover Analysis" : "Cover Analysis ( " + listOfDates.get(0) + " - " + listOfDates.get( listOfDates.size()-1 ) + " )");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 3, 16));
	}

	/**
	 * Writes the covers total for the whole range and for each date, with a thick top border that
	 * sets it apart from the status rows above.
	 */
	private void createRangeTotal(final Sheet sheet, final Map<String, CellStyle> styles, int rownum, Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statePerDay) {
		Cell cell = null;
		Row row = sheet.createRow(rownum);
		CellStyle style = styles.get("header_simple");

		CellStyle thickStyle = sheet.getWorkbook().createCellStyle();
		thickStyle.cloneStyleFrom(style);
		thickStyle.setBorderTop(CellStyle.BORDER_THICK);


		int subheaderIndex = 0;
		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(thickStyle);
		cell.setCellValue("TOTAL COVERS");

		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(thickStyle);
		// Sums column 1 of every query row, whatever its status.
		cell.setCellValue( getRangeTotalCovers() );

		cell = row.createCell(subheaderIndex++);
		cell.setCellStyle(thickStyle);
		// The total is its own base, so its share is written as a fixed "100%" string.
		cell.setCellValue("100%");

		for( String date : getRangeDates() ) {
			cell = row.createCell(subheaderIndex++);
			cell.setCellStyle(thickStyle);
			cell.setCellValue( getRangeStatusDateTotal( statePerDay, date, "covers") );

			cell = row.createCell(subheaderIndex++);
			cell.setCellStyle(thickStyle);
			cell.setCellValue("100%");
		}
	}

	/**
	 * Each date gets a header merged over two columns starting at 3 + 2k for the k-th date
	 * (counted from 0). The second date therefore spans columns 5 and 6, above its Covers and %
	 * cells.
	 */
	private void createRangeBaseHeader(final Sheet sheet, final Map<String, CellStyle> styles) {
		Row headerRow = sheet.createRow(2);
		headerRow.setHeightInPoints(40);
		Cell headerCell = headerRow.createCell(0);
		headerCell.setCellValue("Summary");
		headerCell.setCellStyle(styles.get("header"));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 2));

		int index = 3;
		for(String date : getRangeDates()) {
			headerCell = headerRow.createCell(index);
			headerCell.setCellValue(date);
			headerCell.setCellStyle(styles.get("header"));
			sheet.addMergedRegion(new CellRangeAddress(2, 2, index, index + 1));
			index += 2;
		}
	}

	/**
	 * dbname picks which count in the status map is shown, and caption is the row label. The
	 * caption is lower-cased and then capitalized, so "NO_SHOW" shows as "No_show".
	 */
	private void createRangeStatusRow(final Sheet sheet, final Map<String, CellStyle> styles, VisitEntity.VisitStatus status, int rownum, Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statusStat, String dbname, String caption) {
		Cell cell = null;
		Row row = sheet.createRow(rownum);
		// Even row numbers take "row_0" and odd ones take "row_1", which gives the stripes.
		CellStyle style = styles.get("row_" + rownum % 2);

		int index = 0;
		cell = row.createCell(index++);
		cell.setCellStyle(style);
		cell.setCellValue(StringUtils.capitalize( caption.toLowerCase() ));

		cell = row.createCell(index++);
		cell.setCellStyle(style);
		cell.setCellValue( getRangeTotalCoversByStatus(statusStat, status, dbname));

		CellStyle thickStyle = sheet.getWorkbook().createCellStyle();
		thickStyle.cloneStyleFrom(style);
		thickStyle.setBorderRight(CellStyle.BORDER_THICK);


		cell = row.createCell(index++);
		cell.setCellStyle(thickStyle);
		// The share is truncated, not rounded, and divides by covers of every status. For example,
		// 37 of 120 covers gives 30.83, which shows as "30%".
		cell.setCellValue((int)(((double)getRangeTotalCoversByStatus(statusStat, status, dbname) / getRangeTotalCovers()) * 100) + "%" );

		for( String date : getRangeDates() ) {
			String value = null;

			cell = row.createCell(index++);
			cell.setCellStyle(style);
			// A date with no query row for this status shows "-" and "0%" instead of a count.
			if (statusStat.containsKey(date) && statusStat.get(date).containsKey(status)) {


				int covers = getRangeStatusDateAndStatusTotal( statusStat, date, status, dbname);
				cell.setCellValue(covers );

				// The base is that date's covers summed over all statuses, so a day's status rows
				// add up to about 100% before truncation.
				value = "" + ((int)  (((double)covers / getRangeStatusDateTotal( statusStat, date, "covers")) * 100)) + "%";
			} else {
				cell.setCellValue("-");
				value = "0%";
			}


			cell = row.createCell(index++);
			cell.setCellStyle(style);
			cell.setCellValue( value );
		}
	}

	/**
	 * Writes the complement of a breakdown count within one status: covers of that status minus
	 * the dbname count, both for the whole range and for each date.
	 */
	private void createRangeNegateStatusRow(final Sheet sheet, final Map<String, CellStyle> styles, VisitEntity.VisitStatus status, int rownum, Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statusStat, String dbname, String caption) {
		int totalCover = getRangeTotalCoversByStatus(statusStat, status, "covers");
		int totalCoverByStatus = getRangeTotalCoversByStatus(statusStat, status, dbname);

		Cell cell = null;
		Row row = sheet.createRow(rownum);
		CellStyle style = styles.get("row_" + rownum % 2);

		int index = 0;
		cell = row.createCell(index++);
		cell.setCellStyle(style);
		cell.setCellValue(StringUtils.capitalize( caption.toLowerCase() ));

		cell = row.createCell(index++);
		cell.setCellStyle(style);
		cell.setCellValue( totalCover - totalCoverByStatus );

		CellStyle thickStyle = sheet.getWorkbook().createCellStyle();
		thickStyle.cloneStyleFrom(style);
		thickStyle.setBorderRight(CellStyle.BORDER_THICK);


		cell = row.createCell(index++);
		cell.setCellStyle(thickStyle);
		// The base here is the status's own covers, not all covers. With 50 departed and 20
		// first-time covers, 30 / 50 shows "60%".
		cell.setCellValue((int)(((double)(totalCover - totalCoverByStatus) / totalCover) * 100) + "%" );

		for( String date : getRangeDates() ) {
			String value = null;

			cell = row.createCell(index++);
			cell.setCellStyle(style);
			if (statusStat.containsKey(date) && statusStat.get(date).containsKey(status)) {


				// Reads the count with no fallback, so each status map for this date needs the
				// dbname key.
				int covers = statusStat.get(date).get(status).get(dbname);

				int totalCoverByDate = getRangeStatusDateAndStatusTotal( statusStat, date, status, "covers");
				cell.setCellValue(totalCoverByDate - covers );

				value = "" + ((int)  (((double)(totalCoverByDate - covers) / totalCoverByDate) * 100)) + "%";
			} else {
				cell.setCellValue("-");
				value = "0%";
			}


			cell = row.createCell(index++);
			cell.setCellStyle(style);
			cell.setCellValue( value );
		}
	}

	@Override
	public String getXLSFilename() {
		return "Reserveout-total-covers-analysis";
	}

	/**
	 * Rebuilt from the query rows on each call. The insertion-ordered set keeps the query's date
	 * order and drops repeated dates, and its format matches the stat-map keys so that lookups
	 * line up.
	 */
	private Set<String> getRangeDates() {
		Set<String> resultSet = new LinkedHashSet<>();

		DateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd yyyy");
		for( Object[] objs : rangeQueryResults) {
			resultSet.add(dateFormat.format((Date) objs[0]));
		}

		return resultSet;
	}

	/**
	 * Adds the countType value for one status over every date, skipping dates where the status or
	 * the key is missing, so the result is 0 when nothing matches.
	 */
	private int getRangeTotalCoversByStatus(Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statMap, VisitEntity.VisitStatus status, String countType) {
		int sum = 0;
		for( Map.Entry<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> entry : statMap.entrySet() ) {
			if( entry.getValue().containsKey(status) && entry.getValue().get(status).containsKey(countType) ) {
				sum += entry.getValue().get(status).get(countType);
			}
		}

		return sum;
	}

	/**
	 * A null covers value counts as 0 through the "0" default.
	 */
	private int getRangeTotalCovers() {
		int sumCovers = 0;
		for (Object objs[] : getRangeQueryResults()) {
			sumCovers += Integer.valueOf(ObjectUtils.toString(objs[1], "0"));
		}


		return sumCovers;
	}

	/**
	 * DEPARTED, NO_SHOW and CANCELLED always come first in that order, so each has a row even when
	 * it has no data. Any other status found in the results follows in first-seen order.
	 */
	private Set<VisitEntity.VisitStatus> getRangeAvailableStatuses() {
		Set<VisitEntity.VisitStatus> list = new LinkedHashSet<>();
		list.add(VisitEntity.VisitStatus.DEPARTED);
		list.add(VisitEntity.VisitStatus.NO_SHOW);
		list.add(VisitEntity.VisitStatus.CANCELLED);

		for (Object objs[] : getRangeQueryResults()) {
			VisitEntity.VisitStatus status = VisitEntity.VisitStatus.valueOf(ObjectUtils.toString(objs[2], "CANCELLED"));
			if (!list.contains(status)) {
				list.add(status);
			}
		}

		return list;
	}

	/**
	 * Builds date string, then status, then count name, then value. Rows with a null date fall
	 * under "-".
	 */
	private Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> getRangeStatusDateStatMap() {
		Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statMap = new HashMap<>();


		DateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd yyyy");
		for (Object objs[] : getRangeQueryResults()) {
			// A null status column is read as CANCELLED, and a name that is not a VisitStatus
			// makes valueOf throw.
			VisitEntity.VisitStatus status = VisitEntity.VisitStatus.valueOf(ObjectUtils.toString(objs[2], "CANCELLED"));
			String date = "-";
			if( objs[0] != null ) {
				date = dateFormat.format((Date) objs[0]);
			}

			if (!statMap.containsKey(date)) {
				statMap.put(date, new HashMap<>());
			}

			if (!statMap.get(date).containsKey(status)) {
				statMap.get(date).put(status, new HashMap<>());
			}

			// put replaces rather than adds, so a later row with the same date and status replaces
			// the earlier counts. "covers" is set before the try, so each status map always holds
			// it.
			statMap.get(date).get(status).put("covers", Integer.valueOf(ObjectUtils.toString(objs[1], "0")));


			// Columns 3 to 12 are read in order. If a row is too short or a value does not parse,
			// the keys set so far stay, the rest are missing, and the next row carries on after
			// the stack trace.
			try {
				statMap.get(date).get(status).put("concierge", Integer.valueOf(ObjectUtils.toString(objs[3], "0")));
				statMap.get(date).get(status).put("first_time", Integer.valueOf(ObjectUtils.toString(objs[4], "0")));
				statMap.get(date).get(status).put("attr1", Integer.valueOf(ObjectUtils.toString(objs[5], "0")));
				statMap.get(date).get(status).put("attr2", Integer.valueOf(ObjectUtils.toString(objs[6], "0")));
				statMap.get(date).get(status).put("attr3", Integer.valueOf(ObjectUtils.toString(objs[7], "0")));
				statMap.get(date).get(status).put("attr4", Integer.valueOf(ObjectUtils.toString(objs[8], "0")));
				statMap.get(date).get(status).put("attr5", Integer.valueOf(ObjectUtils.toString(objs[9], "0")));
				statMap.get(date).get(status).put("attr6", Integer.valueOf(ObjectUtils.toString(objs[10], "0")));
				statMap.get(date).get(status).put("attr7", Integer.valueOf(ObjectUtils.toString(objs[11], "0")));
				statMap.get(date).get(status).put("attr8", Integer.valueOf(ObjectUtils.toString(objs[12], "0")));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return statMap;
	}

	/**
	 * Sums one count over all statuses for a date. The date must be present in the map, and each
	 * of its status maps must hold countType, which always holds for "covers".
	 */
	private Integer getRangeStatusDateTotal(Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statMap, String date, String countType) {
		int count = 0;
		Map<VisitEntity.VisitStatus, Map<String, Integer>> calcMap = statMap.get(date);
		for (Map.Entry<VisitEntity.VisitStatus, Map<String, Integer>> entry : calcMap.entrySet() ) {
			count += entry.getValue().get(countType);
		}
		return count;
	}

	/**
	 * Returns 0 when the status has no entry for the date. The date itself must be present in the
	 * map.
	 */
	private Integer getRangeStatusDateAndStatusTotal(Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statMap, String date, VisitEntity.VisitStatus status, String countType) {
		Map<VisitEntity.VisitStatus, Map<String, Integer>> calcMap = statMap.get(date);
		if( calcMap.containsKey(status) ) {
			return calcMap.get(status).get(countType);
		} else {
			return 0;
		}
	}

	/**
	 * Writes a per-day summary table first, then after a blank row one detail row per honored
	 * visit, in the visits' own order.
	 */
	private void createHonoredSheet(final Sheet sheet, final Map<String, CellStyle> styles) {


		Map<String, Map<String, Integer>> statsMap = new LinkedHashMap<>();

		for (VisitEntity visit : honoredVisits) {
			// The day is taken from the actual arrival when there is one, else from the booked
			// arrival. The insertion-ordered map lists days in the order the visits first reach
			// them.
			LocalDateTime date = visit.getActualArrival() == null ? visit.getArrival() : visit.getActualArrival();
			String arrivalDate = date.toString("EEEE, MMM dd yyyy");

			if (!statsMap.containsKey(arrivalDate)) {
				Map<String, Integer> dayStats = new HashMap<>();
				dayStats.put("covers", 0);
				dayStats.put("count", 0);
				statsMap.put(arrivalDate, dayStats);
			}
			Map<String, Integer> dayStats = statsMap.get(arrivalDate);
			dayStats.put("covers", dayStats.get("covers") + visit.getActualCovers());
			dayStats.put("count", dayStats.get("count") + 1);
		}

		createHonoredRow0(sheet, styles);


		// Row 1 stays empty, and the summary table starts at row 2.
		int rownum = 2;
		Row statHeaderRow = sheet.createRow(rownum++);
		statHeaderRow.setHeightInPoints(40);
		for (int i = 0; i < HONORED_STATUS_TITLES.length; i++) {
			Cell cell = statHeaderRow.createCell(i);
			cell.setCellValue(HONORED_STATUS_TITLES[i]);
			cell.setCellStyle(styles.get("header"));
		}


		for (Map.Entry<String, Map<String, Integer>> statEntry : statsMap.entrySet()) {


			Row row = sheet.createRow(rownum++);
			int j = 0;
			// rownum has already moved past this row, so the stripe parity is taken from the next
			// row number.
			CellStyle style = styles.get("row_" + rownum % 2);
			Cell cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(statEntry.getKey());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(statEntry.getValue().get("count"));


			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(statEntry.getValue().get("covers"));
		}

		// Skips one row, which leaves a gap between the summary table and the detail header.
		rownum++;


		Row headerRow = sheet.createRow(rownum++);
		headerRow.setHeightInPoints(40);
		for (int i = 0; i < HONORED_TITLES.length; i++) {
			Cell cell = headerRow.createCell(i);
			cell.setCellValue(HONORED_TITLES[i]);
			cell.setCellStyle(styles.get("header"));
		}

		for (VisitEntity visit : honoredVisits) {
			Row row = sheet.createRow(rownum++);
			int j = 0;
			CellStyle style = styles.get("row_" + rownum % 2);
			Cell cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getGuestName());


			cell = row.createCell(j++);
			cell.setCellStyle(style);

			String phoneNumber = "-";
			// A null or zero number shows "-". Otherwise a known country adds "+" and its calling
			// code, so calling code 33 and number 612 give "+33612". With no country, the person's
			// default phone replaces the number when there is one.
			if( visit.getGuestPhoneNumber() != null && visit.getGuestPhoneNumber() != 0 ) {
				phoneNumber = visit.getGuestPhoneNumber().toString();

				if( visit.getGuestPhoneCountry() != null ) {
					phoneNumber = "+" + visit.getGuestPhoneCountry().getCallingCode() + phoneNumber;
				} else if( visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultPhone() != null ) {
					phoneNumber = visit.getPerson().getContact().getDefaultPhone().toString();
				}
			}
			cell.setCellValue(phoneNumber);


			cell = row.createCell(j++);
			cell.setCellStyle(style);
			if (visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultEmail() != null) {
				EmailEntity email = visit.getPerson().getContact().getDefaultEmail();
				cell.setCellValue(email.getEmailAddress());
			} else {
				cell.setCellValue("-");
			}

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The created timestamp is formatted with no null check, unlike the arrival cells.
			cell.setCellValue(visit.getCreateTimestamp().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getArrival() == null ? "-" : visit.getArrival().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getActualCovers());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The grouping above allows a visit without an actual arrival.
			cell.setCellValue(visit.getActualArrival() == null ? "-" : visit.getActualArrival().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

			cell = row.createCell(j++);
			cell.setCellStyle(style);


			// A copy: the sorting and removals below leave the visit's own comments as stored.
			List<VisitCommentEntity> comments = visit.getComments() == null ? null : new ArrayList<>(visit.getComments());

			// An empty or null comment list fills the Host column with "-", and later the notes
			// column too.
			if (comments != null && comments.size() > 0) {

				// HOST comments first, then newest (highest id) first
				Collections.sort(comments, new Comparator<VisitCommentEntity>(){
					@Override
					public int compare(VisitCommentEntity o1, VisitCommentEntity

							o2) {
						int statusAddition = 0;
						if( "HOST".equals(o1.getCode()) ) {
							statusAddition -= 10;
						}

						if( "HOST".equals(o2.getCode()) ) {
							statusAddition += 10;
						}

						// Smaller result sorts first. Each HOST side shifts the id comparison,
						// which is only -1, 0 or 1, by 10, so a HOST comment always outranks a
						// non-HOST one. Example: o1 HOST id 5 and o2 non-HOST id 7 give 1 - 10 =
						// -9, so o1 sorts first.
						return Long.valueOf(o2.getId()).compareTo(o1.getId()) + statusAddition;
					}});

				// After the sort, a HOST comment will be first if the visit has any. A non-HOST
				// first comment means none exists, so every comment stays for the notes.
				VisitCommentEntity visitComment = comments.get(0);

				if( "HOST".equals(visitComment.getCode()) ) {
					cell.setCellValue(visitComment.getComment());

					// This removes the HOST comment from the copied list, which is sorted in
					// place above. Every remaining comment then goes to the "Reservation notes"
					// column below.
					comments.remove(visitComment);
				} else {
					cell.setCellValue("-");
				}
			} else {
				cell.setCellValue("-");
			}


			cell = row.createCell(j++);
			cell.setCellStyle(style);

			// An empty set shows "-". A null set takes the lookup branch, where the helper turns
			// it into an empty id set.
			if(  visit.getAssignedResources() != null && visit.getAssignedResources().size() <= 0 ) {
				cell.setCellValue("-");
			} else {
				// Table names are joined with commas in the iteration order of the set the
				// repository returns.
				Set<ResourceEntity> resourcesSet = resourceRepository.findAllByIdIn(getHonoredAssignedResourcesSet(visit.getAssignedResources()));

				List<String> resources = new ArrayList<>();
				for( ResourceEntity resource : resourcesSet ) {
					resources.add(resource.getName());
				}
				cell.setCellValue(StringUtils.join(resources, ","));
			}



			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The three count columns all come from honoredGuestsStats and differ only in the
			// status they ask for.
			cell.setCellValue(getGuestStatusCount(honoredGuestsStats, visit, VisitEntity.VisitStatus.DEPARTED));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(honoredGuestsStats, visit, VisitEntity.VisitStatus.NO_SHOW));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(honoredGuestsStats, visit, VisitEntity.VisitStatus.CANCELLED));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// A visit without a person id shows "-", because the guest code map is keyed by person
			// id.
			if (visit.getPersonId() != null) {
				cell.setCellValue(getHonoredGuestAttributes(visit));
			} else {
				cell.setCellValue("-");
			}

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// After the HOST comment is taken out, the rest are joined with line breaks, newest
			// first as sorted above.
			if (comments != null && comments.size() > 0) {
				List<String> commentsArray = new ArrayList<>();
				for (VisitCommentEntity comment : comments) {
					commentsArray.add(comment.getComment());
				}
				cell.setCellValue(StringUtils.join(commentsArray, "\n"));
			} else {
				cell.setCellValue("-");
			}

		}

		// Autosizing runs after all rows are written, so widths fit the longest values.
		for (int i = 0; i < HONORED_TITLES.length; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Returns "-" when the person has no entry or an empty list. Otherwise the codes are joined
	 * with ", ".
	 */
	private String getHonoredGuestAttributes(VisitEntity visit) {
		if (getHonoredGuestsAttributes().containsKey(visit.getPersonId())) {
			List<String> attributes = getHonoredGuestsAttributes().get(visit.getPersonId());
			if (attributes.size() > 0) {
				return StringUtils.join(attributes, ", ");
			}
		}
		return "-";
	}

	/**
	 * Writes the fixed title row for the honored sheet, with the report name merged over columns 3
	 * to 10.
	 */
	private void createHonoredRow0(final Sheet sheet, final Map<String, CellStyle> styles) {
		Cell cell = null;
		Row row = sheet.createRow(0);
		CellStyle style = styles.get("header_bold");

		cell =row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue("ReserveOut");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));


		cell =row.createCell(3);
		cell.setCellStyle(style);
		cell.setCellValue("Honored reservations");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
	}

	/**
	 * Reads only the resource ids, and null input gives an empty set.
	 */
	private Set<Long> getHonoredAssignedResourcesSet( Set<VisitResourceEntity> resourcesSet ) {
		Set<Long> returnSet = new HashSet<>();
		if( resourcesSet != null ) {
			for (VisitResourceEntity entity : resourcesSet) {
				returnSet.add(entity.getResourceId());
			}
		}
		return returnSet;
	}


	/**
	 * Groups the visits by booked arrival day, then by status, into a summary table. After a blank
	 * row it lists one detail row per visit.
	 */
	private void createCancledAndNoShowSheet(final Sheet sheet, final Map<String, CellStyle> styles) {
		Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statsMap = new LinkedHashMap<>();

		for (VisitEntity visit : canceledAndNoShowVisits) {
			// The day key uses the booked arrival, not the actual one as the honored sheet does.
			String arrivalDate = visit.getArrival().toString("EEEE, MMM dd yyyy");

			if (!statsMap.containsKey(visit.getArrival().toString("EEEE, MMM dd yyyy"))) {
				Map<VisitEntity.VisitStatus, Map<String, Integer>> dayStats = new HashMap<>();
				statsMap.put(arrivalDate, dayStats);
			}
			Map<VisitEntity.VisitStatus, Map<String, Integer>> dayStats = statsMap.get(arrivalDate);


			if (!dayStats.containsKey(visit.getStatus())) {
				Map<String, Integer> dayStatusStats = new HashMap<>();
				dayStats.put(visit.getStatus(), dayStatusStats);
				dayStatusStats.put("covers", 0);
				dayStatusStats.put("count", 0);
			}

			Map<String, Integer> dayStatusStats = dayStats.get(visit.getStatus());
			statsMap.put(arrivalDate, dayStats);

			// Null covers count as 0 in the day total, while the detail column below shows "-".
			dayStatusStats.put("covers", dayStatusStats.get("covers") + (visit.getCovers() == null ? 0 : visit.getCovers()));
			dayStatusStats.put("count", dayStatusStats.get("count") + 1);
		}

		createCancledAndNoShowRow0(sheet, styles);

		int rownum = 2;
		Row statHeaderRow = sheet.createRow(rownum++);
		statHeaderRow.setHeightInPoints(40);
		for (int i = 0; i < CANCLED_AND_NO_SHOW_STATUS_TITLES.length; i++) {
			Cell cell = statHeaderRow.createCell(i);
			cell.setCellValue(CANCLED_AND_NO_SHOW_STATUS_TITLES[i]);
			cell.setCellStyle(styles.get("header"));
		}


		// One summary row is written per day and status. Days keep first-seen order, but statuses
		// within a day follow HashMap order.
		for (Map.Entry<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statEntry : statsMap.entrySet()) {

			for (Map.Entry<VisitEntity.VisitStatus, Map<String, Integer>> statCoverEntry : statEntry.getValue().entrySet()) {

				Row row = sheet.createRow(rownum++);
				int j = 0;
				CellStyle style = styles.get("row_" + rownum % 2);
				Cell cell = row.createCell(j++);
				cell.setCellStyle(style);
				cell.setCellValue(statEntry.getKey());

				cell = row.createCell(j++);
				cell.setCellStyle(style);
				// Statuses are written in lower case, for example "no_show".
				cell.setCellValue(statCoverEntry.getKey().toString().toLowerCase());

				cell = row.createCell(j++);
				cell.setCellStyle(style);
				cell.setCellValue(statCoverEntry.getValue().get("count"));

				cell = row.createCell(j++);
				cell.setCellStyle(style);
				cell.setCellValue(statCoverEntry.getValue().get("covers"));
			}

		}


		rownum++;

		Row headerRow = sheet.createRow(rownum++);
		headerRow.setHeightInPoints(40);
		for (int i = 0; i < CANCLED_AND_NO_SHOW_TITLES.length; i++) {
			Cell headerCell = headerRow.createCell(i);
			headerCell.setCellValue(CANCLED_AND_NO_SHOW_TITLES[i]);
			headerCell.setCellStyle(styles.get("header"));
		}

		for (VisitEntity visit : canceledAndNoShowVisits) {

			Row row = sheet.createRow(rownum++);
			int j = 0;
			CellStyle style = styles.get("row_" + rownum % 2);

			Cell cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getGuestName());

			cell = row.createCell(j++);
			cell.setCellStyle(style);

			String phoneNumber = "-";
			if( visit.getGuestPhoneNumber() != null && visit.getGuestPhoneNumber() != 0 ) {
				phoneNumber = visit.getGuestPhoneNumber().toString();

				if( visit.getGuestPhoneCountry() != null ) {
					phoneNumber = "+" + visit.getGuestPhoneCountry().getCallingCode() + phoneNumber;
				} else if( visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultPhone() != null ) {
					phoneNumber = visit.getPerson().getContact().getDefaultPhone().toString();
				}
			}
			cell.setCellValue(phoneNumber);


			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getStatus().toString().toLowerCase());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getMedium() == null ? "-" : visit.getMedium().toString().toLowerCase());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getArrival() == null ? "-" : visit.getArrival().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The update timestamp fills the "Date of cancelation" column.
			cell.setCellValue(visit.getUpdateTimestamp().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

			// A copy: the sorting and removals below leave the visit's own comments as stored.
			List<VisitCommentEntity> comments = visit.getComments() == null ? null : new ArrayList<>(visit.getComments());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The source shows the assigned employee's name when there is one; otherwise it falls
			// back to the comment with code REF.
			if( visit.getEmployee() != null ) {
				cell.setCellValue(visit.getEmployee().getName());
			} else {
				cell.setCellValue(getCommentValueByCode(comments,"REF"));
			}



			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(canceledGuestsStats, visit, VisitEntity.VisitStatus.DEPARTED));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(canceledGuestsStats, visit, VisitEntity.VisitStatus.NO_SHOW));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(canceledGuestsStats, visit, VisitEntity.VisitStatus.CANCELLED));



			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// Covers are written as text here, unlike the numeric cells on the honored sheet.
			cell.setCellValue(visit.getCovers() == null ? "-" : visit.getCovers().toString() );

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The last column shows the comment with code CANCEL.
			cell.setCellValue(getCommentValueByCode(comments,"CANCEL"));
		}


		for (int i = 0; i < CANCLED_AND_NO_SHOW_TITLES.length; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Writes the fixed title row for the cancelled sheet, with the title merged over columns 3 to
	 * 10.
	 */
	private void createCancledAndNoShowRow0(final Sheet sheet, final Map<String, CellStyle> styles) {
		Cell cell = null;
		Row row = sheet.createRow(0);
		CellStyle style = styles.get("header_bold");

		cell =row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue("ReserveOut");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));


		cell =row.createCell(3);
		cell.setCellStyle(style);
		cell.setCellValue("Cancellation and No show report");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
	}

}
