/*
 * Converts revocation journal entries between an Infinispan cache, keyed by RevocationEvent with
 * an Instant value, and rows of one SQL table. The inherited sqlDialect, isMultiTenant and
 * nullKeyRep fields drive every method, and the dialect reaches the superclass through init, so
 * init must run before the table statement is requested. The subject, actor and client ID columns
 * form the composite primary key, with tid added in the multi-tenant layout. An absent key part is
 * stored as nullKeyRep so the NOT NULL key columns can hold it. toSQLRecord and
 * resolveSelectionConditions write and match that placeholder, and toInfinispanEntry turns it back
 * into null.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import static org.jooq.SQLDialect.H2;
import static org.jooq.SQLDialect.MYSQL;
import static org.jooq.SQLDialect.ORACLE18C;
import static org.jooq.SQLDialect.POSTGRES_9_5;
import static org.jooq.SQLDialect.SQLSERVER2016;
import static org.jooq.impl.DSL.field;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL revocation record transformer.
 */
@ThreadSafe
public class RevocationRecordTransformer extends AbstractTransformer implements SQLRecordTransformer<RevocationEvent, Instant> {


	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "revocation_journal";


	/**
	 * Only the SQL dialect from the parameters is handed to the superclass.
	 */
	@Override
	public void init(final InitParameters initParams) {
		super.init(initParams.sqlDialect());
	}

	
	/**
	 * The columns are the same in every branch, and only their types and the existence guard vary
	 * by dialect. Any dialect not listed, for example SQLite, falls through to a
	 * PersistenceException. In a multi-tenant H2 setup the statement ends with PRIMARY KEY (sub,
	 * act, cid, tid).
	 */
	@Override
	public String getCreateTableStatement() {
	
		if (H2.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "sub VARCHAR(250) NOT NULL, "
				+ "act VARCHAR(250) NOT NULL, "
				+ "cid VARCHAR(100) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "ts TIMESTAMP NOT NULL, "
				+ "PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		
		} else if (MYSQL.equals(sqlDialect) || SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "sub VARCHAR(250) NOT NULL, "
				+ "act VARCHAR(250) NOT NULL, "
				+ "cid VARCHAR(100) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "ts TIMESTAMP NOT NULL, "
				+ "PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";
		
		} else if (POSTGRES_9_5.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "sub VARCHAR(250) NOT NULL, "
				+ "act VARCHAR(250) NOT NULL, "
				+ "cid VARCHAR(100) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "ts TIMESTAMP NOT NULL, "
				+ "CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
			
		} else if (SQLSERVER2016.equals(sqlDialect)) {
		
			// This branch checks for the table by looking it up in sysobjects with xtype 'U' (user
			// table) and creates it only if that lookup finds nothing.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" +TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " ("
				+ "sub VARCHAR(250) NOT NULL, "
				+ "act VARCHAR(250) NOT NULL, "
				+ "cid VARCHAR(100) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "ts DATETIME NOT NULL, "
				+ "CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
			
		} else if (ORACLE18C.equals(sqlDialect)) {
			
			// Oracle types differ here: VARCHAR2 for the text columns and TIMESTAMP(0) for the
			// time.
			return "CREATE TABLE " + TABLE_NAME + " ("
				+ "sub VARCHAR2(250) NOT NULL, "
				+ "act VARCHAR2(250) NOT NULL, "
				+ "cid VARCHAR2(100) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "")
				+ "ts TIMESTAMP(0) NOT NULL, "
				+ "PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	/**
	 * Returns one equality condition per key column. A missing component is matched against
	 * nullKeyRep, because stored rows hold that placeholder rather than SQL NULL. For example, an
	 * event with only subject "alice" yields sub = 'alice', act = nullKeyRep and cid = nullKeyRep.
	 * A tid condition is added only when the key carries a tenant ID.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final RevocationEvent key) {

		Set<Condition> conditions = new HashSet<>();

		if (key.getSubject() != null) {
			conditions.add(field("sub", String.class).equal(key.getSubject().getValue()));
		} else {
			conditions.add(field("sub", String.class).equal(nullKeyRep));
		}
		
		if (key.getActor() != null) {
			// The actor is stored and matched by the value of its subject alone.
			conditions.add(field("act", String.class).equal(key.getActor().getSubject().getValue()));
		} else {
			conditions.add(field("act", String.class).equal(nullKeyRep));
		}
		
		if (key.getClientID() != null) {
			conditions.add(field("cid", String.class).equal(key.getClientID().getValue()));
		} else {
			conditions.add(field("cid", String.class).equal(nullKeyRep));
		}

		if (key.getTenantID() != null) {
			conditions.add(field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return conditions;
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {

		// The key column list names tid only when the entry key has a tenant ID, which keeps it in
		// step with the fields map below.
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field("sub"));
		keyCols.add(DSL.field("act"));
		keyCols.add(DSL.field("cid"));
		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}

		Map<Field<?>, Object> fields = new HashMap<>();

		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
		RevocationEvent revocationEvent = infinispanEntry.getKey();
		String subValue = revocationEvent.getSubject() != null ? revocationEvent.getSubject().getValue() : nullKeyRep;
		fields.put(DSL.field("sub"), subValue);
		String actValue = revocationEvent.getActor() != null ? revocationEvent.getActor().getSubject().getValue() : nullKeyRep;
		fields.put(DSL.field("act"), actValue);
		String cidValue = revocationEvent.getClientID() != null ? revocationEvent.getClientID().getValue() : nullKeyRep;
		fields.put(DSL.field("cid"), cidValue);
		// The Instant is stored at millisecond precision, so a value of 1.0000009 s is written as
		// 1000 ms.
		Timestamp tsValue = new Timestamp(infinispanEntry.getValue().toEpochMilli());
		fields.put(DSL.field("ts"), tsValue);

		return new ImmutableSQLRecord(keyCols, fields);
	}

	
	/**
	 * Reverses toSQLRecord. Any of sub, act or cid that isNotNullKey rejects becomes null.
	 */
	@Override
	public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		Subject subject = null;
		String subjectString = sqlRecord.get("sub", String.class);
		if (isNotNullKey(subjectString)) {
			subject = new Subject(subjectString);
		}

		Actor actor = null;
		String actorString = sqlRecord.get("act", String.class);
		if (isNotNullKey(actorString)) {
			actor = new Actor(new Subject(actorString));
		}

		ClientID clientID = null;
		String clientIDString = sqlRecord.get("cid", String.class);
		if (isNotNullKey(clientIDString)) {
			clientID = new ClientID(clientIDString);
		}

		// The tenant comes from the isMultiTenant flag, not from the row. Without that flag the
		// tid column is not read and the tenant is null.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		Timestamp tsValue = sqlRecord.get("ts", Timestamp.class);
		// ts is declared NOT NULL in every table layout, so a row is expected to carry a timestamp
		// here.
		Instant timestamp = Instant.ofEpochMilli(tsValue.getTime());

		RevocationEvent revocationEvent;

		// When exactly one of subject, actor or client ID is present, the matching single-part
		// constructor is used. Any other mix, two or more parts or none, goes to the four-argument
		// constructor. For example, sub = 'alice' with act and cid both placeholders gives
		// RevocationEvent(subject, tenantID).
		if (subject != null && actor == null && clientID == null) {
			revocationEvent = new RevocationEvent(subject, tenantID);
		} else if (subject == null && actor != null && clientID == null) {
			revocationEvent = new RevocationEvent(actor, tenantID);
		} else if (subject == null && actor == null && clientID != null) {
			revocationEvent = new RevocationEvent(clientID, tenantID);
		} else {
			revocationEvent = new RevocationEvent(subject, actor, clientID, tenantID);
		}

		return new InfinispanEntry<>(revocationEvent, timestamp, null);
	}
}
