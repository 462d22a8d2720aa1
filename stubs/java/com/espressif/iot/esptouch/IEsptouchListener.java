// Stand-in for the Espressif ESP-Touch library: told of each device that answered.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
	void onEsptouchResultAdded(IEsptouchResult result);
}
