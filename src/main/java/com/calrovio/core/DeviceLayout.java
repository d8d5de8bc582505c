/*
 * Stores a layout for a span of device widths and heights, tagged with bit flags for the device
 * kinds it serves, and picks the stored layout closest in area to a given device. The static
 * columns, indices, protectedColumns and hints methods describe the stored form. The getters and
 * setters carry the values. The Device bits can only be set while loading, and validateData
 * replaces them before saving. Logo images are fetched by name on first use and cached until
 * reloaded clears them.
 */
package com.calrovio.core;

import com.calrovio.core.annotation.Column;
import com.calrovio.pdf.PDFImage;

/**
 * Layout for a range of device sizes (minimum and maximum width and height).<p/>
 *
 * The {@code device} attribute holds the bits of the device types that the layout 
 * is for (see {@link #getDeviceBitValues()}).<p/>
 * 
 * {@link #getLayout(Device, int)} returns the best layout for the size of the device 
 * and the device bits specified.
 */
 		
public class DeviceLayout extends StoredObject {

/**
 * Position gives the bit: index 0 is value 1, index 1 is 2, and so on up to "Mobile" at 16, which
 * is the order identifyDevice shifts through.
 */
static private String[] deviceBitValues = {  "Browser", "Developer", "Scheduler", "Connector", "Mobile" };


public static void columns (Columns cols) {
	cols.add ("Device",					"int");
	cols.add ("Name"  ,             	"char(40)");
	cols.add ("MinimumDeviceWidth",		"int");
	cols.add ("MaximumDeviceWidth",		"int");
	cols.add ("MinimumDeviceHeight", 	"int");
	cols.add ("MaximumDeviceHeight", 	"int");
	cols.add ("ProductLogoName",		"char(40)");
	cols.add ("CustomerLogoName",		"char(40)");
	cols.add ("Active",    				"boolean");
	}

public static void indices (Indices inds) {
	inds.add ("Name", true);
	}

public static String[] protectedColumns () {
	return new String[] { "Device" };
	}

public static int hints () {
	return ObjectHint.SMALL | ObjectHint.SMALL_LIST;
	}

/**
 * A zero maximum means no upper bound, and getLayout treats it as 100000. The minimums default to
 * 720 wide by 600 high.
 */
private int  		device                      = 0;
private int			minimumDeviceHeight			= 600;
private int     	minimumDeviceWidth			= 720;
private int			maximumDeviceHeight			= 0;
private int     	maximumDeviceWidth			= 0;
private String  	name;
private String  	productLogoName				= "";
private String  	customerLogoName            = "";
private boolean 	active;
private PDFImage 	productLogo, customerLogo;


public DeviceLayout () {}

public void setMinimumDeviceHeight (int minimumDeviceHeight) {
	this.minimumDeviceHeight = minimumDeviceHeight;
	}

@Column (required = false)
public int getMinimumDeviceHeight () {
	return minimumDeviceHeight;
	}

public void setMaximumDeviceHeight (int maximumDeviceHeight) {
	this.maximumDeviceHeight = maximumDeviceHeight;
	}

@Column (required = false)
public int getMaximumDeviceHeight () {
	return maximumDeviceHeight;
	}

public void setMinimumDeviceWidth (int minimumDeviceWidth) {
	this.minimumDeviceWidth = minimumDeviceWidth;
	}

@Column (required = false)
public int getMinimumDeviceWidth () {
	return minimumDeviceWidth;
	}

public void setMaximumDeviceWidth (int maximumDeviceWidth) {
	this.maximumDeviceWidth = maximumDeviceWidth;
	}

@Column (required = false)
public int getMaximumDeviceWidth () {
	return maximumDeviceWidth;
	}

// device may only be set while loading

public void setDevice (int device) {
	if (loading ()) this.device = device;
	else throw new Set_Not_Allowed ("Device");
	}

@Column (required = false)
public int getDevice () {
	return device;
	}

public static String[] getDeviceBitValues () {
	return deviceBitValues;
	}

public static String getDeviceValue (int dval) {
	return StringUtility.bitsValue (dval, getDeviceBitValues ());
	}

/**
 * return the device types represented by the device attribute
 */

public String getDeviceValue () {
	return getDeviceValue (device);
	}


public void setName (String name) {
	this.name = name;
	}

public String getName () {
	return name;
	}

public void setProductLogoName (String productLogoName) {
	this.productLogoName = productLogoName;
	}

@Column (required = false)
public String getProductLogoName () {
	return productLogoName;
	}

public void setCustomerLogoName (String customerLogoName) {
	this.customerLogoName = customerLogoName;
	}

@Column (required = false)
public String getCustomerLogoName () {
	return customerLogoName;
	}

public void setActive (boolean active) {
	this.active = active;
	}

public boolean getActive () {
	return active;
	}


/**
 * validate name and set the device bits to the 
 * device bits supported by the device layout type.
 */

public void validateData () throws Exception {
	// The stored bits come from getSupportedDevices, which returns 0 in this class, so any value
	// set during loading is replaced here.
	device = getSupportedDevices ();
	if (StringUtility.isWhite (name)) throw new Invalid_Value ("Name");
	productLogoName = productLogoName.trim ();
	customerLogoName = customerLogoName.trim ();
	super.validateData ();
	}

/**
 * Revalidates the device with the saved layout
 */

public void saved (Id[] oldTranIds) throws Exception {
	ApplicationServer.revalidateDevice (this);
	}

public String toString () {
	return name;
	}

public static int identifyDevice (String name) {
	// Matching is case-insensitive and walks deviceBitValues in order, doubling the bit at each
	// step: "mobile" is the fifth name and returns 16, while a name matching none returns 0.
	int device = 1; // 1 for browser
	for (String deviceName: deviceBitValues) {
		if (name.equalsIgnoreCase (deviceName))
			return device;
		else
			device <<= 1;
		}
	return 0; // unknown dvc
	}

protected static DeviceLayout getLayout (Device device, int deviceId) {
	DeviceLayout dl = null;
	int		deviceArea = device.getDeviceWidth () * device.getDeviceHeight ();
	int		closestArea = Integer.MAX_VALUE;
	// The filter keeps only active rows that have every bit of deviceId set and whose minimum
	// width and height fit within the device.
	StringBuilder	s = new StringBuilder ("(Device & ");
	s.append (deviceId).append (")=").append (deviceId).append (" AND Active=1");
	s.append (" AND MinimumDeviceHeight<=").append (device.getDeviceHeight ());
	s.append (" AND MinimumDeviceWidth<=").append (device.getDeviceWidth ());
	ObjectIterator <DeviceLayout> layouts = null;
	try {
		layouts = list (DeviceLayout.class, s.toString ());
		for (DeviceLayout d: layouts) {
			// Unbounded maximums become 100000 on the listed object, so the area of the maximum
			// corner below is finite.
			if (d.getMaximumDeviceWidth () == 0) d.setMaximumDeviceWidth (100000);
			if (d.getMaximumDeviceHeight () == 0) d.setMaximumDeviceHeight (100000);
			int		dlArea = d.getMinimumDeviceWidth () * d.getMinimumDeviceHeight ();
			
			// An exact match on minimum area wins at once. Otherwise the smallest gap so far is
			// kept: for a 1024x768 device (786432), a 720x600 minimum (432000) leaves 354432, and
			// a later 800x600 minimum (480000) leaves 306432 and replaces it.
			if (dlArea == deviceArea) return d;
			if ((deviceArea - dlArea) < closestArea) {
				closestArea = (deviceArea - dlArea);
				dl = d;
				continue;
				}
			// Reached only when the minimum corner did not improve the best gap. The maximum
			// corner is then compared by absolute difference, since its area may lie above or
			// below the device's.
			dlArea = d.getMaximumDeviceWidth () * d.getMaximumDeviceHeight ();
			if (dlArea == deviceArea) return d;
			if (Math.abs (dlArea - deviceArea) < closestArea) {
				closestArea = Math.abs (dlArea - deviceArea);
				dl = d;
				}
			}
		return dl;
		}
	catch (Throwable t) {
		ApplicationServer.log (t);
		}
	finally {
		if (layouts != null)
			layouts.close ();
		}
	return dl;
	}

// device bits supported by this layout type; stored by validateData

public int getSupportedDevices () {
	return 0;
	}

// the logo images are loaded on first use and dropped on reload

public PDFImage getLogo (TransactionManager tm) {
	// Cached after the first lookup by customerLogoName. The reloaded method sets it back to null,
	// so the next call fetches again using the current name.
	if (customerLogo == null) customerLogo = ApplicationServer.getImage (customerLogoName);
	return customerLogo;
	}

public PDFImage getProductLogo () {
	if (productLogo == null) productLogo = ApplicationServer.getImage (productLogoName);
	return productLogo;
	}

public void reloaded () {
	customerLogo = null;
	productLogo = null;
	}

public String getExitSite () {
	return null;
	}



}
