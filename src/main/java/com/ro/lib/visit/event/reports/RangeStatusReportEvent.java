/*
 * Builds a one-sheet .xls cover analysis from queryResults, where each row carries a date, a
 * covers count, a status name, then concierge, first-time and eight attribute counts.
 * generateXLSReport lays out the title, the headers, one row per status, a total row and the
 * detail rows in that order, then writes the workbook to the attachment path. getStatusDateStatMap
 * regroups the rows into date, status and count-type maps that the row builders read, while the
 * title, headers, total and percentage denominators re-read queryResults directly. Dates drive the
 * columns: each distinct date gets a Covers and a % column after the three summary columns.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Lombok generates accessors for queryResults; equality includes the superclass fields and
 * toString prints only queryResults.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(of = "queryResults")
public class RangeStatusReportEvent extends AbstractVisitsListEvent {

    private static final long serialVersionUID = -20622394853713247L;

    /**
     * Rows by position: 0 a java.sql.Date, 1 covers, 2 a VisitStatus name, 3 concierge, 4
     * first-time, 5 to 12 the attribute counts; it must be set before generating, since getDates
     * iterates it directly.
     */
    private List<Object[]> queryResults;

    @Override
    public void generateXLSReport() {
        // HSSF produces the binary .xls format.
        HSSFWorkbook xlsFile = new HSSFWorkbook();
        Sheet sheet1 = xlsFile.createSheet("Sheet #1");
        // Keys read below are header_bold, header, header_simple, row_0 and row_1.
        Map<String, CellStyle> styles = createStyles(xlsFile);

        // Row 1 is never created, so it stays an empty gap between the title and the headers.
        createRow0(sheet1, styles);

        createBaseHeader(sheet1, styles);
        createSubHeader(sheet1, styles);

        // Built once here and passed to every row builder, so the query rows are grouped into
        // counts a single time.
        Map<String, Map<VisitStatus, Map<String, Integer>>> statePerDay = getStatusDateStatMap();

        // Status rows start under the subheader in row 3; rownum is post-incremented so each
        // builder gets the next free row.
        int rownum = 4;
        // DEPARTED, NO_SHOW and CANCELLED get a row even with no data, followed by any other
        // status found in the results.
        for(VisitEntity.VisitStatus status: getAvailableStatuses()) {
            createStatusRow(sheet1, styles, status, rownum++, statePerDay, "covers", status.toString());
        }

        createTotal(sheet1, styles, rownum++, statePerDay);

        // Blank spacer row separating the status block from the DEPARTED-only detail rows.
        sheet1.createRow(rownum++);

        // The detail rows count only departed visits, yet their summary % is taken over covers of
        // every status, as in createStatusRow.
        createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "concierge", "Concierge");
        createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "first_time", "First time");
        // Repeated is derived as departed covers minus departed first-time covers, for example 40
        // minus 10 gives 30.
        createNegateStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "first_time", "Repeated");


        // An attribute row appears only when the client has a non-blank caption for it, and that
        // caption becomes the row label; the rows below move up for each skipped attribute.
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute1()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr1", getPlace().getClient().getAttribute1());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute2()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr2", getPlace().getClient().getAttribute2());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute3()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr3", getPlace().getClient().getAttribute3());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute4()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr4", getPlace().getClient().getAttribute4());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute5()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr5", getPlace().getClient().getAttribute5());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute6()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr6", getPlace().getClient().getAttribute6());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute7()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr7", getPlace().getClient().getAttribute7());
        if(! StringUtils.isBlank(getPlace().getClient().getAttribute8()))
            createStatusRow(sheet1, styles, VisitEntity.VisitStatus.DEPARTED, rownum++, statePerDay, "attr8", getPlace().getClient().getAttribute8());

        // Auto-sizes every written column: the three summary columns and two for each date.
        for (int i = 0; i < 3 + 2 * getDates().size(); i++) {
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
     * Writes row 3, the column labels under the merged headers of row 2; the order must match
     * createBaseHeader, with date i in columns 3+2i and 4+2i.
     */
    private void createSubHeader(Sheet sheet1, Map<String, CellStyle> styles) {
        Cell cell = null;
        Row row = sheet1.createRow(3);
        CellStyle style = styles.get("header_simple");
        int subheaderIndex = 0;

        // Status
        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(style);
        cell.setCellValue("Status");

        // Covers TOTAL
        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(style);
        cell.setCellValue("Covers");

        // % TOTAL
        CellStyle thickStyle = sheet1.getWorkbook().createCellStyle();
        // A clone is styled so the shared header_simple style gets no thick border; the thick
        // right edge divides the summary block from the date columns.
        thickStyle.cloneStyleFrom(style);
        thickStyle.setBorderRight(CellStyle.BORDER_THICK);

        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(thickStyle);
        cell.setCellValue("%");

        for(String date : getDates()) {

            cell = row.createCell(subheaderIndex++);
            cell.setCellStyle(style);
            cell.setCellValue("Covers");

            cell = row.createCell(subheaderIndex++);
            cell.setCellStyle(style);
            cell.setCellValue("%");

        }
    }

    /**
     * Writes row 0: a fixed label merged over columns 0 to 2 and the title merged over columns 3
     * to 16, a span that does not grow with the number of dates.
     */
    private void createRow0(Sheet sheet1, Map<String, CellStyle> styles) {
        Cell cell = null;
        Row row = sheet1.createRow(0);
        CellStyle style = styles.get("header_bold");

        cell = row.createCell(0);
        cell.setCellStyle(style);
        cell.setCellValue("ReserveOut");

        sheet1.addMergedRegion(new CellRangeAddress(
                0, 0,
                0, 2
        ));

        // Dates keep the order of queryResults, so the range shown in the title is the first and
        // last distinct dates as the query returns them; a range with no results has none to show.
        List<String> listOfDates = new LinkedList<>(getDates());

        cell = row.createCell(3);
        cell.setCellStyle(style);
        // With dates A, B, C in result order the title reads Cover Analysis ( A - C ).
        cell.setCellValue(listOfDates.isEmpty() ? "Cover Analysis" : "Cover Analysis ( " + listOfDates.get(0) + " - " + listOfDates.get(listOfDates.size() - 1) + " )");

        sheet1.addMergedRegion(new CellRangeAddress(
                0, 0,
                3, 16
        ));
    }

    /**
     * Writes the grand total row, whose covers come from summing column 1 of every query row and,
     * per date, the covers of all statuses that day; the percent cells are always the literal text
     * 100%.
     */
    private void createTotal(Sheet sheet1, Map<String, CellStyle> styles, int rownum, Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statePerDay) {
        Cell cell = null;
        Row row = sheet1.createRow(rownum);
        CellStyle style = styles.get("header_simple");
        CellStyle thickStyle = sheet1.getWorkbook().createCellStyle();
        thickStyle.cloneStyleFrom(style);
        // The thick top border sets the total apart from the status rows above.
        thickStyle.setBorderTop(CellStyle.BORDER_THICK);

        int subheaderIndex = 0;
        // TOTAL

        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(thickStyle);
        cell.setCellValue("TOTAL COVERS");

        // Covers
        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(thickStyle);
        cell.setCellValue(getTotalCovers());

        // %
        cell = row.createCell(subheaderIndex++);
        cell.setCellStyle(thickStyle);
        cell.setCellValue("100%");

        for(String date : getDates()) {

            // Covers
            cell = row.createCell(subheaderIndex++);
            cell.setCellStyle(thickStyle);
            // Only covers is summed here, the count key stored for every row before any optional
            // count.
            cell.setCellValue(getStatusDateTotal(statePerDay, date, "covers"));

            // %
            cell = row.createCell(subheaderIndex++);
            cell.setCellStyle(thickStyle);
            cell.setCellValue("100%");

        }
    }

    /**
     * Writes row 2, 40 points high, with Summary merged over the three summary columns and each
     * date merged over its pair of columns.
     */
    private void createBaseHeader(Sheet sheet1, Map<String, CellStyle> styles) {
        Row headerRow = sheet1.createRow(2);
        headerRow.setHeightInPoints(40);
        Cell headerCell = headerRow.createCell(0);
        headerCell.setCellValue("Summary");
        headerCell.setCellStyle(styles.get("header"));

        sheet1.addMergedRegion(new CellRangeAddress(
                2, 2,
                0, 2
        ));

        int index = 3;
        for(String date : getDates()) {

            headerCell = headerRow.createCell(index);
            headerCell.setCellValue(date);
            headerCell.setCellStyle(styles.get("header"));

            sheet1.addMergedRegion(new CellRangeAddress(
                    2, 2,
                    index, index + 1
            ));

            // Steps by two so each date's merge lines up with its Covers and % subheader cells.
            index += 2;
        }
    }


    /**
     * Writes one row for a status and count type: the count summed over all dates, its share of
     * all covers of every status, then per date the count and its share of that date's covers of
     * every status.
     */
    private void createStatusRow(
            Sheet sheet1,
            Map<String, CellStyle> styles,
            VisitEntity.VisitStatus status,
            int rownum,
            Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statusStat,
            String dbname,
            String caption
    ) {
        Cell cell = null;
        Row row = sheet1.createRow(rownum);
        // Even and odd row numbers alternate between row_0 and row_1 for striping.
        CellStyle style = styles.get("row_" + rownum % 2);

        int index = 0;

        // Caption
        cell = row.createCell(index++);
        cell.setCellStyle(style);
        // Lower-cased and then given a capital first letter, so NO_SHOW shows as No_show and
        // Concierge stays Concierge.
        cell.setCellValue(StringUtils.capitalize(caption.toLowerCase()));

        // Total Status Covers
        cell = row.createCell(index++);
        cell.setCellStyle(style);
        cell.setCellValue(getTotalCoversByStatus(statusStat, status, dbname));

        // Total Status Percent
        CellStyle thickStyle = sheet1.getWorkbook().createCellStyle();
        thickStyle.cloneStyleFrom(style);
        thickStyle.setBorderRight(CellStyle.BORDER_THICK);

        cell = row.createCell(index++);
        cell.setCellStyle(thickStyle);
        // Truncates toward zero: 7 of 30 covers gives 23.33 and shows 23%, so a column of
        // percentages can total under 100. With no covers at all the division is 0 by 0, which is
        // NaN, and the int cast turns it into 0%.
        cell.setCellValue((int)(((double)getTotalCoversByStatus(statusStat, status, dbname) / getTotalCovers()) * 100) + "%");

        for(String date : getDates()) {
            String value = null;

            cell = row.createCell(index++);
            cell.setCellStyle(style);
            // A date with no row for this status shows a dash and 0% instead of a count.
            if(statusStat.containsKey(date) && statusStat.get(date).containsKey(status)) {
                int covers = getStatusDateAndStatusTotal(statusStat, date, status, dbname);

                cell.setCellValue(covers);
                // The denominator is all covers on that date across every status, so 5 departed
                // concierge covers out of 20 covers that day gives 25%.
                value = "" + (int) (((double) covers / getStatusDateTotal(statusStat, date, "covers")) * 100) + "%";
            } else {
                cell.setCellValue("-");
                value = "0%";
            }

            cell = row.createCell(index++);
            cell.setCellStyle(style);
            cell.setCellValue(value);
        }

    }

    /**
     * Writes the complement row: the status's covers minus its dbname count, with percentages
     * taken over that status's own covers rather than over all covers.
     */
    private void createNegateStatusRow(
            Sheet sheet1,
            Map<String, CellStyle> styles,
            VisitEntity.VisitStatus status,
            int rownum,
            Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> statusStat,
            String dbname,
            String caption
    ) {
        // Both totals are summed over all dates for the same status, so the difference is per
        // status, e.g. 40 covers minus 10 first-time gives 30.
        int totalCover = getTotalCoversByStatus(statusStat, status, "covers");
        int totalCoverByStatus = getTotalCoversByStatus(statusStat, status, dbname);

        Cell cell = null;
        Row row = sheet1.createRow(rownum);
        CellStyle style = styles.get("row_" + rownum % 2);

        int index = 0;

        // Caption
        cell = row.createCell(index++);
        cell.setCellStyle(style);
        cell.setCellValue(StringUtils.capitalize(caption.toLowerCase()));

        // Total Status Covers
        cell = row.createCell(index++);
        cell.setCellStyle(style);
        cell.setCellValue(totalCover - totalCoverByStatus);

        // Total Status Percent
        CellStyle thickStyle = sheet1.getWorkbook().createCellStyle();
        thickStyle.cloneStyleFrom(style);
        thickStyle.setBorderRight(CellStyle.BORDER_THICK);

        cell = row.createCell(index++);
        cell.setCellStyle(thickStyle);
        // Example: 30 of 40 gives 75%; with no covers for the status the 0 by 0 division is NaN
        // and shows 0%.
        cell.setCellValue((int)((((double)totalCover - totalCoverByStatus) / totalCover) * 100) + "%");

        for(String date : getDates()) {
            String value = null;

            cell = row.createCell(index++);
            cell.setCellStyle(style);
            if(statusStat.containsKey(date) && statusStat.get(date).containsKey(status)) {
                // Unboxed directly, so this relies on the dbname count having been stored for this
                // status on this date.
                int covers = statusStat.get(date).get(status).get(dbname);
                int totalCoverByDate = getStatusDateAndStatusTotal(statusStat, date, status, "covers");

                cell.setCellValue(totalCoverByDate - covers);
                // The per-date share uses the status's covers that day: 8 covers with 2 first-time
                // gives 6 and 75%.
                value = "" + (int) (((double)( totalCoverByDate - covers) / totalCoverByDate) * 100) + "%";
            } else {
                cell.setCellValue("-");
                value = "0%";
            }

            cell = row.createCell(index++);
            cell.setCellStyle(style);
            cell.setCellValue(value);
        }
    }

    @Override
    public String getXLSFilename() {
        // The same base name for every range.
        return "Reserveout-range-status";
    }

    /**
     * Rebuilt on every call from queryResults; LinkedHashSet drops repeated dates while keeping
     * first-seen order, which fixes the column order everywhere.
     */
    private Set<String> getDates() {
        Set<String> resultSet = new LinkedHashSet<>();
        // Full day name, abbreviated month, two-digit day and year in the default locale; the same
        // pattern as getStatusDateStatMap, so these strings match its map keys.
        DateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd yyyy");

        for (Object[] objs : queryResults) {
            resultSet.add(dateFormat.format((Date) objs[0]));
        }

        return resultSet;
    }

    /**
     * Sums one count type for a status across every date; dates lacking the status or the count
     * key add nothing.
     */
    private int getTotalCoversByStatus(
            Map<String, Map<VisitStatus, Map<String, Integer>>> statMap,
            VisitStatus status,
            String countType
    ) {
        int sum = 0;
        for(Map.Entry<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> entry : statMap.entrySet()) {
            if(entry.getValue().containsKey(status) && entry.getValue().get(status).containsKey(countType)) {
                sum += entry.getValue().get(status).get(countType);
            }
        }
        return sum;
    }

    /** Return number of covers for all time */
    private int getTotalCovers() {
        int sumCovers = 0;
        for (Object[] objs : getQueryResults()) {
            // A null covers value counts as 0; every query row is added, so two rows sharing a
            // date and status both count here while the stat map keeps only the later one.
            sumCovers += Integer.valueOf(ObjectUtils.toString(objs[1], "0"));
        }

        return sumCovers;
    }
    /**
     * Find all available status for event
     */
    private Set<VisitStatus> getAvailableStatuses() {
        // Insertion order fixes the row order of the status block.
        Set<VisitEntity.VisitStatus> list = new LinkedHashSet<>();

        list.add(VisitEntity.VisitStatus.DEPARTED);
        list.add(VisitEntity.VisitStatus.NO_SHOW);
        list.add(VisitEntity.VisitStatus.CANCELLED);

        for (Object[] objs : getQueryResults()) {
            // A null status is read as CANCELLED; a name that is not a VisitStatus constant throws
            // IllegalArgumentException.
            VisitEntity.VisitStatus status = VisitEntity.VisitStatus.valueOf(
                    ObjectUtils.toString(objs[2], "CANCELLED")
            );
            if(! list.contains(status))
                list.add(status);
        }

        return list;
    }

    /**
     * Groups query rows as formatted date, then status, then count name (covers, concierge,
     * first_time, attr1 to attr8), then count.
     */
    private Map<String, Map<VisitEntity.VisitStatus, Map<String, Integer>>> getStatusDateStatMap() {
        Map<String, Map<VisitStatus, Map<String, Integer>>> statMap = new HashMap<>();
        DateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd yyyy");

        for (Object[] objs : getQueryResults()) {
            VisitEntity.VisitStatus status = VisitEntity.VisitStatus.valueOf(
                    ObjectUtils.toString(objs[2], "CANCELLED")
            );
            // Rows without a date are grouped under a dash key.
            String date = "-";

            if(objs[0] != null)
                date = dateFormat.format((Date) objs[0]);

            if(! statMap.containsKey(date)) {
                statMap.put(date, new HashMap<VisitStatus, Map<String, Integer>>());
            }

            if(! statMap.get(date).containsKey(status)) {
                statMap.get(date).put(status, new HashMap<String, Integer>());
            }

            // put replaces, so a second row with the same date and status overwrites the first
            // row's counts instead of adding to them.
            statMap.get(date).get(status).put("covers", Integer.valueOf(ObjectUtils.toString(objs[1], "0")));
            // The counts after covers are optional: a short row or an unparsable value is printed
            // and skipped, keeping the counts stored before the failure and leaving the rest
            // absent.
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
     * Return the sum of the given count type over all statuses of the specified date
     */
    private Integer getStatusDateTotal(Map<String, Map<VisitStatus, Map<String, Integer>>> statMap, String date, String countType) {
        // Used here only for covers; the date must be a key of the map and each status under it
        // must hold the count, since the value is unboxed.
        int count = 0;
        Map<VisitEntity.VisitStatus, Map<String, Integer>> calcMap = statMap.get(date);
        for(Map.Entry<VisitEntity.VisitStatus, Map<String, Integer>> entry : calcMap.entrySet()) {
            count += entry.getValue().get(countType);
        }

        return count;
    }

    /**
     * Looks up one count for a date and status, giving 0 when that status has no row on the date;
     * the date itself must be present in the map.
     */
    private Integer getStatusDateAndStatusTotal(Map<String, Map<VisitStatus, Map<String, Integer>>> statMap, String date, VisitStatus status, String countType) {
        Map<VisitEntity.VisitStatus, Map<String, Integer>> calcMap = statMap.get(date);
        if(calcMap.containsKey(status)) {
            return calcMap.get(status).get(countType);
        }

        return 0;
    }
}
