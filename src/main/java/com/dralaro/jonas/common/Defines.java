/*
 * Holds app-wide constants: durations in milliseconds, enum tags for request kinds, handler
 * messages and request outcomes, a timer ID range, and one mutable, non-final debug flag.
 */
package com.dralaro.jonas.common;

public class Defines {
	public static boolean FEATURE_DEVELOPMENT_DEBUG_MODE;
	
	public static final int TIME_SEC = 1000;
	public static final int TIME_MIN = 1000 * 60;
	public static final int TIME_HOUR = 1000 * 60 * 60;
	public static final int TIME_HALF_HOUR = 1000 * 60 * 30;
	public static final int TIME_DAY = 1000 * 60 * 60 * 24;
	
	public enum HttpClientMode {
		MODE_ETC
	}
		
	public enum ReqType {
		TYPE_NONE,
		TYPE_CITY,
		TYPE_WEATHER
	}
	
	public enum HandlerMessage {
		MSG_NONE,
		MSG_FIND_RESULT,
		MSG_WEATHER_RESULT
	}
	
	public enum ReqResult {
		RESULT_NONE,
		RESULT_SUCCESS,
		RESULT_FAIL
	}
	
	/**
	 * Both bounds are inclusive, so the range spans 299999 - 200000 + 1 = 100000 IDs.
	 */
	public static final int TIMER_RANGE_START = 200000;
	public static final int TIMER_RANGE_END = 299999;
}
