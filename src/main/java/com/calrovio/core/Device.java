/*
 * Holds a client device's fixed facts and the layout chosen for it. The layout is chosen on first
 * use from the device and its bits. It is then kept until revalidate clears it, and the next
 * getLayout chooses again.
 */
package com.calrovio.core;

/**
 * The client device of a session: its address, user agent, screen size and device bits (see
 * DeviceLayout.getDeviceBitValues()). Its layout is chosen once and kept until revalidated.
 */
public class Device {

	private final String ipAddress, userAgent;
	private final int width, height, deviceBits;
	private DeviceLayout layout;

	public Device(String ipAddress, String userAgent, int width, int height, int deviceBits) {
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
		this.width = width;
		this.height = height;
		this.deviceBits = deviceBits;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getDeviceWidth() {
		return width;
	}

	public int getDeviceHeight() {
		return height;
	}

	public DeviceLayout getLayout() {
		// Chosen lazily, so a revalidated device picks its layout on the next call, from the same
		// device bits.
		if (layout == null)
			layout = DeviceLayout.getLayout(this, deviceBits);
		return layout;
	}

	/**
	 * Package-private; ApplicationServer.revalidateDevice calls it on every live session's device.
	 */
	void revalidate() {
		layout = null;
	}
}
