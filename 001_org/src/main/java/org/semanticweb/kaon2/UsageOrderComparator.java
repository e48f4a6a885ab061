package org.semanticweb.kaon2;

import java.util.Comparator;

/**
 * Singleton comparator that orders entity usages by their usage value.
 */
public class UsageOrderComparator implements Comparator<EntityUsage> {

	public static final Comparator<EntityUsage> INSTANCE = new UsageOrderComparator();

	protected UsageOrderComparator() {
	}

	/**
	 * Compares the entity usages E1, E2. Returns <code>0</code> if both
	 * entities have the same usage, a negative integer if E1 is less than E2 ,
	 * or a positive integer if E1 is greater than E2.
	 * 
	 * @param entity1
	 *            EntityUsage
	 * @param entity2
	 *            EntityUsage
	 * @return int
	 */
	public int compare(EntityUsage entity1, EntityUsage entity2) {

		return entity1.usage - entity2.usage;

	}
}
