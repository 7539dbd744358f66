package com.alretix.plugable.PTDeviceService;

/** Binder of BluetoothDevicesService, bound by DeviceListActivity. */
interface IService {
	void setCurrentActivity();
	void startConnection(String addr);
	void stopConnection(String addr);
	void setActionCommand(int cmd);
	void getDevices();
}
