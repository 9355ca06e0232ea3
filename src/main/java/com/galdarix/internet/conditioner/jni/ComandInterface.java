package com.galdarix.internet.conditioner.jni;

import com.galdarix.internet.conditioner.app.bean.DevStInfo;

/**
 * Receives the decoded values of a device status report, one call for each reported attribute.
 */
public interface ComandInterface {

	void operSwitch(boolean on, DevStInfo dev);

	void setTemperature(String temperature, DevStInfo dev);

	void setEnvTemperature(String value, DevStInfo dev);

	/** 0 high, 1 middle, 2 low, 3 auto */
	void setWindV(int index, DevStInfo dev);

	void operTBExhaust(boolean on, DevStInfo dev);

	void operLRExhaust(boolean on, DevStInfo dev);

	/** 0 auto, 1 cool, 2 heat, 3 dehumidify */
	void setMode(int index, DevStInfo dev);

	void operFormaldehyde(boolean on, DevStInfo dev);

	void operSelfClean(boolean on, DevStInfo dev);

	void operElecHeating(boolean on, DevStInfo dev);

	void operHealth(boolean on, DevStInfo dev);

	void operOxygen(boolean on, DevStInfo dev);

	void operHumidification(boolean on, DevStInfo dev);

	void operSwingWind(boolean on, DevStInfo dev);

	void setHumidification(String value, DevStInfo dev);

	void setStartupTime(String value, DevStInfo dev);

	void setAirQuality(int index, DevStInfo dev);

	void operElecLock(boolean on, DevStInfo dev);

	void operMoving(boolean on, DevStInfo dev);
}
