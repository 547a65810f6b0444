package com.lorvazo.android.alipay;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Alipay SDK's raw result, in the form resultStatus={9000};memo={...};result={...}. A value
 * may itself hold braces and semicolons: it ends only where the next key={ or the text ends.
 */
public class PayResult {
	private static final Pattern PAIR = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);
	private Map<String, String> values = new HashMap<String, String>();

	public PayResult(String rawResult) {
		if (rawResult == null) return;
		Matcher m = PAIR.matcher(rawResult);
		while (m.find()) {
			values.put(m.group(1), m.group(2));
		}
	}

	public String getResultStatus() {
		return values.get("resultStatus");
	}

	public String getResult() {
		return values.get("result");
	}
}
