/*
 * Sends requests to the platform API by fetching a newline-separated list of hosts from DNS_LINK,
 * then retrying the request against each host in order until one answers with HTTP 200.
 * sendHTTPPost and sendHTTPGetGOOGLEDNS both get that list through sendHTTPGet, then rewrite the
 * caller's link by replacing the LINK prefix with each host. sendHTTPPost wraps the JSON payload
 * in an envelope passed through Util.encrypt with a Util.get_MD5 hash. It checks a matching hash
 * on the reply before filling a DataResponse. Network and parse failures are logged and returned
 * as an empty DataResponse or an empty string.
 */
package com.mt.platform;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.mt.platform.data.DataResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Connection {
    private static int count = 0;
    private String TAG = "Connection";
    public String LINK = "https://api.example";
    /**
     * Location of the host list, taken from the system property com.mt.platform.dns_link when it
     * is set, otherwise the default shown.
     */
    private String DNS_LINK = System.getProperty("com.mt.platform.dns_link", "https://storage.googleapis.com/example-bucket/platformList.txt?");


    /**
     * Posts the payload to each listed host in turn and returns the verified content, result and
     * msg of the first 200 reply, or an empty DataResponse.
     */
    @SuppressLint("NewApi")
    public DataResponse sendHTTPPost(String link, JSONObject _json) {
        HttpClient httpClient = Util.getNewHttpClient();
        Random rand = new Random();
        // A random 1..1000 placed after the Unix time in seconds makes each list URL differ
        // between calls, e.g. time 100 and r 7 give the query 1007.
        int r = rand.nextInt(1000) + 1;
        long unixTime = System.currentTimeMillis() / 1000;
        // Fetch the list of hosts and try each one until a request succeeds
        String[] dns = sendHTTPGet(DNS_LINK + "?" + String.valueOf(unixTime) + String.valueOf(r)).split("\n");
        // If the list fetch fails, sendHTTPGet returns an empty string and split yields one empty
        // entry, so the loop runs once with LINK stripped from link.
        DataResponse dataResponse = new DataResponse();
        for (int i = 0, len = dns.length; i < len; i++) {
            try {
                try {
                    // Strip a trailing carriage return
                    if (dns[i].indexOf(13) > -1) {
                        dns[i] = dns[i].substring(0, dns[i].indexOf(13));
                    }
                    // dns[i] is overwritten with the full per-host URL; replace swaps every
                    // occurrence of LINK, so a link without LINK is posted unchanged to each host.
                    dns[i] = link.replace(LINK, dns[i]);
                    Log.d(TAG, dns[i]);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
                HttpPost httpPost = new HttpPost(dns[i]);
                try {
                    // Mutates the caller's object; each iteration rewrites the same key, which
                    // then becomes part of the encrypted body.
                    _json.put("APIKey", PlatformSingleton.APIKey);
                } catch (Exception ex) {
                }
                String body = Util.encrypt(_json.toString());
                JSONObject json = new JSONObject();
                try {
                    json.put("content", body);
                    json.put("contentLanguage", PlatformSingleton.language);
                    json.put("language", "java");
                    json.put("kon", Util.dapetinkunci(PlatformSingleton.getActivity().getApplicationContext()));
                    json.put("version", PlatformSingleton.version);
                    // optString gives an empty string when timestamp is absent, so the hash input
                    // becomes the body plus a trailing dash. A failure in any put is swallowed,
                    // leaving the later fields out of the envelope.
                    json.put("hash", Util.get_MD5(body + "-" + _json.optString("timestamp")));
                } catch (Exception ex) {
                }
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // The whole envelope travels as a single form field named body.
                nameValuePair.add(new BasicNameValuePair("body", json.toString()));
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.toString());
                }
                try {
                    httpPost.setHeader("http.useragent", System.getProperty("http.agent"));
                } catch (Exception ex) {
                }
                // Connection or protocol errors thrown here reach the outer catch, and the loop
                // moves on to the next host.
                HttpResponse response = httpClient.execute(httpPost);
                dataResponse = new DataResponse();
                // Only a 200 ends the loop; other statuses log the error body and fall through to
                // the next host.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String encoding = EntityUtils.getContentCharSet(response.getEntity());
                    if (encoding == null) {
                        encoding = "UTF-8";
                    }
                    // The body is decompressed if gzipped, then decoded with the declared charset
                    // or UTF-8.
                    InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    InputStreamEntity unzEntity = new InputStreamEntity(stream, -1);
                    String strResponse = EntityUtils.toString(unzEntity, encoding);
                    try {
                        // The decrypted outer JSON carries h and an encrypted content. The
                        // decrypted inner JSON is accepted only when Util.get_MD5 of that content,
                        // a dash and its timestamp equals h.
                        JSONObject jsonResponse = new JSONObject(Util.decrypt(strResponse));
                        String h1 = jsonResponse.getString("h");
                        String enc = jsonResponse.getString("content");
                        JSONObject finalJsonResponse = new JSONObject(Util.decrypt(enc));
                        String h2 = Util.get_MD5(enc + "-" + finalJsonResponse.getString("timestamp"));
                        if (finalJsonResponse != null && h1.equals(h2)) {
                            dataResponse.content = finalJsonResponse.getJSONObject("content");
                            dataResponse.result = finalJsonResponse.getString("result");
                            dataResponse.msg = finalJsonResponse.getString("msg");
                            return dataResponse;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, strResponse + " -- " + ex.toString());
                    }
                    // A 200 reply whose hash does not match or that fails to parse returns an
                    // empty DataResponse without trying the remaining hosts.
                    dataResponse = new DataResponse();
                    return dataResponse;
                } else {
                    Log.d(TAG, link);
                    Log.e(TAG, String.valueOf(EntityUtils.toString(response.getEntity())));
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        // Reached when every host failed with an exception or a non-200 status.
        dataResponse = new DataResponse();
        return dataResponse;
    }


    /**
     * GETs link through the same host list with a fresh client per host and returns the trimmed
     * body of the first 200 reply. Non-200 replies and I/O errors move on to the next host. An
     * empty string comes back when all hosts fail, and callers cannot tell this from an empty
     * body.
     */
    @SuppressLint("NewApi")
    public String sendHTTPGetGOOGLEDNS(String link) {
        Random rand = new Random();
        int r = rand.nextInt(1000) + 1;
        long unixTime = System.currentTimeMillis() / 1000;
        String[] dns = sendHTTPGet(DNS_LINK + "?" + String.valueOf(unixTime) + String.valueOf(r)).split("\n");
        for (int i = 0, len = dns.length; i < len; i++) {
            try {
                try {
                    if (dns[i].indexOf(13) > -1) {
                        dns[i] = dns[i].substring(0, dns[i].indexOf(13));
                    }
                    dns[i] = link.replace(LINK, dns[i]);
                    Log.d(TAG, dns[i]);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
                HttpClient client = Util.getNewHttpClient();
                HttpGet request = new HttpGet(dns[i]);
                try {
                    HttpResponse response = client.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String encoding = EntityUtils.getContentCharSet(response.getEntity());
                        if (encoding == null) {
                            encoding = "UTF-8";
                        }
                        InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                        InputStreamEntity unzEntity = new InputStreamEntity(stream, -1);
                        String strResponse = EntityUtils.toString(unzEntity, encoding);
                        return strResponse.trim();
                    }
                } catch (ClientProtocolException e) {
                    Log.e(TAG, e.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            }
        }
        return "";
    }

    /**
     * Single GET with no host substitution. It returns the trimmed body on a 200 and an empty
     * string on any other status. ClientProtocolException and IOException are logged and also give
     * an empty string.
     */
    @SuppressLint("NewApi")
    public String sendHTTPGet(String link) {
        HttpClient client = Util.getNewHttpClient();
        HttpGet request = new HttpGet(link);
        String strResponse = "";
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                String encoding = EntityUtils.getContentCharSet(response.getEntity());
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                InputStreamEntity unzEntity = new InputStreamEntity(stream, -1);
                strResponse = EntityUtils.toString(unzEntity, encoding);
                return strResponse.trim();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

}
