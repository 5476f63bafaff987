package com.tencent.wlxsdk.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer is a JSONWriter type that produces a string value.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer.
	 */
	public JSONStringer() {
		// The StringWriter collects everything written, and toString returns its contents.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if there
	 * was a problem in the construction of the JSON text (such as the calls to 
	 * <code>array</code> were not properly balanced with calls to 
	 * <code>endArray</code>).
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		// Text is returned only when the writer's mode is 'd'; any other mode yields null rather
		// than partial JSON.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
