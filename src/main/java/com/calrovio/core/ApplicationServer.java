/*
 * Holds one client session: the device it was opened from, and after a successful login its
 * transaction manager and access type. Every session is entered in a shared weak set when it is
 * made, so revalidateDevice can reach the devices of all sessions still referenced. The login
 * overloads all end in the six-argument login, which checks the authenticator code, then the
 * password, then registers the access. Only then are the manager and access type stored. execute
 * needs that login first, since it uses the stored manager to register a hit. The static helpers
 * log through one Logger and read stored images.
 */
package com.calrovio.core;

import com.calrovio.pdf.PDFImage;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One client session: its device and, once logged in, its transaction manager.
 */
public class ApplicationServer {

	private static final Logger logger = Logger.getLogger(ApplicationServer.class.getName());
	/**
	 * The map is weak, so a session that is no longer referenced elsewhere drops out of the set.
	 * It is synchronized, and iterating it requires holding its lock, as revalidateDevice does.
	 */
	private static final Set<ApplicationServer> servers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ApplicationServer, Boolean>()));

	private final Device device;
	private TransactionManager transactionManager;
	/**
	 * The access type given at login, passed on with every hit that execute registers.
	 */
	private int accessType;

	public ApplicationServer(Device device) {
		this.device = device;
		servers.add(this);
	}

	public static void log(Throwable error) {
		logger.log(Level.WARNING, String.valueOf(error), error);
	}

	public static void log(String message) {
		logger.info(message);
	}

	/**
	 * Has each live device choose its layout again.
	 */
	public static void revalidateDevice(DeviceLayout layout) throws Exception {
		// A synchronized set must be locked by hand while it is iterated, or a session added
		// meanwhile could break the loop.
		synchronized (servers) {
			for (ApplicationServer server: servers)
				server.device.revalidate();
		}
	}

	/**
	 * The stored file of that name as an image, null when there is none.
	 */
	public static PDFImage getImage(String name) {
		FileData file = FileData.get(name);
		if (file == null)
			return null;
		// The content stream is closed in every case; any read or image failure is logged and
		// gives null.
		try (InputStream in = file.getFile().getContent()) {
			return new PDFImage(in.readAllBytes());
		} catch (Exception e) {
			log(e);
			return null;
		}
	}

	public static String guessClass(String name) {
		return ObjectDump.guessClass(name);
	}

	public Device getDevice() {
		return device;
	}

	public TransactionManager getTransactionManager() {
		return transactionManager;
	}

	public boolean login(String login, String password, String session) {
		// The web login is the login itself, the access type 0 and the authenticator code -1.
		return login(login, password, session, login, 0, -1);
	}

	public boolean login(String login, String password, String session, int authCode) {
		return login(login, password, session, login, 0, authCode);
	}

	/**
	 * Checks the authenticator code of the web login and the password, then registers the access.
	 */
	public boolean login(String login, String password, String session, String webLogin, int accessType, int authCode) {
		try {
			// The authenticator is checked before the password, so a bad code fails without trying
			// the login.
			if (!TransactionManager.verifyAuthenticator(webLogin, authCode))
				return false;
			TransactionManager tm = TransactionManager.create(login, password);
			// A null manager or a refused access both give false.
			if (tm == null || !tm.loggedIn(device, session, accessType))
				return false;
			// Fields are set only on success, so a failed login leaves any earlier manager in
			// place.
			transactionManager = tm;
			this.accessType = accessType;
			return true;
		} catch (TransactionManager.Invalid_Password e) {
			return false;
		}
	}

	/**
	 * Runs the logic's Executable and registers the hit.
	 */
	public void execute(Logic logic) throws Exception {
		((Executable) JavaClassLoader.getLogic(logic.getClassName()).getDeclaredConstructor().newInstance()).execute();
		// Runs only when execute returned normally, so a failing logic registers no hit. It needs
		// a prior successful login, or transactionManager is null.
		transactionManager.registerHit(logic, accessType, 0);
	}
}
