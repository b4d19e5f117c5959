/*
 * Sends an HTTP GET to the given URL with a new Apache HttpClient and returns the response body as
 * a line reader, which the caller reads and closes.
 */
package com.pelrotec.bjair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpHelpers {
	static BufferedReader openUrl(String url) throws IOException {
    	// open using HttpClient
    	HttpClient httpconn = new DefaultHttpClient();
    	// build request
    	HttpGet httpget = new HttpGet(url);
    	// get result
    	HttpResponse resp = httpconn.execute(httpget);
    	// get data
    	HttpEntity httpent = resp.getEntity();
    	// No charset is given, so the body is decoded with the platform default charset.
    	return new BufferedReader(new InputStreamReader(httpent.getContent()));
	}
}
