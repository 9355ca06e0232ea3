package com.galdarix.internet.conditioner.app.bean;

import android.text.TextUtils;
import android.util.Xml;

import com.galdarix.internet.conditioner.app.AppException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A server reply: the error code ("ERROR_OK" on success) and the text shown to the user on failure.
 */
public class Result extends Entity {

	public static final String ERROR_OK = "ERROR_OK";

	public String error;
	public String error_info;

	/**
	 * Reads the error and error_info elements of a reply, whatever its root element.
	 */
	public static Result parse(InputStream in) throws AppException {
		if (in == null) {
			throw AppException.xml(new IOException("empty reply"));
		}
		Result result = new Result();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, UTF8);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("error".equalsIgnoreCase(tag)) {
						result.error = parser.nextText().trim();
					} else if ("error_info".equalsIgnoreCase(tag)) {
						result.error_info = parser.nextText().trim();
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	public boolean OK() {
		return ERROR_OK.equals(error);
	}

	/**
	 * The server's error text, or the error code when the reply carries no text.
	 */
	public String getErrorMessage() {
		return TextUtils.isEmpty(error_info) ? error : error_info;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError_info() {
		return error_info;
	}

	public void setError_info(String error_info) {
		this.error_info = error_info;
	}
}
