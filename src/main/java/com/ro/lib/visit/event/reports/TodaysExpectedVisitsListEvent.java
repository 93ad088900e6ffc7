/*
 * Builds an Excel report of expected visits and writes it to the attachment path.
 * generateXLSReport first walks getVisits() to total reservations and covers per arrival day. It
 * then reads the visits a second time to lay out one sheet: a title row, a block of daily totals,
 * a blank row, and one row per visit under the TITLES header. Per-guest codes come from
 * guestsAttributes, which must be set before the report is generated; styles come from
 * createStyles and are looked up by the keys header, header_bold, row_0 and row_1.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.common.entity.contact.EmailEntity;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Event for sending today's expected visits list
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TodaysExpectedVisitsListEvent extends AbstractVisitsListEvent {

    private static final long serialVersionUID = -20622394853713247L;
    /**
     * Header for the visit rows; its order must match the order in which generateXLSReport creates
     * cells, and its length (15) also sets how many columns are auto-sized.
     */
    private static final String[] TITLES = {
            "Name",
            "Phone",
            "Email",
            "Reservation date/time",
            "Covers",
            "Source / Concierge",
            "Host",
            "Created on",
            "# Visits",
            "# No Show",
            "# Cancellations",
            "Last honored visit date",
            "Guest codes",
            "Reservation notes",
            "Average spending"
    };
    /**
     * Header for the daily totals block; its three entries line up with the date, count and covers
     * cells written per day.
     */
    private static final String[] STATUS_TITLES = {
            "Date",
            "# Reservations",
            "Covers"
    };

    /**
     * Keyed by guest person id; each list holds that guest's codes, joined into the Guest codes
     * column by getGuestAttributes.
     */
    protected Map<Long, List<String>> guestsAttributes;

    public TodaysExpectedVisitsListEvent() {
    }

    @Override
    public void generateXLSReport() {

        // Reservation count and covers per arrival day
        Map<String, Map<String, Integer>> statsMap = new LinkedHashMap<String, Map<String, Integer>>();

        // Every visit needs a non-null arrival here, because the arrival is formatted without a
        // check. The LinkedHashMap keeps days in first-seen order, so the totals block follows the
        // order of getVisits(), not calendar order.
        for (VisitEntity visit : getVisits()) {
            String arrivalDate = visit.getArrival().toString("EEEE, MMM dd yyyy");
            if (!statsMap.containsKey(visit.getArrival().toString("EEEE, MMM dd yyyy"))) {
                Map<String, Integer> dayStats = new HashMap<String, Integer>();
                dayStats.put("covers", 0);
                dayStats.put("count", 0);
                statsMap.put(arrivalDate, dayStats);
            }
            Map<String, Integer> dayStats = statsMap.get(arrivalDate);
            // A null covers value adds nothing; for example, visits on one day with covers 2, null
            // and 4 give covers 6 and count 3.
            dayStats.put("covers", dayStats.get("covers") + (visit.getCovers() == null ? 0 : visit.getCovers()));
            dayStats.put("count", dayStats.get("count") + 1);
        }

        // Create a Workbook

        HSSFWorkbook xlsFile = new HSSFWorkbook();

        Sheet sheet1 = xlsFile.createSheet("Sheet #1");

        Map<String, CellStyle> styles = createStyles(xlsFile);

        createRow0(sheet1, styles);

        // Starting at 2 leaves row 1 empty under the title row.
        int rownum = 2;
        Cell cell;

        Row statHeaderRow = sheet1.createRow(rownum++);
        statHeaderRow.setHeightInPoints(40);
        for (int i = 0; i < STATUS_TITLES.length; i++) {
            cell = statHeaderRow.createCell(i);
            cell.setCellValue(STATUS_TITLES[i]);
            cell.setCellStyle(styles.get("header"));
        }

        for (Map.Entry<String, Map<String, Integer>> statEntry : statsMap.entrySet()) {
            Row row = sheet1.createRow(rownum++);
            int j = 0;
            // rownum has already been incremented, so the style follows the parity of the next
            // index: the first totals row sits at index 3, rownum becomes 4, and it gets row_0.
            CellStyle style = styles.get("row_".concat(String.valueOf(rownum % 2)));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(statEntry.getKey());

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(statEntry.getValue().get("count"));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(statEntry.getValue().get("covers"));
        }

        // One empty row between the daily stats and the visit list
        rownum++;
        Row headerRow = sheet1.createRow(rownum++);
        headerRow.setHeightInPoints(40);
        for (int i = 0; i < TITLES.length; i++) {
            cell = headerRow.createCell(i);
            cell.setCellValue(TITLES[i]);
            cell.setCellStyle(styles.get("header"));
        }

        for (VisitEntity visit : getVisits()) {
            Row row = sheet1.createRow(rownum++);

            int j = 0;

            CellStyle style = styles.get("row_".concat(String.valueOf(rownum % 2)));


            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(visit.getGuestName());

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            String phoneNumber = "-";
            // A zero phone number counts as missing and leaves "-".
            if (visit.getGuestPhoneNumber() != null && visit.getGuestPhoneNumber() != 0) {
                phoneNumber = visit.getGuestPhoneNumber().toString();
                if (visit.getGuestPhoneCountry() != null) {
                    // With a country set, the calling code is prefixed: calling code 1 and number
                    // 5550100 give "+15550100".
                    phoneNumber = "+" + visit.getGuestPhoneCountry().getCallingCode() + phoneNumber;
                } else if (visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultPhone() != null) {
                    // Without a country, the contact's default phone replaces the visit's own
                    // number entirely, using that entity's toString.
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
            // Unlike the totals loop, a missing arrival is tolerated here and shown as "-"; the
            // pattern adds a 12-hour time with AM/PM.
            cell.setCellValue(visit.getArrival() == null ? "-" : visit.getArrival().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(visit.getCovers() == null ? "-" : visit.getCovers().toString());

            // A copy: the sorting and removals below leave the visit's own comments as stored.
            List<VisitCommentEntity> comments = visit.getComments() == null ? null : new ArrayList<>(visit.getComments());

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // An assigned employee takes precedence over any REF comment.
            if (visit.getEmployee() != null) {
                cell.setCellValue(visit.getEmployee().getName());
            } else {
                cell.setCellValue(getCommentValueByCode(comments, "REF"));
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getCommentValueByCode(comments, "HOST"));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // The create timestamp is formatted without a null check, so every visit must carry
            // one.
            cell.setCellValue(visit.getCreateTimestamp().toString("EEEE, MMM dd yyyy 'at' hh:mm a"));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.DEPARTED));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.NO_SHOW));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.CANCELLED));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestLastVisit(visit));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestAttributes(visit));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // All comment texts share one cell, one per line, in the copy's order after the
            // lookups above.
            if (comments != null && comments.size() > 0) {
                List<String> commentsArray = new ArrayList<String>();
                for (VisitCommentEntity comment : comments) {
                    commentsArray.add(comment.getComment());
                }
                cell.setCellValue(StringUtils.join(commentsArray, "\n"));
            } else {
                cell.setCellValue("-");
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue("");
        }

        // Sizing runs after all rows exist, so widths fit the longest value in each of the first
        // 15 columns, including the totals block.
        for (int i = 0; i < TITLES.length; i++) {
            sheet1.autoSizeColumn(i);
        }

        // A failed write reaches the caller, so no report goes out without its workbook.
        try (FileOutputStream fos = new FileOutputStream(getAttachmentPath())) {
            xlsFile.write(fos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Returns "-" when the guest has no entry or an empty list; codes ["VIP", "Allergy"] become
     * "VIP, Allergy". A visit with no person id simply finds no entry.
     */
    protected String getGuestAttributes(VisitEntity visit) {
        if (getGuestsAttributes().containsKey(visit.getPersonId())) {
            List<String> attributes = getGuestsAttributes().get(visit.getPersonId());
            if (attributes.size() > 0) {
                return StringUtils.join(attributes, ", ");
            }
        }
        return "-";
    }

    /**
     * Writes two header_bold titles on row 0, one merged over columns 0–2 and one over columns
     * 3–10.
     */
    private void createRow0(Sheet sheet1, Map<String, CellStyle> styles) {
        Cell cell = null;
        Row row = sheet1.createRow(0);
        CellStyle style = styles.get("header_bold");
        cell = row.createCell(0);
        cell.setCellStyle(style);
        cell.setCellValue("TableBook");
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));

        cell = row.createCell(3);
        cell.setCellStyle(style);
        cell.setCellValue("Upcoming Reservations");
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
    }


    @Override
    public String getXLSFilename() {
        // A constant base name, independent of the visits listed.
        return "Tablebook-expected-list";
    }
}
