/*
 * Sends HTTP requests for the engine one at a time, in arrival order, and returns each response
 * through native callbacks on MainGameActivity. ProcessRequest builds a request from a URL, verb,
 * body and headers and queues it in a static list shared by every instance. It starts a
 * ResponseHandler only when the new entry is also the oldest. The handler runs the request on a
 * background thread with a fresh client and reads headers and body while reporting progress. Then,
 * on the main thread, it delivers the response, drops the finished request and starts the next. A
 * failed request reports status 0 for every queued request and empties the queue.
 */
package com.syrario.wds;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UE3JavaHttpRequestHandler 
{
	public UE3JavaHttpRequestHandler(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Static, so once any instance is shut down, no later response is delivered and the queue is
	 * never advanced.
	 */
	private static boolean				bAppShutdown	= false;
	/**
	 * New requests go to the front, and the oldest, which is the one in flight, sits at the back.
	 * Every access is synchronized on the list itself.
	 */
	private static LinkedList<UE3HttpRequest> RequestList = new LinkedList<UE3HttpRequest>();
	/**
	 * AsyncTask.execute must be called from the main thread, so both places that start a request
	 * post through this handler.
	 */
	private Handler 	mHandler		= new Handler(Looper.getMainLooper());	// the main UI thread
	Context mContext													= null;
	public static UE3JavaHttpRequestHandler	Instance		= null;

	public void OnDestroy()
	{
		bAppShutdown = true; // Disable the response handling if we get shutdown
								// while in the middle of processing something
	}

	public boolean ProcessRequest(String UrlStr, String Verb, byte[] Content,
			String[] HeaderNames, String[] HeaderValues, int RequestNumber)
	{
		try
		{
			URL urlObj = new URL(UrlStr);
			URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(),
					urlObj.getHost(), urlObj.getPort(), urlObj.getPath(),
					urlObj.getQuery(), urlObj.getRef());
			// The URI constructor escapes every '%', so escapes already in the URL are put back.
			String s = uri.toURL().toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
			Logger.LogOut("HTTP Request to URL: " + s);
			Logger.LogOut("Verb: " + Verb + "\nContent: " + (Content != null ? Content.length : 0));

			UE3HttpRequest newRequest = new UE3HttpRequest();

			// Verbs match case-insensitively, and an unknown verb returns false before anything is
			// queued. A body is attached only for POST and PUT, and only when it is non-empty.
			if (Verb.equalsIgnoreCase("get"))
			{
				newRequest.Request = new HttpGet(s);
			}
			else if (Verb.equalsIgnoreCase("post"))
			{
				newRequest.Request = new HttpPost(s);
				if (Content != null && Content.length > 0)
				{
					try
					{
						ByteArrayEntity payload = new ByteArrayEntity(Content);
						((HttpPost) newRequest.Request).setEntity(payload);
					}
					catch (Exception e)
					{
						Logger.ReportException(
								"Error occurred while setting request payload. ",
								e);
					}
				}
			}
			else if (Verb.equalsIgnoreCase("put"))
			{
				newRequest.Request = new HttpPut(s);
				if (Content != null && Content.length > 0)
				{
					try
					{
						ByteArrayEntity payload = new ByteArrayEntity(Content);
						((HttpPut) newRequest.Request).setEntity(payload);
					}
					catch (Exception e)
					{
						Logger.ReportException(
								"Error occurred while setting request payload. ",
								e);
					}
				}
			}
			else if (Verb.equalsIgnoreCase("delete"))
			{
				newRequest.Request = new HttpDelete(s);
			}
			else if (Verb.equalsIgnoreCase("options"))
			{
				newRequest.Request = new HttpOptions(s);
			}
			else if (Verb.equalsIgnoreCase("trace"))
			{
				newRequest.Request = new HttpTrace(s);
			}
			else if (Verb.equalsIgnoreCase("head"))
			{
				newRequest.Request = new HttpHead(s);
			}
			else if (Verb.equalsIgnoreCase("mkcol"))
			{
				newRequest.Request = new HttpMkcol(s);
			}
			else
			{
				Logger.LogOut("Unknown HTTP request type: " + Verb);
				return false;
			}

			// HeaderValues must be at least as long as HeaderNames; otherwise the loop throws, and
			// the catch below turns that into a false return.
			for (int i = 0; i < HeaderNames.length; i++)
			{
				newRequest.Request.addHeader(HeaderNames[i], HeaderValues[i]);
				Logger.LogOut("Header" + i + ": " + HeaderNames[i] + ", " + HeaderValues[i]);
			}
			newRequest.RequestNumber = RequestNumber;

			if (newRequest.Request != null)
			{
				synchronized(RequestList)
				{
					RequestList.addFirst(newRequest);

					// The oldest entry carries this number only when the list held nothing before.
					// A request that arrives while another is in flight waits for onPostExecute to
					// start it.
					if (RequestNumber == RequestList.peekLast().RequestNumber)
					{
						// If this is the only request, immediatly send it.
						mHandler.post(new Runnable()
						{
							public void run()
							{
								new ResponseHandler(mContext).execute(newRequest);
							}
						});
					}
					
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.LogOut("Exception creating http request: " + e);
		}
		return false;
	}

	/**
	 * Builds a new client for every request; it is shut down once its response is read. Connects
	 * time out after 15000 ms and socket reads after 5000 ms of silence, with http on port 80 and
	 * https on 443. If building this configured client throws, a default client without these
	 * settings is returned.
	 */
	static public HttpClient getNewHttpClient()
	{
		DefaultHttpClient client = null;
		try
		{
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			client = new DefaultHttpClient();
		}
		return client; // returns regular client as fail safe
	}

	/**
	 * Carries one request from ProcessRequest through the background thread to onPostExecute.
	 * Response, Content and the header arrays are filled in doInBackground.
	 */
	protected class UE3HttpRequest
	{
		public HttpRequestBase	Request				= null;
		public HttpResponse	Response			= null;
		/**
		 * Identifies the request to the engine in every callback, and checks that the finished
		 * request is the oldest in the queue.
		 */
		public int RequestNumber				= -1;
		public byte[]		Content				= null;
		public String[]		headerNames			= null;
		public String[]		headerValues		= null;
	}

	protected class ResponseHandler extends
			AsyncTask<UE3HttpRequest, Void, UE3HttpRequest>
	{
		private Context mContext = null;
		public int RequestNumber = 0;

		public ResponseHandler(Context context)
		{
			this.mContext = context;
		}

		/**
		 * Runs off the main thread. An exception from execute leaves Response null, which
		 * onPostExecute treats as failure.
		 */
		protected UE3HttpRequest doInBackground(UE3HttpRequest... inRequest)
		{
			if (inRequest[0] != null)
			{
				HttpClient httpClient = null;
				try
				{
					httpClient = getNewHttpClient();
					inRequest[0].Response = httpClient.execute(inRequest[0].Request);
				}
				catch (Exception e)
				{
					Logger.ReportException("HTTP Request failed ", e);
				}

				UE3HttpRequest result = inRequest[0];

				try
				{
					if (result.Response == null)
					{
						Logger.LogOut("result.Response is null");						
						// A single empty header pair stands in, so the failure callbacks get
						// non-null arrays.
						result.headerNames = new String[1];
						result.headerValues = new String[1];
						result.headerNames[0] = "";						
						result.headerValues[0] = "";
					}
					else
					{					
						Header[] headers = result.Response.getAllHeaders();
						// With no response headers, the arrays stay null and are passed on as
						// null.
						if (headers != null && headers.length > 0)
						{
							result.headerNames = new String[headers.length];
							result.headerValues = new String[headers.length];
							for (int i = 0; i < headers.length; i++)
							{
								result.headerNames[i] = headers[i].getName();
								result.headerValues[i] = headers[i].getValue();
							}
						}
						
						InputStream reader = result.Response.getEntity().getContent();						
						if (reader != null)
						{
							int ExpectedLength = (int)result.Response.getEntity().getContentLength();
							if (ExpectedLength < 0)
							{
								// Without a length (chunked), the body is read to its end first,
								// and its size becomes the length.
								ByteArrayOutputStream Body = new ByteArrayOutputStream();
								byte[] Buffer = new byte[16 * 1024];
								// read returns -1 at end of stream, and a return of 0 also ends
								// this loop.
								for (int Read; (Read = reader.read(Buffer)) > 0; )
								{
									Body.write(Buffer, 0, Read);
								}
								reader = new ByteArrayInputStream(Body.toByteArray());
								ExpectedLength = Body.size();
							}
							// A zero length gives an empty array and no progress callback.
							result.Content = new byte[ExpectedLength];
							
							int ReceivedBytes = 0;
							while (ReceivedBytes < ExpectedLength)
							{
								// Reads at most 16 KiB per call and reports progress after each
								// read. For example, a 40000-byte body read in full chunks reports
								// 16384, 32768 and 40000, each against 40000.
								int ReceivedLength = reader.read(result.Content, ReceivedBytes, Math.min(16 * 1024, ExpectedLength - ReceivedBytes));
								// If the stream ends early, the loop stops and Content keeps its
								// full length, with the unread tail left as zeros.
								if(ReceivedLength <=0 )
								{
									break;
								}
								ReceivedBytes += ReceivedLength;								
								MainGameActivity.NativeCallback_ProcessReveiveResponse(ReceivedBytes, ExpectedLength, result.RequestNumber);
							}
						}
					}
				}
				catch (Exception e)
				{
					Logger.ReportException(
							"Exception occurred while processing HTTP response: ",
							e);
				}
				Logger.LogOut("Recive Content Finish");				
				if (httpClient != null)
				{
					// Closes the request's connections, and with them its response stream.
					httpClient.getConnectionManager().shutdown();
				}
			}
			return inRequest[0];
		}

		protected void onPostExecute(final UE3HttpRequest result)
		{
			if (bAppShutdown == false)
			{
				try
				{
					if (result.Response != null)
					{
						Logger.LogOut("HTTP Response status: "
								+ result.Response.getStatusLine()
										.getStatusCode() + " from URL: "
								+ result.Request.getURI().toString());

						MainGameActivity.NativeCallback_ProcessHttpResponse(result.Response.getStatusLine().getStatusCode(), result.headerNames, result.headerValues, result.Content, result.RequestNumber);

						synchronized(RequestList)	
						{
							// pollLast removes the oldest request, which should be the one just
							// finished. The next one starts only if the numbers match; otherwise
							// nothing more is started from here.
							UE3HttpRequest CurrentRequest = RequestList.pollLast();
							if (CurrentRequest.RequestNumber == result.RequestNumber)
							{
								final UE3HttpRequest NextRequest = RequestList.peekLast(); 
								if(NextRequest != null)
								{									
									mHandler.post(new Runnable()
									{
										public void run()
										{
											new ResponseHandler(mContext).execute(NextRequest);
										}
									});
								}																
							}
							else
							{
								Logger.LogOut("Error: HttpRequest list invalid. HttpRequests will no longer be processed");
							}
						}						
					}
					else
					{
						Logger.LogOut("#### Error: HTTPRequest failed");
						synchronized(RequestList)	// Clear the RequestList if the HTTPRequest failed
						{
							// The engine hears status 0 for this request and each one dropped
							// with it, oldest first.
							Iterator<UE3HttpRequest> Dropped = RequestList.descendingIterator();
							while (Dropped.hasNext())
							{
								// The header arrays here are the single empty pair set when
								// Response was null.
								MainGameActivity.NativeCallback_ProcessHttpResponse(0, result.headerNames, result.headerValues, null, Dropped.next().RequestNumber);
							}
							RequestList.clear(); 
						}
					}
				}
				catch (Exception e)
				{
					Logger.ReportException(
							"Exception occurred while processing HTTP Response: ",
							e);
					Logger.LogOut("HttpRequest list cleared");
					// An exception while delivering also empties the queue, but without the status
					// 0 callbacks, and no next request is started.
					synchronized(RequestList)	// Clear the RequestList if there is an exeception
					{
						RequestList.clear();
					}
				}
			}
		}		
	}

	/**
	 * A request type for the MKCOL verb. HttpRequestBase sends whatever method name getMethod
	 * returns.
	 */
	public class HttpMkcol extends HttpRequestBase
	{
		public static final String	METHOD_NAME	= "MKCOL";

		public HttpMkcol()
		{
			super();
		}

		public HttpMkcol(final URI uri)
		{
			super();
			setURI(uri);
		}

		/**
		 * @throws IllegalArgumentException
		 *             if the uri is invalid.
		 */
		public HttpMkcol(final String uri)
		{
			super();
			setURI(URI.create(uri));
		}

		@Override
		public String getMethod()
		{
			return METHOD_NAME;
		}
	}
}
