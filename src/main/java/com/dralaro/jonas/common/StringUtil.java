/*
 * Static helpers that format temperatures and dates, apply a typeface through a view tree,
 * Base64-encode text and pack small values into bit patterns. No state is kept, and each method
 * builds its own formatters per call.
 */
package com.dralaro.jonas.common;

import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtil {
	/**
	 * A type of "f", in any case, only truncates the value to an int. Any other type treats temp
	 * as Fahrenheit, so 50 gives (50-32)/1.8 = 10, and 31 gives -0.55, which the cast truncates to
	 * 0.
	 */
	public static String convertToC(String type, float temp) {
		String tempText;

		if (type.equalsIgnoreCase("f")) {
			tempText = String.format("%d", (int) temp);
		} else {
			tempText = String
					.format("%d", (int) ((temp - 32.0f) / 1.8));
		}
		
		return tempText;
	}

	public static String getCurrentTime(String timezone) {
		Date today = new Date();
		SimpleDateFormat format = new SimpleDateFormat("h:mm a z", Locale.US);
		
		// A null zone keeps the device default, and an ID that TimeZone does not recognise falls
		// back to GMT.
		if(timezone != null) {
			format.setTimeZone(TimeZone.getTimeZone(timezone));
		}

		return format.format(today);
	}

	public static String convertDateStringFormat(String format_src,
			String format_dest, String date) {
		String ret_str = "";

		SimpleDateFormat parser = new SimpleDateFormat(format_src, Locale.US);
		SimpleDateFormat formatter = new SimpleDateFormat(format_dest, Locale.US);
		try {
			// On a parse failure the stack trace is printed and the empty string is returned.
			ret_str = formatter.format(parser.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret_str;
	}
	
	public static Date stringToDate(String date_str, String format) {
		// Uses the default locale, unlike the other parsers here, and returns null when parsing
		// fails.
		SimpleDateFormat format_src = new SimpleDateFormat(format);
		Date ret_date = null;
		try {
			ret_date = format_src.parse(date_str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret_date;
	}
	

	/**
	 * Recurses into child groups, so nested views are reached. Each text view loses its font
	 * padding and is redrawn and laid out again.
	 */
	public static void setLayoutFontTypeFace(ViewGroup container, Typeface font) {
		for (int i = 0; i < container.getChildCount(); ++i) {
			View vw = container.getChildAt(i);

			if (vw instanceof TextView) {
				TextView tx = (TextView) vw;
				tx.setIncludeFontPadding(false);
				tx.setTypeface(font);
				tx.postInvalidate();
				tx.requestLayout();
			} else if (vw instanceof EditText) {
				EditText et = (EditText) vw;
				et.setIncludeFontPadding(false);
				et.setTypeface(font);
				et.postInvalidate();
				et.requestLayout();
			} else if (vw instanceof Button) {
				Button tx = (Button) vw;
				tx.setIncludeFontPadding(false);
				tx.setTypeface(font);
				tx.postInvalidate();
				tx.requestLayout();
			} else if (vw instanceof CheckBox) {
				CheckBox cb = (CheckBox) vw;
				cb.setIncludeFontPadding(false);
				cb.setTypeface(font);
				cb.postInvalidate();
				cb.requestLayout();
			} else if (vw instanceof ViewGroup) {
				StringUtil.setLayoutFontTypeFace((ViewGroup) vw, font);
			}
		}
	}

	/**
	 * Handles one view the same way as the layout version, but without the redraw or relayout
	 * calls and without descending into groups.
	 */
	public static void setSingleViewFontTypeFace(View v, Typeface font) {
		if (v instanceof TextView) {
			TextView tx = (TextView) v;
			tx.setIncludeFontPadding(false);
			tx.setTypeface(font);
		} else if (v instanceof EditText) {
			EditText et = (EditText) v;
			et.setIncludeFontPadding(false);
			et.setTypeface(font);
		} else if (v instanceof Button) {
			Button tx = (Button) v;
			tx.setIncludeFontPadding(false);
			tx.setTypeface(font);
		} else if (v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			cb.setIncludeFontPadding(false);
			cb.setTypeface(font);
		}
	}
	
	public static String Base64Encode(String str) {
		// Base64.DEFAULT wraps long output and ends it with a newline, and the input bytes use the
		// platform default charset.
		byte[] datas = Base64.encode(str.getBytes(), Base64.DEFAULT);
		String encodeString = new String(datas);
		return encodeString;
	}
	
	public static int convertBitToData(int[] indexArray) {
		// Bit 7 is always set, and element i is ORed in after a shift left by i, so {1,0,1} gives
		// 0x80|0x01|0x04 = 0x85.
		int buff = 0x80;
		
		for (int i = 0; i < indexArray.length; i++) {
			buff = buff | (indexArray[i] << i);
		}
		return buff;
	}
	
	public static int convertBitToHour(int hour) {
		int buff = 0x00;
		
		// Shifting by zero and ORing into zero returns hour unchanged, so 13 stays 13.
		buff = buff | (hour << 0);
		
		return buff;
	}
	
	public static int convertBitToMin(int min) {
		// Bit 6 marks a minute value: 30 becomes 0x40|30 = 94. Minutes of 64 or more overlap that
		// bit.
		int buff = 0x40;
		buff = buff | min;
		return buff;
	}
}
