/*
 * Decides whether a visit rule is enforced for a booking query by running the rule's stored JEXL
 * text against variables built from the query, any existing visit, the guest, and the area and
 * venue state. evaluate chooses between a multi-statement script, compiled through the scripting
 * engine, and a single expression from the shared JexlEngine. It then builds the matching context
 * and turns the result into a boolean. Both engines are static and shared by every instance. Rules
 * in the CLOSING category, rules without an expression, and scripts that throw while running all
 * count as enforced.
 */
package com.ro.lib.visit.entity.rule;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.jexl2.scripting.JexlScriptEngine;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.stereotype.Component;

@Component
public class RuleEvaluator {

	/**
	 * Parses the single-expression rules; the cache set below keeps up to 5000 parsed expressions,
	 * so a repeated rule text is not parsed again.
	 */
	protected static final JexlEngine engine = new JexlEngine();
	protected static final JexlScriptEngine scriptEngine = new JexlScriptEngine();

	static {
		engine.setCache(5000);
	}

	public boolean evaluate(final VisitRuleEntity visitRule, final BookingQuery query, final VisitEntity existing, final GuestEntity guest, final VisitState areaState,
			final VisitState venueState) {

		// Closing rules are enforced without reading their expression; the case-insensitive match
		// also accepts "closing", and a null category falls through.
		if ("CLOSING".equalsIgnoreCase(visitRule.getCategory())) {
			return true;
		}

		CompiledScript evaluateScript = null;

		if (StringUtils.isNotEmpty(visitRule.getEvaluateExpression())) {
			// a ';' marks a multi-statement script, otherwise it is a single expression
			try {
				// If compiling throws, evaluateScript stays null and the same text is tried below
				// as a single expression.
				evaluateScript = StringUtils.contains(visitRule.getEvaluateExpression(), ';') ? scriptEngine.compile(visitRule.getEvaluateExpression()) : null;
			} catch (final ScriptException e) {
				e.printStackTrace();
				evaluateScript = null;
			}
			// At most one of the script and the expression is non-null past this point, so only
			// one branch runs.
			Expression evaluateExpression = (evaluateScript == null) ? engine.createExpression(visitRule.getEvaluateExpression()) : null;
			if (evaluateExpression != null) {
				final JexlContext ruleContext = getContext(query, existing, guest, areaState, venueState);
				return (getBooleanResult(evaluateExpression.evaluate(ruleContext)));
			} else if (evaluateScript != null) {
				ScriptContext ruleContext = getScriptContext(query, existing, guest, areaState, venueState);
				try {
					return getBooleanResult(evaluateScript.eval(ruleContext));
				} catch (ScriptException e) {
					e.printStackTrace();
					// A script that fails while running leaves the rule enforced, as if it had no
					// expression.
					return true;
				}
			}
		}

		//otherwise by default it activates it

		return true;
	}

	/**
	 * A Boolean is returned as is, and a number is true only when its int value is above zero, so
	 * 0.7 truncates to 0 and gives false. Null and every other type, strings included, give false.
	 */
	private boolean getBooleanResult(final Object object) {
		if (object != null) {
			if (object instanceof Boolean) {
				return (Boolean) object;
			}
			if (object instanceof Number) {
				return ((Number) object).intValue() > 0;
			}
		}
		return false;
	}

	/**
	 * Requires non-null query and areaState, and an existing visit with a non-null arrival, since
	 * each is dereferenced.
	 */
	private JexlContext getContext(final BookingQuery query, final VisitEntity existing, final GuestEntity guest, final VisitState areaState, final VisitState venueState) {
		final JexlContext context = new MapContext();
		context.set("query", query);
		context.set("existing", existing);
		context.set("guest", guest);
		context.set("area", areaState);
		context.set("venue", venueState);
		// Takes out the existing visit's covers so an edited booking is not counted twice: area
		// 40, query 6, existing 4 gives 42.
		context.set("covers", areaState.getCovers() + query.getCovers() - (existing != null ? existing.getCovers() : 0));
		// A new booking adds one group; editing an existing visit keeps the group count.
		context.set("groups", areaState.getGroups() + (existing != null ? 0 : 1));
		int justArrivedCovers = areaState.getJustArrivedCovers() + query.getCovers();
		int justArrivedGroups = areaState.getJustArrivedGroups() + 1;
		// The query counts as a new arrival unless the existing visit has the same arrival time,
		// in which case its covers and group are taken back out: just-arrived 10, query 3,
		// existing 2 gives 11 covers.
		if (existing != null && existing.getArrival().equals(query.getArrival())) {
			justArrivedCovers -= existing.getCovers();
			justArrivedGroups--;
		}
		context.set("justArrivedCovers", justArrivedCovers);
		context.set("justArrivedGroups", justArrivedGroups);
		context.set("current_date", LocalDate.now());
		context.set("current_time", LocalTime.now());
		context.set("current_datetime", LocalDateTime.now());
		return context;
	}
	
	/**
	 * Sets the same variables as getContext, in engine scope, for the compiled-script path; any
	 * change to one must be made in the other.
	 */
	private ScriptContext getScriptContext(final BookingQuery query, final VisitEntity existing, final GuestEntity guest, final VisitState areaState, final VisitState venueState) {
		final ScriptContext context = new SimpleScriptContext();
		context.setAttribute("query", query, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("existing", existing, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("guest", guest, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("area", areaState, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("venue", venueState, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("covers", areaState.getCovers() + query.getCovers() - (existing != null ? existing.getCovers() : 0), ScriptContext.ENGINE_SCOPE);
		context.setAttribute("groups", areaState.getGroups() + (existing != null ? 0 : 1), ScriptContext.ENGINE_SCOPE);
		int justArrivedCovers = areaState.getJustArrivedCovers() + query.getCovers();
		int justArrivedGroups = areaState.getJustArrivedGroups() + 1;
		if (existing != null && existing.getArrival().equals(query.getArrival())) {
			justArrivedCovers -= existing.getCovers();
			justArrivedGroups--;
		}
		context.setAttribute("justArrivedCovers", justArrivedCovers, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("justArrivedGroups", justArrivedGroups, ScriptContext.ENGINE_SCOPE);
		context.setAttribute("current_date", LocalDate.now(), ScriptContext.ENGINE_SCOPE);
		context.setAttribute("current_time", LocalTime.now(), ScriptContext.ENGINE_SCOPE);
		context.setAttribute("current_datetime", LocalDateTime.now(), ScriptContext.ENGINE_SCOPE);
		return context;
	}
	
	/**
	 * Checks a sample expression against a query arriving in four hours; three hours earlier is
	 * still after now, so it prints true.
	 */
	public static void main(String[] args) {
		Expression exp = engine.createExpression("query.arrival.minusHours(3).isAfter(current_datetime)");
		System.out.println(LocalDateTime.now().getDayOfWeek());
		JexlContext context = new MapContext();
		BookingQuery query = new BookingQuery(); query.setArrival(LocalDateTime.now().plusHours(4));
		context.set("query", query);
		context.set("current_date", LocalDate.now());
		context.set("current_time", LocalTime.now());
		context.set("current_datetime", LocalDateTime.now());
		System.out.println(exp.evaluate(context));
	}
}
