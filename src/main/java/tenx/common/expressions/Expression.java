/*
 * Parses a condition into a tree of suppliers, then evaluates that tree once. parseOr, parseAnd
 * and parseComparison each read operands at the next-higher level and join them left to right
 * through operator(), so a || b || c becomes (a || b) || c. parseValue turns literals, state reads
 * and function calls into suppliers. State, function and operator names are looked up while
 * parsing, but state values are read only at evaluation. _text and _pos are shared by every parse
 * method, so an instance parses one text at a time.
 */
package tenx.common.expressions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import tenx.common.BaseRuntimeState;
import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * A small recursive-descent evaluator of conditions such as
 * {@code contains(email-state.subject, 'Invoice') && email-state.hasAttachment == true}.
 * Values: 'text' or "text", numbers, true, false, null, and {@code <state>.<name>} read from the
 * named state; functions and operators come from the maps given. From lowest to highest
 * precedence: ||, &&, the comparisons (== != < <= > >=), !, then values and parentheses.
 */
public class Expression
{
	/**
	 * Order matters here: "<=" must be tried before "<", or it would be read as "<" followed by a
	 * stray "=".
	 */
	private static final String[] COMPARISONS = { "==", "!=", "<=", ">=", "<", ">" };

	private final HashMap<String, BaseRuntimeState> _states;
	private final HashMap<String, Function<List<Object>, Object>> _fnMap;
	private final HashMap<String, BiFunction<Supplier<Object>, Supplier<Object>, Object>> _opMap;
	private final Tracer _t;
	/**
	 * evaluate() resets _text and _pos. _value is set only on success, so after a failed
	 * evaluate() getValue() still returns the earlier result, or null if none succeeded.
	 */
	private String _text;
	private int _pos;
	private Object _value;

