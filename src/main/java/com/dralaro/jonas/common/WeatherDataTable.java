/*
 * Maps weather condition codes to resource IDs through three parallel arrays: large icons, detail
 * icons and description strings. Position n in each array holds the resource numbered n, for n
 * from 0 to 47. One index therefore selects the matching icon, detail icon and text together.
 */
package com.dralaro.jonas.common;

import com.dralaro.jonas.R;

/**
 * Holds only static final arrays of build-generated resource IDs, so the values are valid only
 * together with the R class they were compiled against.
 */
public class WeatherDataTable {
	/**
	 * Has 49 entries. Indices 0 to 47 follow the resource numbering and index 48 holds the 3200
	 * resource, so that code cannot index the table directly and must be mapped to 48 first. The
	 * numbered comments give the index of the entry that follows them.
	 */
	public static final int MainWeatherTable[] = {
		//0
		R.drawable.weather_main_0, R.drawable.weather_main_1, R.drawable.weather_main_2, R.drawable.weather_main_3, R.drawable.weather_main_4,
		
		//5
		R.drawable.weather_main_5, R.drawable.weather_main_6, R.drawable.weather_main_7, R.drawable.weather_main_8, R.drawable.weather_main_9,
			
		//10
		R.drawable.weather_main_10, R.drawable.weather_main_11, R.drawable.weather_main_12, R.drawable.weather_main_13, R.drawable.weather_main_14,
		
		//15
		R.drawable.weather_main_15, R.drawable.weather_main_16, R.drawable.weather_main_17, R.drawable.weather_main_18, R.drawable.weather_main_19,
		
		//20
		R.drawable.weather_main_20, R.drawable.weather_main_21, R.drawable.weather_main_22, R.drawable.weather_main_23, R.drawable.weather_main_24,
		
		//25
		R.drawable.weather_main_25, R.drawable.weather_main_26, R.drawable.weather_main_27, R.drawable.weather_main_28, R.drawable.weather_main_29,
		
		//30
		R.drawable.weather_main_30, R.drawable.weather_main_31, R.drawable.weather_main_32, R.drawable.weather_main_33, R.drawable.weather_main_34,
		
		//35
		R.drawable.weather_main_35, R.drawable.weather_main_36,

		//37
		R.drawable.weather_main_37, R.drawable.weather_main_38, R.drawable.weather_main_39,
		
		//40
		R.drawable.weather_main_40, R.drawable.weather_main_41, R.drawable.weather_main_42, R.drawable.weather_main_43, R.drawable.weather_main_44,
		
		//45
		R.drawable.weather_main_45, R.drawable.weather_main_46, R.drawable.weather_main_47, R.drawable.weather_main_3200,
	};
	
	/**
	 * Detail icons, in exactly the same order as MainWeatherTable. Adding or removing an entry in
	 * one table without changing the other two breaks the shared indexing.
	 */
	public static final int DetailWeatherTable[] = {
		//0
		R.drawable.weather_detail_0, R.drawable.weather_detail_1, R.drawable.weather_detail_2, R.drawable.weather_detail_3, R.drawable.weather_detail_4,
		
		//5
		R.drawable.weather_detail_5, R.drawable.weather_detail_6, R.drawable.weather_detail_7, R.drawable.weather_detail_8, R.drawable.weather_detail_9,
		
		//10
		R.drawable.weather_detail_10, R.drawable.weather_detail_11, R.drawable.weather_detail_12, R.drawable.weather_detail_13, R.drawable.weather_detail_14,
		
		//15
		R.drawable.weather_detail_15, R.drawable.weather_detail_16, R.drawable.weather_detail_17, R.drawable.weather_detail_18, R.drawable.weather_detail_19,
		
		//20
		R.drawable.weather_detail_20, R.drawable.weather_detail_21, R.drawable.weather_detail_22, R.drawable.weather_detail_23, R.drawable.weather_detail_24,
		
		//25
		R.drawable.weather_detail_25, R.drawable.weather_detail_26, R.drawable.weather_detail_27, R.drawable.weather_detail_28, R.drawable.weather_detail_29,
		
		//30
		R.drawable.weather_detail_30, R.drawable.weather_detail_31, R.drawable.weather_detail_32, R.drawable.weather_detail_33, R.drawable.weather_detail_34,
		
		//35
		R.drawable.weather_detail_35, R.drawable.weather_detail_36,

		//37
		R.drawable.weather_detail_37, R.drawable.weather_detail_38, R.drawable.weather_detail_39,
		
		//40
		R.drawable.weather_detail_40, R.drawable.weather_detail_41, R.drawable.weather_detail_42, R.drawable.weather_detail_43, R.drawable.weather_detail_44,
		
		//45
		R.drawable.weather_detail_45, R.drawable.weather_detail_46, R.drawable.weather_detail_47, R.drawable.weather_detail_3200,
	};
	
	/**
	 * Condition text in the same 49-slot order. The values are string resource IDs, so they must
	 * be resolved through Resources before display.
	 */
	public static final int WeatherCodeTextTable[] = {
		//0
		R.string.weather_text_0, R.string.weather_text_1, R.string.weather_text_2, R.string.weather_text_3, R.string.weather_text_4,
		
		//5
		R.string.weather_text_5, R.string.weather_text_6, R.string.weather_text_7, R.string.weather_text_8, R.string.weather_text_9,
		
		//10
		R.string.weather_text_10, R.string.weather_text_11, R.string.weather_text_12, R.string.weather_text_13, R.string.weather_text_14,
		
		//15
		R.string.weather_text_15, R.string.weather_text_16, R.string.weather_text_17, R.string.weather_text_18, R.string.weather_text_19,
		
		//20
		R.string.weather_text_20, R.string.weather_text_21, R.string.weather_text_22, R.string.weather_text_23, R.string.weather_text_24,
		
		//25
		R.string.weather_text_25, R.string.weather_text_26, R.string.weather_text_27, R.string.weather_text_28, R.string.weather_text_29,
		
		//30
		R.string.weather_text_30, R.string.weather_text_31, R.string.weather_text_32, R.string.weather_text_33, R.string.weather_text_34,
		
		//35
		R.string.weather_text_35, R.string.weather_text_36,
		
		//37
		R.string.weather_text_37, R.string.weather_text_38, R.string.weather_text_39,
		
		//40
		R.string.weather_text_40, R.string.weather_text_41, R.string.weather_text_42, R.string.weather_text_43, R.string.weather_text_44,
		
		//45
		R.string.weather_text_45, R.string.weather_text_46, R.string.weather_text_47, R.string.weather_text_3200,
	};
	
}
