/*
 * Builds a TemporalRule from its single-element XML form, reading each attribute of the root
 * element with a DOM parser. An absent attribute leaves that part of the rule unset. Malformed XML
 * or an unknown day name raises a ReserveOutException, while a badly formed date or time raises
 * Joda's IllegalArgumentException.
 */
package com.ro.lib.util.temporal;

import com.ro.lib.util.ReserveOutException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the form TemporalRule.toXML writes, e.g.
 * {@code <temporalRule startDate="2026-01-01" endDate="2026-12-31" days="MON,TUE" startTime="18:00" endTime="23:00"/>};
 * every attribute is optional.
 */
public class TemporalRuleXmlParser {

	public static final TemporalRuleXmlParser instance = new TemporalRuleXmlParser();

	public TemporalRuleXmlParser() {
	}

	/**
	 * Returns null for null or empty text.
	 */
	public TemporalRule parseTemporalRulesXml(String xml) {
		if (xml == null || xml.trim().isEmpty())
			return null;
		Element root;
		try {
			// A new factory on each call. The root element's name is not checked, so any single
			// element carrying these attributes is read.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new ReserveOutException("Invalid temporal rule: " + xml, e);
		}
		TemporalRule rule = new TemporalRule();
		if (root.hasAttribute("startDate"))
			rule.setStartDate(LocalDate.parse(root.getAttribute("startDate")));
		if (root.hasAttribute("endDate"))
			rule.setEndDate(LocalDate.parse(root.getAttribute("endDate")));
		if (root.hasAttribute("days")) {
			// A present but empty days attribute gives an empty set, which the rule treats as no
			// day restriction.
			Set<Integer> days = new HashSet<>();
			for (String name : root.getAttribute("days").split(",")) {
				// Empty pieces, such as those left by a trailing comma, are skipped.
				if (name.trim().isEmpty())
					continue;
				// Names are matched after trimming and upper-casing, so mon is accepted. The index
				// in DAY_NAMES plus one gives the Joda day number: SAT at index 5 becomes 6.
				int index = Arrays.asList(TemporalRule.DAY_NAMES).indexOf(name.trim().toUpperCase());
				if (index < 0)
					throw new ReserveOutException("Invalid day in temporal rule: " + name);
				days.add(index + 1);
			}
			rule.setDays(days);
		}
		if (root.hasAttribute("startTime"))
			rule.setStartTime(LocalTime.parse(root.getAttribute("startTime")));
		if (root.hasAttribute("endTime"))
			rule.setEndTime(LocalTime.parse(root.getAttribute("endTime")));
		return rule;
	}
}
