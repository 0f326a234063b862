package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * Base of one log line. Subclasses fill logMessage in their constructors, joining fields with
 * LOG_SEPARATOR.
 */
public abstract class Log {

	public static final String LOG_SEPARATOR = ",";
	public static final String LOG_LINE_SEPARATOR = "\n";
	/**
	 * Category values for the logType column. Rows default to LOG_CATEGORY_FRESH.
	 */
	public static final int LOG_CATEGORY_FRESH = 0;
	public static final int LOG_CATEGORY_ERROR_BACKUP = 1;
	public static final long DEFAULT_DEPLOYMENT_ID = 0;

	private final LogType logType;
	private final long deploymentId;
	/**
	 * Package-private so subclasses can set it. It stays null if building the message fails.
	 */
	String logMessage;

	/**
	 * class to hold constants for Log DB table
	 */
	@SuppressWarnings("unused")
	public enum TableSchema {
				/**
				 * Name is AutoIncremented Id that can be set to NULL in order to
				 * generate AutoIncrement value
				 */
		LogId("logId", "INTEGER", "PRIMARY KEY AUTOINCREMENT"), DeploymentId(
				"deploymentId", "INTEGER", "DEFAULT " + DEFAULT_DEPLOYMENT_ID), LogMessage(
				"logMessage", "TEXT", ""), LogType("logType", "INTEGER", "DEFAULT " + LOG_CATEGORY_FRESH);

		private static final String TABLE_NAME = "Logs";

		private final String columnName;
		private final String columnDataType;
		private final String columnConstraints;

		TableSchema(String columnName, String columnDataType,
					String columnConstraints) {
			this.columnName = columnName;
			this.columnDataType = columnDataType;
			this.columnConstraints = columnConstraints;
		}

		/**
		 * The index equals the ordinal, and the create query lists columns in the same order.
		 * Reordering the constants therefore changes the column indexes.
		 */
		public int getColumnIndex() {
			return this.ordinal();
		}

		/**
		 * @return Name of the column
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * @return Data type of the column
		 */
		public String getColumnDataType() {
			return columnDataType;
		}

		/**
		 * @return The column constraints
		 */
		public String getColumnConstraints() {
			return columnConstraints;
		}

		/**
		 * @return Name of the Logs table
		 */
		public static String getTableName() {
			return TABLE_NAME;
		}

		/**
		 * @return CreateTableQuery for Logs table
		 */
		public static String getCreateTableQuery() {

			// Produces " CREATE TABLE IF NOT EXISTS 'Logs' ('logId' INTEGER PRIMARY KEY
			// AUTOINCREMENT,'deploymentId' INTEGER DEFAULT 0,'logMessage' TEXT ,'logType' INTEGER
			// DEFAULT 0)". The empty constraint leaves a space before the comma.
			StringBuilder createQueryBuilder = new StringBuilder();

			//Add table name to create table query
			createQueryBuilder
					.append(" CREATE TABLE IF NOT EXISTS '")
					.append(Log.TableSchema.getTableName()).append("'");

			//Open brackets
			createQueryBuilder.append(" (");

			for (Log.TableSchema field : Log.TableSchema.values()) {
				createQueryBuilder.append("'").append(field.getColumnName())
						.append("'");
				createQueryBuilder.append(" ").append(field.getColumnDataType());
				createQueryBuilder
						.append(" ")
						.append(field.getColumnConstraints())
						.append(",");
			}

			//Remove last trailing comma
			createQueryBuilder.setLength(Math.max(createQueryBuilder.length() - 1, 0));

			//close brackets
			createQueryBuilder.append(")");

			return createQueryBuilder.toString();
		}

	}


	/**
	 * @param logType The type of Log line to be created
	 * @param deploymentId The deployment Id associated with the log
	 */
	protected Log(LogType logType, long deploymentId) {
		this.logType = logType;
		this.deploymentId = deploymentId;
	}

	/**
	 * @return Type of this log
	 */
	LogType getLogType() {
		return this.logType;
	}

	/**
	 * @return Log message
	 */
	public String getLogMessage() {
		return logMessage;
	}

	/**
	 * @return The deployment Id under which this log is to be
	 * 		created
	 */
	public long getDeploymentId() {
		return deploymentId;
	}

	/**
	 * Builds and formats a log line of a particular log type
	 * @param beacon The beacon for which the log line is created
	 */
	abstract void buildLogMessage(BPDevice beacon);
}
