/*
 * Builds an itemized-bill .xls report from the inherited visit list and writes it to the inherited
 * attachment path. generateXLSReport first flattens each visit into string arrays: an 8-cell
 * summary row, one 12-cell row per check item with its first eight cells blank, and the one-cell
 * EMPTY_ROW marker as a separator. It then writes a title row carrying the place name and a header
 * row at index 1, and writes the arrays from row 3, drawing a fully styled blank row wherever it
 * meets the marker.
 */
package com.ro.lib.visit.event.reports;

import com.ro.lib.visit.entity.VisitCheckItemEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.check.VisitCheckEntity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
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
public class ItemizedBillReportEvent extends AbstractVisitsListEvent {

    private static final long serialVersionUID = 9171638231139765088L;

    /**
     * Twelve headers: the first eight match the fields of the summary row, the last four the item
     * cells at indexes 8-11.
     */
    private static final String[] TITLES = {"Arrival Time", "Guest Name", "Tables", "Covers", "Invoice Number",
            "Currency", "Payment method", "Total Amount", "Item Name", "Quantity", "Unit Price", "Total Price"};
    /**
     * Separator marker; generateXLSReport recognises it by its length of 1, which neither the
     * 8-cell summary rows nor the 12-cell item rows have.
     */
    private static final String[] EMPTY_ROW = {""};

    @Override
    public void generateXLSReport() {
        List<String[]> rows = new ArrayList<String[]>();

        for (VisitEntity visit : getVisits()) {
            // The visit's actual arrival is formatted as a day string with no time of day.
            String actualArrivalDate = visit.getActualArrival().toString("EEEE, MMM dd yyyy");
            String guestName = visit.getGuestName();
            String tables = visit.getSeatedResource() == null ? "-" : visit.getSeatedResource().toString();
            String actualCovers = visit.getActualCovers() == null ? "0" : visit.getActualCovers().toString();

            String currency = "";
            String paymentMethod = "";
            String totalAmount = visit.getTotalPrice().toString();

            List<String> invoiceNumbers = new ArrayList<>();
            List<VisitCheckEntity> visitChecks = visit.getVisitChecks();
            List<String[]> checkItemsDetails = new ArrayList<>();
            // Items of every check are listed in order. Currency and payment method are
            // overwritten per check, so the last check's values end up on the summary row, and a
            // visit with no checks keeps empty strings.
            for (VisitCheckEntity visitCheckEntity : visitChecks) {
                for (VisitCheckItemEntity visitCheckItemEntity : visitCheckEntity.getVisitCheckItems()) {
                    // The loop leaves i at 8, so the item's name, quantity, unit price and total
                    // price land under the last four headers.
                    String[] checkItemsDetail = new String[12];
                    int i = 0;
                    for (; i <= 7; i++) {
                        checkItemsDetail[i] = "";
                    }

                    checkItemsDetail[i++] = visitCheckItemEntity.getName();
                    checkItemsDetail[i++] = visitCheckItemEntity.getQuantity().toString();
                    checkItemsDetail[i++] = visitCheckItemEntity.getUnitPrice().toString();
                    checkItemsDetail[i++] = visitCheckItemEntity.getTotalPrice().toString();

                    checkItemsDetails.add(checkItemsDetail);

                    String invoiceNumber = visitCheckItemEntity.getRefCheckSeq();
                    // Blank invoice references are skipped, and repeats are kept once, in
                    // first-seen order.
                    if (invoiceNumber != null && !invoiceNumber.trim().equals("")) {
                        if (!invoiceNumbers.contains(invoiceNumber))
                            invoiceNumbers.add(invoiceNumber);
                    }

                }
                currency = visitCheckEntity.getCurrency();
                paymentMethod = visitCheckEntity.getPaymentMethod();
            }

            // Joins the invoice numbers with commas and no trailing one, e.g. A1 and B2 give
            // "A1,B2".
            StringBuffer invoiceNumbersString = new StringBuffer();
            for (int i = 0; i < invoiceNumbers.size(); i++) {
                invoiceNumbersString.append(invoiceNumbers.get(i));
                if (i != invoiceNumbers.size() - 1)
                    invoiceNumbersString.append(",");
            }

            rows.add(new String[]{actualArrivalDate, guestName, tables, actualCovers,
                    invoiceNumbersString.toString(), currency, paymentMethod, totalAmount});
            // Item rows follow their visit's summary row, then the separator closes the visit's
            // block.
            rows.addAll(checkItemsDetails);
            rows.add(EMPTY_ROW);
        }

        // Creation du fichier
        HSSFWorkbook xlsFile = new HSSFWorkbook();
        Sheet sheet1 = xlsFile.createSheet("Sheet #1");

        Map<String, CellStyle> styles = createStyles(xlsFile);

        // 1st Row
        createRow0(sheet1, styles);

        // Headers
        Row headerRow = sheet1.createRow(1);
        headerRow.setHeightInPoints(40);

        for (int i = 0; i < TITLES.length; i++) {
            Cell cell = headerRow.createCell(i);

            cell.setCellValue(TITLES[i]);
            cell.setCellStyle(styles.get("header"));
        }

        // Insertion des donnees
        int rowNumber = 3;
        for (String[] line : rows) {
            Row row = sheet1.createRow(rowNumber++);
            if (line.length == 1) {
                createEmptyRow(row, styles);
                continue;
            }

            int cellIndex = 0;

            for (String value : line) {
                Cell cell = row.createCell(cellIndex++);
                // rowNumber was already advanced, so the style alternates by the following index;
                // summary, item and separator rows all take part in the alternation, except that
                // separators always use row_0.
                cell.setCellStyle(styles.get("row_" + rowNumber % 2));
                cell.setCellValue(value);
            }
        }

        // Resize columns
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


    private void createEmptyRow(Row row, Map<String, CellStyle> styles) {
        // Fills 13 cells, indexes 0 to 12, one past the last header column, all in the row_0
        // style.
        for (int i = 0; i <= 12; i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.get("row_0"));
            cell.setCellValue("");
        }

    }

    @Override
    public String getXLSFilename() {
        return "Reserveout-itemizedBill";
    }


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
        cell.setCellValue("Itemizedbill - " + getPlace().getName());
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
    }

}
