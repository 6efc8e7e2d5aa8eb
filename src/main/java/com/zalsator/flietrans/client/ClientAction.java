/*
 * A no-op callback whose perform method subclasses override to run their own code.
 */
package com.zalsator.flietrans.client;

public class ClientAction {
	public void perform() {
	}
}
