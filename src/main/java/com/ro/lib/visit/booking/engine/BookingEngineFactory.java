/*
 * Picks a BookingEngine for an outlet by its engine type by fetching a named Spring bean with
 * arguments.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class BookingEngineFactory {

	@Autowired
	private ApplicationContext appContext;

	public BookingEngine getBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
		switch (outlet.getEngineType()) {
		case RESPAK:
			return (RespakBookingEngine) appContext.getBean("respakBookingEngine", outlet);
		case RO_CAPACITY:
			// Only this branch passes the rules and visits to the bean.
			return (RestaurantBookingEngine) appContext.getBean("restaurantBookingEngine", outlet, rules, visits);
		default:
			// Other engine types yield null, which callers must handle.
			return null;
		}
	}
}
