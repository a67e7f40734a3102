/*
 * A converter that casts its input to Void. Void has no instances, so only null passes the cast
 * and is returned.
 */
package app.sync.base;

import app.core.ResultCallback;
import tasks.Converter;

public final class VoidConverter extends Converter<Void> {

	public VoidConverter(ModelRegistry registry, ResultCallback callback, String output) {
		super(callback, output);
	}

	@Override
	public final Object convert(Object input) {
		return (Void)input;
	}

}
