package com.tencent.wlxsdk.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * class to convert itself into a JSON string.
 */
public interface JSONString {
    /**
     * The <code>toJSONString</code> method allows a class to produce its own JSON
     * serialization. 
     *
     * @return A strictly syntactically correct JSON text.
     */
    public String toJSONString();
}
