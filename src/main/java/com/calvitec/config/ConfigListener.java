/*
 * Receives true when a configuration request returned a body, false otherwise.
 */
package com.calvitec.config;

public interface ConfigListener
{
	public void onConfigResult(boolean success);
}
