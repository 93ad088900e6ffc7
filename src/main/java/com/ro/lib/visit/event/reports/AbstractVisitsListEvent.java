/*
 * Base for visit-list report events that carry a list of visits, per-guest visit statistics, a
 * place and a target email address, and build an XLS workbook from them at attachmentPath.
 * Subclasses fill and write the workbook in generateXLSReport. The helpers here turn guest
 * statistics and visit comments into cell text, with "-" for anything missing. createStyles
 * supplies the named cell styles a subclass looks up by key, and Lombok's @Data generates the
 * accessors that the helpers and subclasses read.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.content.entity.PlaceEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.joda.time.LocalDateTime;

@Data
public abstract class AbstractVisitsListEvent extends CommApplicationEvent {

	private static final long serialVersionUID = -7764471218000324392L;

	protected static final String DATE_TIME_FORMAT = "EEEE, MMM dd yyyy 'at' hh:mm a";
	protected static final String DATE_FORMAT = "EEEE, MMM dd yyyy";

	protected List<VisitEntity> visits;
	/**
	 * Keyed by person id. In each Object[] row, index 0 holds a VisitStatus and index 1 that
	 * status's count; getGuestLastVisit also reads a LocalDateTime at index 2.
	 */
	protected Map<Long, List<Object[]>> guestsStats;
	protected PlaceEntity place;
	protected String targetEmail;
	/**
	 * Evaluated while the base constructor runs, so getXLSFilename is called before any subclass
	 * field is initialised and must not depend on one. The millisecond suffix gives reports
	 * created in different milliseconds different file names.
	 */
	protected String attachmentPath = System.getProperty("java.io.tmpdir") + "/" + getXLSFilename() + "-" + System.currentTimeMillis() + ".xls";

	public abstract void generateXLSReport();

	public abstract String getXLSFilename();

	/**
	 * Returns no phone, so this event has no SMS target.
	 */
	public PhoneEntity getSmsTarget() {
		return null;
	}

	public EmailEntity getEmailTarget() {
		EmailEntity emailEntity = new EmailEntity();
		emailEntity.setEmailAddress(targetEmail);
		return emailEntity;
	}
	
	/**
	 * Returns, as text, the count in the first of the person's rows whose status is the given one,
	 * or "-" when the person has no entry or no such row; e.g. rows [DEPARTED, 3] and [NO_SHOW, 1]
	 * give "1" for NO_SHOW and "-" for CANCELLED.
	 */
	protected String getGuestStatusCount(Map<Long, List<Object[]>> guestsStats, VisitEntity visit, VisitStatus status) {
		if (guestsStats.containsKey(visit.getPersonId())) {
			List<Object[]> listOfStatus = guestsStats.get(visit.getPersonId());

			for (Object[] objs : listOfStatus) {
				if ((VisitStatus) objs[0] == status) {
					return String.valueOf(objs[1]);
				}
			}
		}
		return "-";
	}

	/**
	 * Same lookup, against this event's own guestsStats.
	 */
	protected String getGuestStatusCount(VisitEntity visit, VisitStatus status) {
		return this.getGuestStatusCount(getGuestsStats(), visit, status);
	}

	/**
	 * Formats the date at index 2 of the person's DEPARTED row with DATE_FORMAT; gives "-" when
	 * the person, that row or the date is absent.
	 */
	protected String getGuestLastVisit(Map<Long, List<Object[]>> guestsStats, VisitEntity visit) {
		if (guestsStats.containsKey(visit.getPersonId())) {
			List<Object[]> listOfStatus = guestsStats.get(visit.getPersonId());
			if (listOfStatus != null) {
				for (Object[] objs : listOfStatus) {
					if ((VisitStatus) objs[0] == VisitEntity.VisitStatus.DEPARTED) {
						return objs[2] == null ? "-" : ((LocalDateTime) objs[2]).toString(DATE_FORMAT);
					}
				}
			}
		}
		return "-";
	}

	protected String getGuestLastVisit(VisitEntity visit) {
		return this.getGuestLastVisit(getGuestsStats(), visit);
	}

	/**
	 * Sorts the given list in place, then looks at its first element. If that element carries the
	 * code key, it is removed and its text returned, so a second call with the same key yields the
	 * next match. Otherwise, and for a null or empty list, the result is "-".
	 */
	protected String getCommentValueByCode(List<VisitCommentEntity> comments, final String key) {
		if (comments != null && comments.size() > 0) {
			// Comments with the requested code come first, newest first within each group
			Collections.sort(comments, new Comparator<VisitCommentEntity>() {
				@Override
				public int compare(VisitCommentEntity o1, VisitCommentEntity o2) {
					// Long.compareTo yields -1, 0 or 1 here, so the ±10 for a key match always
					// outweighs the id order. E.g. o1 matching and o2 not gives at most -9,
					// placing o1 first; when both or neither match, only the descending id
					// comparison remains.
					int statusAddition = 0;
					if (key.equals(o1.getCode())) {
						statusAddition -= 10;
					}
					if (key.equals(o2.getCode())) {
						statusAddition += 10;
					}
					return Long.valueOf(o2.getId()).compareTo(o1.getId()) + statusAddition;
				}
			});
			VisitCommentEntity visitComment = comments.get(0);
			if (key.equals(visitComment.getCode())) {
				comments.remove(visitComment);
				return visitComment.getComment();
			}
		}
		return "-";
	}

	/**
	 * Builds the styles subclasses pick by key: "header" is white 11pt text on a grey fill,
	 * "header_simple" bold 11pt with a bottom border, and "header_bold" 14pt with a bottom border.
	 * "row_0" and "row_1" are the same bordered 10pt body style except that row_0 has a grey fill,
	 * so choosing by row-index parity stripes the rows.
	 */
	protected Map<String, CellStyle> createStyles(HSSFWorkbook wb) {
		Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
		CellStyle style;
		Font titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 11);
		titleFont.setColor(IndexedColors.WHITE.getIndex());
		style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		style.setFont(titleFont);
		style.setWrapText(true);
		styles.put("header", style);

		titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 11);
		titleFont.setColor(IndexedColors.BLACK.getIndex());
		titleFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFont(titleFont);
		style.setWrapText(true);
		style.setBorderBottom(CellStyle.BORDER_THIN);
		styles.put("header_simple", style);
		
		titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 14);
		titleFont.setColor(IndexedColors.BLACK.getIndex());
		style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFont(titleFont);
		style.setWrapText(true);
		style.setBorderBottom(CellStyle.BORDER_THIN);
		styles.put("header_bold", style);
		
		titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 10);
		titleFont.setColor(IndexedColors.BLACK.getIndex());
		style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setWrapText(true);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());
		style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
		style.setFont(titleFont);
		styles.put("row_1", style);

		// Reuses the 10pt font created for row_1.
		style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setWrapText(true);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setRightBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setLeftBorderColor(IndexedColors.GREY_40_PERCENT.getIndex());

		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);

		style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
		style.setFont(titleFont);
		styles.put("row_0", style);

		// Redefine the grey palette entries used by the header and alternating rows
		HSSFPalette palette = wb.getCustomPalette();
		// The palette belongs to the whole workbook, so every cell using these two indices takes
		// the new colours, not only cells with these styles.
		palette.setColorAtIndex((short) (IndexedColors.GREY_25_PERCENT.getIndex() + 1), (byte) 127, (byte) 140, (byte) 141);
		palette.setColorAtIndex(IndexedColors.GREY_25_PERCENT.getIndex(), (byte) 189, (byte) 195, (byte) 199);
		return styles;
	}
}
