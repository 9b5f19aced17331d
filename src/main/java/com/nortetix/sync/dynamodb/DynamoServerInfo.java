/*
 * Describes the DynamoDB tables of an AWS account, which have no databases or schemas, so both
 * name lists are empty. createDatabase builds a DynamoDatabase from the properties given to the
 * constructor.
 */
package com.nortetix.sync.dynamodb;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.model.DatabaseInfo;

import java.util.Collections;
import java.util.List;

/**
 * Server info for the DynamoDB tables of an AWS account. DynamoDB has neither databases nor
 * schemas: the tables of a configuration are those whose names start with the table prefix of the
 * properties, so both lists are empty.
 */
public class DynamoServerInfo extends ServerInfo
{
	private final DynamoProperties properties;

	public DynamoServerInfo(DynamoProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public List<DatabaseInfo> getDatabaseNames()
	{
		return Collections.emptyList();
	}

	@Override
	public List<String> getSchemaNames()
	{
		return Collections.emptyList();
	}

	@Override
	public MirrorSyncDatabase createDatabase()
	{
		// Each call builds a new database object on the same properties instance.
		return new DynamoDatabase(properties);
	}
}