	public Expression(HashMap<String, BaseRuntimeState> states, HashMap<String, Function<List<Object>, Object>> fnMap,
			HashMap<String, BiFunction<Supplier<Object>, Supplier<Object>, Object>> opMap, String appName)
	{
		Snippets.ThrowIfNull(states, "states cannot be null!");
		Snippets.ThrowIfNull(fnMap, "fnMap cannot be null!");
		Snippets.ThrowIfNull(opMap, "opMap cannot be null!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_states = states;
		_fnMap = fnMap;
		_opMap = opMap;
		_t = new Tracer(appName, Expression.class.getName());
	}

	/**
	 * Parses the whole text, then evaluates it; any failure names the text.
	 */
	public Expression evaluate(String text) throws Exception
	{
		final String my_name = "evaluate";
		Snippets.ThrowIfNull(text, "text cannot be null!");
		_text = text;
		_pos = 0;
		try
		{
			Supplier<Object> root = parseOr();
			// Text left after a complete expression is an error rather than being ignored, such as
			// the ")" in "a.b == 1)".
			if (more())
				throw new IllegalArgumentException("unexpected '" + _text.substring(_pos) + "'");
			// Only here are state values read and functions and operators run, so an unknown value
			// name in a known state fails now, not while parsing.
			_value = root.get();
		}
		catch (Exception e)
		{
			throw new Exception("Cannot evaluate expression [" + text + "]: " + e.getMessage(), e);
		}
		_t.debug(my_name, "[" + text + "] = " + _value);
		return this;
	}

	public Object getValue()
	{
		return _value;
	}

	private Supplier<Object> parseOr()
	{
		Supplier<Object> left = parseAnd();
		while (accept("||"))
			left = operator("||", left, parseAnd());
		return left;
	}

	private Supplier<Object> parseAnd()
	{
		Supplier<Object> left = parseComparison();
		while (accept("&&"))
			left = operator("&&", left, parseComparison());
		return left;
	}

	private Supplier<Object> parseComparison()
	{
		Supplier<Object> left = parseNot();
		String op;
		while ((op = acceptComparison()) != null)
			left = operator(op, left, parseNot());
		return left;
	}

	/** Takes the comparison operator that comes next, two-character ones first, or null. */
	private String acceptComparison()
	{
		for (String op : COMPARISONS)
		{
			if (accept(op))
				return op;
		}
		return null;
	}

	private Supplier<Object> parseNot()
	{
		// "!" binds tighter than comparisons: "!a.b == c.d" negates a.b only, and the operator
		// gets null as its second operand.
		if (accept("!"))
			return operator("!", parseNot(), null);
		return parseValue();
	}

	private Supplier<Object> parseValue()
	{
		if (!more())
			throw new IllegalArgumentException("unexpected end");
		char c = _text.charAt(_pos);
		if (accept("("))
		{
			Supplier<Object> inner = parseOr();
			expect(")");
			return inner;
		}
		if (c == '\'' || c == '"')
		{
			int end = _text.indexOf(c, _pos + 1);
			if (end < 0)
				throw new IllegalArgumentException("unterminated string");
			String s = _text.substring(_pos + 1, end);
			_pos = end + 1;
			return () -> s;
		}
		// A number is a run of digits and dots, optionally after a leading '-'. "-2.5" becomes
		// -2.5, while a lone "-" or "1.2.3" makes BigDecimal throw. Because '-' starts a number
		// here, a name cannot begin with '-'.
		if (Character.isDigit(c) || c == '-')
		{
			int start = _pos++;
			while (_pos < _text.length() && (Character.isDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '.'))
				_pos++;
			BigDecimal n = new BigDecimal(_text.substring(start, _pos));
			return () -> n;
		}
		String name = name();
		if (accept("."))
		{
			// The state is found now, so an unknown state fails at parse time, while the value
			// name is checked by getValue only at evaluation.
			BaseRuntimeState state = _states.get(name);
			if (state == null)
				throw new IllegalArgumentException("unknown state '" + name + "'");
			String valueName = name();
			return () -> state.getValue(valueName);
		}
		if (accept("("))
		{
			Function<List<Object>, Object> fn = _fnMap.get(name);
			if (fn == null)
				throw new IllegalArgumentException("unknown function '" + name + "'");
			List<Supplier<Object>> args = new ArrayList<>();
			if (!accept(")"))
			{
				do
					args.add(parseOr());
				while (accept(","));
				expect(")");
			}
			// Unlike operators, a function gets all its arguments already evaluated, in order.
			return () -> {
				List<Object> values = new ArrayList<>();
				for (Supplier<Object> a : args)
					values.add(a.get());
				return fn.apply(values);
			};
		}
		// These are keywords only as bare names; followed by '.' or '(' the same word is read
		// above as a state or function name.
		switch (name)
		{
			case "true": return () -> Boolean.TRUE;
			case "false": return () -> Boolean.FALSE;
			case "null": return () -> null;
			default: throw new IllegalArgumentException("unknown name '" + name + "'");
		}
	}

	private Supplier<Object> operator(String op, Supplier<Object> a, Supplier<Object> b)
	{
		BiFunction<Supplier<Object>, Supplier<Object>, Object> fn = _opMap.get(op);
		if (fn == null)
			throw new IllegalArgumentException("unknown operator '" + op + "'");
		// The operator receives its operands unevaluated and decides whether to evaluate them. A
		// name missing from the map fails at parse time.
		return () -> fn.apply(a, b);
	}

	/** Reads a name of letters, digits, '_' and '-', such as email-state. */
	private String name()
	{
		more();
		int start = _pos;
		while (_pos < _text.length() && (Character.isLetterOrDigit(_text.charAt(_pos)) || "_-".indexOf(_text.charAt(_pos)) >= 0))
			_pos++;
		if (start == _pos)
			throw new IllegalArgumentException("unexpected '" + _text.substring(_pos) + "'");
		return _text.substring(start, _pos);
	}

	/** Skips blanks; true while text is left. */
	private boolean more()
	{
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
			_pos++;
		return _pos < _text.length();
	}

	private boolean accept(String token)
	{
		// Matches by prefix only, without checking what follows, so longer tokens must be tried
		// before their prefixes.
		if (more() && _text.startsWith(token, _pos))
		{
			_pos += token.length();
			return true;
		}
		return false;
	}

	private void expect(String token)
	{
		if (!accept(token))
			throw new IllegalArgumentException("expected '" + token + "' at " + _pos);
	}
}
