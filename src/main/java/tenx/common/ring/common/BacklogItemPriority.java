package tenx.common.ring.common;

/**
 * Priority of a ring backlog item; it names the backlog folder the item is written to.
 */
public enum BacklogItemPriority
{
	HIGH, NORMAL, LOW;

	/**
	 * "high", "normal" or "low" (any case); null gives NORMAL.
	 */
	public static BacklogItemPriority getEnumFromString(String priority)
	{
		if(priority == null)
			return NORMAL;
		// Any other text, including an empty one, throws IllegalArgumentException from valueOf.
		return valueOf(priority.toUpperCase());
	}
}
