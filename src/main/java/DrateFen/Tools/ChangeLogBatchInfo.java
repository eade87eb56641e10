/*
 * Holds identifying values for one log batch: the constructor stores the given transaction id and
 * fixes a random UUID and a Times.currentDate timestamp, which the getters return.
 */
package DrateFen.Tools;

import java.util.Date;
import java.util.UUID;

public class ChangeLogBatchInfo {

	int transaction_id = 0;
	UUID log_batch_uuid = null;
	Date log_datestamp = null;

	public ChangeLogBatchInfo(int transaction_id)
	{
		this.transaction_id = transaction_id;
		this.log_batch_uuid = UUID.randomUUID();
		this.log_datestamp = Times.currentDate();
	}

	public int getTransactionID()
	{
		return transaction_id;
	}

	public UUID getLogBatchUUID()
	{
		return this.log_batch_uuid;
	}

	public Date getLogDatestamp()
	{
		return this.log_datestamp;
	}
}
