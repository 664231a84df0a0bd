/*
 * Process-wide singleton that drives a JavaScript bridge inside one WebView at a time, held
 * through a weak reference. attachWebView installs a new WebView and bridge, and configureWebView
 * then enables its settings and starts a one-second polling loop. Until the page reports the
 * bridge loaded, each poll injects cached scripts. On load the controller broadcasts readiness,
 * opens a message channel or JavaScript interface, and enables timers and logging. When the
 * WebView is gone or detached, polling stops and killBridge drops the reference. Element queries
 * call named JavaScript functions through runJs and return results asynchronously through
 * callbacks, first checking bridgeLoaded.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeController {
	private static final JsBridgeController instance = new JsBridgeController();

	public static JsBridgeController getInstance() {
		return instance;
	}

	private WMJsBridgeInterface bridge;
	private WeakReference<WebView> webViewRef;
	private Handler handler;
	private Runnable pollRunnable;
	/**
	 * True once enableTimers has been requested and not refuted by the page; a poll that finds the
	 * bridge unloaded resets it so timers are enabled again after reinjection.
	 */
	private boolean timersEnabled = false;
	/**
	 * Result of the latest poll; only the change from false to true triggers the ready broadcast
	 * and the channel setup.
	 */
	private boolean bridgeLoaded = false;
	/**
	 * Java end of the web message channel on API 23 and above, closed and replaced each time the
	 * channel is set up.
	 */
	private WebMessagePort messagePort;

	public interface ElementCallback {
		void onFound(ElementData element);

		void onNotFound();
	}

	/**
	 * Applies the element's ignore options to info and binds info into the element's capture
	 * context when one is present; returns the same element, or null when either argument is null.
	 */
	private ElementData bindElement(ElementData element, ElementInfo info) {
		if (element != null && info != null) {
			if (element.getMatchOptions() != null && element.getMatchOptions().getIgnoreOptions() != null)
				info.applyOptions(element.getMatchOptions().getIgnoreOptions());

			if (element.getCaptureContext() != null) {
				element.getCaptureContext().bind(info);
			}
			return element;
		}
		return null;
	}

	private void isBridgeLoaded(final ValueCallback<Boolean> callback) {
		runJs("isBridgeLoaded", null, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				// A null or empty reply gives false; any other text is parsed, so only "true" (in
				// any case) counts as loaded.
				boolean result = !TextUtils.isEmpty(value) ? Boolean.parseBoolean(value) : false;
				if (callback != null) {
					callback.onReceiveValue(result);
				}
			}
		});
	}

	/**
	 * Posts to the main thread and evaluates functionName(arg) wrapped in a JavaScript try/catch,
	 * so a script error still produces a reply. arg is inserted with toString, so a JSONObject
	 * {"x":3} yields findElement({"x":3}) and a boolean yields true or false. The callback gets
	 * the raw result string, or null when the WebView is gone or evaluation throws.
	 */
	private void runJs(final String functionName, final Object arg, final ValueCallback<String> callback) {
		if (webViewRef != null && webViewRef.get() != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String js = String.format("try{ %s(%s); }catch(e){}", functionName, arg != null ? arg.toString() : "");
							webViewRef.get().evaluateJavascript(js, new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String value) {
									Logger.logDebug(functionName + " = " + value);
									if (callback != null) {
										callback.onReceiveValue(value);
									}
								}
							});
						} else {
							// Older platforms lack evaluateJavascript, so only a javascript: URL
							// built from the function name is loaded.
							webViewRef.get().loadUrl("javascript:" + functionName);
						}
					} catch (Exception e) {
						Logger.logError(e.toString());
						if (callback != null) {
							callback.onReceiveValue(null);
						}
					}
				}
			});
		} else {
			if (callback != null) {
				callback.onReceiveValue(null);
			}
		}
	}

	/**
	 * Settings are applied on the main thread, and polling starts from there, so the Handler that
	 * startPolling creates is bound to the main looper.
	 */
	private void configureWebView() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (webViewRef != null && webViewRef.get() != null) {
					webViewRef.get().getSettings().setJavaScriptEnabled(true);
					webViewRef.get().getSettings().setDomStorageEnabled(true);
					webViewRef.get().getSettings().setBuiltInZoomControls(false);
					webViewRef.get().getSettings().setAllowFileAccess(true);
					webViewRef.get().getSettings().setAppCacheEnabled(true);
					startPolling();
				}
			}
		});
	}

	/**
	 * On API 23 and above, any earlier port is closed first so only one channel is live. Port 0 is
	 * kept to receive JSON messages for the bridge, and port 1 is handed to the page in a message
	 * with data "_WM". Older platforms register the bridge object as a JavaScript interface
	 * instead.
	 */
	private void setupMessageChannel() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (messagePort != null) {
					messagePort.close();
					messagePort = null;
				}

				WebMessagePort[] ports = webViewRef.get().createWebMessageChannel();
				messagePort = ports[0];
				messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
					@Override
					public void onMessage(WebMessagePort port, WebMessage message) {
						if (message.getData() != null) {
							try {
								// Data that is not a JSON object throws here and is only logged.
								JSONObject jsonObject = new JSONObject(message.getData());

								if (bridge != null)
									bridge.handleMessage(jsonObject);

							} catch (Exception e) {
								Logger.logError(e.toString());
							}
						}
					}
				});

				WebMessage msg = new WebMessage("_WM", new WebMessagePort[]{ports[1]});
				webViewRef.get().postWebMessage(msg, Uri.EMPTY);
			} else {
				webViewRef.get().addJavascriptInterface(bridge, "WMJsBridgeInterface");
			}
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	/**
	 * Each run asks the page whether the bridge is loaded. Unloaded means reinject the scripts,
	 * while the first loaded reply after an unloaded one announces readiness. The loop reschedules
	 * itself every 1000 ms while the WebView is attached; otherwise it stops and kills the bridge.
	 */
	private void startPolling() {
		if (handler == null)
			handler = new Handler();

		pollRunnable = new Runnable() {
			@Override
			public void run() {
				isBridgeLoaded(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						boolean isLoaded = value;
						if (!isLoaded) {
							injectScripts();
							timersEnabled = false;
						} else if (!bridgeLoaded) { // bridge ready
							BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
							setupMessageChannel();
						}

						bridgeLoaded = isLoaded;

						// Timers and logging are enabled only once loaded, and the timersEnabled
						// guard limits this to one request until the next unload.
						if (webViewRef != null && webViewRef.get() != null && ViewLocationUtils.isViewAttached(webViewRef.get())) {
							if (!timersEnabled) {
								if (bridgeLoaded) {
									enableTimers();
									runJs("enableLogging", Logger.isEnabled(), null);
								}
							}
							handler.postDelayed(pollRunnable, 1000);
						} else {
							stopPolling();
							killBridge();
						}
					}
				});
			}
		};
		handler.post(pollRunnable);
	}

	/**
	 * Clearing both fields lets a later startPolling build a fresh handler and runnable.
	 */
	private void stopPolling() {
		if (handler != null)
			handler.removeCallbacks(pollRunnable);
		handler = null;
		pollRunnable = null;
	}

	/**
	 * Scripts are read from ContentCache on the calling thread and injected on the WebView's
	 * thread. Nothing is injected unless both the utils and web libraries are non-empty and not
	 * the text "null"; those two go first, then the optional app plugin and native bridge.
	 */
	private void injectScripts() {
		if (webViewRef != null && webViewRef.get() != null) {
			Context context = ABBI.getApp().getApplicationContext();
			final String utilsLib = ContentCache.readContent(context, "wmm_js_utils_lib");
			final String appPlugin = ContentCache.readContent(context, "wm_js_app_plugin");
			final String webLib = ContentCache.readContent(context, "wm_js_walkme_web");
			final String nativeBridge = ContentCache.readContent(context, "wm_js_native_bridge_android");
			webViewRef.get().post(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(webLib) && !webLib.equals("null")
							&& !TextUtils.isEmpty(utilsLib) && !utilsLib.equals("null")) {
						ViewUtils.injectScript(webViewRef.get(), utilsLib);
						ViewUtils.injectScript(webViewRef.get(), webLib);

						if (!TextUtils.isEmpty(appPlugin) && !appPlugin.equals("null"))
							ViewUtils.injectScript(webViewRef.get(), appPlugin);

						if (!TextUtils.isEmpty(nativeBridge) && !nativeBridge.equals("null"))
							ViewUtils.injectScript(webViewRef.get(), nativeBridge);
					}
				}
			});
		}
	}

	/**
	 * The flag is set before the asynchronous call so later polls do not request again. A reply
	 * other than "true", or a null reply that throws here, sets it back to false so the next poll
	 * retries.
	 */
	private void enableTimers() {
		if (!timersEnabled) {
			timersEnabled = true;
			runJs("enableTimers", true, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					try {
						timersEnabled = value.equals("true");
					} catch (Exception e) {
						Logger.logError(e.toString());
						timersEnabled = false;
					}
				}
			});
		}
	}

	/**
	 * Called once the WebView is gone or detached; the reference is cleared in the callback, so
	 * the next attachWebView of any view counts as a new attachment.
	 */
	private void killBridge() {
		runJs("killBridge", null, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				Logger.logDebug("killBridge: " + value);
				webViewRef = null;
				if (bridge != null)
					bridge.onBridgeUnloaded();
			}
		});
	}

	//----------------------------------------------- PUBLIC -----------------------------------------------

	public void describeElementAt(final int x, final int y, final View view, final ElementCallback callback) {
		// While the bridge is unloaded, onNotFound is called at once. Otherwise the pixel
		// coordinates are converted to dp and sent. A found result is combined with the WebView's
		// window location into ElementInfo, wrapped in a new ElementData with a fresh
		// CaptureContext.
		if (!bridgeLoaded) {
			callback.onNotFound();
			return;
		}

		try {
			JSONObject data = new JSONObject();
			int xDp = ViewUtils.toDp(x);
			int yDp = ViewUtils.toDp(y);
			data.put("x", xDp);
			data.put("y", yDp);
			runJs("elementDescriptionForTouch", data, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (!TextUtils.isEmpty(value) && !value.equals("null")) {
						ElementInfo info = new ElementInfo(value, ViewLocationUtils.getWindowLocationOf(webViewRef));
						ElementData element = new ElementData();
						element.setCaptureContext(new CaptureContext());
						element = bindElement(element, info);
						callback.onFound(element);
					} else {
						callback.onNotFound();
					}
					Logger.logDebug("elementDescriptionForTouch: " + value);
				}
			});
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	/**
	 * elementMapId is sent as a decimal string, e.g. 42 becomes "42". A failure while building the
	 * request is only logged, and the call still runs with whatever fields were set. A found
	 * result is bound into the given element.
	 */
	public void findElement(long elementMapId, final ElementData element, boolean allowedScroll, final ElementCallback callback) {
		if (!bridgeLoaded) {
			callback.onNotFound();
			return;
		}

		JSONObject jdata = new JSONObject();
		try {
			jdata.put("elemDesc", element.getCaptureContext().getElementDescriptor().getDesc());
			jdata.put("elemKey", Long.toString(elementMapId));
			jdata.put("scrollAllowed", allowedScroll);
		} catch (Exception e) {
			Logger.logError(e.toString());
		}

		runJs("findElement", jdata, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					if (!TextUtils.isEmpty(value) && !value.equals("null")) {
						ElementInfo info = new ElementInfo(value, ViewLocationUtils.getWindowLocationOf(webViewRef));
						ElementData result = bindElement(element, info);
						callback.onFound(result);
						Logger.logDebug("found Element: " + value);
					} else {
						callback.onNotFound();
					}
				} catch (Exception e) {
					Logger.logError(e.toString());
				}

			}
		});
	}

	/**
	 * Unlike findElement, this marks the request usedForSegmentation and invokes the callback only
	 * on success; an unloaded bridge or an empty reply reaches no callback at all.
	 */
	public void findElementByKey(String elemKey, final ElementData element, final ElementCallback callback) {
		if (!bridgeLoaded)
			return;


		try {
			JSONObject data = new JSONObject();
			data.put("elemDesc", element.getCaptureContext().getElementDescriptor().getDesc());
			data.put("elemKey", elemKey);
			data.put("usedForSegmentation", true);

			runJs("findElement", data, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (!TextUtils.isEmpty(value) && !value.equals("null")) {
						ElementInfo info = new ElementInfo(value, ViewLocationUtils.getWindowLocationOf(webViewRef));
						ElementData result = bindElement(element, info);
						callback.onFound(result);
						Logger.logDebug("found Element: " + value);
					}
				}
			});

		} catch (JSONException e) {
			Logger.logError(e.toString());
		}

	}

	public void trackElement(ElementInfo info, WMJsBridgeInterface.ElementListener listener) {
		if (!bridgeLoaded)
			return;

		if (info == null)
			return;

		try {
			String key = info.getKey();
			if (key != null) {
				// The count is checked before adding, so the page is asked to track a key only for
				// its first listener; later listeners for that key are kept only on the Java side.
				if (bridge.getElementListenersCount(key) == 0) {
					runJs("trackElement", info.toJson(), null);
				}
				bridge.addElementListener(key, listener);
			}
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	public void untrackElement(String elementKey, WMJsBridgeInterface.ElementListener listener) {
		if (!bridgeLoaded)
			return;
		try {
			// The listener is removed first, so the page is told to stop tracking exactly when the
			// last listener for the key is gone.
			bridge.removeElementListener(elementKey, listener);

			if (elementKey != null) {
				if (bridge.getElementListenersCount(elementKey) == 0) {
					JSONObject obj = new JSONObject();
					obj.put("elemKey", elementKey);
					runJs("untrackElement", obj, null);
				}
			}
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	public void getParentElement(final ElementNavigator.StepListener stepListener) {
		if (!bridgeLoaded) {
			stepListener.onEnd();
			return;
		}
		try {
			runJs("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					try {
						if (!TextUtils.isEmpty(value) && !value.equals("null")) {
							ElementInfo info = new ElementInfo(value, ViewLocationUtils.getWindowLocationOf(webViewRef));
							JSONObject obj = new JSONObject(value);
							// hasParent defaults to true when the reply omits it; an empty or
							// "null" reply ends navigation through onEnd.
							stepListener.onStep(info, obj.optBoolean("hasParent", true));
						} else {
							stepListener.onEnd();
						}
					} catch (Exception e) {
						Logger.logError(e.getMessage());
					}
					Logger.logDebug("elementDescriptionForTouch: " + value);
				}
			});
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	public void setCaptureClicks(final boolean capture) {
		try {
			// Not gated on bridgeLoaded; runJs sends it whenever a WebView is attached.
			runJs("captureClicks", capture, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					try {
						Logger.logDebug("captureClicks set to " + capture);
					} catch (Exception e) {
						Logger.logError(e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	public void addClickListener(WMJsBridgeInterface.ClickListener listener) {
		// Listeners live on the current bridge, which attachWebView replaces when a different
		// WebView is attached.
		if (bridge != null)
			bridge.addClickListener(listener);
	}

	public void removeClickListener(WMJsBridgeInterface.ClickListener listener) {
		if (bridge != null)
			bridge.removeClickListener(listener);
	}

	public void addScreenListener(WMJsBridgeInterface.ScreenListener listener) {
		if (bridge != null)
			bridge.addScreenListener(listener);
	}

	public void removeScreenListener(WMJsBridgeInterface.ScreenListener listener) {
		if (bridge != null)
			bridge.removeScreenListener(listener);
	}

	public void attachWebView(WebView view) {
		if (view == null)
			return;

		// Attaching the same WebView again changes nothing; only a first or different view resets
		// both flags and restarts configuration.
		if (webViewRef == null || view != webViewRef.get()) {
			// new request to attach, webview is changed
			// update instance and set bridge not loaded
			webViewRef = new WeakReference<>(view);
			bridge = new WMJsBridgeInterface(view);
			bridgeLoaded = false;
			timersEnabled = false;
			configureWebView();
		}
	}
}
