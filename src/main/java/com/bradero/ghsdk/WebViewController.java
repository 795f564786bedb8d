/*
 * Shows a full-screen WebView page over an activity and reports how it was closed through a
 * CompletionEvent, along with name/value pairs the page supplied. All view work goes through a
 * Handler on the main looper, keyed by message codes, so public calls and page callbacks arriving
 * on other threads only post messages. A navigation first covers the screen with a dimmed spinner
 * layer. Once the page finishes, that layer is swapped for the WebView layout plus a floating
 * close button, and a close message detaches whichever layer is attached. The page talks back
 * through a "bradero" JavaScript object, through intercepted requests for purchases, product data
 * and developer commands, and through a static URL-to-file cache.
 */
package com.bradero.ghsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewController
{
	/**
	 * Message codes for the main-thread handler; only their distinctness matters, since
	 * handleMessage switches on them.
	 */
	private static final int CLOSE                    = 3;
	private static final int LOAD_DATA                = 5;
	private static final int NAVIGATE                 = 2;
	private static final int CREATE_WEBVIEW           = 1;
	private static final int HIDE_SPINNER             = 6;
	private static final int CHANGE_CLOSE_BUTTON      = 4;
	private static final int SHOW_CLOSE_BUTTON        = 7;

	/**
	 * Status values handed to CompletionEvent.onFinished; kCancelled is also the fallback when the
	 * page closes without recording a result.
	 */
	public static final int kSucceeded = 0;
	public static final int kCancelled = 1;
	public static final int kFailed    = 2;

	public interface CompletionEvent
	{
	   /**
	    * Called on the main thread while a CLOSE message is handled. dictionary is the
	    * controller's own _idsForGlobalId map, which the next navigation clears.
	    */
	   public void onFinished(int status, int code, String msg, Map<String, String> dictionary);
	}

	/**
	 * _relLayout is the dimmed spinner overlay shown while a page loads; _linLayout holds the
	 * WebView and replaces the overlay once loading finishes.
	 */
	private LinearLayout      		_linLayout = null;
	private RelativeLayout    		_relLayout = null;
	private WebView           		_webView = null;
	private FloatingActionButton    _closeButton = null;
	private Handler           		_handler = null;
	private CompletionEvent   		_completionEvent = null;
	/**
	 * Name/value pairs the page sets through setGlobalIdConfiguration; emptied at each navigation
	 * and passed to the completion callback on close.
	 */
	private Map<String, String>		_idsForGlobalId = new HashMap<String, String>();
	private ProgressBar 	  		_spinner = null;
	/**
	 * True while _linLayout rather than _relLayout is attached to the activity; read and written
	 * only under _mutexView.
	 */
	private boolean 		  		_webViewDisplayed = false;
	/**
	 * Non-null only while a navigation is active; loading data or closing sets it to null, so a
	 * HIDE_SPINNER still queued afterwards does nothing.
	 */
	private String            		_url = null;
	/**
	 * Set when the page itself shows or hides the close button, so the delayed SHOW_CLOSE_BUTTON
	 * does not override that choice; reset by each navigate call.
	 */
	private boolean         		_closeButtonChangedByJs = false;
	private Activity          		_activity  = null;
	private GhSdkJsInterface    	_jsInterface;
	/**
	 * Status, code and message that the next CLOSE reports; null means nothing was recorded, and
	 * _close then fills in kCancelled.
	 */
	private Bundle 			  		_paywallResult = null;

	/**
	 * _mutex guards the static cache and the JS close-button flag, and _mutexView guards the
	 * attach/detach state. Both are static, so every instance shares them.
	 */
	private static final Object 			_mutex     = new Object();
	private static final Object 			_mutexView = new Object();
	/**
	 * Cache entries keyed by exact URL string; each JSON value carries fileName, mimeType and
	 * encoding for a file under _cachePath.
	 */
	private static Map<String, JSONObject>  _cacheData = new HashMap<String, JSONObject>();
	private static String    				_cachePath = null;

	public WebViewController(Activity activity)
	{
		_activity = activity;

		// Bound to the main looper, so every case below runs on the UI thread whichever thread
		// sent the message.
		_handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case CREATE_WEBVIEW:
					{
						_createWebView();
						break;
					}
					case NAVIGATE:
					{
						_navigate(((Bundle)msg.obj).getString("url"));
						break;
					}
					case CHANGE_CLOSE_BUTTON:
					{
						_changeCloseButton(((Bundle)msg.obj).getString("conf"));
                        break;
					}
					case LOAD_DATA:
					{
						_loadData(((Bundle)msg.obj).getString("data"));
						break;
					}
					case HIDE_SPINNER:
					{
						synchronized(_mutexView)
						{
							// The _url check drops a spinner swap that arrives after close or
							// clear. _webViewDisplayed keeps a second finished page from adding
							// _linLayout twice.
							if (!_webViewDisplayed && _url != null)
							{
								if (_relLayout.getParent() != null)
								{
									((ViewGroup)_relLayout.getParent()).removeView(_relLayout);
								}
								_activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								_closeButton.removeFromView();
								_closeButton.showFloatingActionButton();
								_webViewDisplayed = true;
							}
						}
						break;
					}
                    // Sent 6 seconds after a navigation starts and cancelled by onPageFinished, so
                    // a stalled page still gets a close button unless the page has taken control
                    // of it.
                    case SHOW_CLOSE_BUTTON:
                    {
                       	synchronized(_mutex)
                       	{
                       		if (!_closeButtonChangedByJs)
                    		{
                    			_changeCloseButton("show");
                    		}
                    	}
                        break;
                    }
					case CLOSE:
					{
						synchronized(_mutexView)
						{
							// Clearing _url first stops any HIDE_SPINNER still in the queue from
							// re-attaching the view after it has been removed.
							_url = null;
							_webView.stopLoading();

							if (_webViewDisplayed)
							{
								if (_linLayout.getParent() != null)
								{
									((ViewGroup)_linLayout.getParent()).removeView(_linLayout);
								}
							}
							else if (_relLayout.getParent() != null)
							{
								((ViewGroup)_relLayout.getParent()).removeView(_relLayout);
							}

							_closeButton.removeFromView();
							_webViewDisplayed = false;
						}

						// The callback runs outside the lock, after the view state is reset, with
						// the status, code and message taken from the bundle _close posted.
						if (_completionEvent != null)
						{
							Bundle bundle = (Bundle)msg.obj;
							_completionEvent.onFinished(bundle.getInt("status"), bundle.getInt("code"), bundle.getString("msg"), _idsForGlobalId);
						}

						break;
					}
				}
			}
		};

		// Building the views is posted rather than done inline, so they are created on the main
		// thread even when the constructor runs elsewhere.
		Message msg = _handler.obtainMessage(CREATE_WEBVIEW);
		_handler.sendMessage(msg);
	}

	/**
	 * Resets the per-navigation state on the caller's thread, then posts the load; each call
	 * replaces the previous completion callback.
	 */
	public void navigate(String theUrl, CompletionEvent completionEvent)
	{
		_completionEvent = completionEvent;
		_closeButtonChangedByJs = false;
		_paywallResult = null;

		Bundle bundle = new Bundle();
		bundle.putString("url", theUrl);
		Message msg = _handler.obtainMessage(NAVIGATE, bundle);
		_handler.sendMessage(msg);
	}

	/**
	 * Replaces the page with an empty black document; _loadData also clears _url, which cancels a
	 * pending spinner swap.
	 */
	public void clear()
	{
		Bundle bundle = new Bundle();
		bundle.putString("data", "<html><body style='background-color:black'></body></html>");
		Message msg = _handler.obtainMessage(LOAD_DATA, bundle);
		_handler.sendMessage(msg);
	}

	private void _initLayout()
	{
		// Builds the views only once, so repeated creation reuses the existing WebView and
		// layouts.
		if (_linLayout == null || _relLayout == null || _webView == null)
		{
			String applicationName = _getApplicationName();

			_webView = new WebView(_activity);

			_webView.getSettings().setLoadsImagesAutomatically(true);
			_webView.getSettings().setJavaScriptEnabled(true);
			// The WebView's own cache is bypassed; resources listed in _cacheData are served
			// instead by shouldInterceptRequest.
			_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}

			_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			GhSdkWebViewClient client = new GhSdkWebViewClient();
			client.wvCtrl = this;

			_webView.setWebViewClient(client);

			_jsInterface = new GhSdkJsInterface(this);
			// Exposes the bridge object to page scripts as window.bradero; the script injected at
			// each page start adds helper functions to that same object.
			_webView.addJavascriptInterface(_jsInterface, "bradero");

			_webView.setWebChromeClient(new GhSdkWebChromeClient(applicationName));
			_webView.setBackgroundColor(Color.BLACK);

			_spinner = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
			_spinner.setIndeterminate(true);
			_spinner.setVisibility(View.VISIBLE);

			// A 100 by 100 pixel spinner centred in the overlay.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			_relLayout = new RelativeLayout(_activity);
			_relLayout.setBackgroundColor(Color.BLACK);
			// At 0.6 alpha the black overlay dims, rather than hides, whatever lies under it.
			_relLayout.setAlpha(0.6f);
			_relLayout.addView(_spinner, layoutParams);
			// Swallow taps so the content beneath the spinner overlay is not reachable
			_relLayout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
				}
			});

			// Full-size holder for the WebView; it is attached to the activity only when
			// HIDE_SPINNER runs.
			_linLayout = new LinearLayout(_activity);
			_linLayout.setOrientation(LinearLayout.VERTICAL);
			_linLayout.setBackgroundColor(Color.BLACK);
			_linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Runs on the main thread from CREATE_WEBVIEW. The close button is created but not attached
	 * here; it only closes when clicked while not hidden.
	 */
	private void _createWebView()
	{
			_initLayout();

			_closeButton = new FloatingActionButton.Builder(_activity)
			   .withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
			   .withButtonColor(Color.BLACK)
			   .withGravity(Gravity.RIGHT | Gravity.TOP)
			   .withButtonSize(32)
			   .withMargins(0, 20, 25, 0)
			   .create();
			_closeButton.setContentDescription("Close");

			_closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!_closeButton.isHidden())
					{
						_close();
					}
				}
			});
	}

	/**
	 * Runs on the main thread. If the WebView is already displayed, the overlay and the 6-second
	 * close-button timer are skipped and only the URL changes.
	 */
	private void _navigate(String theUrl)
	{
		_url = theUrl;
		_idsForGlobalId.clear();

		_webView.loadUrl(theUrl);

		synchronized(_mutexView)
		{
			if (!_webViewDisplayed)
			{
				_activity.addContentView(_relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _handler.sendMessageDelayed(_handler.obtainMessage(SHOW_CLOSE_BUTTON), 6000);
			}
		}
	}

	/**
	 * Unlike _navigate, this never adds the overlay; it only clears _url under the view lock
	 * before loading the inline HTML.
	 */
	private void _loadData(String theData)
	{
		synchronized(_mutexView)
		{
			_url = null;
		}

		_webView.loadData(theData, "text/html", "UTF-8");
	}

	/**
	 * Only records the outcome. For example, the page's unlock("x") stores kSucceeded with "x",
	 * and a later close-button tap or closeWebview reports it instead of kCancelled.
	 */
	private void _setUnlockConfiguration(int status, int code, String msg)
	{
		_paywallResult = new Bundle();
		_paywallResult.putInt("status", status);
		_paywallResult.putInt("code", code);
		_paywallResult.putString("msg", msg);
	}

	private void _close(int status, int code, String msg)
	{
		_setUnlockConfiguration(status, code, msg);
		_close();
	}

	/**
	 * May be called from the JS bridge thread, so it only posts CLOSE. A missing result becomes
	 * kCancelled with code 0 and an empty message.
	 */
	private void _close()
	{
		if (_paywallResult == null)
		{
			_setUnlockConfiguration(kCancelled, 0, "");
		}

		_handler.sendMessage(_handler.obtainMessage(CLOSE, _paywallResult));
	}

	/**
	 * Used as the title of JavaScript alert dialogs. Tries the label resource first, then the
	 * package manager label, and returns an empty string if both fail.
	 */
	private String _getApplicationName()
	{
		String applicationName = "";

		try
		{
			int stringId = _activity.getApplicationInfo().labelRes;
			applicationName = _activity.getString(stringId);
		}
		catch (Exception e)
		{
			PackageManager pm = _activity.getPackageManager();

			try
			{
				ApplicationInfo ai = pm.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);

				if (ai != null)
				{
					applicationName = (String)pm.getApplicationLabel(ai);
				}
			}
			catch (Exception e2)
			{
			}
		}

		return applicationName;
	}

	/**
	 * Only the exact strings "hide" and "show" have an effect; any other value, or a call before
	 * the button exists, changes nothing.
	 */
	private void _changeCloseButton(String conf)
	{
		if (_closeButton != null)
		{
			if (conf.equals("hide"))
			{
				_closeButton.hideFloatingActionButton();
			}
			else if (conf.equals("show"))
			{
				_closeButton.showFloatingActionButton();
			}
		}
	}

	private class GhSdkWebViewClient extends WebViewClient
	{
		/**
		 * Set when this client reloads a link itself, so the finish of the superseded page does
		 * not schedule the spinner swap; each page start resets it.
		 */
		private boolean _isRedirected = false;

		public WebViewController wvCtrl = null;

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			Logger.warn("webview", "onReceivedSslError: " + error.toString());
			// Any certificate error cancels that load.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			_isRedirected = false;
			// Runs on every page start, so each new document gets the bradero helper functions
			// again.
			_jsInterface.inject();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (!_isRedirected)
			{
                // Cancels the pending close-button timer, then swaps the spinner for the page 350
                // ms later.
                wvCtrl._handler.removeMessages(SHOW_CLOSE_BUTTON);
				wvCtrl._handler.sendMessageDelayed(_handler.obtainMessage(HIDE_SPINNER), 350);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
 		{
    		return _shouldOverrideUrlLoading(view, urlNewString);
    	}

    	@Override
    	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    	{
    		return _shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		private boolean _shouldOverrideUrlLoading(WebView view, String urlNewString)
 		{
			boolean forceOpenDefaultBrowser = false;

			try
			{
				URL url = new URL(urlNewString);
				forceOpenDefaultBrowser = url.getQuery() != null && url.getQuery().contains("forceopenindefaultbrowser=yes");
			}
			catch (MalformedURLException e)
			{
				Logger.error("webview", e);
			}
      
    		if (!urlNewString.startsWith("market://") && !urlNewString.startsWith("vnd:youtube") && !urlNewString.startsWith("tel:") && !urlNewString.startsWith("mailto:") && !urlNewString.startsWith("intent://") && !forceOpenDefaultBrowser)
    		{
    			_isRedirected = true;
    			view.loadUrl(urlNewString);
    		}
    		else
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse(urlNewString));
    			_activity.startActivity(intent);
    		}

 			return true;
 		}

        /**
         * Returning null lets the WebView fetch the resource normally. Non-null is returned only
         * for virtual-host commands with a matching path, or for a cache hit whose file exists.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
        	try
        	{
        		URL address = new URL(url);

        		// Requests to the SDK's own virtual host are developer commands; anything else may be served from the local cache
        		if ((address.getProtocol().compareTo("http") == 0 || address.getProtocol().compareTo("https") == 0) && address.getHost().compareTo("localhost.sdk-webview.example") == 0)
        		{
        			// Paths are matched by prefix, so "/dev/settings" would also count as a
        			// "/dev/set" command.
        			if (address.getPath().startsWith("/dev/set"))
        			{
        				return _devMode(Uri.parse(url), true);
        			}
        			else if (address.getPath().startsWith("/dev/get"))
        			{
        				return _devMode(Uri.parse(url), false);
        			}
        			else if (address.getPath().startsWith("/iap/info"))
        			{
        				return _productInformation(Uri.parse(url));
        			}
        			else if (address.getPath().startsWith("/iap/purchase"))
        			{
        				return _purchaseProduct(Uri.parse(url));
        			}
        		}
        		else
        		{
        			// Looked up by the exact URL string under _mutex; a missing entry, missing
        			// file or read error falls through to the network.
        			synchronized (_mutex)
        			{
        				try
        				{
        					JSONObject fileInfo = _cacheData.get(url);

        					if (fileInfo != null)
        					{
        						String encoding = fileInfo.getString("encoding");
        						String mimeType = fileInfo.getString("mimeType");
        						File file = new File(_cachePath, fileInfo.getString("fileName"));

        						if (file.exists())
        						{
        							FileInputStream stream = new FileInputStream(file);
        							// The whole file is read into memory with a single read call,
        							// its size taken as an int from the file length.
        							byte[] data = new byte[(int)file.length()];
        							try
        							{
        								stream.read(data);
        							}
        							finally
        							{
        								stream.close();
        							}

        							Logger.debug("webview", "Serving cached resource: " + url);
        							return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
        						}
        					}
        				}
        				catch (JSONException | IOException e)
        				{
        					Logger.error("webview", e);
        				}
        			}
        		}
        	}
		 	catch (MalformedURLException e)
		 	{
		 		Logger.error("webview", e);
		 	}

            return null;
        }

    	@Override
    	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    	{
    		// On newer platforms the request overload forwards the URL string, so both paths share
    		// one implementation.
    		return shouldInterceptRequest(view, request.getUrl().toString());
    	}

    	/**
    	 * Wraps the JSON in a JSONP-style call: callback "cb" with {"result":true} yields "cb ({
    	 * "result": true })", and a null callback yields "null (...)".
    	 */
    	private WebResourceResponse _createJsonResponse(int statusCode, String jsonData, String callback)
    	{
    		String response = String.format("%s (%s)", callback, jsonData);
    		InputStream responseData = new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")));
                    	
			return new WebResourceResponse("application/json", "utf-8", responseData);
    	}

    	private WebResourceResponse _createErrorResponse(int statusCode, String errorMessage, String callback)
    	{
    		return _createJsonResponse(statusCode, String.format("{ \"result\": false, \"message\": \"%s\" }", errorMessage), callback);
    	}

    	/**
    	 * The id parameter must be a JSON array string such as ["a","b"]. An empty array gives the
    	 * missing-ids error, a null inventory result gives "Inventory error", and a parse failure
    	 * gives "Not well-formed request".
    	 */
    	private WebResourceResponse _productInformation(Uri uri)
    	{
    		String callback = uri.getQueryParameter("callback");

            try
            {
            	JSONArray ids = new JSONArray(uri.getQueryParameter("id"));

            	if (ids.length() > 0)
            	{
            		List<String> inAppSkuList = new ArrayList<String>();

            		for (int i = 0; i < ids.length(); i++)
            		{
            			inAppSkuList.add(ids.getString(i));
            		}

            		JSONArray productInformation = InAppPurchase.instance().getProductInformation(inAppSkuList);

            		if (productInformation != null)
            		{
            			String response = String.format("%s (%s)", callback, productInformation.toString());
            			InputStream responseData = new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")));
                    	
            			return new WebResourceResponse("application/json", "utf-8", responseData);
            		}
            		else
            		{
            			return _createErrorResponse(500, "Inventory error", callback);
            		}
            	}
            	else
            	{
            		return _createErrorResponse(422, "Missing 'ids' parameter", callback);
            	}
            }
            catch (JSONException e)
            {
            	Logger.error("webview", e.toString());
        	}

        	return _createErrorResponse(422, "Not well-formed request", callback);
    	}

    	/**
    	 * Blocks the request thread until the purchase listener fires, then answers with result,
    	 * receipt and, on failure, an error object holding code and description.
    	 */
    	private WebResourceResponse _purchaseProduct(Uri uri)
    	{
    		String callback = uri.getQueryParameter("callback");
    		String sku = uri.getQueryParameter("id");

    		if (sku == null || sku.length() == 0)
    		{
				return _createErrorResponse(422, "Missing 'id' parameter", callback);
    		}

			// A one-count latch, released by the listener after it copies the result into the
			// shared holder.
			final CountDownLatch doneSignal = new CountDownLatch(1);
			final InAppPurchase.IapResult result = new InAppPurchase.IapResult();

			if (!InAppPurchase.instance().purchaseProduct(sku, new InAppPurchase.OnPurchaseFinishedListener()
			{
				@Override
				public void onPurchaseFinished(InAppPurchase.IapResult purchaseResult)
				{
				    result.copy(purchaseResult);
					doneSignal.countDown();
				}
			}))
			{
				return _createErrorResponse(500, "Purchase error", callback);
			}

			try
			{
			    doneSignal.await();
			}
			catch (InterruptedException e)
			{
				Logger.error("webview", e);
				return _createErrorResponse(500, "Purchase error", callback);
			}

			try
			{
				JSONObject extra = new JSONObject();
				extra.put("result", result.success);

				if (result.success)
				{
					extra.put("receipt", result.token);
					extra.put("error", null);
				}
				else
				{
					JSONObject error = new JSONObject();
					error.put("code", result.errorCode);
					error.put("description", result.message);
					extra.put("receipt", "");
					extra.put("error", error);
				}

        		String response = String.format("%s (%s)", callback, extra.toString());
        		InputStream responseData = new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")));
                    	        	
				return new WebResourceResponse("application/json", "utf-8", responseData);
			}
			catch (JSONException e)
			{
				Logger.error("webview", e);
				return _createErrorResponse(500, "Purchase data error", callback);
			}
    	}

    	/**
    	 * With the cache action, set clears the cache through BradeRoSdkLib and get returns the
    	 * current entries. The logs action forwards every query parameter as a JSON object. The
    	 * purchases action resets purchases whether set or get was used.
    	 */
    	private WebResourceResponse _devMode(Uri uri, boolean set)
    	{
    		String callback = uri.getQueryParameter("callback");
    		String action = uri.getQueryParameter("action");

    		if (action == null || action.length() == 0)
    		{
				return _createErrorResponse(422, "Missing 'action' parameter", callback);
    		}

    		if (action.equals("cache"))
    		{
    			if (set)
    			{
    				BradeRoSdkLib.UrlCacheManagerClear();

    				return _createJsonResponse(200, "{ \"result\": true }", callback);
    			}
    			else
    			{
    				synchronized (_mutex)
    				{
						JSONArray cacheData = new JSONArray(_cacheData.values());
						return _createJsonResponse(200, cacheData.toString(), callback);
					}
    			}
			}
			else if (action.equals("logs"))
			{
				try
				{
					JSONObject params = new JSONObject();

					for (String key : uri.getQueryParameterNames())
					{
						params.put(key, uri.getQueryParameter(key));
					}

    				String jsonLogs = BradeRoSdkLib.LoggerGetLogs(params.toString());
					return _createJsonResponse(200, jsonLogs, callback);
				}
				catch (JSONException e)
				{
        			return _createErrorResponse(500, "Error parsing query parameters", callback);
				}
			}
			else if (action.equals("purchases"))
			{
				InAppPurchase.instance().resetPurchases();
				return _createJsonResponse(200, "{ \"result\": true }", callback);
			}
			else
			{
				return _createErrorResponse(422, String.format("Unknown action %s", action), callback);
			}
		}
	}

	/**
	 * Shows page alerts as a non-cancelable dialog titled with the application name; confirming on
	 * Ok lets the page script continue.
	 */
	private class GhSdkWebChromeClient extends WebChromeClient
	{
		private String _title = null;

		public GhSdkWebChromeClient(String title)
		{
			_title = title;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			new AlertDialog.Builder(_activity).setTitle(_title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			}).setCancelable(false).create().show();

			return true;
		}
	}

	/**
	 * Posted to the main thread because the WebView is used only there. Newer platforms use
	 * evaluateJavascript and log the result; older ones load a javascript: URL.
	 */
	public void runJavascript(final String js)
	{
		_handler.post(new Runnable()
		{
			public void run()
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					Logger.debug("webview/client", "evaluateJavascript: " + js);
					_webView.evaluateJavascript(js, new ValueCallback<String>()
					{
				    	@Override
				    	public void onReceiveValue(String value)
				    	{
				    		Logger.debug("webview/client", "evaluateJavascript - execution result: " + value);
				    	}
					});
				}
				else
				{
					// Older WebViews only accept a single-line "javascript:" URL, so squeeze the script into one wrapped function
					String script = "(function(){" + js.replaceAll("\\s+", " ").replaceAll("; ", ";").replaceAll(" = ", "=").replaceAll(" \\{", "{").replaceAll("\\{ ", "{").replaceAll(" \\}", "}").replaceAll("\\} ", "}").replaceAll(" \\(", "(").replaceAll("\\( ", "(").replaceAll(" \\)", ")").replaceAll("\\) ", ")").trim() + "})();";
					// Traced example: "a = 1;\n b( x );" becomes "a = 1; b( x );", then
					// "a=1;b(x);", and is sent as "(function(){a=1;b(x);})();".
					_webView.loadUrl("javascript:" + script);
					Logger.debug("webview/client", "evaluateJavascript: " + script);
				}
			}
        });
	}

	final class GhSdkJsInterface
	{
		private WebViewController _wvCtrl;

		GhSdkJsInterface(WebViewController wvCtrl)
		{
			_wvCtrl = wvCtrl;
		}

		@JavascriptInterface
		public void inject()
		{
			// The helpers route results back by name. getProductInfo stores each callback under a
			// random id and sends {id, callbackId} to _getProductInfo. purchase keeps a single
			// callback, so a second purchase replaces the first one's callback.
			runJavascript("if(!window.bradero) {" +
	    				  "     window.bradero = {}; " +
	    				  "}; " +
	    				  "bradero.jsApiVersion = '1.0'; " +
	    				  "bradero._purchaseComplete = function(error, data) {" +
	    				  "     bradero._purchaseComplete.callback(error, data); " +
	    				  "}; " +
	    				  "bradero._productInfoAvailable = function(callbackId, error, data) {" +
	    				  "     bradero._productInfoAvailable.callbackDict[callbackId](error, data); " +
	    				  "}; " +
	    				  "bradero.getProductInfo = function (id, callback) {" +
	    				  "     if (!id || !callback) {" +
	    				  "         throw bradero.error(" +
	    				  "           'bradero.getProductInfo requires a product id and a callback.'" +
	    				  "         );" +
	    				  "     };" +
	    				  "    var callbackId = parseInt(Math.random() * 9007199254740991);" +
	    				  "    bradero._productInfoAvailable.callbackDict[callbackId] = callback; " +
	     				  "    bradero._getProductInfo(JSON.stringify({id: id, callbackId: callbackId}));" +
	    				  "    return true; " +
	    				  "}; " +
	    				  "bradero.purchase = function (id, callback) {" +
	    				  "     if (!id || !callback) {" +
	    				  "         throw bradero.error(" +
	    				  "           'bradero.purchase requires a product id and a callback.'" +
	    				  "         );" +
	    				  "     }; " +
	    				  "     bradero._purchaseComplete.callback = callback; " +
	     				  "     bradero._purchase(id); " +
	    				  "}; " + 
	    				  "bradero._productInfoAvailable.callbackDict = {};"
	    				 );
		}

		@JavascriptInterface
		public void log(String s)
		{
			Logger.debug("webview/js", s);
		}

		@JavascriptInterface
		public String error(String message)
		{
			return "SDK_JS_ERROR: " + message;
		}

		/**
		 * Blocks the calling bridge thread until the purchase finishes. Every outcome reaches the
		 * page as _purchaseComplete(error, data), with exactly one of the two left null.
		 */
		@JavascriptInterface
		public void _purchase(String productId)
		{
			if (productId == null || productId.length() == 0)
			{
				JSONObject error = createJsonErrorResponse(1, "purchase(productId) expects a string parameter");
				runJavascript("window.bradero._purchaseComplete(" + error.toString() + ", null);");
				return;
			}

			final CountDownLatch doneSignal = new CountDownLatch(1);
			final InAppPurchase.IapResult result = new InAppPurchase.IapResult();

			if (!InAppPurchase.instance().purchaseProduct(productId, new InAppPurchase.OnPurchaseFinishedListener()
			{
				@Override
				public void onPurchaseFinished(InAppPurchase.IapResult purchaseResult)
				{
				    result.copy(purchaseResult);
					doneSignal.countDown();
				}
			}))
			{
				JSONObject error = createJsonErrorResponse(2, "Purchase error");
				runJavascript("window.bradero._purchaseComplete(" + error.toString() + ", null);");
				return;
			}

			try
			{
			    doneSignal.await();
			}
			catch (InterruptedException e)
			{
			    Logger.error("webview", e);
			    JSONObject error = createJsonErrorResponse(2, "Purchase error");
			    runJavascript("window.bradero._purchaseComplete(" + error.toString() + ", null);");
			    return;
			}

			if (!result.success)
			{
				JSONObject error = createJsonErrorResponse(result.errorCode, result.message);
				runJavascript("window.bradero._purchaseComplete(" + error.toString() + ", null);");
				return;
			}

			try
			{
				JSONObject extra = new JSONObject();
				extra.put("result", result.success);
				extra.put("receipt", result.token);
				extra.put("error", null);
		    	runJavascript("window.bradero._purchaseComplete(null, " + extra.toString() + ");");
			}
			catch (JSONException e)
			{
				JSONObject error = createJsonErrorResponse(result.errorCode, result.message);
				runJavascript("window.bradero._purchaseComplete(" + error.toString() + ", null);");
			}
		}

		/**
		 * The code is stored as a string, so 2 becomes "2". null is returned only if building the
		 * JSON throws.
		 */
		private JSONObject createJsonErrorResponse(int code, String description)
		{
			try
			{
				JSONObject error = new JSONObject();
				error.put("code", Integer.toString(code));
				error.put("description", description);
				return error;
			}
			catch (JSONException e)
			{
				return null;
			}
		}

		/**
		 * Expects JSON such as {"id":"sku1","callbackId":123}; getString turns the number into
		 * "123", which is passed back quoted. If parsing fails before callbackId is read, the page
		 * receives 'null' as the id.
		 */
		@JavascriptInterface
		public void _getProductInfo(String request)
		{
			JSONObject error;
			String productId = null;
			String callbackId = null;

			try
			{
				JSONObject object = new JSONObject(request);
				productId = object.getString("id");
				callbackId = object.getString("callbackId");

				if (productId.length() == 0)
				{
					throw new Exception("Missing product id parameter");
				}
			}
			catch (Exception e)
			{
				error = createJsonErrorResponse(1, "getProductInfo(productId) expects an object containing the properties 'id' and 'callbackId'");
				runJavascript("window.bradero._productInfoAvailable('" + callbackId + "', " + error.toString() + ", null);");
				return;
			}

			List<String> inAppSkuList = new ArrayList<String>();
			inAppSkuList.add(productId);

			JSONArray data = InAppPurchase.instance().getProductInformation(inAppSkuList);
			if (data == null)
			{
				error = createJsonErrorResponse(2, "Inventory error");
				runJavascript("window.bradero._productInfoAvailable('" + callbackId + "', " + error.toString() + ", null);");
				return;
			}
			runJavascript("window.bradero._productInfoAvailable('" + callbackId + "', null, " + data.toString() + ");");
		}

		@JavascriptInterface
		public void cancel()
		{
			// cancel, done and failed close at once with kCancelled, kSucceeded or kFailed,
			// replacing any result already recorded by unlock.
			_wvCtrl._close(kCancelled, 0, "");
		}

		@JavascriptInterface
		public void done(String msg)
		{
			_wvCtrl._close(kSucceeded, 0, msg);
		}

		@JavascriptInterface
		public void failed(int code)
		{
			_wvCtrl._close(kFailed, code, "");
		}

		/**
		 * The flag is set under _mutex before the message is posted, so a SHOW_CLOSE_BUTTON
		 * handled afterwards sees it and leaves the button alone.
		 */
		@JavascriptInterface
		public void closeButton(String conf)
		{          
			Bundle bundle = new Bundle();
			bundle.putString("conf", conf);

			synchronized(_mutex)
			{
				_wvCtrl._closeButtonChangedByJs = true;
			}

			_wvCtrl._handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, bundle));
		}

		/**
		 * Expects an array of {name, value} objects; a repeated name keeps the last value. A
		 * malformed entry ends the loop, but earlier pairs are kept.
		 */
		@JavascriptInterface
		public void setGlobalIdConfiguration(String ids)
		{
			try
			{
				JSONArray jsonIds = new JSONArray(ids);

				for (int i = 0; i < jsonIds.length(); i++)
				{
     				JSONObject id = jsonIds.getJSONObject(i);
     				_wvCtrl._idsForGlobalId.put(id.getString("name"), id.getString("value"));
				}
			}
			catch (JSONException e)
			{
				Logger.error("webview", e);
			}
		}

		@JavascriptInterface
		public void unlock(String msg)
		{
			// Records success without closing; the page closes later through closeWebview or the
			// close button.
			_wvCtrl._setUnlockConfiguration(kSucceeded, 0, msg);
		}

		@JavascriptInterface
		public void closeWebview()
		{
			_wvCtrl._close();
		}
	}

	/**
	 * Replaces the shared cache with the "cache" array. If an entry fails to parse partway, the
	 * map holds only the entries before it and _cachePath keeps its previous value.
	 */
	private static void _syncCacheDataFromJni(String contents, String path)
	{
		synchronized(_mutex)
		{
			try
			{
      			JSONObject json = new JSONObject(contents);
      			JSONArray cacheData = json.getJSONArray("cache");

      			_cacheData.clear();

      			for (int i = 0; i < cacheData.length(); i++)
				{
					JSONObject obj = cacheData.getJSONObject(i);
					_cacheData.put(obj.getString("url"), obj);
				}

				_cachePath = path;
			}
			catch (JSONException e)
			{
				Logger.error("webview", e);
			}
		}
	}

	/**
	 * Builds the controller for the activity returned by Util.getMainActivity; view creation is
	 * then queued on the main thread.
	 */
	private static WebViewController _createObjectFromJni()
	{
		return new WebViewController(Util.getMainActivity());
	}

	/**
	 * ptr1 and ptr2 are handed back unchanged to BradeRoSdkLib.WebViewOnClosed, along with the id
	 * map serialized as a JSON object string.
	 */
	private void _navigateFromJni(String url, final long ptr1, final long ptr2)
	{
		navigate(url, new CompletionEvent()
		{
			public void onFinished(int status, int code, String msg, Map<String, String> dictionary)
			{
				BradeRoSdkLib.WebViewOnClosed(status, code, msg, new JSONObject(dictionary).toString(), ptr1, ptr2);
			}
		});
	}
}
