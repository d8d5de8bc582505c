/*
 * Saves device layouts with size ranges and an active flag, then asks Device.getLayout which one
 * suits a given width, height and device bits. ApplicationServer shows a live device changing
 * layout after a new one is committed. The second test covers the mapping between device bits and
 * names, name validation, and logo lookup through FileData.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Device layouts, the layout a device gets, and their logos.
 */
class DeviceLayoutTest {

	@BeforeAll
	static void start() throws Exception {
		// StreamData and FileData are installed because the logo names resolve to stored files.
		DB.start(StreamData.class, FileData.class, DeviceLayout.class);
	}

	static DeviceLayout layout(Transaction t, String name, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean active) throws Exception {
		DeviceLayout d = new DeviceLayout();
		d.setName(name);
		d.setMinimumDeviceWidth(minWidth);
		d.setMinimumDeviceHeight(minHeight);
		d.setMaximumDeviceWidth(maxWidth);
		d.setMaximumDeviceHeight(maxHeight);
		d.setActive(active);
		d.save(t);
		return d;
	}

	static String layoutOf(int width, int height, int bits) {
		// The address and name are fixed; only size and bits pick the layout, and null means none
		// fits.
		DeviceLayout d = new Device("10.0.0.1", "Test", width, height, bits).getLayout();
		return d == null ? null : d.getName();
	}

	@Test
	void layoutForDevices() throws Exception {
		Transaction t = DB.transaction();
		layout(t, "Exact", 800, 600, 1024, 768, true);
		layout(t, "Wide", 400, 300, 0, 0, true);
		layout(t, "Tall", 300, 400, 1000, 500, true);
		layout(t, "Medium", 500, 400, 600, 450, true);
		layout(t, "Tiny", 100, 100, 200, 200, true);
		layout(t, "Off", 640, 480, 0, 0, false);
		t.commit();
		assertEquals("Exact", layoutOf(800, 600, 0));
		// Off's minimum equals this size, but Off is inactive, so it is never the answer.
		assertEquals("Medium", layoutOf(640, 480, 0)); // nearest minimum, Tiny's maximum is far below
		assertEquals("Tall", layoutOf(450, 700, 0)); // nearest maximum
		// 90x90 is below every layout's minimum.
		assertNull(layoutOf(90, 90, 0));
		// With the mobile bit set, none of these layouts is chosen; they were saved without device
		// bits.
		assertNull(layoutOf(800, 600, DeviceLayout.identifyDevice("mobile")));

		// a device keeps its layout until a saved layout has the live devices choose again
		ApplicationServer server = new ApplicationServer(new Device("10.0.0.2", "Test", 1000, 200, 0));
		assertEquals("Tiny", server.getDevice().getLayout().getName());
		t = DB.transaction();
		layout(t, "Strip", 1000, 200, 0, 0, true);
		t.commit();
		assertEquals("Strip", server.getDevice().getLayout().getName());
	}

	@Test
	void bitsValidationAndLogos() throws Exception {
		assertEquals(4, DeviceLayout.identifyDevice("scheduler"));
		assertEquals(1, DeviceLayout.identifyDevice("Browser"));
		assertEquals(0, DeviceLayout.identifyDevice("Phone"));
		// 17 combines the Browser bit 1 with the Mobile bit; 0 gives an empty string.
		assertEquals("Browser, Mobile", DeviceLayout.getDeviceValue(17));
		assertEquals("", DeviceLayout.getDeviceValue(0));

		Transaction t = DB.transaction();
		// A blank name is refused at save.
		assertThrows(Invalid_Value.class, () -> layout(t, " ", 1, 1, 0, 0, true));
		StreamData content = new StreamData();
		content.setContent(new byte[] { 1, 2, 3 });
		content.save(t);
		FileData file = new FileData();
		file.setName("logo.png");
		file.setFile(content.getId());
		file.save(t);
		DeviceLayout d = new DeviceLayout();
		d.setName("Logos");
		d.setDevice(16);
		// The surrounding spaces are trimmed on save and the name then finds the FileData saved
		// above; the customer logo name matches no stored file.
		d.setProductLogoName(" logo.png ");
		d.setCustomerLogoName("none.png");
		d.save(t);
		t.commit();

		d = StoredObject.get(DeviceLayout.class, d.getId());
		assertEquals(0, d.getDevice());
		assertEquals("logo.png", d.getProductLogoName());
		assertNotNull(d.getProductLogo());
		assertNull(d.getLogo(DB.master));
	}
}
