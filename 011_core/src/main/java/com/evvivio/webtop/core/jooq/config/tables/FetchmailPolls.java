/*
 * Describes the config-schema table fetchmail_polls to jOOQ as a typed table with nine columns, so
 * queries can name its fields and fetch rows as FetchmailPollsRecord. The static FETCHMAIL_POLLS
 * instance is the base reference; the public alias constructors wrap it, while as() wraps
 * whichever instance it is called on. Schema, index and key metadata are not held here but looked
 * up from Config, Indexes and Keys. The column row type returned by fieldsRow must stay in step
 * with the field declarations.
 */
package com.evvivio.webtop.core.jooq.config.tables;

import com.evvivio.webtop.core.jooq.config.Config;
import com.evvivio.webtop.core.jooq.config.Indexes;
import com.evvivio.webtop.core.jooq.config.Keys;
import com.evvivio.webtop.core.jooq.config.tables.records.FetchmailPollsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Row9;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class FetchmailPolls extends TableImpl<FetchmailPollsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>fetchmail_polls</code>
     */
    public static final FetchmailPolls FETCHMAIL_POLLS = new FetchmailPolls();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<FetchmailPollsRecord> getRecordType() {
        // jOOQ uses this class to create record objects when rows of this table are fetched or
        // built.
        return FetchmailPollsRecord.class;
    }

    /**
     * The column <code>fetchmail_polls.poll_id</code>.
     */
    public final TableField<FetchmailPollsRecord, Integer> POLL_ID = createField(DSL.name("poll_id"), SQLDataType.INTEGER.nullable(false).defaultValue(DSL.field("nextval('config.seq_fetchmail_polls'::regclass)", SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>fetchmail_polls.context</code>.
     */
    public final TableField<FetchmailPollsRecord, String> CONTEXT = createField(DSL.name("context"), SQLDataType.VARCHAR(100).nullable(false), this, "");

    /**
     * The column <code>fetchmail_polls.host</code>.
     */
    public final TableField<FetchmailPollsRecord, String> HOST = createField(DSL.name("host"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>fetchmail_polls.port</code>.
     */
    public final TableField<FetchmailPollsRecord, Short> PORT = createField(DSL.name("port"), SQLDataType.SMALLINT, this, "");

    /**
     * The column <code>fetchmail_polls.protocol</code>.
     */
    public final TableField<FetchmailPollsRecord, String> PROTOCOL = createField(DSL.name("protocol"), SQLDataType.VARCHAR(10), this, "");

    /**
     * The column <code>fetchmail_polls.ssl</code>.
     */
    public final TableField<FetchmailPollsRecord, Boolean> SSL = createField(DSL.name("ssl"), SQLDataType.BOOLEAN, this, "");

    /**
     * The column <code>fetchmail_polls.remote_user</code>.
     */
    public final TableField<FetchmailPollsRecord, String> REMOTE_USER = createField(DSL.name("remote_user"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>fetchmail_polls.remote_password</code>.
     */
    public final TableField<FetchmailPollsRecord, String> REMOTE_PASSWORD = createField(DSL.name("remote_password"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>fetchmail_polls.local_user</code>.
     */
    public final TableField<FetchmailPollsRecord, String> LOCAL_USER = createField(DSL.name("local_user"), SQLDataType.VARCHAR(255), this, "");

    private FetchmailPolls(Name alias, Table<FetchmailPollsRecord> aliased) {
        this(alias, aliased, null);
    }

    // The schema argument is null here; the schema is supplied instead by the getSchema override
    // below.
    private FetchmailPolls(Name alias, Table<FetchmailPollsRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>fetchmail_polls</code> table reference
     */
    public FetchmailPolls(String alias) {
        // Always aliases the static base table, not the instance the caller may hold;
        // FETCHMAIL_POLLS is set once class initialisation has finished, so it is non-null by the
        // time any caller can reach this constructor.
        this(DSL.name(alias), FETCHMAIL_POLLS);
    }

    /**
     * Create an aliased <code>fetchmail_polls</code> table reference
     */
    public FetchmailPolls(Name alias) {
        this(alias, FETCHMAIL_POLLS);
    }

    /**
     * Create a <code>fetchmail_polls</code> table reference
     */
    public FetchmailPolls() {
        // A null aliased table marks this as the plain table named fetchmail_polls rather than an
        // alias of another reference.
        this(DSL.name("fetchmail_polls"), null);
    }

    // Builds a reference reached from a child table through the given foreign key, with
    // FETCHMAIL_POLLS as the target table.
    public <O extends Record> FetchmailPolls(Table<O> child, ForeignKey<O, FetchmailPollsRecord> key) {
        super(child, key, FETCHMAIL_POLLS);
    }

    @Override
    public Schema getSchema() {
        return Config.CONFIG;
    }

    @Override
    public List<Index> getIndexes() {
        // Only the alternate-key index is reported; the primary key is exposed separately below.
        return Arrays.<Index>asList(Indexes.FETCHMAIL_POLLS_AK1);
    }

    @Override
    public UniqueKey<FetchmailPollsRecord> getPrimaryKey() {
        return Keys.FETCHMAIL_POLLS_PKEY;
    }

    @Override
    public List<UniqueKey<FetchmailPollsRecord>> getKeys() {
        // The primary key is the only unique key listed for this table.
        return Arrays.<UniqueKey<FetchmailPollsRecord>>asList(Keys.FETCHMAIL_POLLS_PKEY);
    }

    @Override
    public FetchmailPolls as(String alias) {
        // Unlike the String constructor, this aliases the current instance, which may itself
        // already be an alias.
        return new FetchmailPolls(DSL.name(alias), this);
    }

    @Override
    public FetchmailPolls as(Name alias) {
        return new FetchmailPolls(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public FetchmailPolls rename(String name) {
        // Passing null as the aliased table yields a plain table under the new name rather than an
        // alias.
        return new FetchmailPolls(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public FetchmailPolls rename(Name name) {
        return new FetchmailPolls(name, null);
    }

    // -------------------------------------------------------------------------
    // Row9 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row9<Integer, String, String, Short, String, Boolean, String, String, String> fieldsRow() {
        // The unchecked cast relies on the field declaration order: poll_id Integer, context
        // String, host String, port Short, protocol String, ssl Boolean, then remote_user,
        // remote_password and local_user as String. Adding, removing or reordering a column
        // requires matching Row9 type arguments.
        return (Row9) super.fieldsRow();
    }
}
