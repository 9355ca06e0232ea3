/*
 * Bean naming a city and its province by numeric id and by name.
 */
package com.galdarix.internet.conditioner.app.bean;

public class City extends Entity {
	public Integer provinceId;
	public String provinceName;
	public Integer cityId;
	public String cityName;

	public String getCityName() {
		return cityName;
	}

	/**
	 * Substring check against the four joined city names, so a partial name like 北京 or an empty
	 * string also returns true; null throws.
	 */
	public static boolean isZhixia(String str) {
		if ("北京市上海市天津市重庆市".contains(str)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "City: cityId: " + cityId + "provinceId" + provinceId;
	}
}
