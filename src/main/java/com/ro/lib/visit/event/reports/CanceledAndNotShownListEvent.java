/*
 * Builds the cancellation and no-show workbook from the event's visits in two passes over the same
 * list. The first pass tallies visit count and covers per arrival day and status into nested maps.
 * The second writes one detail row per visit, taking guest history from the inherited guestsStats
 * helpers and source and last-comment text from the visit's comments. The sheet holds a merged
 * title row, a blank row, the per-day status table, a blank row and then the detail table; after
 * that, columns are auto-sized and the workbook is written to attachmentPath.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

@Data
@EqualsAndHashCode(callSuper = true)
public class CanceledAndNotShownListEvent extends AbstractVisitsListEvent {

	private static final long serialVersionUID = -20622394853713247L;

	/**
	 * Twelve columns, matched in order by the twelve cells the detail loop writes per visit.
	 */
	private static final String[] TITLES = new String[] { "Name", "Phone", "Status", "Medium", "Date of Reservation", "Date of cancelation", "Source / Concierge",
			"# Visits", "# No Show", "# Cancellations", "Covers", "Last comment" };

	private static final String[] STATUS_TITLES = new String[] { "Date", "Status", "# Reservations", "Covers" };

	@Override
	public void generateXLSReport() {

		// Maps day text (DATE_FORMAT) to status to {"covers", "count"}. The outer LinkedHashMap
		// keeps days in the order they first appear among the visits, while statuses within a day
		// come out in HashMap order.
		Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statsMap = new LinkedHashMap<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>>();

		String arrivalDate;
		for (VisitEntity visit : getVisits()) {
			arrivalDate = visit.getArrival().toString(DATE_FORMAT);
			if (!statsMap.containsKey(visit.getArrival().toString(DATE_FORMAT))) {
				Map<VisitEntity.VisitStatus, Map<String, Integer>> dayStats = new HashMap<VisitEntity.VisitStatus, Map<String, Integer>>();
				statsMap.put(arrivalDate, dayStats);
			}
			Map<VisitEntity.VisitStatus, Map<String, Integer>> dayStats = statsMap.get(arrivalDate);

			if (!dayStats.containsKey(visit.getStatus())) {
				Map<String, Integer> dayStatusStats = new HashMap<String, Integer>();
				dayStats.put(visit.getStatus(), dayStatusStats);
				dayStatusStats.put("covers", 0);
				dayStatusStats.put("count", 0);
			}
			Map<String, Integer> dayStatusStats = dayStats.get(visit.getStatus());
			statsMap.put(arrivalDate, dayStats);

			// A null covers value adds 0 but still counts the visit; e.g. two CANCELLED visits on
			// one day with covers 4 and null give count 2, covers 4.
			dayStatusStats.put("covers", dayStatusStats.get("covers") + (visit.getCovers() == null ? 0 : visit.getCovers()));
			dayStatusStats.put("count", dayStatusStats.get("count") + 1);
		}

		HSSFWorkbook xlsFile = new HSSFWorkbook();
		Sheet sheet1 = xlsFile.createSheet("Sheet #1");

		Map<String, CellStyle> styles = this.createStyles(xlsFile);

		this.createRow0(sheet1, styles);
		// Row 1 stays empty between the title row and the status table, whose header goes in row
		// 2.
		int rownum = 2;

		Row statHeaderRow = sheet1.createRow(rownum++);
		statHeaderRow.setHeightInPoints(40);

		for (int i = 0; i < STATUS_TITLES.length; i++) {
			Cell cell = statHeaderRow.createCell(i);
			cell.setCellValue(STATUS_TITLES[i]);
			cell.setCellStyle(styles.get("header"));
		}

		for (Map.Entry<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statEntry : statsMap.entrySet()) {
			for (Map.Entry<VisitEntity.VisitStatus, Map<String, Integer>> statCoverEntry : statEntry.getValue().entrySet()) {
				Row row = sheet1.createRow(rownum++);
				int j = 0;
				// rownum has already moved past this row, so a row at index 3 gets row_0 (grey
				// fill) and one at index 4 gets row_1, alternating from there.
				CellStyle style = styles.get("row_" + rownum % 2);
				Cell cell = row.createCell(j++);

				cell.setCellStyle(style);
				cell.setCellValue(statEntry.getKey());

				cell = row.createCell(j++);

				cell.setCellStyle(style);
				cell.setCellValue(statCoverEntry.getKey().toString().toLowerCase());

				cell = row.createCell(j++);
				cell.setCellStyle(style);
				cell.setCellValue(statCoverEntry.getValue().get("count"));

				cell = row.createCell(j++);
				cell.setCellStyle(style);
				cell.setCellValue(statCoverEntry.getValue().get("covers"));
			}
		}
		// Leaves one empty row between the status table and the detail header.
		rownum++;

		Row headerRow = sheet1.createRow(rownum++);
		headerRow.setHeightInPoints(40);
		for (int i = 0; i < TITLES.length; i++) {
			Cell headerCell = headerRow.createCell(i);
			headerCell.setCellValue(TITLES[i]);
			headerCell.setCellStyle(styles.get("header"));
		}

		for (VisitEntity visit : getVisits()) {

			Row row = sheet1.createRow(rownum++);
			int j = 0;
			CellStyle style = styles.get("row_" + rownum % 2);
			Cell cell = row.createCell(j++);

			cell.setCellStyle(style);
			cell.setCellValue(visit.getGuestName());

			cell = row.createCell(j++);
			cell.setCellStyle(style);

			// Shows "-" when the visit has no number or 0. With a phone country, the number gets
			// "+" and the calling code; e.g. code 1 and 5550100 give "+15550100". Without a
			// country, the person's default phone is used if present, otherwise the bare number.
			String phoneNumber = "-";
			if (visit.getGuestPhoneNumber() != null && visit.getGuestPhoneNumber() != 0L) {
				phoneNumber = visit.getGuestPhoneNumber().toString();
				if (visit.getGuestPhoneCountry() != null) {
					phoneNumber = "+" + visit.getGuestPhoneCountry().getCallingCode() + phoneNumber;
				} else if (visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultPhone() != null) {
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
			cell.setCellValue(visit.getArrival() == null ? "-" : visit.getArrival().toString(DATE_TIME_FORMAT));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The visit's update timestamp fills the cancellation-date column.
			cell.setCellValue(visit.getUpdateTimestamp().toString(DATE_TIME_FORMAT));

			// The same list is used for the REF and CANCEL lookups, and each successful lookup
			// removes the matched comment from this list.
			// A copy: the sorting and removals below leave the visit's own comments as stored.
			List<VisitCommentEntity> comments = visit.getComments() == null ? null : new ArrayList<>(visit.getComments());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// An employee name takes precedence; only without one is a REF comment looked up and
			// removed from the copy.
			if (visit.getEmployee() != null) {
				cell.setCellValue(visit.getEmployee().getName());
			} else {
				cell.setCellValue(getCommentValueByCode(comments, "REF"));
			}

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// Counts come from guestsStats by the visit's person id, "-" when absent.
			cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.DEPARTED));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.NO_SHOW));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.CANCELLED));

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			cell.setCellValue(visit.getCovers() == null ? "-" : visit.getCovers().toString());

			cell = row.createCell(j++);
			cell.setCellStyle(style);
			// The highest-id CANCEL comment, or "-".
			cell.setCellValue(getCommentValueByCode(comments, "CANCEL"));
		}

		// Sizing the twelve detail columns also covers the four status-table columns.
		for (int i = 0; i < TITLES.length; i++) {
			sheet1.autoSizeColumn(i);
		}

		// A failed write reaches the caller, so no report goes out without its workbook.
		try (FileOutputStream fos = new FileOutputStream(this.getAttachmentPath())) {
			xlsFile.write(fos);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getXLSFilename() {
		return "Reserveout-cancellation-and-no-show-report";
	}

	/**
	 * Writes the title row in header_bold: the first text in column 0, merged across columns 0–2,
	 * and the report title in column 3, merged across 3–10. Each text sits in the first cell of
	 * its merged range, which is the cell a merged region displays.
	 */
	private void createRow0(Sheet sheet1, Map<String, CellStyle> styles) {

		Cell cell = null;

		Row row = sheet1.createRow(0);
		CellStyle style = styles.get("header_bold");
		cell = row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue("ReserveOut");

		sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));

		cell = row.createCell(3);
		cell.setCellStyle(style);
		cell.setCellValue("Cancellation and No show report");

		sheet1.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
	}
}
