/*
 * Sends JSON over HTTP with HttpURLConnection and returns the response body as one string. Both
 * senders write the body for PUT and POST, read the reply on status 200, and otherwise return the
 * text {"conresult":"FAIL"}, which callers test with isNull("conresult") to decide on a retry. The
 * public methods only pick the sender and the HTTP method. Only the sendHttpsRequest path passes
 * its URL through cloudLocation, so sendPostHTTPRequest uses the URL as given.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RESTUtil {

    /**
     * The one cloud setting: the system property cloud.base (e.g. http://127.0.0.1:8080), when
     * set, replaces the scheme, host and port of every cloud URL; path and query are kept.
     * Unset, the URL is used as written.
     */
    private static String cloudLocation(String location) throws MalformedURLException {
        String base = System.getProperty("cloud.base");
        if (base == null || base.isEmpty()) {
            return location;
        }
        // Trailing slashes are stripped from the base first, so a base ending in "/" joined with a
        // path "/api/property" has a single slash before api.
        return base.replaceAll("/+$", "") + new URL(location).getFile();
    }

    /**
     * Opens, sends and reads in one step; a non-200 status, a bad URL or any exception becomes the
     * conresult FAIL text, so callers receive a status marker rather than an exception.
     */
    private static String sendHttpsRequest(String location, String data, String method) {


        StringBuffer jsonString = new StringBuffer();

        HttpURLConnection con = null;
        try {
            URL url = new URL(cloudLocation(location));
            con = (HttpURLConnection) url.openConnection();
            // Connecting gives up after 5000 ms, which arrives as an IOException and so as the
            // failure marker.
            con.setConnectTimeout(5000);
            con.setDoOutput(true);
            con.setRequestMethod(method);
            if (method.equals("PUT") || method.equals("POST")) {
                con.setRequestProperty("Content-Type", "application/json");
                OutputStream os = con.getOutputStream();
                // getBytes() encodes the body with the platform default charset.
                os.write(data.getBytes());
                os.flush();
            } else if (method.equals("GET")) {
                con.setRequestProperty("Accept", "application/json");

            }
            // Any status other than 200, including other 2xx codes, counts as a failure and the
            // body is not read.
            if (con.getResponseCode() != 200) {
                jsonString = jsonString.append("{\"conresult\":\"FAIL\"}");
                return jsonString.toString();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));


            String output;
            // readLine drops line breaks, so a multi-line reply is joined into one line, which
            // JSON parsing accepts.
            while ((output = br.readLine()) != null) {
                jsonString.append(output);
            }
            br.close();
        } catch (MalformedURLException e) {
            Log.e("RESTUTIL",e.getLocalizedMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");
        } catch (IOException e) {
            Log.e("RESTUTIL", e.getLocalizedMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");

        }catch(Exception e){
            Log.e("RESTUTIL",e.getMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        String result = jsonString.toString();
        Log.e("Rest data","returning data "+result);
        return result;
    }


    /**
     * Same steps as sendHttpsRequest, but the location is opened as written, without the
     * cloud.base override.
     */
    private static String sendHttpRequest(String location, String data, String method) {


        StringBuffer jsonString = new StringBuffer();

        HttpURLConnection con = null;
        try {
            URL url = new URL(location);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setDoOutput(true);
            con.setRequestMethod(method);
            if (method.equals("PUT") || method.equals("POST")) {
                con.setRequestProperty("Content-Type", "application/json");
                OutputStream os = con.getOutputStream();
                os.write(data.getBytes());
                os.flush();
            } else if (method.equals("GET")) {
                con.setRequestProperty("Accept", "application/json");

            }
            if (con.getResponseCode() != 200) {
                jsonString = jsonString.append("{\"conresult\":\"FAIL\"}");
                return jsonString.toString();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));


            String output;
            while ((output = br.readLine()) != null) {
                jsonString.append(output);
            }
            br.close();
        } catch (MalformedURLException e) {
            Log.e("RESTUTIL",e.getLocalizedMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");
        } catch (IOException e) {
            Log.e("RESTUTIL", e.getLocalizedMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");

        }catch(Exception e){
            Log.e("RESTUTIL",e.getMessage());
            jsonString.append("{\"conresult\":\"FAIL\"}");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        String result = jsonString.toString();
        Log.e("Rest data","returning data "+result);
        return result;
    }


    /**
     * GET sends no body; the empty data string is ignored because only PUT and POST write one.
     */
    public static String sendGetRequest (String location){
        return sendHttpsRequest(location,"","GET");
    }

    public static String sendPostHTTPRequest(String location, String data){
        return sendHttpRequest(location,data,"POST");
    }
    public static String sendPostRequest (String location,String data){
        return sendHttpsRequest(location,data,"POST");
    }
    public static String sendPutRequest(String location, String data){
        return sendHttpsRequest(location,data,"PUT");
    }
}
