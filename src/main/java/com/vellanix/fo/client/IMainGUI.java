/*
 * Receives log text; ClientImpl.processMessage sends each message prefixed "Received: ".
 */
package com.vellanix.fo.client;

public interface IMainGUI {
	void OnLog(String inmsg);
}
