/*
 * Builds an .xls report of honored reservations from the inherited visit list and writes it to the
 * inherited attachment path. generateXLSReport first groups the visits by arrival day to count
 * reservations and sum covers. It then lays out one sheet: a title row from createRow0, a per-day
 * summary table from row 2, a blank row, and one row per visit with contact details, dates, host
 * note, tables, guest history counts, guest codes and the remaining comments. Table names come
 * from resourceRepository and guest codes from guestsAttributes, so both must be set before
 * generation; header and alternating row styles come from the inherited createStyles.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.joda.time.LocalDateTime;

@Data
@EqualsAndHashCode(callSuper = true)
public class HonoredReservationsListEvent extends AbstractVisitsListEvent {

    private static final long serialVersionUID = 8258953349056205098L;

    /**
     * Column headers of the per-visit table; their order must match the order in which
     * generateXLSReport creates the 14 cells of each visit row, and their count sets how many
     * columns get auto-sized.
     */
    private static final String[] TITLES = { "Name", "Phone", "Email", "Created on", "Reservation date/time", "Covers",
			"Seated on", "Host", "Table(s)", "# Visits", "# No Show", "# Cancellations", "Guest codes", "Reservation notes" };
    /**
     * Headers of the per-day summary table, matching its three cells: formatted day, reservation
     * count and summed covers.
     */
    private static final String[] STATUS_TITLES = { "Date", "# Reservations", "Covers" };

    /**
     * Guest codes keyed by person id, read through the Lombok getter by getGuestAttributes; a
     * person id with no entry shows "-".
     */
    protected Map<Long, List<String>> guestsAttributes;

    /**
     * Resolves assigned resource ids to table names, queried once per visit row, so it must be set
     * before generateXLSReport runs.
     */
    private ResourceRepository resourceRepository;

	@Override
	public void generateXLSReport() {
        // Keys are formatted day strings, so visits on the same calendar day share one entry; the
        // LinkedHashMap keeps days in the order they first appear in getVisits().
        Map<String, Map<String,Integer>> statsMap = new LinkedHashMap<String, Map<String,Integer>>();

        // Calcul du nombre de covers et de reservations pour chaque jour
        for (VisitEntity visit : getVisits()) {
            // The seated time wins over the booked time when it is known, so a visit booked before
            // midnight but seated after it is counted on the later day.
            LocalDateTime date = (visit.getActualArrival() == null ? visit.getArrival() : visit.getActualArrival());
            String arrivalDate = date.toString("EEEE, MMM dd yyyy");
            if (!statsMap.containsKey(arrivalDate)) {
                Map<String, Integer> dayStats = new HashMap<String, Integer>();
                dayStats.put("covers", 0);
                dayStats.put("count", 0);
                statsMap.put(arrivalDate, dayStats);
            }

            Map<String, Integer> dayStats = statsMap.get(arrivalDate);
            // Each visit adds its actual covers and one reservation; e.g. two visits on one day
            // with 2 and 4 covers give count 2 and covers 6.
            dayStats.put("covers", dayStats.get("covers") + visit.getActualCovers());
            dayStats.put("count", dayStats.get("count") + 1);
        }

        // Creation du fichier final
        HSSFWorkbook xlsFile = new HSSFWorkbook();
        Sheet sheet1 = xlsFile.createSheet("Sheet #1");

        Map<String, CellStyle> styles = createStyles(xlsFile);

        createRow0(sheet1, styles);

        // Stats
        int rownum = 2;
        // Rows 0 and 1 hold the title and a blank gap, so the summary header lands on row 2 and
        // the day rows follow from row 3.
        Row statHeaderRow = sheet1.createRow(rownum++);
        statHeaderRow.setHeightInPoints(40);

        for (int i = 0; i < STATUS_TITLES.length; i++) {
            Cell cell = statHeaderRow.createCell(i);

            cell.setCellValue(STATUS_TITLES[i]);
            cell.setCellStyle(styles.get("header"));
        }

        for (Map.Entry<String, Map<String, Integer>> statEntry : statsMap.entrySet()) {
            Row row = sheet1.createRow(rownum++);
            int j = 0;
            Cell cell;
            // rownum has already been advanced past this row, so the style follows the parity of
            // the next index: the row at index 3 gets row_0, index 4 gets row_1, alternating the
            // fills.
            CellStyle style = styles.get("row_" + rownum % 2);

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

        // Headers
        rownum++;
        // The extra increment just above leaves one blank row between the summary table and the
        // visit header.
        Row headerRow = sheet1.createRow(rownum++);
        headerRow.setHeightInPoints(40);

        for (int i = 0; i < TITLES.length; i++) {
            Cell cell = headerRow.createCell(i);

            cell.setCellValue(TITLES[i]);
            cell.setCellStyle(styles.get("header"));
        }

        // Insertion des donnees
        for (VisitEntity visit : getVisits()) {
            Row row = sheet1.createRow(rownum++);
            int j = 0;
            Cell cell;
            CellStyle style = styles.get("row_" + rownum % 2);

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(visit.getGuestName());

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            String phoneNumber = "-";
            // A missing or zero number prints "-". With a country, its calling code is prefixed,
            // e.g. code 33 and number 612345678 give "+33612345678"; without a country, the
            // person's default phone replaces the bare number when there is one.
            if(visit.getGuestPhoneNumber() != null && visit.getGuestPhoneNumber() != 0) {
                phoneNumber = visit.getGuestPhoneNumber().toString();
                if(visit.getGuestPhoneCountry() != null) {
                    phoneNumber = "+" + visit.getGuestPhoneCountry().getCallingCode() + phoneNumber;
                }
                else if(visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultPhone() != null) {
                    phoneNumber = visit.getPerson().getContact().getDefaultPhone().toString();
                }
            }
            cell.setCellValue(phoneNumber);

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            if(visit.getPerson() != null && visit.getPerson().getContact() != null && visit.getPerson().getContact().getDefaultEmail() != null) {
                EmailEntity email = visit.getPerson().getContact().getDefaultEmail();
                cell.setCellValue(email.getEmailAddress());
            }
            else {
                cell.setCellValue("-");
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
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
            // Sorting puts HOST comments ahead of all others, with newer ids first within each
            // group; the first HOST comment fills the Host column and is removed, so the
            // Reservation notes column further down lists only what remains.
            if(comments != null && comments.size() > 0) {
            	// HOST comments first, then newest first
            	Collections.sort(comments, new Comparator<VisitCommentEntity>() {

					@Override
					public int compare(VisitCommentEntity o1, VisitCommentEntity o2) {
						int statusAddition = 0;
						if("HOST".equals(o1.getCode())) statusAddition-=10;
						if("HOST".equals(o2.getCode())) statusAddition+=10;
						// Long.compareTo yields -1, 0 or 1, so the 10-point bias always outweighs
						// it: a HOST comment with id 5 against a plain one with id 9 gives 1 - 10
						// = -9, sorting the HOST comment first; two HOST comments cancel out and
						// fall back to higher id first.
						return Long.valueOf(o2.getId()).compareTo(o1.getId()) + statusAddition;
					}
				});

            	// After sorting, a HOST comment exists only if the first one is HOST; otherwise
            	// the Host column shows "-" and every comment stays for the notes column.
            	VisitCommentEntity visitComment = comments.get(0);
				if("HOST".equals(visitComment.getCode())) {
					cell.setCellValue(visitComment.getComment());
					comments.remove(visitComment);
				}
				else {
					cell.setCellValue("-");
				}
            }
            else {
            	cell.setCellValue("-");
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // Only a non-null empty set prints "-"; a null set goes through the lookup with an
            // empty id set from getAssignedResourcesSet. Names are joined with commas in the order
            // the returned set iterates.
            if (visit.getAssignedResources() != null && visit.getAssignedResources().size() <= 0) {
                cell.setCellValue("-");
            }
            else {
                Set<ResourceEntity> resourcesSet = resourceRepository.findAllByIdIn(getAssignedResourcesSet(visit.getAssignedResources()));
                List<String> resources = new ArrayList<>();
                for (ResourceEntity resource : resourcesSet) {
                    resources.add(resource.getName());
                }
                cell.setCellValue(StringUtils.join(resources, ","));
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // These three columns count the guest's visits by status through the inherited
            // getGuestStatusCount.
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.DEPARTED));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.NO_SHOW));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(getGuestStatusCount(visit, VisitEntity.VisitStatus.CANCELLED));

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // Guest codes are looked up by person id, so a visit without one prints "-".
            if(visit.getPersonId() != null) {
                cell.setCellValue(getGuestAttributes(visit));
            }
            else {
                cell.setCellValue("-");
            }

            cell = row.createCell(j++);
            cell.setCellStyle(style);
            // comments is still the sorted copy minus any HOST comment taken above, so the notes
            // appear newest first, one per line within the cell.
            if(comments != null && comments.size() > 0) {
            	List<String> commentsArray = new ArrayList<String>();
            	for(VisitCommentEntity comment : comments) {
            		commentsArray.add(comment.getComment());
            	}
                cell.setCellValue(StringUtils.join(commentsArray, "\n"));
            }
            else {
                cell.setCellValue("-");
            }

        }

        // Resize columns
        for (int i = 0; i < TITLES.length; i++) {
            // Sizes the 14 visit columns, which also covers the three summary columns that share
            // indexes 0 to 2.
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
     * Methode protegee, a surcharger si besoin
     *
     * @param visit Visit on which we want to extract informations
     * @return return the attributes of the guests
     */
    protected String getGuestAttributes(VisitEntity visit) {
        // Returns the person's codes joined with ", ", e.g. VIP and Allergy give "VIP, Allergy";
        // no entry or an empty list gives "-".
        if(getGuestsAttributes().containsKey(visit.getPersonId())) {
            List<String> attributes = getGuestsAttributes().get(visit.getPersonId());
            if(attributes.size() > 0) {
                return StringUtils.join(attributes, ", ");
            }
        }
        return "-";
    }

    /**
     * Writes the title row: the brand text in column 0, merged across columns 0-2, and the report
     * name in column 3, merged across columns 3-10, both in the header_bold style.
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
        cell.setCellValue("Honored reservations");
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 3, 10));
    }

	@Override
	public String getXLSFilename() {
		return "Reserveout-honored-list";
	}

    /**
     * Collects the resource ids of a visit's assigned resources for the repository lookup; a null
     * set yields an empty set, and repeated ids collapse into one.
     */
    private Set<Long> getAssignedResourcesSet(Set<VisitResourceEntity> resourcesSet) {
        Set<Long> returnSet = new HashSet<>();
        if(resourcesSet != null) {
            for(VisitResourceEntity entity : resourcesSet) {
                returnSet.add(entity.getResourceId());
            }
        }
        return returnSet;
    }
}
