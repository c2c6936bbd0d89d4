package tenx.common.utils.advanced.string;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tenx.common.BaseRuntimeState;
import tenx.common.expressions.Expression;
import tenx.common.utils.Snippets;

/**
 * Realizes a string: each key of the additional info (such as ###TRG_0_GRP_1###) is replaced by
 * its value, then each ###...### left is evaluated as an Expression, e.g. ###now('yyyy-MM-dd')###.
 * Text outside ### is left as it is.
 */
public class StringRealizer
{
	/**
	 * Non-greedy, so "###a### and ###b###" yields two expressions, "a" and "b". The dot does not
	 * match a line break, so an expression cannot span lines. An empty "######" is left as text.
	 */
	private static final Pattern EXPRESSION = Pattern.compile("###(.+?)###");

	private final String _appName;
	private HashMap<String, String> _additionalInfo = new HashMap<>();
	private HashMap<String, Function<List<Object>, Object>> _fnMap;
	private HashMap<String, BiFunction<Supplier<Object>, Supplier<Object>, Object>> _opMap;
	private String _unrealized;
	private String _realized;

	public StringRealizer(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName = appName;
	}

	/**
	 * Starts a new string: clears the string, the additional info and the maps.
	 */
	public StringRealizer newString()
	{
		// The function and operator maps are dropped as well and must be set again for each
		// string.
		_additionalInfo = new HashMap<>();
		_fnMap = null;
		_opMap = null;
		_unrealized = null;
		_realized = null;
		return this;
	}

	public StringRealizer putAdditionalInfo(Map<String, String> info)
	{
		Snippets.ThrowIfNull(info, "info cannot be null!");
		// A key that is already present takes the new value.
		_additionalInfo.putAll(info);
		return this;
	}

	public StringRealizer setUnrealizedString(String text)
	{
		Snippets.ThrowIfNull(text, "text cannot be null!");
		_unrealized = text;
		return this;
	}

	public StringRealizer setFunctionMap(HashMap<String, Function<List<Object>, Object>> fnMap)
	{
		_fnMap = fnMap;
		return this;
	}

	public StringRealizer setOperatorMap(HashMap<String, BiFunction<Supplier<Object>, Supplier<Object>, Object>> opMap)
	{
		_opMap = opMap;
		return this;
	}

	/**
	 * Throws when a ###...### left after the additional info cannot be evaluated.
	 */
	public StringRealizer realize() throws Exception
	{
		Snippets.ThrowIfNull(_unrealized, "Please set the unrealized string before calling realize()!");
		String s = _unrealized;
		// Keys are matched as literal text, not regexes, and every occurrence is replaced. This
		// runs before evaluation, so a value may itself hold a ###...### that is then evaluated.
		for (Map.Entry<String, String> e : _additionalInfo.entrySet())
			s = s.replace(e.getKey(), e.getValue());

		Matcher m = EXPRESSION.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			// A new Expression per match with an empty state map. The function and operator maps
			// are null unless they were set.
			Object value = new Expression(new HashMap<String, BaseRuntimeState>(), _fnMap, _opMap, _appName)
					.evaluate(m.group(1)).getValue();
			// quoteReplacement keeps any $ or \ in the value literal. A null value is written as
			// "null".
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		m.appendTail(sb);
		_realized = sb.toString();
		return this;
	}

	public String getRealizedString()
	{
		return _realized;
	}

	/**
	 * Gives affix + name + affix; a name that already starts and ends with the affix is left alone.
	 */
	public static String normalizeAffixes(String name, String affix)
	{
		Snippets.ThrowIfNull(name, "name cannot be null!");
		Snippets.ThrowIfNullOrEmptyString(affix, "affix cannot be null or empty!");
		// For example, "TRG" with "###" gives "###TRG###". "###TRG" starts with the affix but does
		// not end with it, so it is wrapped again.
		if (name.startsWith(affix) && name.endsWith(affix))
			return name;
		return affix + name + affix;
	}
}
