/*
 * Lets the phone type into a local Editable. getInstance keeps one wrapper per context around the
 * core's IME delegate. startRemoteJavaIme sends the current text to the phone and applies each
 * edit that comes back. The optional view control is shown on a successful start and hidden when
 * the phone stops or stopRemoteIme is called.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import org.chromium.content.browser.service_public.ImeReceiverPinDelegate;
import org.chromium.content.browser.service_public.MessengerClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone as keyboard: edits a native Editable (JavaImeCallback) with the phone's input, and
 * shows the app's hint view while it works.
 */
public class ImeReceiverPin
{
	private final static String TAG = "ImeReceiverPin";

	public static interface ImeViewControl
	{
		public void showView();
		public void hideView();
		public boolean isShowing();
	}

	public static interface JavaImeCallback
	{
		public void onAction(int action_code);
	}

	private static Map<Context, ImeReceiverPin> mInstances = new HashMap<Context, ImeReceiverPin>();

	private ImeReceiverPinDelegate mDelegate;
	private ImeViewControl mImeViewControl = null;

	private ImeReceiverPin(ImeReceiverPinDelegate delegate)
	{
		mDelegate = delegate;
	}

	//null until the bridge of this context is loaded
	public static ImeReceiverPin getInstance(Context ctx)
	{
		ImeReceiverPinDelegate delegate = MessengerClient.getImeReceiverPin(ctx);
		if(delegate == null) return null;

		ImeReceiverPin instance = mInstances.get(ctx);
		// A cached wrapper is replaced when the context's delegate has changed, so a reloaded
		// bridge gets a fresh wrapper.
		if(instance == null || instance.mDelegate != delegate)
		{
			instance = new ImeReceiverPin(delegate);
			mInstances.put(ctx, instance);
		}
		return instance;
	}

	public void setImeControlView(ImeViewControl view_control)
	{
		mImeViewControl = view_control;
	}

	//the phone's text replaces to_del_cnt chars at start_index of the editable
	public boolean startRemoteJavaIme(final Editable editable, final JavaImeCallback callback)
	{
		// The phone receives the editable's text at the moment of this call as its starting text.
		return start(editable.toString(), new ImeReceiverPinDelegate.ImeListener()
		{
			@Override
			public void onImeText(String text, int start_index, int to_del_cnt)
			{
				// Clamps indices into the current text. With "hello" (length 5), start_index 3 and
				// to_del_cnt 4 give start 3 and end min(5, 7) = 5, so "lo" is replaced. A negative
				// start_index becomes 0, and a negative count deletes nothing.
				int start = Math.max(0, Math.min(start_index, editable.length()));
				int end = Math.min(editable.length(), start + Math.max(0, to_del_cnt));
				editable.replace(start, end, text);
			}

			@Override
			public void onImeAction(int action_code)
			{
				callback.onAction(action_code);
			}

			@Override
			public void onImeStopped()
			{
				hideImeView();
			}
		});
	}

	private boolean start(String origin_string, ImeReceiverPinDelegate.ImeListener listener)
	{
		// The view is shown only when the delegate accepts the start; isShowing prevents a second
		// show.
		if(!mDelegate.startIme(origin_string, listener))
		{
			Log.i(TAG, "start(): phone IME not available");
			return false;
		}
		if(mImeViewControl != null && !mImeViewControl.isShowing())
		{
			mImeViewControl.showView();
		}
		return true;
	}

	public void stopRemoteIme()
	{
		// Hides the view right away instead of waiting for onImeStopped; isShowing keeps a later
		// second hide harmless.
		mDelegate.stopIme();
		hideImeView();
	}

	private void hideImeView()
	{
		if(mImeViewControl != null && mImeViewControl.isShowing())
		{
			mImeViewControl.hideView();
		}
	}
}
