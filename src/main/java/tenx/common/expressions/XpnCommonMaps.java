/*
 * Fills, once when the class loads, a function map and an operator map of the shapes an Expression
 * takes. The comparison operators share same() and compare().
 */
package tenx.common.expressions;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import tenx.common.utils.datetime.DateTimeUtilities;

/**
 * The default functions and operators of an Expression. A function takes its evaluated arguments;
 * an operator takes its operands unevaluated, so that && and || evaluate the right one only when
 * needed (the unary ! uses only the first). Numbers compare numerically, other values with
 * equals/compareTo.
 */
public class XpnCommonMaps
{
	public static final HashMap<String, Function<List<Object>, Object>> COMMON_DEFAULT_XFN_MAP = new HashMap<>();
	public static final HashMap<String, BiFunction<Supplier<Object>, Supplier<Object>, Object>> COMMON_DEFAULT_XOP_MAP = new HashMap<>();

	static
	{
		// Each text function converts its first two arguments with String.valueOf, so a null value
		// becomes "null". Fewer than two arguments throws IndexOutOfBoundsException.
		COMMON_DEFAULT_XFN_MAP.put("contains", a -> String.valueOf(a.get(0)).contains(String.valueOf(a.get(1))));
		COMMON_DEFAULT_XFN_MAP.put("startsWith", a -> String.valueOf(a.get(0)).startsWith(String.valueOf(a.get(1))));
		COMMON_DEFAULT_XFN_MAP.put("endsWith", a -> String.valueOf(a.get(0)).endsWith(String.valueOf(a.get(1))));
		COMMON_DEFAULT_XFN_MAP.put("matches", a -> String.valueOf(a.get(0)).matches(String.valueOf(a.get(1))));
		// The first argument must be a String, or the cast throws.
		COMMON_DEFAULT_XFN_MAP.put("now", a -> DateTimeUtilities.GetNowAsString((String) a.get(0)));

		COMMON_DEFAULT_XOP_MAP.put("==", (a, b) -> same(a.get(), b.get()));
		COMMON_DEFAULT_XOP_MAP.put("!=", (a, b) -> !same(a.get(), b.get()));
		COMMON_DEFAULT_XOP_MAP.put("<", (a, b) -> compare(a.get(), b.get()) < 0);
		COMMON_DEFAULT_XOP_MAP.put("<=", (a, b) -> compare(a.get(), b.get()) <= 0);
		COMMON_DEFAULT_XOP_MAP.put(">", (a, b) -> compare(a.get(), b.get()) > 0);
		COMMON_DEFAULT_XOP_MAP.put(">=", (a, b) -> compare(a.get(), b.get()) >= 0);
		// The right operand is evaluated only when needed. A null or non-Boolean operand fails on
		// the cast or unboxing.
		COMMON_DEFAULT_XOP_MAP.put("&&", (a, b) -> (Boolean) a.get() && (Boolean) b.get());
		COMMON_DEFAULT_XOP_MAP.put("||", (a, b) -> (Boolean) a.get() || (Boolean) b.get());
		COMMON_DEFAULT_XOP_MAP.put("!", (a, b) -> !(Boolean) a.get());
	}

	private static boolean same(Object a, Object b)
	{
		// Numbers of different types compare by value: an Integer 5 from a state equals the
		// literal 5.0, which Objects.equals would not.
		if (a instanceof Number && b instanceof Number)
			return compare(a, b) == 0;
		return Objects.equals(a, b);
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		// A null left side, or a String against a number, throws here.
		return ((Comparable<Object>) a).compareTo(b);
	}
}
