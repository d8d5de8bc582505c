/*
 * Sets up an empty database for the library and runs a first session against it. It reads the db.*
 * settings, runs the framework SQL, and drops and reinstalls five stored classes. Then, in one
 * transaction opened through Install, it creates an administrator person and the system user of
 * the database login. Only after that commit can it log in with that user's password. As that user
 * it saves a currency and two countries in a second transaction and prints every stored country.
 */
import com.calrovio.core.Country;
import com.calrovio.core.Currency;
import com.calrovio.core.Install;
import com.calrovio.core.Person;
import com.calrovio.core.StoredObject;
import com.calrovio.core.StoredObjectUtility;
import com.calrovio.core.SystemEntity;
import com.calrovio.core.SystemUser;
import com.calrovio.core.Transaction;
import com.calrovio.core.TransactionManager;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A first use of the library: install the framework and the classes used, create the system
 * user of the database login, log in, save a currency and two countries in one transaction and
 * list the countries back. The argument is the properties file (db.* settings).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// With no argument, the settings are read from the test resources path.
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/test/resources/db.properties")) {
			settings.load(in);
		}
		// The login is the database user's own. The password is set on that system user below and
		// used to log in after the install.
		String login = settings.getProperty("db.user"), password = "example-password";

		// Install gets its own copy of the settings, so the Properties later given to
		// StoredObjectUtility.initialize stay as read from the file.
		Install install = new Install((Properties) settings.clone());
		install.executeSQL(new InputStreamReader(Install.class.getResourceAsStream("framework.sql")));
		Class<?>[] classes = { Person.class, SystemUser.class, SystemEntity.class, Currency.class, Country.class };
		// Classes are dropped from last to first and installed from first to last. A class is
		// therefore dropped before, and installed after, those listed ahead of it, such as
		// SystemUser, which refers to a Person by id.
		for (int i = classes.length - 1; i >= 0; i--)
			install.dropClass(classes[i]);
		for (Class<?> c: classes)
			install.installClass(c);

		// No one is logged in yet, so this transaction comes from Install; the person and the user
		// are committed together at the commit below.
		Transaction t = install.createTransaction();
		Person person = new Person("Administrator");
		person.save(t);
		// The user refers to the person by its id, so the person is created and saved in t first.
		SystemUser user = new SystemUser(login, person.getId());
		// changePassword is given no transaction, so the user is tied to t before it is called.
		user.setTransaction(t);
		user.changePassword(null, password, 6);
		t.commit();

		// A null result means the login with the database settings failed, and nothing further can
		// be saved.
		if (StoredObjectUtility.initialize(settings) == null)
			throw new IllegalStateException("Login failed");
		// Logs in as the system user just created, with the password set on it above.
		t = TransactionManager.create(login, password).createTransaction();
		Currency dirham = new Currency();
		dirham.setCurrency(784);
		dirham.setSymbol("AED");
		dirham.setDescription("UAE Dirham");
		dirham.setDecimal(2);
		dirham.save(t);
		// Both countries go into the same transaction as the currency, so all three are committed
		// together or not at all.
		save(t, 2, "United Arab Emirates", "AE");
		save(t, 3, "Oman", "OM");
		t.commit();

		// Each country's local currency is the dirham saved above, so each line ends in "(AED)",
		// such as "2 AE United Arab Emirates (AED)".
		for (Country c: StoredObject.list(Country.class))
			System.out.println(c.getCountry() + " " + c.getISOCode() + " " + c.getDescription() + " (" + c.getLocalCurrency().getSymbol() + ")");
	}

	/**
	 * Saves one country whose currency is number 784, the number given to the dirham in main.
	 */
	private static void save(Transaction t, int number, String name, String isoCode) throws Exception {
		Country c = new Country();
		c.setCountry(number);
		c.setCurrency(784);
		c.setDescription(name);
		c.setISOCode(isoCode);
		c.save(t);
	}
}
