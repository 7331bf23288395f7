/*
 * Keeps the ICastLinkerServiceProxy it is given in a private field.
 */
package com.seldanix.service_client;

/**
 * The hall service's main binder, handed to the loaded bridge after each start.
 */
public class MainServiceBridge
{
	private ICastLinkerServiceProxy mService;

	public MainServiceBridge(ICastLinkerServiceProxy service)
	{
		mService = service;
	}
}
