/*
 * Wraps a core pin delegate so that subclasses receive connect, disconnect and message events
 * through overridable hooks. If the context's dispatcher is absent, the pin is parked in a static
 * list. registerAllReceiverPins later creates the delegate for every parked pin whose context maps
 * to the given client. Until then, sendMessageToSender and isConnected both return false.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;
import org.chromium.content.browser.service_public.MessengerClient;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's pin (one channel to the phone) over the SDK core's pin. A pin made before the core is
 * loaded waits until registerAllReceiverPins joins it to its client.
 */
public class CastLinkerReceiverPin
{
	private final static String TAG = "CastLinkerReceiverPin";

	/**
	 * Shared by all pins and threads; every read and write happens under its own lock.
	 */
	private static List<CastLinkerReceiverPin> mPendingPins = new ArrayList<CastLinkerReceiverPin>();

	protected Context mContext;
	protected String mPairId;
	private CastLinkerReceiverPinDelegate mDelegate = null;

	public CastLinkerReceiverPin(Context ctx, String pair_id)
	{
		mContext = ctx;
		mPairId = pair_id;
		if(MessengerClient.getCastLinkerReceiverDispatcher(ctx) != null)
		{
			createDelegate();
		}
		else
		{
			Log.i(TAG, "CastLinkerReceiverPin(): bridge not loaded, pending pair_id="+ pair_id);
			synchronized(mPendingPins)
			{
				mPendingPins.add(this);
			}
		}
	}

	//joins the pending pins of the client's context to its loaded bridge
	public static void registerAllReceiverPins(SeldaNixTvBridgeClient client)
	{
		List<CastLinkerReceiverPin> pins;
		synchronized(mPendingPins)
		{
			// Loops over a snapshot, so createDelegate runs outside the lock and the shared list
			// can shrink during the loop.
			pins = new ArrayList<CastLinkerReceiverPin>(mPendingPins);
		}
		for(CastLinkerReceiverPin pin : pins)
		{
			// Pins whose context maps to another client stay parked until that client registers.
			if(SeldaNixTvBridgeClient.getInstance(pin.mContext) == client)
			{
				synchronized(mPendingPins)
				{
					mPendingPins.remove(pin);
				}
				pin.createDelegate();
			}
		}
	}

	private void createDelegate()
	{
		// The anonymous delegate forwards each event to this pin's hooks, so subclasses override
		// onConnected, onDisconnect and onMessage rather than the delegate.
		mDelegate = new CastLinkerReceiverPinDelegate(mContext, mPairId)
		{
			@Override
			protected void onConnected()
			{
				CastLinkerReceiverPin.this.onConnected();
			}

			@Override
			protected void onDisconnect()
			{
				CastLinkerReceiverPin.this.onDisconnect();
			}

			@Override
			protected void onMessage(String hot_msg)
			{
				CastLinkerReceiverPin.this.onMessage(hot_msg);
			}
		};
	}

	/**
	 * The hooks do nothing by default, so a subclass overrides only the events it needs.
	 */
	protected void onConnected()
	{
	}

	protected void onDisconnect()
	{
	}

	protected void onMessage(String hot_msg)
	{
	}

	public boolean sendMessageToSender(String msg)
	{
		if(mDelegate == null)
		{
			Log.e(TAG, "sendMessageToSender(): bridge not loaded, pair_id="+ mPairId);
			return false;
		}
		return mDelegate.sendMessageToSender(msg);
	}

	public boolean isConnected()
	{
		return mDelegate != null && mDelegate.isConnected();
	}
}
