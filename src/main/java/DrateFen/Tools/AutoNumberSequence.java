package DrateFen.Tools;

import java.math.BigDecimal;
import java.sql.SQLException;

/*

	When enabled (see LibOrgContext.isUseDBSequencesForAutoNumbers), numbers from the various AutoNumber
	keys will come from a db sequence instead of using our internal AUTONUMBER table approach with caching.

	The name of the db sequence is the key name, followed by the site id when one is given.  When a sequence
	does not exist yet it is created, starting from the old AUTONUMBER table value if there is one.

*/
public class AutoNumberSequence
{

	/**
	 * Sequence cache size used when creating the sequences of pooled keys; the literal 10 passed
	 * in createDbSequence has the same value.
	 */
	private static final int defaultDbSequenceCacheSize = 10;


	private AutoNumberSequence()
	{
	}

	public static BigDecimal nextAutoNumber(DBConnection dbc, AutoNumber.Key key, int site_id, int overrideMinNumber) throws SDIException
	{
		// The naming matches the AUTONUMBER tablename used by AutoNumber, which lets
		// createDbSequence find the old counter.
		String sequenceName = key.keyName() + (site_id > 0 ? site_id : "");
		try
		{
			BigDecimal nextNum = fetchNumber(dbc, sequenceName, key, overrideMinNumber);
			if (nextNum.signum() > 0)
				return nextNum;

			AppLogger.error("No sequence value returned for " + sequenceName);
			return BigDecimal.ZERO;
		}
		catch(SQLException e)
		{
	        AppLogger.error("SQLException from nextAutoNumberSequence; " + e.getMessage());
	        throw new SDIException("Unable to get next unique ID for " + sequenceName);
	    }
	}


	private static BigDecimal fetchNumber(DBConnection dbc, String sequenceName, AutoNumber.Key key, int overrideMinNumber) throws SQLException, SDIException
	{
		try
		{
			BigDecimal nextNumber = dbc.getNextAutoNumberSequenceValue(sequenceName);
			// An override minimum above the sequence's current value restarts the sequence at that
			// minimum. The limit is dropped if the minimum already exceeds it.
			if (nextNumber.compareTo(BigDecimal.valueOf(overrideMinNumber)) < 0)
			{
				AppLogger.info("Resetting DB sequence " + sequenceName + " to override min value of " + overrideMinNumber + ", current sequence value == " + nextNumber);
				int maxNumber = (overrideMinNumber > key.currentLimit() ? 0 : key.currentLimit());
				resetDbSequenceStart(dbc, sequenceName, overrideMinNumber, maxNumber);
				nextNumber = dbc.getNextAutoNumberSequenceValue(sequenceName);
			}
			return nextNumber;
		}
		catch (SQLException e)
		{
			// We end up here if the DB sequence doesn't exist (eg. first time using this sequence!)
			if (e.getErrorCode() == 99011)
			{
				// null out the exception and create the DB sequence
				dbc.clearSqlError();
				// Create failures are swallowed, so this next fetch is what surfaces a failed
				// create as an SQLException.
				createDbSequence(dbc, sequenceName, key, overrideMinNumber);
				return dbc.getNextAutoNumberSequenceValue(sequenceName);
			}
			// We end up here if the DB sequence has exceeded the max value allowed (only applies if a limit
			// with a next starting number has been set for this key)
			else if (e.getErrorCode() == 11728 && key.nextStartingNumber() > 0)
			{
				// null out the exception and restart the DB sequence at the next starting number, without a limit
				dbc.clearSqlError();
				// Once a limited sequence runs out, it restarts at the key's next starting number
				// with no maximum. This mirrors the table-mode bump.
				setNewDbSequenceNoLimit(dbc, sequenceName, key.nextStartingNumber());
				return dbc.getNextAutoNumberSequenceValue(sequenceName);
			}
	        else
	            throw e;
		}
	}

	private static void createDbSequence(DBConnection dbc, String sequenceName, AutoNumber.Key key, int overrideMinNumber) throws SQLException, SDIException
	{
		try
		{
			int min_value = key.initialNumber();
			int max_value = key.currentLimit();

			// see if we need to pull in a value from an old value on the AUTONUMBER table to use as a starting number.
			int starting_number = 0;

			// Carrying over the old table value keeps the switch to sequences from reissuing
			// numbers already given out.
			String sql = "select cast(nextnumber as bigint) as oldNextNumberValue  from " + dbc.table("AUTONUMBER") + " where tablename = " + dbc.put(sequenceName);
			DBRecord dbr = dbc.getRecordSet(sql);
			if (dbr.nextRecord())
			{
				starting_number = dbr.getInt("oldNextNumberValue");
				AppLogger.info("Creating DB sequence " + sequenceName + " found old AUTONUMBER value " + starting_number);
			}

			// The override raises both the floor and the start but never lowers either.
			min_value = Math.max(min_value, overrideMinNumber);
			starting_number = Math.max(starting_number, overrideMinNumber);

			// if the starting number is already at or above the next starting number for this key, the limit no longer applies; stomp the max_value
			if (key.nextStartingNumber() > 0 && starting_number >= key.nextStartingNumber())
				max_value = 0;

			AppLogger.info("Creating DB sequence " + sequenceName + (starting_number > 0 ? ", starting number:" + starting_number : "") + (min_value > 0 ? ", min:" + min_value : "") + (max_value > 0 ? ", max:" + max_value : ""));
			// A max of 0 is passed to mean no limit, matching Key's convention.
			dbc.executeUpdateSP("AUTONUMBER_SEQUENCE_CREATE", new Object[]{sequenceName, min_value, max_value, starting_number, (key.isPoolingEnabled() ? 10 : 0)});
			AppLogger.info("Succesfully created DB sequence " + sequenceName);
		}
		// errors are logged and swallowed
		catch(Exception e)
		{
			AppLogger.error("Exception creating new DB SEQUENCE " + sequenceName + "; " + e.toString());
		}
	}


	private static void setNewDbSequenceNoLimit(DBConnection dbc, String sequenceName, int newStartValue) throws SQLException, SDIException
	{
		int maxNumber = 0;
		resetDbSequenceStart(dbc, sequenceName, newStartValue, maxNumber);
	}


	private static void resetDbSequenceStart(DBConnection dbc, String sequenceName, int newStartValue, int maxNumber) throws SQLException, SDIException
	{
		try
		{
			AppLogger.info("Resetting DB sequence " + sequenceName + " start to " + newStartValue + " (max: " + (maxNumber == 0 ? "none" : maxNumber) + ")");
			dbc.executeUpdateSP("AUTONUMBER_SEQUENCE_SET_START", new Object[]{sequenceName, newStartValue, maxNumber});
			AppLogger.info("Successfully reset DB sequence " + sequenceName);
		}
		// errors are logged and swallowed
		catch(Exception e)
		{
			AppLogger.error("Exception restting DB SEQUENCE " + sequenceName + " to " + newStartValue + "; " + e.toString());
		}
	}

}
