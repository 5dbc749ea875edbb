/*
 * Holds static HTTP helpers for the app's server. getWordDetail makes a GET request and returns
 * the body or null. The private post sends a UTF-8 form and returns the body or an empty string,
 * and most public methods only fill a parameter map for a fixed endpoint and call it.
 * getResourceStream opens a raw connection for downloadResource and getServerApkVersion. Every GET
 * or POST call creates its own DefaultHttpClient and shuts down that client's connection manager
 * in finally, so no client is shared between calls.
 */
package us.obdatia.core;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import us.obdatia.model.ApkInfo;
import us.obdatia.utils.CommUtils;

public class NetImpl {
	private final static String LOG_TAG = "Log_NetImpl";
	
	/**
	 * Returns null on any non-200 status or I/O failure, and the error is only logged. The word is
	 * URL-encoded as UTF-8, so spaces and non-ASCII letters are percent-encoded in the query.
	 */
	public static String getWordDetail(String word) {
		String strResult = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String urlLocation = "http://lexiconhub.example/BaseData/Index?type=2&word=" + URLEncoder.encode(word, "UTF-8");
			HttpGet httpRequest = new HttpGet(urlLocation);
			// 发送请求并等待响应
			HttpResponse httpResponse = client.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 取得返回的字符串
				strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}
 		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "getWordDetail错误!" + e.getMessage());
 		} catch (IOException e) {
			Log.e(LOG_TAG, "getWordDetail错误!" + e.getMessage());
 		} finally {
			// This runs on success and on failure, releasing the connections owned by this call's
			// client.
			client.getConnectionManager().shutdown();
		}
		return strResult;
	}
	
	private static String post(String url, Map<String, String> param) {
		HttpPost req = new HttpPost(url);
		// Starting from an empty string means a failed request returns "" and never null. Callers
		// such as postLocalUserWordNum rely on this when they parse the result.
		String result = "";
		DefaultHttpClient client = new DefaultHttpClient();

 		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field in the map's iteration order. A null map
			// throws inside the try and is caught below, so the result is "".
			for (Map.Entry<String, String> map : param.entrySet()) {
				params.add(new BasicNameValuePair(map.getKey(), map.getValue()));
			}
			req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 发送请求并等待响应
			HttpResponse resp = client.execute(req);

			// 取得返回的字符串
			if (resp.getStatusLine().getStatusCode() == 200) {
				// No charset is passed here, unlike getWordDetail, so the response's declared
				// charset is used, or the library default when it declares none.
				result = EntityUtils.toString(resp.getEntity());
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "post错误!" + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}
	

	/**
	 * The given map is sent unchanged as the login form fields.
	 */
	public static String loginRemote(Map<String, String> user) {
		String url = "https://lexiconhub.example/LinkToMobile/LocalLogin";
		Log.d(LOG_TAG, "进入loginRemote的调用!");
		return post(url, user);
	}
 
	public static String postLocalLesson(String LessonsInfo) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("lesson", LessonsInfo);
		String url = "http://lexiconhub.example/LinkToMobile/SyncLesson";
		return post(url, param);
	}

	public static String postLocalUserLesson(String uid, String back,String ul) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("uid", uid);
		param.put("back", back);
		param.put("ul", ul);
	 
		String url = "http://lexiconhub.example/LinkToMobile/SyncUserLesson";
		return post(url, param);
	}

	@Deprecated
	public static String getRemoteUserLessons(String uid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("uid", uid);
		String url = "http://lexiconhub.example/LinkToMobile/MyWordsNote";
		return post(url, param);
	}

	public static String postLocalProgresses(String sLocalP,
			String ulid, String partSync) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("ulid", ulid);
		param.put("progresses", sLocalP);
		param.put("partSync", partSync);
		String url = "http://lexiconhub.example/LinkToMobile/SyncProgress";
		return post(url, param);		
	}

	public static String postLocalRecords(String sLocalR, String ulid,
			String partSync) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("ulid", ulid);
		param.put("records", sLocalR);
		param.put("partSync", partSync);
		String url = "http://lexiconhub.example/LinkToMobile/SyncRecords";
		return post(url, param);	
 	}

	@Deprecated
	public static String fetchNetWords(String lid,int index,int batchNum) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("lid", lid);
		param.put("index", String.valueOf(index));
		param.put("batchNum", String.valueOf(batchNum));
		String url = "http://lexiconhub.example/LinkToMobile/DownloadWords";
		return post(url, param);	
	}

	public static String getLastTimeOfProgress(String ulid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("ulid", ulid);
		String url = "http://lexiconhub.example/LinkToMobile/GetLastTimeOfProgress";
		return post(url, param);	
	}

	public static String postLocalUserWord(String uid, String localUserWords) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("uid", uid);
		param.put("words", localUserWords);
		String url = "http://lexiconhub.example/LinkToMobile/SyncUserWords";
		return post(url, param);	
	}

	/**
	 * Boolean.parseBoolean is true only for the text "true" in any letter case. So an empty result
	 * from a failed post, or any other reply, gives false.
	 */
	public static boolean postLocalUserWordNum(String uid, String localWordsNum) {		
		Map<String, String> param = new HashMap<String, String>();
		param.put("uid", uid);
		param.put("num", localWordsNum);
		String url = "http://lexiconhub.example/LinkToMobile/NeedSyncUserWords";
		String result =  post(url, param);	
		
 		return Boolean.parseBoolean(result); 
	}
	
	/**
	 * Returns the open response stream only for status 200, otherwise null. Only a 5000 ms connect
	 * timeout is set. The caller owns the returned stream and must close it. Exceptions are
	 * printed and give null.
	 */
	private static InputStream getResourceStream(String urlLocalation) {
		InputStream result = null;
		try {
			URL url = new URL(urlLocalation);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setConnectTimeout(5000);													
			urlConn.connect();		 
			// 返回数据
			if (urlConn.getResponseCode() == 200) {
				result = urlConn.getInputStream(); 	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 下载指定URL的资源并写入本地filePath，写入后文件存在则返回true
	 * */
	public static boolean downloadResource(String urlLocalation,String filePath)
  	{   	  		
		FileOutputStream fos = null;	
		InputStream inputStream = null;
		try {
			// A null stream skips the copy, and the method falls through to return false after
			// finally.
			inputStream = getResourceStream(urlLocalation);
			if (inputStream != null) {
				try {
					// FileOutputStream replaces any existing file at filePath.
					fos = new FileOutputStream(filePath);
					byte[] buffer = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
					// Returning from inside the try still runs finally, so both streams are closed
					// before true is returned.
					if (CommUtils.isFileExists(filePath)) {
						return true;
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, LOG_TAG + filePath + "downloadResource错误: " + e.getMessage());
 				}

			}
		} finally {
			try {
				// 关闭输入流inputStream和fos
				if (inputStream != null)
					inputStream.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, LOG_TAG + filePath
						+ "downloadResource错误: " + e.getMessage());
			}
		}
		return false;
   	}
	
	//从服务器来获取最新检测到的Apk版本信息（Xml格式）流
	public static ApkInfo getServerApkVersion() {
		String url = "http://lexiconhub.example/content/apps/android_app_info.xml";
		// xmlStream is null when the request fails, and is passed to the parser as is.
		InputStream xmlStream = getResourceStream(url);
		
		return CommUtils.parseXmlStream(xmlStream);
	}
  
}
