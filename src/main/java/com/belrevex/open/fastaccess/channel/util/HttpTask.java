/*
 * Runs one configurable HTTP or HTTPS request as an Android AsyncTask on a shared five-thread pool
 * and hands the outcome to an AsyncHttpResponse callback. Callers chain the setters, then call
 * execute or executeOnHttpTaskExecutor. On the UI thread, onPreExecute can show a progress dialog.
 * On the worker thread, doInBackground retries sign, which adds an MD5 "sign" header, and doHttp,
 * which runs createHttpConn, writeMsg and readMsg. onPostExecute then dismisses the dialog and
 * reports a status code with the message.
 */
package com.belrevex.open.fastaccess.channel.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belrevex.open.fastaccess.channel.AccessHttpService;
import com.belrevex.open.fastaccess.channel.HttpService;
import com.belrevex.open.fastaccess.channel.MyProgressDialog;
import com.belrevex.sdk.common.RStrings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * @desp 异步请求类
 */
public class HttpTask extends AsyncTask<Void, Void, HttpTaskResult> {

	/**
	 * Numbers the pool threads starting at 1, so the first thread is belrevex_http_task_1.
	 */
	private static AtomicInteger taskIdGenerator = new AtomicInteger(1);

	/**
	 * Every HttpTask instance shares this pool, so at most five requests run at once and later
	 * tasks wait in its queue.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(5,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					thread.setName("belrevex_http_task_"
							+ taskIdGenerator.getAndIncrement());
					return thread;
				}
			});

	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: 10 s to read and 15 s to connect
	 * unless setTimeout changes them.
	 */
	private int readTimeout = 10000;
	private int connectTimeout = 15000;
	/**
	 * Counted down by doInBackground on each failed attempt. The default of 0 means a single
	 * attempt.
	 */
	private int retiesTimes = 0;
	private String params;
	private Map<String, String> headers;
	private String methed = "GET";
	private String url;
	private boolean isHttps = false;
	private String domain;
	private Activity activity;
	private boolean isShowProgressDialog = true;
	private SSLSocketFactory sslSocketFactory = HttpService.createSSLSocketFactory(new ArrayList<X509Certificate>());
	private AsyncHttpResponse iResponse;
	private MyProgressDialog dialog;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 * @param iResponse
	 */
	public HttpTask(Activity activity, AsyncHttpResponse iResponse) {
		// Copies the shared default headers into this task's own map, so the sign header and any
		// setHeaders entries stay out of the shared map.
		this.headers = new HashMap<String, String>(AccessHttpService.getHeaders());
		this.activity = activity;
		this.iResponse = iResponse;
	}

