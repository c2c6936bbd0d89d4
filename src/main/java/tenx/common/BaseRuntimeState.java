package tenx.common;

import java.util.HashMap;

/**
 * Named values that an expression reads as "<state>.<name>". Subclasses declare their names and
 * set them; lock() makes the state read-only.
 */
public abstract class BaseRuntimeState {
	private final HashMap<String, Object> _values = new HashMap<String, Object>();
	private boolean _locked = false;

	protected BaseRuntimeState setValue(String name, Object value) {
		if (_locked)
			throw new IllegalStateException("The state is locked; '" + name + "' cannot be set!");
		_values.put(name, value);
		return this;
	}

	public Object getValue(String name) {
		// containsKey rather than a null check, so a name set to null reads as null while a name
		// never set throws.
		if (!_values.containsKey(name))
			throw new IllegalArgumentException("The state has no value named '" + name + "'!");
		return _values.get(name);
	}

	public boolean isLocked() {
		return _locked;
	}

	public BaseRuntimeState lock() {
		_locked = true;
		return this;
	}
}
