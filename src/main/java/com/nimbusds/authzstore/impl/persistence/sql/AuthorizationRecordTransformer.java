/*
 * Maps long-lived authorization entries to rows of the long_lived_authorizations table and back,
 * for the H2, MySQL/MariaDB, PostgreSQL, SQL Server and Oracle dialects. init must run before any
 * row conversion, because it builds the field transformer that encodes and parses collection and
 * scope columns. getCreateTableStatement and getTransformTableStatements give the DDL for a new
 * table and the ALTER statements that bring an older table up to the current columns. toSQLRecord
 * and toInfinispanEntry are the write and read paths. Both use the dialect, multi-tenant flag and
 * null-key marker held by the base transformer.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * SQL transformer for {@link AuthorizationKey keys} and
 * {@link AuthorizationRecord records}.
 */
@ThreadSafe
public class AuthorizationRecordTransformer extends AbstractTransformer 
	implements SQLRecordTransformer<AuthorizationKey, AuthorizationRecord>, SQLTableTransformer {
	
	
	/**
	 * The name of the "long_lived_authorizations" table.
	 */
	public static final String TABLE_NAME = "long_lived_authorizations";
	
	
	/**
	 * The SQL field transformer.
	 */
	private @MonotonicNonNull ExtendedSQLFieldTransformer sqlTransformer;

	
	/**
	 * Sets up the dialect through the base class and then builds the dialect-specific field
	 * transformer; until this has run, sqlTransformer is null and both row conversions would fail
	 * on first use.
	 */
	@Override
	public void init(final InitParameters initParams) {
	
		// Runs first because the next line reads the sqlDialect field to configure the field
		// transformer.
		super.init(initParams.sqlDialect());
		sqlTransformer = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	/**
	 * Returns one CREATE TABLE statement for the configured dialect. The columns are the same in
	 * every branch and only their SQL types differ: collection columns are native arrays on H2 and
	 * PostgreSQL, JSON on MySQL/MariaDB, and plain strings on SQL Server and Oracle. When
	 * multi-tenant, a tid column is added first and leads the primary key; otherwise the key is
	 * sub, act, cid.
	 */
	@Override
	public String getCreateTableStatement() {
	
		// Uses an exact dialect match, so a different version constant of a supported database
		// falls through to the exception at the end.
		if (SQLDialect.H2.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(500) ARRAY, " +
				"scs VARCHAR(500) ARRAY, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL, " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud VARCHAR(250) ARRAY, " +
				"clm VARCHAR(100) ARRAY, " +
				"cll VARCHAR(100) ARRAY, " +
				"cls VARCHAR(100) ARRAY, " +
				"cld VARCHAR(4000), " +
				"uip VARCHAR(4000), " +
				"dat VARCHAR(4000), " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		}
		
		// MySQL and MariaDB share one statement. The table is created with the utf8 character set.
		if (SQLDialect.MYSQL.equals(sqlDialect) ||
		    SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp JSON, " +
				"scs JSON, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud JSON, " +
				"clm JSON, " +
				"cll JSON, " +
				"cls JSON, " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid)) CHARACTER SET = utf8";
		}
		
		// Only the exact POSTGRES_9_5 constant matches here; the write path below instead tests
		// the whole PostgreSQL family.
		if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
		
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"sub TEXT NOT NULL, " +
				"act TEXT NOT NULL, " +
				"cid TEXT NOT NULL, " +
				"scp TEXT[], " +
				"scs TEXT[], " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts TEXT, " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss TEXT, " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud TEXT[], " +
				"clm TEXT[], " +
				"cll TEXT[], " +
				"cls TEXT[], " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"CONSTRAINT pk_long_lived_authorizations PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		}
		
		// SQL Server has no CREATE TABLE IF NOT EXISTS, so the statement first checks sysobjects
		// for a user table ('U') of this name. The clm, cls, cld, uip and dat columns are
		// NVARCHAR, which is why the write path types those values as SQL Server NVARCHAR.
		if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
		
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(2000), " +
				"scs VARCHAR(2000), " +
				"irt BIT NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BIT, " +
				"idr BIT, " +
				"rts VARCHAR(100), " +
				"rti DATETIME NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BIT NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat DATETIME NULL, " +
				"uat DATETIME NULL, " +
				"aud VARCHAR(500), " +
				"clm NVARCHAR(2000), " +
				"cll VARCHAR(100), " +
				"cls NVARCHAR(2000), " +
				"cld NVARCHAR(2000), " +
				"uip NVARCHAR(2000), " +
				"dat NVARCHAR(2000), " +
				"CONSTRAINT pk_long_lived_authorizations PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		}
		
		// Oracle uses NUMBER(1,0) for booleans and NCLOB for the three JSON-bearing columns; the
		// write path binds those columns as CLOB values to match.
		if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
		
			return "CREATE TABLE " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"sub VARCHAR2(250) NOT NULL, " +
				"act VARCHAR2(250) NOT NULL, " +
				"cid VARCHAR2(100) NOT NULL, " +
				"scp VARCHAR2(2000), " +
				"scs VARCHAR2(2000), " +
				"irt NUMBER(1,0) NOT NULL, " +
				"rtl NUMBER(10,0) DEFAULT 0, " +
				"rtm NUMBER(10,0) DEFAULT 0, " +
				"rtr NUMBER(1,0), " +
				"idr NUMBER(1,0), " +
				"rts VARCHAR2(100), " +
				"rti TIMESTAMP(0) NULL, " +
				"atl NUMBER(10,0) DEFAULT 0, " +
				"ate VARCHAR2(20) NOT NULL, " +
				"ata VARCHAR2(20), " +
				"atc NUMBER(1,0) NOT NULL, " +
				"ats VARCHAR2(10) DEFAULT 'PUBLIC', " +
				"iss VARCHAR2(250), " +
				"iat TIMESTAMP(0) NULL, " +
				"uat TIMESTAMP(0) NULL, " +
				"aud VARCHAR2(500), " +
				"clm NVARCHAR2(2000), " +
				"cll VARCHAR2(100), " +
				"cls NVARCHAR2(2000), " +
				"cld NCLOB, " +
				"uip NCLOB, " +
				"dat NCLOB, " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		}
		
		// Reached for any dialect that none of the branches above matched exactly.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	/**
	 * Builds ALTER statements that add any of cld, ats, rtr, idr, rtm and ata missing from the
	 * given column names, in that order. The match uses List.contains, so names must be passed
	 * exactly in the lower case used here. For example, on PostgreSQL with ats and rtm missing,
	 * the result is two statements: add ats, then add rtm. If every column is present, the list is
	 * empty and no dialect check happens.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {
		
		// Collects the statements in order. The list is returned as built even when empty, so
		// callers can run it without a null check.
		final List<String> alterStatements = new LinkedList<>();
		
		// Oracle gets no statement for cld, ats, rtr or idr, but does get one for rtm and ata
		// further down. For any dialect not listed, a missing column throws.
		if (! columnNames.contains("cld")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS cld VARCHAR(10000) AFTER cll");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN cld JSON AFTER cll");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN cld JSON");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD cld NVARCHAR(2000)");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
				// No column change for Oracle
			
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Added as NOT NULL with default PUBLIC, so existing rows get a value that the read path
		// can pass to SubjectType.valueOf.
		if (! columnNames.contains("ats")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL AFTER atc");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC' AFTER atc");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
				// No column change for Oracle
			
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Nullable boolean. The read path treats null as an unset rotation policy.
		if (! columnNames.contains("rtr")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS rtr BOOLEAN AFTER rtl");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN rtr BOOLEAN AFTER rtl");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN rtr BOOLEAN");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD rtr BIT");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
				// No column change for Oracle
			
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// On H2 and MySQL/MariaDB this is placed after rtl, as rtr is, so where both are added
		// their order depends on the statement sequence.
		if (! columnNames.contains("idr")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS idr BOOLEAN AFTER rtl");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN idr BOOLEAN AFTER rtl");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN idr BOOLEAN");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD idr BIT");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
				// No column change for Oracle
			
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Default 0 fills rtm for rows that existed before the column was added.
		if (! columnNames.contains("rtm")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS rtm BIGINT DEFAULT 0 AFTER rtl");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN rtm BIGINT DEFAULT 0 AFTER rtl");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN rtm BIGINT DEFAULT 0");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD rtm BIGINT DEFAULT 0");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
			
				// Oracle uses NUMBER(10,0), matching its CREATE TABLE.
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD rtm NUMBER(10,0) DEFAULT 0");
				
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Nullable; the read path sets a JWS algorithm only when this column holds a value.
		if (! columnNames.contains("ata")) {
		
			if (SQLDialect.H2.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
					"ADD COLUMN IF NOT EXISTS ata VARCHAR(20) AFTER ate");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect) ||
				   SQLDialect.MARIADB_10_6.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " " +
					"ADD COLUMN ata VARCHAR(20) AFTER ate");
				
			} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " " +
				    "ADD COLUMN ata VARCHAR(20)");
				
			} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
				
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD ata VARCHAR(20)");
				
			} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
			
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " " +
					"ADD ata VARCHAR2(20)");
				
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Statements follow the order of the checks above, not the column order in the table.
		return alterStatements;
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	/**
	 * Returns one equality condition per primary-key column of the key. tid is added only when the
	 * key carries a tenant ID, so a key without one matches on sub, act and cid alone.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final AuthorizationKey key) {

		// A set, so the conditions have no set order; they stand for a conjunction of independent
		// equalities.
		final Set<Condition> conditions = new HashSet<>();
		
		conditions.add(DSL.field("sub", String.class).equal(key.getSubject().getValue()));
		
		// A key without an actor is matched against the null-key marker, the same value
		// toSQLRecord writes into the NOT NULL act column.
		String actorValue = key.getActor() != null ? key.getActor().getSubject().getValue() : nullKeyRep;
		
		conditions.add(DSL.field("act", String.class).equal(actorValue));
		
		conditions.add(DSL.field("cid", String.class).equal(key.getClientID().getValue()));
		
		// Depends on the key's own tenant ID rather than on the multi-tenant flag, in the same way
		// as toSQLRecord.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return conditions;
	}


	/**
	 * Writes every column of an entry into a field map and names sub, act, cid, plus tid when the
	 * key has a tenant ID, as the key columns for the store's upsert. Optional and collection
	 * values go through the field transformer. For the three JSON-bearing columns, the Java value
	 * and its binding type are chosen per dialect family.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {

		// The key columns must match the table's primary key; tid is appended only when the key
		// carries a tenant ID.
		final List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field("sub"));
		keyCols.add(DSL.field("act"));
		keyCols.add(DSL.field("cid"));
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		final Map<Field<?>, Object> fields = new HashMap<>();
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
	
		final AuthorizationRecord authzRec = infinispanEntry.getValue();

		// Only long-lived records belong in this table; the read path marks every loaded record
		// long-lived. The check runs only when assertions are enabled.
		assert authzRec.isLongLived();
		
		fields.put(DSL.field("sub"), authzRec.getSubject().getValue());
		
		// An absent actor becomes the null-key marker, because act is part of the primary key and
		// declared NOT NULL in every dialect.
		String actorValue = authzRec.getActor() != null ? authzRec.getActor().getSubject().getValue() : nullKeyRep;
		
		fields.put(DSL.field("act"), actorValue);
		fields.put(DSL.field("cid"), authzRec.getClientID().getValue());
		fields.put(DSL.field("scp"), sqlTransformer.toSQLCollection(authzRec.getScope()));
		fields.put(DSL.field("scs"), sqlTransformer.toSQLCollection(authzRec.getSavedScope()));
		fields.put(DSL.field("irt"), authzRec.issuesRefreshToken());

		// A record with no refresh-token lifetime is stored as -1. When irt is true, the read path
		// passes that -1 back to setRefreshTokenLifetime unchanged.
		fields.put(DSL.field("rtl"), authzRec.getRefreshTokenLifetime().orElse(-1L));
		fields.put(DSL.field("rtm"), authzRec.getRefreshTokenMaxIdleTime());

		// An empty rotation setting is written as SQL NULL, so that on read the rtr null check
		// leaves the record's rotation policy unset.
		if (authzRec.rotatesRefreshToken().isPresent()) {
			fields.put(DSL.field("rtr"), authzRec.rotatesRefreshToken().get());
		} else {
			fields.put(DSL.field("rtr"), null);
		}

		fields.put(DSL.field("idr"), authzRec.allowsIDTokenRefresh());

		// Only the refresh token's secret is stored; the read path rebuilds the token from
		// subject, actor, client ID and this secret.
		fields.put(DSL.field("rts"), ExtendedSQLFieldTransformer.toRefreshTokenSecret(authzRec.getRefreshToken()));
		fields.put(DSL.field("rti"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getRefreshTokenIssueDate()));

		// An absent access-token lifetime is stored as 0, unlike rtl, which uses -1.
		fields.put(DSL.field("atl"), authzRec.getAccessTokenLifetime().orElse(0L));
		fields.put(DSL.field("ate"), ExtendedSQLFieldTransformer.toString(authzRec.getAccessTokenEncoding()));
		fields.put(DSL.field("ata"), ExtendedSQLFieldTransformer.toString(authzRec.getAccessTokenJWSAlg()));
		fields.put(DSL.field("atc"), authzRec.issuesEncryptedAccessToken());
		// Upper-cased so that the read path's SubjectType.valueOf finds the enum constant, for
		// example PAIRWISE.
		fields.put(DSL.field("ats"), ExtendedSQLFieldTransformer.toUpperCaseString(authzRec.getAccessTokenSubjectType()));
		fields.put(DSL.field("iss"), ExtendedSQLFieldTransformer.toString(authzRec.getIssuer()));
		fields.put(DSL.field("iat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getIssueDate()));
		fields.put(DSL.field("uat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getUpdateDate()));
		fields.put(DSL.field("aud"), sqlTransformer.toSQLCollection(authzRec.getAudienceList()));

		// On SQL Server, clm and cls are NVARCHAR columns, so the field is typed with the custom
		// NVARCHAR type rather than left untyped.
		if (SQLDialect.SQLSERVER.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("clm", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		} else {
			fields.put(DSL.field("clm"), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		}

		if (SQLDialect.SQLSERVER.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("cls", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		} else {
			fields.put(DSL.field("cls"), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		}

		fields.put(DSL.field("cll"), sqlTransformer.toSQLCollection(authzRec.getClaimsLocales()));


		// The same JSON string is bound in four ways: as NVARCHAR on SQL Server, as a JSON value
		// on PostgreSQL, as a CLOB on Oracle (to fit the NCLOB column), and as a plain string on
		// H2 and MySQL/MariaDB.
		if (SQLDialect.SQLSERVER.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("cld", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		} else if (SQLDialect.POSTGRES_9_5.family().equals(sqlDialect.family())) {
			// JSON.jsonOrNull keeps a null string as SQL NULL rather than wrapping it, so records
			// without claims data leave cld empty.
			fields.put(DSL.field("cld"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData())));
		} else if (SQLDialect.ORACLE.family().equals(sqlDialect.family())) {
			// Both the field and the value are typed CLOB, because a plain string bind can exceed
			// the size Oracle accepts for a VARCHAR2 parameter.
			fields.put(DSL.field("cld", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("cld"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		}


		if (SQLDialect.SQLSERVER.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("uip", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		} else if (SQLDialect.POSTGRES_9_5.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("uip"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims())));
		} else if (SQLDialect.ORACLE.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("uip", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("uip"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		}

		if (SQLDialect.SQLSERVER.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("dat", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		} else if (SQLDialect.POSTGRES_9_5.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("dat"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getData())));
		} else if (SQLDialect.ORACLE.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("dat", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("dat"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		}

		// Key column list first, then the full field map that includes the key columns.
		return new ImmutableSQLRecord(keyCols, fields);
	}


	/**
	 * Rebuilds an entry from a row. Required columns (sub, act, cid, irt, ate, atc) are read
	 * unconditionally, while nullable ones are null-checked and skipped when empty, leaving the
	 * record's defaults. The refresh-token tuning columns are read only when irt says the
	 * authorization issues refresh tokens.
	 */
	@Override
	public InfinispanEntry<AuthorizationKey, AuthorizationRecord> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
	
		final Subject sub = new Subject(sqlRecord.get("sub", String.class));
		
		// Stays null when the stored act value is the null-key marker, so the key and record built
		// below both have no actor.
		Actor actor = null;
		String actString = sqlRecord.get("act", String.class);
		if (isNotNullKey(actString)) {
			actor = new Actor(new Subject(actString));
		}
		
		final ClientID clientID = new ClientID(sqlRecord.get("cid", String.class));
		
		// Reads tid based on the multi-tenant flag, not on the column's presence; a single-tenant
		// entry always gets a null tenant ID.
		final TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		// Created with subject and client ID, then filled field by field; the same sub, actor and
		// clientID objects are reused for the key at the end.
		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(sub, clientID);
		authzRec.setActor(actor);
		
		authzRec.setScope(sqlTransformer.parseScope("scp", sqlRecord));
		authzRec.setSavedScope(sqlTransformer.parseScope("scs", sqlRecord));
		
		// Every row in this table is long-lived, matching the assertion on the write path.
		authzRec.setLongLived(true);
		authzRec.setIssuesRefreshToken(sqlRecord.get("irt", Boolean.class));
		// rtl, rtm, rtr and idr are ignored when irt is false, even if the row holds values for
		// them.
		if (authzRec.issuesRefreshToken()) {

			if (sqlRecord.get("rtl") != null) {
				authzRec.setRefreshTokenLifetime(sqlRecord.get("rtl", Long.class));
			}

			if (sqlRecord.get("rtm") != null) {
				authzRec.setRefreshTokenMaxIdle(sqlRecord.get("rtm", Long.class));
			}

			if (sqlRecord.get("rtr") != null) {
				authzRec.setRotatesRefreshToken(Optional.of(sqlRecord.get("rtr", Boolean.class)));
			}

			if (sqlRecord.get("idr") != null) {
				authzRec.setAllowsIDTokenRefresh(sqlRecord.get("idr", Boolean.class));
			}
		}

		// A null rts means no refresh token is set on the record.
		if (sqlRecord.get("rts") != null) {
				
			String refreshTokenSecret = sqlRecord.get("rts", String.class);
			
			// Uses the actor resolved above, so a row whose act holds the null-key marker rebuilds
			// the token without an actor.
			RefreshToken refreshToken = LegacyRefreshTokenCodec.encodeRefreshToken(sub, actor, clientID, new Secret(refreshTokenSecret));
			authzRec.setRefreshToken(refreshToken);
		}

		authzRec.setRefreshTokenIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("rti", Timestamp.class)));

		authzRec.setAccessTokenLifetime(sqlRecord.get("atl", Long.class));
		// TokenEncoding.valueOf throws IllegalArgumentException for a stored name with no matching
		// constant; ate is NOT NULL, so a value is always present.
		authzRec.setAccessTokenEncoding(TokenEncoding.valueOf(sqlRecord.get("ate", String.class)));
		if (sqlRecord.get("ata") != null) {
			authzRec.setAccessTokenJWSAlg(JWSAlgorithm.parse(sqlRecord.get("ata", String.class)));
		}
		authzRec.setIssuesEncryptedAccessToken(sqlRecord.get("atc", Boolean.class));

		// On Oracle, ats has no NOT NULL constraint, so this check keeps a null from reaching
		// valueOf.
		if (sqlRecord.get("ats") != null) {
			authzRec.setAccessTokenSubjectType(SubjectType.valueOf(sqlRecord.get("ats", String.class)));
		}

		if (sqlRecord.get("iss") != null) {
			authzRec.setIssuer(new Issuer(sqlRecord.get("iss", String.class)));
		}
		authzRec.setIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class)));
		authzRec.setUpdateDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("uat", Timestamp.class)));
		
		// Audience.create turns the parsed strings into audience values in their stored order.
		authzRec.setAudienceList(Audience.create(sqlTransformer.parseSQLStringCollection("aud", sqlRecord)));
		
		// Claim names and saved claim names are rebuilt as sets from their collection columns.
		authzRec.setClaimNames(sqlTransformer.parseSQLStringCollectionToSet("clm", sqlRecord));
		authzRec.setSavedClaimNames(sqlTransformer.parseSQLStringCollectionToSet("cls", sqlRecord));
		
		if (sqlRecord.get("cll") != null) {
			authzRec.setClaimsLocales(sqlTransformer.parseLangTagList("cll", sqlRecord));
		}
		
		// cld, uip and dat are read as strings whatever their column type (JSON, NVARCHAR, NCLOB)
		// and parsed into JSON objects only when present.
		if (sqlRecord.get("cld") != null) {
			authzRec.setClaimsData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cld", String.class)));
		}
		
		if (sqlRecord.get("uip") != null) {
			authzRec.setPresetUserInfoClaims(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("uip", String.class)));
		}
		
		if (sqlRecord.get("dat") != null) {
			authzRec.setData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("dat", String.class)));
		}

		// The key is built from the values already used for the record, so key and record always
		// agree on subject, actor and client ID.
		return new InfinispanEntry<>(new AuthorizationKey(sub, actor, clientID, tenantID), authzRec, null);
	}
}
