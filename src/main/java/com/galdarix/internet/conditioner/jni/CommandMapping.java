/*
 * Decodes a device status report into calls on a ComandInterface, one call for each pair whose
 * code and value it recognises. parseCommand checks the header and hands each "code:value" piece
 * from index 4 on to dispatch. dispatch first handles the codes that carry a value (temperature,
 * readings, wind, mode); every other code is treated as a switch whose value must equal
 * Constants.CMD_OPEN or Constants.CMD_CLOSE. The same DevStInfo is passed through to each call,
 * and nothing is kept between reports.
 */
package com.galdarix.internet.conditioner.jni;

import com.galdarix.internet.conditioner.app.Constants;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;

/**
 * Turns a status report into calls on a ComandInterface. The report is the comma split of
 * "STATUS,<mac>,<sn>,<result>,<code>:<value>,...,END"; each pair is decoded as the inverse of
 * DevStInfo.genCmdString, so the order of the pairs does not matter. Unknown codes and values are
 * skipped.
 */
public class CommandMapping {

	/** Codes the commands never send, reported by the device only. */
	private static final String CMD_ENV_TEMP = "20e003";
	private static final String CMD_HUMI_VALUE = "20e008";
	private static final String CMD_STARTUP_TIME = "20e00f";
	private static final String CMD_AIR_QUALITY = "20e00g";
	private static final String CMD_SWING_WIND = "20e00h";

	/** Index = DevStInfo.wind: high, middle, low, auto. */
	private static final String[] WINDS = {"30e0W2", "30e0W3", "30e0W4", "30e0W6"};
	/** Index = DevStInfo.mode: auto, cool, heat, dehumidify. */
	private static final String[] MODES = {"30e0M1", "30e0M2", "30e0M3", "30e0M5"};

	private final ComandInterface executor;

	public CommandMapping(ComandInterface executor) {
		this.executor = executor;
	}

	public void parseCommand(String[] arr, DevStInfo dev) {
		// A null input or anything but a STATUS report with room for at least one pair is ignored
		// without a call; arr[1] to arr[3] (mac, sn, result) are not read, so the result field
		// does not stop dispatch.
		if (arr == null || dev == null || arr.length < 5 || !"STATUS".equals(arr[0])) {
			return;
		}
		// Index 4 is the first pair; the trailing "END" has no colon and fails the colon > 0 test,
		// as does a piece that starts with a colon and so has an empty code.
		for (int i = 4; i < arr.length; i++) {
			int colon = arr[i].indexOf(':');
			if (colon > 0) {
				// Only the first colon splits, so a value may contain further colons, and both
				// halves are trimmed: " 20e003 : 26" dispatches code "20e003" with value "26".
				dispatch(arr[i].substring(0, colon).trim(), arr[i].substring(colon + 1).trim(), dev);
			}
		}
	}

	private void dispatch(String code, String value, DevStInfo dev) {
		switch (code) {
			case Constants.CMD_TEMP:
				// The temperature is forwarded as its original string, and only if it parses as an
				// int, so "26.5" sends nothing while "-3" is passed on.
				if (isInt(value)) {
					executor.setTemperature(value, dev);
				}
				return;
			case CMD_ENV_TEMP:
				// These device-only readings are forwarded unchecked, an empty value included.
				executor.setEnvTemperature(value, dev);
				return;
			case CMD_HUMI_VALUE:
				executor.setHumidification(value, dev);
				return;
			case CMD_STARTUP_TIME:
				executor.setStartupTime(value, dev);
				return;
			case CMD_AIR_QUALITY:
				if (isInt(value)) {
					executor.setAirQuality(Integer.parseInt(value), dev);
				}
				return;
			case Constants.CMD_WIND:
				// The value must match a table entry exactly and its position becomes the index:
				// "30e0W4" gives 2, low; a value not in the table sends nothing.
				int wind = indexOf(WINDS, value);
				if (wind >= 0) {
					executor.setWindV(wind, dev);
				}
				return;
			case Constants.CMD_MODE:
				int mode = indexOf(MODES, value);
				if (mode >= 0) {
					executor.setMode(mode, dev);
				}
				return;
		}
		// Only codes not handled above reach this point, and any value other than the two switch
		// values ends the call here, before the code is even looked at.
		boolean on = Constants.CMD_OPEN.equals(value);
		if (!on && !Constants.CMD_CLOSE.equals(value)) {
			return;
		}
		// A code with a valid switch value but absent from this list falls through with no call.
		switch (code) {
			case Constants.CMD_SWITCH: executor.operSwitch(on, dev); break;
			case Constants.CMD_TBEXHAUST: executor.operTBExhaust(on, dev); break;
			case Constants.CMD_LREXHAUST: executor.operLRExhaust(on, dev); break;
			case Constants.CMD_FORMAL: executor.operFormaldehyde(on, dev); break;
			case Constants.CMD_SELFCLEAN: executor.operSelfClean(on, dev); break;
			case Constants.CMD_HEATING: executor.operElecHeating(on, dev); break;
			case Constants.CMD_HEALTH: executor.operHealth(on, dev); break;
			case Constants.CMD_OXYGEN: executor.operOxygen(on, dev); break;
			case Constants.CMD_HUMI: executor.operHumidification(on, dev); break;
			case CMD_SWING_WIND: executor.operSwingWind(on, dev); break;
			case Constants.CMD_ELECLOCK: executor.operElecLock(on, dev); break;
			case Constants.CMD_MOVING: executor.operMoving(on, dev); break;
		}
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for null and for numbers outside the int
	 * range, so "99999999999" counts as not an int.
	 */
	private static boolean isInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
