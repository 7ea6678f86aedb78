package com.quararex.a.c;

import android.content.Context;
import android.os.Bundle;

import com.quararex.a.a.TaskCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * An HTTP task: posts its parameters as a form to strUrl and hands the body of the answer to
 * parseResponse. Without an answer the result is the error 105 (network), 107 (404) or 202
 * (another status).
 */
public abstract class HttpTask extends Task {
	public String strUrl;
	/** HttpGetTask sends the parameters in the query of a GET instead. */
	boolean bPost = true;

	public HttpTask(Context context, TaskCallback objCallBack) {
		super(context, objCallBack);
	}

	protected abstract Map parseResponse(String httpResponseText);

	protected Map doTask(Object[] params, Map map) {
		// The task type goes in before any network step so that error maps carry it too;
		// parseResponse builds its own map.
		map.put("tasktype", nTaskType);
		HttpURLConnection conn = null;
		try {
			String form = encode((Bundle) params[0]);
			// For a GET the query is added only when there are parameters, so no bare "?" is sent.
			conn = (HttpURLConnection) new URL(bPost || form.length() == 0 ? strUrl : strUrl + "?" + form).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (bPost) {
				conn.setDoOutput(true);
				// Writing a body turns the request into a POST.
				conn.getOutputStream().write(form.getBytes("UTF-8"));
			}
			int status = conn.getResponseCode();
			// Only 200 counts; any other success status, such as 204, is reported as 202.
			if (status != 200) {
				setErr(status == 404 ? 107 : 202, map);
				return map;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			return parseResponse(body.toString("UTF-8"));
		} catch (IOException ex) {
			setErr(105, map);
			return map;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String encode(Bundle params) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.getString(key);
				if (form.length() > 0)
					form.append('&');
				// Values are URL-encoded as UTF-8 and a null value is sent empty; for example, a
				// with the value "x y" gives a=x+y.
				form.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		}
		return form.toString();
	}
}
