// Stand-in for the Espressif ESP-Touch library: one provisioning run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
	void interrupt();

	List<IEsptouchResult> executeForResults(int expectTaskResultCount);

	void setEsptouchListener(IEsptouchListener esptouchListener);

	void setPackageBroadcast(boolean broadcast);
}
