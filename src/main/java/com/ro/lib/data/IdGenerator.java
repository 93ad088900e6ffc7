package com.ro.lib.data;

import com.ro.lib.util.IdUtils;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Keeps an id already set on the entity (non-null, non-zero), else gives a new IdUtils id.
 */
public class IdGenerator implements IdentifierGenerator {

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) {
		// Reads the id the entity already holds, so callers may assign ids themselves.
		Serializable id = session.getEntityPersister(null, object).getIdentifier(object, session);
		// Non-numeric ids and 0 fall through; 0 covers primitive long ids that were never set.
		if (id instanceof Number && ((Number) id).longValue() != 0)
			return id;
		return IdUtils.newID();
	}
}