	/**
	 * 设置连接和读取超时
	 * 
	 * @param readTimeout
	 *            读取超时
	 * @param connectTimeout
	 *            连接超时
	 * @return
	 */
	public HttpTask setTimeout(int readTimeout, int connectTimeout) {
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * 设置URL
	 * 
	 * @param url
	 *            URL
	 * @return
	 */
	public HttpTask setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * 设置拼装好的参数
	 * 
	 * @param params
	 *            拼装好的参数
	 * @return
	 */
	public HttpTask setParams(String params) {
		this.params = params;
		return this;
	}

	/**
	 * 设置参数列表
	 * 
	 * @param paramMap
	 *            参数列表
	 * @return
	 */
	public HttpTask setParams(Map<String, String> paramMap) {
		setParams(mapToString(paramMap));
		return this;
	}

	/**
	 * 设置为Post请求
	 * 
	 * @param isPost
	 *            是否Post
	 * @return
	 */
	public HttpTask setPost(boolean isPost) {
		// Passing false leaves the method unchanged, so an earlier setPut or setDELETE is kept.
		if (isPost) {
			this.methed = "POST";
		}
		return this;
	}

	/**
	 * 设置为PUT请求方法
	 * 
	 * @return
	 */
	public HttpTask setPut() {
		this.methed = "PUT";
		return this;
	}

	/**
	 * 设置为DELETE请求方法
	 * 
	 * @return
	 */
	public HttpTask setDELETE() {
		this.methed = "DELETE";
		return this;
	}

	/**
	 * 设置是否是HTTPS协议
	 * 
	 * @param isHttps
	 *            是否HTTPS
	 * @return
	 */
	public HttpTask setHttps(boolean isHttps) {
		this.isHttps = isHttps;
		return this;
	}

	/**
	 * 设置HTTPS校验主机名时使用的域名
	 * 
	 * @param domain
	 *            域名
	 * @return
	 */
	public HttpTask setDomain(String domain) {
		this.domain = domain;
		return this;
	}

	/**
	 * 设置要校验的HTTPS证书
	 * 
	 * @param base64Crts
	 *            证书的base64编码字符串
	 * @return
	 */
	public HttpTask addX509Certificate(String... base64Crts) {
		// Replaces the current socket factory, so only the certificates from the last call take
		// effect.
		List<X509Certificate> x509Certificates = HttpService.convertToX509CertificateList(base64Crts);
		this.sslSocketFactory = HttpService.createSSLSocketFactory(x509Certificates);
		return this;
	}

	/**
	 * 是否显示等待圈
	 * 
	 * @param isShowProgressDialog
	 *            是否显示等待圈
	 * @return
	 */
	public HttpTask setShowProgressDialog(boolean isShowProgressDialog) {
		this.isShowProgressDialog = isShowProgressDialog;
		return this;
	}

	/**
	 * 设置请求头
	 * 
	 * @param headers
	 *            请求头
	 * @return
	 */
	public HttpTask setHeaders(Map<String, String> headers) {
		if (this.headers == null) {
			this.headers = headers;
		} else {
			// Merged entries overwrite default headers that have the same key.
			this.headers.putAll(headers);
		}
		return this;
	}

	/**
	 * 请求失败重试次数
	 * 
	 * @param retiesTimes
	 *            重试次数
	 * @return
	 */

	public HttpTask setRetiesTimes(int retiesTimes) {
		this.retiesTimes = retiesTimes;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if (this.isShowProgressDialog) {
			try {
				// If the dialog cannot be built or shown, the error is only logged and dialog may
				// stay null; onPostExecute checks for that.
				this.dialog = new MyProgressDialog(activity,
						RStrings.get("Key_Request_Network"));
				this.dialog.show();
			} catch (Exception e) {
				Log.e("fastaccess", "onPreExecute", e);
			}
		}
	}

	@Override
	protected HttpTaskResult doInBackground(Void... arg0) {
		// The loop makes at most nine attempts: on the tenth pass it breaks before sign runs, and
		// result keeps no status or message.
		int count = 0;
		HttpTaskResult result = new HttpTaskResult();
		while (true) {
			try {
				// Retry trace with retiesTimes = 2: the first failure leaves 1 and the second
				// leaves 0, so both loop again; the third leaves -1 and breaks, giving three
				// attempts.
				count++;
				if (count >= 10) {
					break;
				}		
				
				// Signing is redone on each attempt; sign drops the old "sign" entry before
				// hashing, so a previous signature never feeds the new one.
				sign();
				result.setMsg(doHttp(url));
				// Status 1 means the exchange finished, whatever the HTTP code. Failures map to 3
				// for a read timeout, 2 for a connect failure and 4 for anything else.
				result.setStatus(1);
				break;
			} catch (SocketTimeoutException e) {
				if (--retiesTimes < 0) {
					result.setMsg("read timeout,url:" + url + ",msg:" + e.getMessage());
					result.setStatus(3);
					break;
				}
			} catch (ConnectException e) {
				if (--retiesTimes < 0) {
					result.setMsg("connect timeot,url:" + url + ",msg:" + e.getMessage());
					result.setStatus(2);
					break;
				}
			} catch (Exception e) {
				if (--retiesTimes < 0) {					
					result.setMsg("other errors,url:" + url + ",msg:" + e.getMessage());
					result.setStatus(4);
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Builds the signature from every header plus either the URL query or params, in TreeMap key
	 * order. Example: url p?b=2&a=1 with header x=y gives a=1&b=2&x=y, then MD5 of that string
	 * plus "|" and the fixed key.
	 */
	private void sign() {
		
		//拼接请求参数为字符串
		//headers作为HashMap需要按照key排序
		Map<String, String> signMap = new TreeMap<String, String>(
				headers);
		signMap.remove("sign");
		// A URL ending in "?" counts as having no query, so params are used instead.
		int index = url.indexOf("?");
		if(index == -1 || index == url.length() - 1){
			//url中没有参数，将params里的参数拼接到signMap
			signMap.putAll(stringToMap(params));
		}else{
			String pStr = url.substring(index + 1);
			signMap.putAll(stringToMap(pStr));
			//url中有参数，并且params也有参数
			if(!TextUtils.isEmpty(params)){
				LogUtil.w("URL\u548cMap\u90fd\u5e26\u53c2\u6570\u4e86");
			}
		}
		
		//header和url的参数一起处理
		String signStr = mapToString(signMap);
		String key = "12345";
		String sign = MD5Util.toMD5(signStr + "|" + key);
		
		// This header is sent because fillProperties runs after sign inside createHttpConn.
		headers.put("sign", sign);		
	}

	@Override
	protected void onPostExecute(HttpTaskResult result) {
		super.onPostExecute(result);
		if (this.isShowProgressDialog && this.dialog != null) {
			try {
				this.dialog.dismiss();
			} catch (Exception e) {
				Log.e("fastaccess", "onPostExecute", e);
			}
		}
		
		// Runs on the UI thread and receives the status code and the response body or error text.
		this.iResponse.getMsg(result.getStatus(), result.getMsg());
	}

	/**
	 * 执行Http
	 * 
	 * @param url1
	 *            请求URL
	 * @return
	 * @throws Exception
	 */
	private String doHttp(String url1) throws Exception {
		HttpURLConnection conn = createHttpConn(url1);
		writeMsg(conn, params);
		return readMsg(conn);
	}

	/**
	 * 创建一个Http连接
	 * 
	 * @param url1
	 *            请求URL
	 * @return
	 * @throws Exception
	 */
	private HttpURLConnection createHttpConn(String url1) throws Exception {
		// Headers, timeouts and the HTTPS settings must all be applied before connect.
		URL dataUrl = new URL(url1);
		HttpURLConnection conn = (HttpURLConnection) dataUrl.openConnection();
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);
		conn.setRequestMethod(methed);
		conn.setDoInput(true);
		// Uses the same blank test as writeMsg, so an output stream is only enabled when a body
		// will be written.
		conn.setDoOutput(isNotEmpty(params));
		fillProperties(conn, headers);
		
		if (isHttps) {
			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					if (domain == null) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
					// With a domain set, the connected host must equal it exactly, and the session
					// is checked against the domain with the default verifier.
					return hostname.equals(domain)
							&& HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, session);
				}
			};
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setHostnameVerifier(hostnameVerifier);			
			httpsConn.setSSLSocketFactory(sslSocketFactory);
		}
		conn.connect();
		return conn;
	}

	/**
	 * 读取连接返回的数据
	 * 
	 * @param conn
	 *            connection
	 * @return
	 * @throws Exception
	 */
	private String readMsg(HttpURLConnection conn) throws Exception {
		BufferedReader bf = null;
		try {
			int responseCode = conn.getResponseCode();
			// Codes 200 to 399 read the normal stream; other codes read the error stream, or
			// return "" when there is none. Lines are joined without separators.
			if (responseCode >= HttpURLConnection.HTTP_OK
					&& responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				bf = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"));
			} else {
				InputStream errorStream = conn.getErrorStream();
				if (errorStream == null) {
					return "";
				}
				bf = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
			}
			String tmp = null;
			StringBuilder result = new StringBuilder();
			while ((tmp = bf.readLine()) != null) {
				result.append(tmp);
			}
			return result.toString();
		} finally {
			if (bf != null) {
				bf.close();
			}
		}
	}

	/**
	 * 给请求注入参数
	 * 
	 * @param conn
	 *            connection
	 * @param postData
	 *            参数内容
	 * @throws IOException
	 */
	private void writeMsg(HttpURLConnection conn, String postData)
			throws IOException {
		if (isNotEmpty(postData)) {
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Writes the bytes in the platform default charset, with no encoding of the text.
			dos.write(postData.getBytes());
			dos.flush();
			dos.close();
		}
	}

	/**
	 * 给连接注入请求Header
	 * 
	 * @param conn
	 *            connection
	 * @param headers
	 *            Header列表
	 */
	private void fillProperties(HttpURLConnection conn,
			Map<String, String> headers) {
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// addRequestProperty appends a value rather than replacing one already set for the
				// key.
				conn.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 把键值对转化成url串 既a=b&c=d
	 * 
	 * @param params
	 *            键值对
	 * @return
	 */
	private String mapToString(Map<String, String> params) {
		StringBuilder postData = new StringBuilder();
		// Output order follows the map's iteration order: key order for a TreeMap, no fixed order
		// for a HashMap. Keys and values are appended as they are, without URL encoding.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (postData.length() != 0)
				postData.append('&');
			postData.append(param.getKey());
			postData.append('=');
			postData.append(param.getValue());
		}
		return postData.toString();
	}

	/**
	 * 把url串a=b&c=d解析成键值对，值末尾的'='会保留
	 * 
	 * @param str
	 *            url串
	 * @return
	 */
	private Map<String, String> stringToMap(String str) {
		Map<String, String> paramMap = new TreeMap<String, String>();
		if(!TextUtils.isEmpty(str)){
			for (String s : str.split("&")) {
				// Examples: "a" and "a=" give an empty value. "a=b==" strips to "a=b" and stores
				// "b==". "a=b=c" splits once and stores "b=c".
				String[] keyAndValue = s.split("=");
				if (keyAndValue.length == 1) {
					paramMap.put(keyAndValue[0].trim(), "");
				} else {				
					StringBuilder equalSign = new StringBuilder("");
					while (s.endsWith("=")) {
						s = s.substring(0, s.length() - 1);
						equalSign.append("=");
					}
					
					keyAndValue = s.split("=", 2);
					paramMap.put(keyAndValue[0].trim(), keyAndValue[1].trim() + equalSign.toString());
				}
			}
		}
		
		return paramMap;
	}
	
	
	private boolean isNotEmpty(String str) {
		// Whitespace-only strings count as empty.
		return str != null && str.trim().length() > 0;
	}

	public void executeOnHttpTaskExecutor() {
		// Both entry points run the task on the shared pool, never on AsyncTask's default
		// executor.
		executeOnExecutor(executor);
	}
	
	public void execute(){
		executeOnExecutor(executor);
	}
}
