package com.branevik.utils.json;

/**
 * Classes implementing this interface can serialize themselves to JSON.
 */
public interface JSONAware {
	/**
	 * @return the object's JSON string representation
	 */
	String toJSONString();
}
