/*
 * Represents a ledger account stored as a persisted record keyed by its primary account number,
 * holding ids for its system entity, currency, subhead and country, which can be set only while
 * the record is loading. Zone and branch are not stored; they are looked up from the Branch table
 * by system entity. Together with country, subhead, currency and the account number they form the
 * six-part key that getCondition and getAsParameter turn into SQL for balance, description, id and
 * stored-procedure calls. Balances and status are read from AccountHead through refreshInt before
 * each read. The static side builds, stores and checks IBANs per country code, and parses
 * delimited account strings or IBANs back into six-element int arrays indexed by the constants
 * below.
 */
package com.calrovio.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Account extends StoredObject
{
	/**
	 * Positions in the six-element array returned by parse and parseAll. Parsing fills the array
	 * from the right end of the text, so ACCOUNT is 0 and COUNTRY is 5.
	 */
	public static final int
		ACCOUNT=0
	,	CURRENCY=1
	,	SUBHEAD=2
	,	BRANCH=3
	,	ZONE=4
	,	COUNTRY=5
	;

	private static final int refreshRate=60000;

	/**
	 * Millisecond timestamp that refreshInt compares against the clock; the value -1 forces a
	 * read.
	 */
	private long lastRefreshedAt=-1;

	/**
	 * Both are built in the account's own currency by refresh and stay null until the first
	 * successful refresh.
	 */
	private Money lcBalance,fcBalance;

	/**
	 * Registers the persisted columns and their storage types: the account number is a long, the
	 * primary account number a 30-character field, and the four references are ids.
	 */
	public static void columns(Columns columns)
	{
		columns.add("Account","long");
		columns.add("PrimaryAccountNumber","char(30)");
		columns.add("SystemEntity","id");
		columns.add("Currency","id");
		columns.add("Subhead","id");
		columns.add("Country","id");
	}

	public static void indices(Indices indices)
	{
		indices.add("PrimaryAccountNumber",true,true);
		// Second index over account, subhead, currency and system entity together, which are four
		// of the columns the six-part get filters on.
		indices.add("Account,Subhead,Currency,SystemEntity",false);
	}

	private long account;
	private String primaryAccountNumber;

	/**
	 * References held as ids only; the getters resolve the related objects through lookups on each
	 * call.
	 */
	private Id
			systemEntityId
	,	currencyId
	,	subheadId
	, 	countryId
	;

	/**
	 * Cached text from AccountHead_1; getDescription queries again while this is blank.
	 */
	private String description;

	public Account()
	{
	}

	public void setAccount(long account)
	{
		// Every Id setter in this class carries this check, so key fields change only while
		// loading() is true. The BigDecimal and object overloads delegate to these setters and
		// follow the same rule.
		if (!loading()) throw new Set_Not_Allowed("Account");
		this.account=account;
	}

	public long getAccount()
	{
		return account;
	}

	public void setPrimaryAccountNumber(String primaryAccountNumber)
	{
		if (!loading()) throw new Set_Not_Allowed("Primary Account Number");
		this.primaryAccountNumber=primaryAccountNumber;
	}

	public String getPrimaryAccountNumber()
	{
		return primaryAccountNumber;
	}

	public void setSystemEntity(Id systemEntityId)
	{
		if (!loading()) throw new Set_Not_Allowed("System Entity");
		this.systemEntityId=systemEntityId;
	}

	public void setSystemEntity(BigDecimal idValue)
	{
		setSystemEntity(new Id(idValue));
	}

	public void setSystemEntity(SystemEntity systemEntity)
	{
		setSystemEntity(systemEntity.getId());
	}

	public Id getSystemEntityId()
	{
		return systemEntityId;
	}

	public SystemEntity getSystemEntity()
	{
		// Resolved through the inherited get by class and id on every call.
		return get(SystemEntity.class,systemEntityId);
	}

	public void setCurrency(Id currencyId)
	{
		if (!loading()) throw new Set_Not_Allowed("Currency");
		this.currencyId=currencyId;
	}

	public void setCurrency(BigDecimal idValue)
	{
		setCurrency(new Id(idValue));
	}

	public void setCurrency(Currency currency)
	{
		setCurrency(currency.getId());
	}

	public Id getCurrencyId()
	{
		return currencyId;
	}

	public Currency getCurrency()
	{
		return Currency.getCurrency(currencyId);
	}

	public void setSubhead(Id subheadId)
	{
		if (!loading()) throw new Set_Not_Allowed("Subhead");
		this.subheadId=subheadId;
	}

	public void setSubhead(BigDecimal idValue)
	{
		setSubhead(new Id(idValue));
	}

	public void setSubhead(Subhead subhead)
	{
		setSubhead(subhead.getId());
	}

	public Id getSubheadId()
	{
		return subheadId;
	}

	public Subhead getSubhead()
	{
		return Subhead.getSubhead(subheadId);
	}

	public void setCountry(Id countryId)
	{
		if (!loading()) throw new Set_Not_Allowed("Country");
		this.countryId=countryId;
	}

	public void setCountry(BigDecimal idValue)
	{
		setCountry(new Id(idValue));
	}

	public void setCountry(Country country)
	{
		setCountry(country.getId());
	}

	public Id getCountryId()
	{
		return countryId;
	}

	public Country getCountry()
	{
		return Country.getCountry(countryId);
	}

	public void validateData() throws Exception
	{
		// A blank primary account number is rejected first; then each id must refer to an object
		// of the named type, and the inherited checks run last.
		if (StringUtility.isWhite(primaryAccountNumber)) throw new Invalid_Value("Primary Account Number");
		checkType(systemEntityId,SystemEntity.class,false);
		checkType(currencyId,Currency.class,false);
		checkType(subheadId,Subhead.class,false);
		checkType(countryId,Country.class,false);
		super.validateData();
	}

	public Currency getLocalCurrency()
	{
		// Taken from the account's country, so it can differ from the account's own currency.
		return getCountry().getLocalCurrency();
	}

	public int getLedgerType()
	{
		return getSubhead().getLedgerType();
	}

	public boolean equals(Object another)
	{
		if (another instanceof Account)
		{
			if (another==this) return true;
			// Two distinct accounts are equal when their primary account numbers match, whatever
			// their other fields hold.
			return (((Account)another).getPrimaryAccountNumber().equals(getPrimaryAccountNumber()));
		}
		return false;
	}

	public Money getFCBalance()
	{
		// Goes through refreshInt first, so this call may query AccountHead; a failed read
		// surfaces as the SORuntimeException from refresh.
		refreshInt();
		return fcBalance;
	}

	public Money getFCBalance(Transaction t)
	{
		refreshInt();
		return getFCBalance();
	}

	public Money getLCBalance()
	{
		refreshInt();
		return lcBalance;
	}

	public Money getLCBalance(Transaction t)
	{
		refreshInt();
		return getLCBalance();
	}

	public boolean isClosed()
	{
		// Any positive status counts as closed; getStatus may query the database first.
		if (getStatus()>0) return true;
		return false;
	}

	/**
	 * Stays -1 until refresh reads it or get(int,boolean) copies it from its query.
	 */
	private int status=-1;

	public int getStatus()
	{
		refreshInt();
		return status;
	}

	/**
	 * -1 means not looked up yet. fillZB also resets both to -1 on failure, so the next getter
	 * tries again.
	 */
	private int zone=-1,branch=-1;

	/**
	 * -1 means not looked up, 0 means getAccountID found no row, and any other value is the id
	 * read or returned by openAccount.
	 */
	private int accountID=-1;
	/**
	 * -1 means unknown, 0 means no AccountId row was found, and 1 means a row was read by one of
	 * the queries.
	 */
	private byte valid=-1;

	private void refreshInt()
	{
		// A value of -1 means the balances and status were never read. Otherwise they are re-read
		// once refreshRate, which is 60000 ms, has passed.
		if (lastRefreshedAt<0 || System.currentTimeMillis()>(lastRefreshedAt+refreshRate)) refresh();
	}

	public final void refresh()
	{
		// getCondition supplies the six-part key and may first query Branch for zone and branch.
		RawSQL q=new RawSQL("SELECT LCBalance,FCBalance,Status FROM AccountHead WHERE "+getCondition());
		try
		{
			q.execute();
			// The result is read without an explicit row check; any failure, including no matching
			// row, becomes an SORuntimeException naming the key.
			lcBalance=new Money(q.getResult().getBigDecimal(1),getCurrency());
			fcBalance=new Money(q.getResult().getBigDecimal(2),getCurrency());
			status=q.getResult().getInt(3);
			valid=1;
		}
		catch (Exception e)
		{
			throw new SORuntimeException("No balance for the account with "+getCondition(),e);
		}
		finally
		{
			q.close();
		}
	}

	private String loadDescription()
	{
		// Errors are swallowed, and null comes back both on errors and when no row matches; valid
		// is set only on a hit.
		RawSQL q=new RawSQL("SELECT Description FROM AccountHead_1 WHERE "+getCondition());
		try
		{
			q.execute();
			if (!q.eoq())
			{
				description=q.getResult().getString(1);
				valid=1;
				return description;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			q.close();
		}
		return null;
	}

	public String getDescription()
	{
		// A cached non-blank description is returned as is; otherwise each call queries again.
		if (!StringUtility.isWhite(description)) return description;
		return loadDescription();
	}

	public Money getDrawingPower() throws Exception
	{
		// One T-SQL batch declares an output variable, runs the procedure with the key prefixed by
		// "x" (as in @xAccount=...), then selects the output so it arrives as a one-column result.
		RawSQL q=new RawSQL(
				"DECLARE @xDrawingPower Type_Money "
			+	"EXEC GetDrawingPower "+getAsParameter("x")+",@xDrawingPower=@xDrawingPower OUTPUT "
			+	"SELECT @xDrawingPower"
			);
		try
		{
			q.execute();
			return new Money(q.getResult().getBigDecimal(1),getCurrency());
		}
		catch (Throwable error)
		{
			// Any throwable is printed and rewrapped as a checked Exception for the caller.
			error.printStackTrace();
			throw new Exception(error);
		}
		finally
		{
			q.close();
		}
	}
	
	public ArrayList<Money> getValueDatedBalance(Date fromDate, Date toDate) throws Exception
	{
		// Builds the procedure arguments from the "x"-prefixed key, the formatted dates and the
		// currency code, with fixed CreditOrDebit and OutputChoice flags.
		StringBuffer sb = new StringBuffer(getAsParameter("x"));
		sb.append(",@DateFrom='");
		sb.append(DateUtility.format(fromDate));
		sb.append("',@DateTo='");
		sb.append(DateUtility.format(toDate));
		sb.append("',@BalanceCurrency=");sb.append(getCurrency().getCurrency());
		sb.append(",@CreditOrDebit=0,@OutputChoice=1");
		RawSQL q=new RawSQL("EXEC hInterest_GetBalanceValDated "+sb.toString());
		try
		{
			q.execute();
			ArrayList<Money> balances = new ArrayList<Money>();
			// With auto-next on, the loop reads column 1 of each row and advances with skip; no
			// rows give an empty list.
			q.setAutoNext(true);
			while(!q.eoq())
			{
				balances.add(new Money(q.getResult().getBigDecimal(1),getCurrency()));
				q.skip();
			}
			return balances;
		}
		finally
		{
			q.close();
		}
	}


	public static Account openAccount(Transaction transaction,Account clientAccount,int subhead,int currency) throws Exception
	{
		// The procedure receives the transaction id, the client account's key prefixed "Client",
		// and the new subhead and currency codes. It returns the new account number and id through
		// output variables selected as one row.
		RawSQL q=new RawSQL(
			"DECLARE @Account Type_Account,@AccountId int "
		+	"EXEC hPLUS6_OpenAccount "
		+		"@TranId="+transaction.getId()+","
		+		clientAccount.getAsParameter("Client")
		+		",@Subhead="+subhead
		+		",@Currency="+currency
		+		",@Account=@Account OUTPUT, @AccountId=@AccountId OUTPUT "
		+	"SELECT @Account,@AccountId"
		);
		q.setAutoNext(true);
		try
		{
			q.execute();
			ResultSet rs=q.getResult();
			Account newAccount=new Account();
			// System entity and country come from the client account, while subhead and currency
			// are looked up by their numeric codes.
			newAccount.setSystemEntity(clientAccount.getSystemEntity());
			newAccount.setCountry(clientAccount.getCountry());
			newAccount.setSubhead(Subhead.get(subhead));
			newAccount.setCurrency(Currency.get(currency));
			newAccount.setAccount(rs.getInt(1));
			newAccount.accountID=rs.getInt(2);
			// Must follow the other setters, because the primary account number is the delimited
			// toString, which needs country, zone, branch, subhead, currency and account.
			newAccount.setPrimaryAccountNumber(newAccount.generatePrimaryAccountNumber());
			return newAccount;
		}
		finally
		{
			q.close();
		}
	}

	public static Account get(String primaryAccountNumber)
	{
		try
		{
			// Single quotes are doubled so the value stays inside the SQL literal; String.valueOf
			// turns a null argument into the text null. Any error returns null.
			return get(Account.class,"PrimaryAccountNumber='"+String.valueOf(primaryAccountNumber).replace("'","''")+"'");
		}
		catch (Throwable error)
		{
			return null;
		}
	}

	private void fillZB()
	{
		// The first Branch row for the system entity supplies both values.
		RawSQL q=new RawSQL("SELECT Zone,Branch FROM Branch WHERE SystemEntity="+systemEntityId);
		try
		{
			q.execute();
			zone=q.getResult().getInt(1);
			branch=q.getResult().getInt(2);
		}
		catch (Exception e)
		{
			branch=-1;
			zone=-1;
		}
		finally
		{
			q.close();
		}
	}

	public int getZone()
	{
		if (zone==-1) fillZB();
		return zone;
	}

	public int getBranch()
	{
		if (branch==-1) fillZB();
		return branch;
	}


	public String getAsParameter()
	{
		return getAsParameter("");
	}

	public String getAsParameter(String prefix)
	{
		// With prefix "x" and account 15 this begins @xAccount=15,@xSubhead=... The call may
		// trigger fillZB through getBranch and getZone.
		return "@"+prefix+"Account="+account+",@"+prefix+"Subhead="+getSubhead().getSubhead()+",@"+prefix+"Currency="+getCurrency().getCurrency()+",@"+prefix+"Branch="+getBranch()+",@"+prefix+"Zone="+getZone()+",@"+prefix+"Country="+getCountry().getCountry();
	}

	public String generateAccountNumber()
	{
		return "";
	}

	public String getCondition()
	{
		return getCondition("");
	}

	public String getCondition(String prefix)
	{
		// Zone and branch are filled before any part of the condition is built.
		if (branch==-1) fillZB();
		// A prefix gets a dot unless it is empty or already ends in one, so "A" and "A." both give
		// A.Country=...
		if (!prefix.equals("") && !prefix.endsWith(".")) prefix+=".";
		return 
				prefix+"Country="+getCountry().getCountry()+" AND "
			+	prefix+"Zone="+getZone()+" AND "
			+	prefix+"Branch="+getBranch()+" AND "
			+	prefix+"Subhead="+getSubhead().getSubhead()+" AND "
			+	prefix+"Currency="+getCurrency().getCurrency()+" AND "
			+	prefix+"Account="+getAccount();
	}

	public static String getCondition(
			String prefix
		,	int country
		,	int zone
		,	int branch
		,	int subhead
		,	int currency
		,	int account)
	{
		// Same form as the instance method, but built from codes the caller supplies, with no
		// lookups.
		if (!prefix.equals("") && !prefix.endsWith(".")) prefix+=".";
		return 
				prefix+"Country="+country+" AND "
			+	prefix+"Zone="+zone+" AND "
			+	prefix+"Branch="+branch+" AND "
			+	prefix+"Subhead="+subhead+" AND "
			+	prefix+"Currency="+currency+" AND "
			+	prefix+"Account="+account
			;
	}

	private String generatePrimaryAccountNumber()
	{
		// The primary account number is the dash-delimited toString form.
		return toString();
	}

	private static String stringify(Lengths lengths,int country,int zone,int branch,int subhead,int currency,long account,char delimiterChar)
	{
		// Country is always padded to two digits; the other parts use the per-country widths from
		// Lengths.
		return 
				str(country,2)+delimiterChar
			+	str(zone,lengths.zone)+delimiterChar
			+	str(branch,lengths.branch)+delimiterChar
			+	str(subhead,lengths.subhead)+delimiterChar
			+	str(currency,lengths.currency)+delimiterChar
			+	str(account,lengths.account);
	}

	private static String str(long l,int length)
	{
		// Shorter values are left-padded with zeros and longer ones are kept whole: str(7,3) gives
		// 007, str(12345,3) gives 12345.
		String s=l+"";
		if (s.length()>length) return s;
		return StringUtility.padLeft(s,length,'0');
	}

	public static Account get(int accountID)
	{
		return get(accountID,false);
	}

	public static Account get(int accountID,boolean includeClosed)
	{
		// Finds the six-part key for the given id by joining AccountHead_1 with AccountId on all
		// six key columns.
		RawSQL q=new RawSQL("SELECT A.Country,A.Zone,A.Branch,A.Subhead,A.Currency,A.Account,A.Status FROM AccountHead_1 A,AccountId B WHERE A.Country=B.Country AND A.Zone=B.Zone AND A.Branch=B.Branch AND A.Subhead=B.Subhead AND A.Currency=B.Currency AND A.Account=B.Account AND B.Accountid="+accountID);
		// Unless closed accounts are wanted, only rows with status 0 match.
		if (!includeClosed) q.addSQL(" AND A.Status=0");
		try
		{
			q.execute();
			ResultSet rs=q.getResult();
			int
				country=rs.getInt(1),
				zone=rs.getInt(2),
				branch=rs.getInt(3),
				subhead=rs.getInt(4),
				currency=rs.getInt(5),
				account=rs.getInt(6),
				status=rs.getInt(7)
			;
			// Closed before the nested lookup, which opens its own query; the finally block closes
			// it again.
			q.close();
			// Any failure, including no row or no account from the six-part lookup, prints the
			// trace and returns null.
			Account a=get(country,zone,branch,subhead,currency,account);
			a.status=status;
			a.accountID=accountID;
			a.valid=1;
			return a;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			q.close();
		}
	}

	public static Account get(int country,int zone,int branch,int subhead,int currency,int account)
	{
		// Country, subhead and currency codes are turned into objects first; any unknown code
		// returns null.
		Country c=Country.getCountry(country);
		if (c==null) return null;
		Subhead s=Subhead.get(subhead);
		if (s==null) return null;
		Currency curr=Currency.get(currency);
		if (curr==null) return null;
		// Branch maps country, zone and branch to the system entity, because zone and branch are
		// not stored on Account.
		RawSQL q=new RawSQL("SELECT SystemEntity FROM Branch WHERE Country="+country+" AND Zone="+zone+" AND Branch="+branch);
		try
		{
			q.execute();
			if (q.eoq())
			{
				return null;
			}
			Id systemEntityId=new Id(q.getResult().getBigDecimal(1));
			// The stored record is matched by object ids rather than by codes.
			Account a=get(Account.class,"Country="+c.getId()+" AND Subhead="+s.getId()+" AND Currency="+curr.getId()+" AND SystemEntity="+systemEntityId+" AND Account="+account);
			if (a==null) return null;
			// Set directly, so later getters skip fillZB.
			a.zone=zone;
			a.branch=branch;
			return a;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			q.close();
		}
	}

	public SystemCurrency getSystemCurrency()
	{
		// Returns the account's Currency as its SystemCurrency.
		return getCurrency();
	}

	public int getAccountID()
	{
		// Looked up once. An exception leaves accountID at -1 and valid unchanged, so the next
		// call queries again; no row caches 0.
		if (accountID<0)
		{
			RawSQL q=new RawSQL("SELECT AccountId FROM AccountId WHERE "+getCondition());
			try
			{
				q.execute();
				if (q.eoq())
				{
					valid=0;
					accountID=0;
				}
				else
				{
					valid=1;
					accountID=q.getResult().getInt(1);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				q.close();
			}
		}
		return accountID;
	}

	public boolean isValid()
	{
		// An unknown state is resolved through getAccountID. If that lookup throws, valid stays -1
		// and this returns false.
		if (valid<0) getAccountID();
		if (valid==1) return true;
		return false;
	}

	private static int ibanLen(int c)
	{
		// Total IBAN length per internal country code; 0 marks a code with no IBAN support.
		switch (c)
		{
			case 1:return 21;
			case 2:return 23;
			case 6:
			case 13:
				return 24;
			case 7:return 22;
			default:return 0;
		}
	}

	private static String isoCountry(int c)
	{
		// Country codes 6 and 13 share the same letters; any other code gives null.
		switch (c)
		{
			case 1:return "CH";
			case 2:return "AE";
			case 6:
			case 13:
				return "PK";
			case 7:return "GB";
		}
		return null;
	}
	
	private static int isoCountry(String c) {
		// Reverse of the mapping above by prefix; the letters shared by 6 and 13 give 6, and
		// parseAll switches to 13 later.
		if(c.startsWith("CH"))
			return 1;
		else if ((c.startsWith("AE")))
			return 2;
		else if ((c.startsWith("PK")))
			return 6;
		else if (c.startsWith("GB"))
			return 7;
		return 0;
	}

	/**
	 * check IBAN number. (It will also correct simple errors like space or small case)
	 * @param iban to be checked
	 * @param country - country code
	 * @return true - Correct IBAN.
	 */
	public static boolean validateIBAN(String iban,int country)
	{
		// The length check runs first, so an unsupported code returns false before the prefix
		// comparison.
		int len=ibanLen(country);
		if(len==0) return false;
		if(iban==null) return false;
		iban=iban.replaceAll("\\s", ""); //removing space
		iban=iban.toUpperCase();//converting to upper case if small case
		if(iban.startsWith(isoCountry(country)) && iban.length()==len)
		{
			iban=iban.substring(2);//Stripping First two characters
			// Rearranges the IBAN for the check: from CHkkBBBB the result is BBBB, then the
			// country letters as digits, then kk.
			iban=iban.substring(2)+ibanCountry(country)+iban.substring(0,2);
			// The rearranged text goes through the country rules; null means the content does not
			// fit them.
			iban=bbanCheck(country, iban);
			if(iban==null) return false;
			return iban(new BigInteger(iban));
		}
		return false;
	}
	
	private static String bbanCheck(int c,String bban)
	{
		String b;
		// For codes 6 and 7 the first four characters must be letters, converted to digits, and
		// the rest must be digits. Code 2 must be all digits. Other codes have their letters
		// converted.
		switch(c)
		{
		case 6:
		case 7:
			b=bban.substring(0, 4);
			bban=bban.substring(4);
			if(StringUtility.isLetter(b) && StringUtility.isDigit(bban))
			{
				bban=ibanDigits(b)+bban;
				return bban;
			}
			else return null;
		case 2:
			if(StringUtility.isDigit(bban))
			{
				return bban;
			}
			else return null;
		}
		return ibanDigits(bban);
	}
	
	private static String ibanCountry(int c) {
		return ibanDigits(isoCountry(c));
	}
	private static String ibanDigits(String s) {
		// Each letter becomes 10 plus its offset from A, and digits stay as they are: AB12 gives
		// 101112. Input must be upper case.
		if (StringUtility.isDigit(s)) return s;
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			if (Character.isDigit(c)) sb.append(c);
			else sb.append((10+s.charAt(i)-'A'));
		}
		return sb.toString();
	}
	
	private static boolean iban(BigInteger number) {
		// A valid IBAN's rearranged number leaves remainder 1 modulo 97, as ISO 13616 requires.
		return number.mod(MathUtility.BigInteger_97).equals(BigInteger.ONE); 
	}
	
	public String getIBAN() {
		// Any failure, including missing lookups or SQL errors, returns null.
		try {
			return generateIBAN(getCountry().getCountry(), getZone(), getBranch(), getSubhead().getSubhead(), getCurrency().getCurrency(), account);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public String getFormattedIBAN() {
		return getFormattedIBAN(getCountry().getCountry(), getZone(), getBranch(), getSubhead().getSubhead(), getCurrency().getCurrency(), account);
	}
	
	public static String generateIBAN(int country,int zone,int branch,int subhead,int currency,long account) {
		// A subhead without an IBAN code cannot have an IBAN generated or stored.
		final String siban=Subhead.getIBANCode(subhead);
		if (siban==null) throw new RuntimeException("No IBAN defined for Subhead "+subhead);
		String s=null;
		RawSQL q=new RawSQL();
		try {
			q.setSQL("SELECT IBAN FROM IBAN WHERE Country="+country+" AND Zone="+zone+" AND Branch="+branch+" AND Subhead="+subhead+" AND Currency="+currency+" AND Account="+account);
			// A stored IBAN for the key is returned trimmed; otherwise one is generated and
			// written through ManageIBAN, so later calls read it back.
			if (!q.execute()) throw new RuntimeException("IBAN table not found");
			if (q.eoq())
			{
				s=genIBAN(siban,country,zone,branch,subhead,currency,account);
				// A negative update count is treated as a failed write.
				if (q.executeUpdate("EXEC ManageIBAN "+country+","+zone+","+branch+","+subhead+","+currency+","+account+",'"+s+"',1")<0) throw new RuntimeException("Unable to update IBAN!");
			}
			else
				try {
					s=q.getResult().getString(1).trim();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
		} finally {
			q.close();
		}
		return s;
	}

	private static String genIBAN(String siban, int country, int zone, int branch, int subhead, int currency, long account) {
		// Builds the IBAN text for the key per country code and prepends country letters and check
		// digits where the country has an IBAN form.
		if (country==1) // switzerland
		{
			// The leading 0 of the subhead code becomes 1 plus a one-digit branch: code 05 with
			// branch 3 gives 135. Otherwise only zone 1, branch 1 is allowed, with 9 prepended, so
			// 25 becomes 925.
			if (siban.startsWith("0") && zone==1 && branch<10) siban="1"+branch+siban.substring(1);
			else
			{
				if (zone!=1 || branch!=1) throw new RuntimeException("Invalid IBAN code for CH Subhead "+subhead);
				siban="9"+siban;
			}
			siban="08789"+siban+StringUtility.padLeft(currency+"",3,'0')+StringUtility.padLeft(account+"",6,'0');
			// The check digits are computed over the fixed prefix, the subhead part, the 3-digit
			// currency and the 6-digit account, followed by the country letters as digits, then
			// padded to two.
			int s=iso7064_97_10(siban+ibanCountry(country));
			siban="CH"+StringUtility.padLeft(s+"",2,'0')+siban;
		}
		else if (country==7) // UNITED KINGDOM
		{
			RawSQL q=new RawSQL();
			try {
				// These four subheads in currency 402 take their code from IndustrySTDAccountMap;
				// all others use IBANSubheadCode plus the branch sort order.
				if ((subhead==20311 || subhead==120311 || subhead==20610 || subhead==120610) && currency==402)
				// INDUSTRIAL STD ACCOUNT MAP
				{
					q.setSQL("SELECT ISACode FROM IndustrySTDAccountMap WHERE Country=7 AND Zone="+zone+" AND Branch="+branch+" AND Subhead="+subhead+" AND Currency=402");
					if (!q.execute() || q.eoq()) throw new RuntimeException("Missing ISA code for IBAN generation in table IndustrySTDAccountMap - Country=7 AND Zone="+zone+" AND Branch="+branch+" AND Subhead="+subhead+" AND Currency=402");
					siban=q.getResult().getString(1).trim()+StringUtility.padLeft(account+"",6,'0');
					// Only one zero is added, so a 7-character value becomes 8 characters while
					// shorter ones stay short.
					if (siban.length()<8)	siban="0"+siban;
					siban="700672"+siban;
				}
				else
				// IBAN SUBHEAD CODE
				{
					q.setSQL("SELECT Code FROM IBANSubheadCode WHERE Country=7 AND Subhead="+subhead+" AND Currency="+currency);
					if (!q.execute() || q.eoq()) throw new RuntimeException("Missing Code for IBAN generation in Table: IBANSubheadCode - Country=7 AND Subhead="+subhead+" AND Currency="+currency);
					siban=q.getResult().getString(1)+(StringUtility.padLeft(account+"",6,'0'));
					if (siban.length()<8) siban="0"+siban;
					q.setSQL("SELECT BranchSortOrder FROM BranchSortOrder WHERE Country=7 AND Zone="+zone+" AND Branch="+branch);
					if (!q.execute() || q.eoq()) throw new RuntimeException("Missing Branch Sort Code for IBAN generation - Country=7 AND Zone="+zone+" AND Branch="+branch);
					siban=q.getResult().getInt(1)+siban;
				}
			} catch (Throwable error) {
				error.printStackTrace();
				// Any lookup or SQL error is printed and replaced by one SORuntimeException.
				throw new SORuntimeException("SQL error while generating IBAN, Country: UK");
			} finally {
				q.close();
			}
			// The fixed letter prefix is part of the checked number and then appears in the IBAN
			// after the check digits.
			int s=iso7064_97_10("HBZU"+siban+ibanCountry(country));
			siban="GB"+StringUtility.padLeft(s+"",2,'0')+"HBZU"+siban;
		}
		else if (country==6 || country==13) //Pakistan
		{
			// Code 13 requires zone 31 and code 6 forbids it; parseAll applies the same rule in
			// reverse.
			if((country==13 && zone!=31) || (country==6 && zone==31)) throw new RuntimeException("Invalid Zone code "+zone); else
			siban=StringUtility.padLeft(zone+"",2,'0')+StringUtility.padLeft(branch+"",2,'0')+StringUtility.padLeft(siban+"",2,'0')+StringUtility.padLeft(currency+"",3,'0')+StringUtility.padLeft(account+"",7,'0');
			int s=iso7064_97_10("MPBL"+siban+ibanCountry(country));
			siban="PK"+StringUtility.padLeft(s+"",2,'0')+"MPBL"+siban;
		}
		else
		{
			// Branch 2 digits, a literal 9, the subhead code, currency 3 and account 8 digits.
			siban=StringUtility.padLeft(branch+"",2,'0')+"9"+siban+StringUtility.padLeft(currency+"",3,'0')+StringUtility.padLeft(account+"",8,'0');
			switch(country)
			{
			case 2://UAE
				{
					siban="029"+siban;
					// The computed value is reduced modulo 97, and a remainder of 0 is written as
					// 97.
					int i=iso7064_97_10(siban+ibanCountry(country))%97;
					if(i==0) i=97;
					String s="AE"+StringUtility.padLeft(i+"",2,'0');	
					return s+siban;
				}
			}
			// Codes without an IBAN form get only the country and zone prefixed, with no letters
			// or check digits.
			siban=StringUtility.padLeft(country+"",2,'0')+StringUtility.padLeft(zone+"",2,'0')+siban;
			return siban;
		}
		return siban;
	}

	private static int iso7064_97_10(String alphanumeric) {
		// Letters are turned into digits before the shared ISO 7064 routine runs.
		if (!StringUtility.isDigit(alphanumeric)) {
			alphanumeric=ibanDigits(alphanumeric);
		}
		return StringUtility.iso7064_97_10(alphanumeric);
	}

	public static String getFormattedIBAN(int country,int zone,int branch,int subhead,int currency,long account) {
		String s=null;
		try {
			// Any generation failure returns null instead of throwing.
			s=generateIBAN(country, zone, branch, subhead, currency, account);
		} catch (Throwable t) {
			return null;
		}
		StringBuilder sb=new StringBuilder();
		// Splits into blocks of four separated by spaces: a 21-character IBAN gives five blocks of
		// four and a last block of one character.
		while(s.length()>4) {
			if (sb.length()>0) sb.append(" ");
			String b=s.substring(0,4);
			s=s.substring(4);
			sb.append(b);
		}
		if (s.length()>0) sb.append(" ").append(s);
		return sb.toString();
	}
	
	/**
	 * v[0]	account
	 * v[1]	currency
	 * v[2]	subhead
	 * v[3]	branch
	 * v[4]	zone
	 * v[5]	country
	 */
	public static int[] parse(String account)
	{
		// Any throwable from parseAll, including a null argument, is printed and becomes null.
		try
		{
			return parseAll(account);
		}
		catch (Throwable error)
		{
			error.printStackTrace();
			return null;
		}
	}

	private static int[] verifyParsed(String iban,int[] v)
	{
		try
		{
			// Regenerates the IBAN from the parsed parts and requires an exact match with the
			// spaceless upper-case input. Regeneration can write a missing IBAN row.
			String ibanValid=generateIBAN(v[COUNTRY],v[ZONE],v[BRANCH],v[SUBHEAD],v[CURRENCY],v[ACCOUNT]);
			if (!iban.equals(ibanValid)) return null;
			return v;
		}
		catch (Throwable error)
		{
			error.printStackTrace();
			return null;
		}
	}

	private static int[] parseDelimited(String account)
	{
		int p=account.length(),index=0,i=p-1;
		int[] v=new int[6];
		// A delimited form needs at least 10 characters and must start and end with a digit.
		if (account.length()<10 || !Character.isDigit(account.charAt(i)) || !Character.isDigit(account.charAt(0))) return null;

		char delimiter=0,c;

		p=account.length();
		// Scans from the right: each non-digit ends a group, all delimiters must be the same
		// character, and empty groups are rejected. For 02-01-03-20311-402-000015 this gives
		// account 15, currency 402, subhead 20311, branch 3, zone 1 and country 2.
		for (i--;i>=0;i--)
		{
			if (Character.isDigit(c=account.charAt(i))) continue;
			if (delimiter==0) delimiter=c;
			else if (delimiter!=c) return null;
			if (index>=5) return null;
			if (i+1==p) return null;
			v[index]=Integer.parseInt(account.substring(i+1,p));
			p=i;
			index++;
		}
		// Exactly five delimiters are needed; what is left before the first one is the country.
		if (index!=5) return null;
		v[COUNTRY]=Integer.parseInt(account.substring(0,p));
		return v;
	}

	/**
	 * v[0]	account
	 * v[1]	currency
	 * v[2]	subhead
	 * v[3]	branch
	 * v[4]	zone
	 * v[5]	country
	 */
	private static int[] parseAll(String account) throws Throwable
	{
		// Upper-cases and trims the input. original keeps a spaceless copy for the final IBAN
		// comparison.
		account=account.toUpperCase().replace("  "," ").trim();
		String original=account.replace(" ","");

		int[] v=parseDelimited(account);
		if (v!=null) return v;

		Lengths lengths=null;
		v=new int[6];

		int i;

		// -1 marks parts not found yet; any still negative after parsing rejects the input.
		for (i=0;i<v.length;i++) v[i]=-1;

		boolean verify=false;

		// A known two-letter prefix means an IBAN: its length and check digits are checked, then
		// the letters and check digits are stripped.
		v[COUNTRY]=isoCountry(account);
		if (v[COUNTRY]>0)
		{
			verify=true;
			account=account.replace(" ","");
			if (account.length()!=Country.getIBANLength(v[COUNTRY])) return null;
			account=account.substring(2);
			// The two check digits must equal ISO 7064 over the remainder and the country letters
			// in digit form.
			if (Integer.parseInt(account.substring(0,2))!=StringUtility.iso7064_97_10(ibanDigits(account.substring(2))+ibanCountry(v[COUNTRY]))) return null;
			account=account.substring(2);
			switch (v[COUNTRY])
			{
				case 1: // Switzerland
				{
					if (!account.startsWith("08789")) return null;
					account=account.substring(5);
					lengths=new Lengths();
					lengths.zone=1;
					lengths.branch=1;
					lengths.subhead=1;
					lengths.account=6;
					break;
				}

				case 2: // UAE
				{
					if (!account.startsWith("029")) return null;
					v[ZONE]=0;
					account=account.substring(3);
					// A 9 in the third position marks the generated layout: it is removed, leaving
					// branch 2, subhead code 2, currency 3 and account 8 digits. Zone stays 0
					// until the branch mapping below.
					if (account.charAt(2)=='9')
					{
						account=account.substring(0,2)+account.substring(3);
						lengths=new Lengths();
						lengths.subhead=2;
						lengths.account=8;
					}
					else
						lengths=new Lengths();
					break;
				}

				case 6: // Pakistan
				{
					if (!account.startsWith("MPBL")) return null;
					account=account.substring(4);
					lengths=new Lengths();
					lengths.subhead=2;
					lengths.account=7;
					break;
				}

				case 7: // UK
				{
					if (!account.startsWith("HBZU")) return null;
					account=account.substring(4); // strip HBZU
					RawSQL q=new RawSQL();
					try
					{
						// The UK forms are decoded entirely from tables and returned after
						// verification, skipping the generic loop.
						if (account.startsWith("700672"))
						{
							account=account.substring(6);
							q.setSQL("SELECT Zone,Branch,Subhead,Currency FROM IndustrySTDAccountMap WHERE Country=7 AND ISACode='"+account.substring(0,2).replace("'","''")+"' AND Subhead IN (20311,120311,20610,120610) AND Currency=402");
							account=account.substring(2);
							if (!q.execute() || q.eoq()) return null;
							ResultSet rs=q.getResult();
							v[ZONE]=rs.getInt(1);
							v[BRANCH]=rs.getInt(2);
							v[SUBHEAD]=rs.getInt(3);
							v[CURRENCY]=rs.getInt(4);
							v[ACCOUNT]=Integer.parseInt(account);
							return verifyParsed(original,v);
						}
						else
						{
							q.setSQL("SELECT Zone,Branch FROM BranchSortOrder WHERE Country=7 AND BranchSortOrder="+Integer.parseInt(account.substring(0,6)));
							account=account.substring(6);
							if (!q.execute() || q.eoq()) return null;
							v[ZONE]=q.getResult().getInt(1);
							v[BRANCH]=q.getResult().getInt(2);
							// Subhead 20311 in currency 402 is excluded from this lookup by code.
							q.setSQL("SELECT Subhead,Currency FROM IBANSubheadCode WHERE Country=7 AND (Subhead != 20311 OR Currency != 402) AND Code='"+account.substring(0,2).replace("'","''")+"'");
							account=account.substring(2);
							if (!q.execute() || q.eoq()) return null;
							v[SUBHEAD]=q.getResult().getInt(1);
							v[CURRENCY]=q.getResult().getInt(2);
							v[ACCOUNT]=Integer.parseInt(account);
							return verifyParsed(original,v);
						}
					}
					catch (Throwable error)
					{
						error.printStackTrace();
						return null;
					}
					finally
					{
						q.close();
					}
				}
			}
		}
		else
		{
			// A plain undelimited form starts with a two-digit country code.
			v[COUNTRY]=Integer.parseInt(account.substring(0,2));
			account=account.substring(2);
		}

		if (lengths==null) lengths=Lengths.get(v[COUNTRY]);

		// Parts are taken from the right: account, currency, subhead, branch, then zone; the loop
		// stops early when the text runs out.
		for (i=0;i<5;i++)
		{
			account=parse(lengths,account,i,v);
			if (account==null) break;
		}
		for (int part : v) if (part<0) return null;
		if (v[COUNTRY]==1)
		{
			// The 9 form from genIBAN packs a two-digit code into branch and subhead: digits 9, 2,
			// 5 give zone 1, branch 1 and subhead code 25.
			if (v[ZONE]!=1)
			{
				if (v[ZONE]!=9) return null;
				v[ZONE]=1;
				v[SUBHEAD]=v[BRANCH]*10+v[SUBHEAD];
				v[BRANCH]=1;
			}
		}
		else
		{
			if (v[ZONE]==0 && v[COUNTRY]==2)
			{
				// For code 2 the zone is derived from the branch; branches outside the listed
				// values keep zone 0.
				switch (v[BRANCH])
				{
					case 8: v[ZONE]=2;break;
					case 5: case 6: case 7: v[ZONE]=3;break;
					case 1: case 2: case 3: case 4: case 9: case 10: v[ZONE]=1;break;
				}
			}
		}

		// A value under 1000 is treated as an IBAN subhead code and mapped to the real subhead; no
		// mapping rejects the input.
		if (v[SUBHEAD]<1000)
		{
			v[SUBHEAD]=Subhead.getSubheadForIBANCode(v[SUBHEAD]);
			if (v[SUBHEAD]<=0) return null;
		}

		// Mirrors genIBAN: zone 31 belongs to country code 13.
		if (v[COUNTRY]==6 && v[ZONE]==31) v[COUNTRY]=13;
		// Only IBAN input is checked against a regenerated IBAN; delimited and plain forms are
		// returned unchecked.
		if (verify) return verifyParsed(original, v);
		return v;
	}

	private static String parse(Lengths lengths,String s,int index,int[] v) throws Throwable
	{
		String value;
		if (s==null) return null;
		int p=s.length()-1,c;
		if (p<0) return null;
		while (p>=0 && !Character.isLetterOrDigit(s.charAt(p))) p--;
		if (p<0) return null;
		// Trailing delimiters are cut off first, so "0201-" becomes "0201".
		s=s.substring(0,p+1);
		int len=0;
		// delimited remainder (more than letters and digits): take up to 10 characters for this part
			if (!StringUtility.isDigit(s.replaceAll("[A-Z]",""))) len=10;
			if (len==0)
			{
				switch (index)
				{
					case ACCOUNT: len=lengths.account;break;
					case CURRENCY: len=lengths.currency;break;
					case SUBHEAD: len=lengths.subhead;break;
					case BRANCH: len=lengths.branch;break;
					case ZONE: len=lengths.zone;break;
				}
			}
		c=0;
		// Takes up to len digits from the right. For a two-character subhead code any characters
		// are taken, so letter codes pass. With branch width 2, "0103" gives branch 3 and returns
		// "01".
		while (p>=0 && c<len && (Character.isDigit(s.charAt(p)) || (index==SUBHEAD && len==2/*iban code*/)))
		{
			c++;
			p--;
		}
		value=s.substring(p+1);
		if (index==SUBHEAD && len==2) // iban code
		{
			// A code with no subhead throws, and parse(String) turns that into null.
			v[SUBHEAD]=Subhead.getSubheadForIBANCode(value);
			if (v[SUBHEAD]==0) throw new RuntimeException("No subhead for IBAN Code "+value);
		}
		else
			v[index]=Integer.parseInt(value);
		// Returns the unconsumed left part for the next index.
		return s.substring(0,p+1);
	}

	public static int getDefaultSubheadCode(int country)
	{
		try
		{
			// Read from the global parameters per country; a missing or non-numeric value falls
			// back to 20311.
			return Integer.valueOf(GlobalParameter.getParameter("hPLUS","DefaultSubhead",country));
		}
		catch (Throwable error)
		{
			return 20311;
		}
	}

	public String toString()
	{
		return toString('-');
	}

	public String toString(char delimiterChar)
	{
		int c=getCountry().getCountry();
		// Widths are fetched once per instance, on the first toString call.
		if (lengths==null) lengths=Lengths.get(c);
		return stringify(lengths,c,getZone(),getBranch(),getSubhead().getSubhead(),getCurrency().getCurrency(),account,delimiterChar);
	}

	/**
	 * Per-instance copy of the country's widths, filled lazily by toString.
	 */
	private Lengths lengths;

	/**
	 * Digit widths for each key part. Fields default to 2, 2, 5, 3 and 6, which is what new
	 * Lengths() gives on the IBAN paths.
	 */
	protected static class Lengths
	{
		private static HashMap<Integer,Lengths> list=new HashMap<Integer,Lengths>();

		public int
				zone=2
			,	branch=2
			,	subhead=5
			,	currency=3
			,	account=6
			;

		protected static Lengths get(int country)
		{
			// Built once per country from global parameters such as ZONE_LENGTH and cached in the
			// static map, so later parameter changes are not seen.
			Lengths len=list.get(country);
			if (len==null)
			{
				len=new Lengths();
				len.zone=getLength(country,"ZONE",2);
				len.branch=getLength(country,"BRANCH",2);
				len.subhead=getLength(country,"SUBHEAD",5);
				len.currency=getLength(country,"CURRENCY",3);
				len.account=getLength(country,"ACCOUNT",6);
				list.put(country,len);
			}
			return len;
		}

		private static int getLength(int country,String name,int defaultLength)
		{
			try
			{
				// A missing or non-numeric parameter falls back to the default width.
				return Integer.parseInt(GlobalParameter.getParameter("hPLUS",name+"_LENGTH",country));
			}
			catch (Throwable error)
			{
				return defaultLength;
			}
		}
	}
}
