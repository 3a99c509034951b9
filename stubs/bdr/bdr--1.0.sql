-- Stand-in for the BDR extension, only what ds/Replication, server/ServerMain and ds/Watcher call, on PostgreSQL 15's
-- own logical replication. Each node publishes its tables with a primary key (bdr_pub, less those
-- table_set_replication_sets gave no sets). bdr_group_join copies the remote schema (pg_dump | psql) and data (its
-- subscription's initial copy); bdr_node_join_wait_for_ready then has the remote subscribe back, so a joining node and
-- the node it joined through replicate both ways. A replica trigger on each table logs the rows it applies as
-- "apply ETX table ..." (read by ds/Watcher) and drops a change coming back to where it was made (PostgreSQL 15 has no
-- origin filter). Not done: links between nodes that joined through others, conflict resolution, sequences, DDL
-- replication, global DDL locks, new addresses from bdr_connections (util changeserveraddress only records them).
\echo Use "CREATE EXTENSION bdr" to load this file. \quit

CREATE TABLE bdr.bdr_nodes (
    node_sysid text PRIMARY KEY,
    node_timeline oid NOT NULL,
    node_dboid oid NOT NULL,
    node_status "char" NOT NULL,
    node_name text NOT NULL UNIQUE,
    node_local_dsn text,
    node_init_from_dsn text,
    node_read_only boolean NOT NULL DEFAULT false,
    node_seq_id integer
);

CREATE TABLE bdr.bdr_connections (
    conn_sysid text PRIMARY KEY,
    conn_timeline oid NOT NULL,
    conn_dboid oid NOT NULL,
    conn_dsn text NOT NULL
);

CREATE TABLE bdr.bdr_replication_set_config (
    set_relation regclass PRIMARY KEY,
    set_sets text[] NOT NULL
);

CREATE FUNCTION bdr.dblink_exec(text, text) RETURNS text AS '$libdir/dblink', 'dblink_exec' LANGUAGE C STRICT;

CREATE FUNCTION bdr.dblink(text, text) RETURNS SETOF record AS '$libdir/dblink', 'dblink_record' LANGUAGE C STRICT;

CREATE FUNCTION bdr.remote_sysid(dsn text) RETURNS text LANGUAGE sql AS $$
    SELECT s FROM bdr.dblink(dsn, 'SELECT system_identifier::text FROM pg_control_system()') AS t(s text)
$$;

CREATE FUNCTION bdr.local_nodeid(OUT sysid text, OUT timeline oid, OUT dboid oid) LANGUAGE sql AS $$
    SELECT s.system_identifier::text, c.timeline_id::oid, d.oid
    FROM pg_control_system() s, pg_control_checkpoint() c, pg_database d WHERE d.datname = current_database()
$$;

CREATE FUNCTION bdr.local_dsn() RETURNS text LANGUAGE sql AS $$
    SELECT format('host=127.0.0.1 port=%s dbname=%s', current_setting('port'), current_database())
$$;

-- "name[type]:value" per column, each after a tab, as ds/Watcher parses them
CREATE FUNCTION bdr.row_list(rel oid, r jsonb) RETURNS text LANGUAGE sql STABLE AS $$
    SELECT string_agg(E'\t' || a.attname || '[' || format_type(a.atttypid, NULL) || ']:' || coalesce(r ->> a.attname::text, ''),
                      '' ORDER BY a.attnum)
    FROM pg_attribute a WHERE a.attrelid = rel AND a.attnum > 0 AND NOT a.attisdropped
$$;

CREATE FUNCTION bdr.apply_trigger() RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
    present boolean;
BEGIN
    IF TG_OP = 'INSERT' THEN
        EXECUTE format('SELECT EXISTS (SELECT 1 FROM %s t WHERE to_jsonb(t) = $1)', TG_RELID::regclass) INTO present USING to_jsonb(NEW);
        IF present THEN
            RETURN NULL;
        END IF;
        RAISE LOG 'apply ETX table % INSERT:%', TG_TABLE_NAME, bdr.row_list(TG_RELID, to_jsonb(NEW));
        RETURN NEW;
    ELSIF TG_OP = 'UPDATE' THEN
        IF to_jsonb(OLD) = to_jsonb(NEW) THEN
            RETURN NULL;
        END IF;
        RAISE LOG 'apply ETX table % UPDATE:% to%', TG_TABLE_NAME, bdr.row_list(TG_RELID, to_jsonb(OLD)), bdr.row_list(TG_RELID, to_jsonb(NEW));
        RETURN NEW;
    END IF;
    RAISE LOG 'apply ETX table % DELETE old-key:%', TG_TABLE_NAME, bdr.row_list(TG_RELID, to_jsonb(OLD));
    RETURN OLD;
END
$$;

CREATE FUNCTION bdr.replicate_tables() RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    rel regclass;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_publication WHERE pubname = 'bdr_pub') THEN
        CREATE PUBLICATION bdr_pub WITH (publish = 'insert, update, delete');
    END IF;
    FOR rel IN SELECT c.oid FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE c.relkind = 'r' AND (n.nspname = 'public' OR c.oid IN ('bdr.bdr_nodes'::regclass, 'bdr.bdr_connections'::regclass))
            AND EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid AND i.indisprimary)
            AND NOT EXISTS (SELECT 1 FROM bdr.bdr_replication_set_config s WHERE s.set_relation = c.oid AND s.set_sets = '{}')
            AND NOT EXISTS (SELECT 1 FROM pg_publication_rel p WHERE p.prrelid = c.oid)
    LOOP
        EXECUTE format('ALTER PUBLICATION bdr_pub ADD TABLE %s', rel);
        EXECUTE format('CREATE OR REPLACE TRIGGER bdr_apply BEFORE INSERT OR UPDATE OR DELETE ON %s FOR EACH ROW EXECUTE FUNCTION bdr.apply_trigger()', rel);
        EXECUTE format('ALTER TABLE %s ENABLE REPLICA TRIGGER bdr_apply', rel);
    END LOOP;
END
$$;

CREATE FUNCTION bdr.table_set_replication_sets(p_relation regclass, p_sets text[]) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO bdr.bdr_replication_set_config VALUES (p_relation, p_sets)
        ON CONFLICT (set_relation) DO UPDATE SET set_sets = p_sets;
    IF p_sets = '{}' AND EXISTS (SELECT 1 FROM pg_publication_rel WHERE prrelid = p_relation) THEN
        EXECUTE format('ALTER PUBLICATION bdr_pub DROP TABLE %s', p_relation);
        EXECUTE format('DROP TRIGGER IF EXISTS bdr_apply ON %s', p_relation);
    END IF;
END
$$;

CREATE FUNCTION bdr.add_local_node(name text, dsn text, init_from_dsn text, status "char") RETURNS void LANGUAGE sql AS $$
    DELETE FROM bdr.bdr_nodes WHERE node_sysid = (SELECT sysid FROM bdr.local_nodeid());
    DELETE FROM bdr.bdr_connections WHERE conn_sysid = (SELECT sysid FROM bdr.local_nodeid());
    INSERT INTO bdr.bdr_nodes SELECT sysid, timeline, dboid, status, name, dsn, init_from_dsn, false,
        (SELECT count(*) + 1 FROM bdr.bdr_nodes) FROM bdr.local_nodeid();
    INSERT INTO bdr.bdr_connections SELECT sysid, timeline, dboid, dsn FROM bdr.local_nodeid();
$$;

CREATE FUNCTION bdr.bdr_group_create(local_node_name text, node_external_dsn text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    PERFORM bdr.replicate_tables();
    PERFORM bdr.add_local_node(local_node_name, node_external_dsn, NULL, 'r');
END
$$;

-- subscription and slot of this node on the node at dsn; the slot and application name carry this node's sysid
CREATE FUNCTION bdr.subscribe(on_dsn text, to_dsn text, to_sysid text, from_sysid text, copy boolean) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM bdr.dblink(on_dsn, format('SELECT 1 FROM pg_subscription WHERE subname = %L', 'bdr_' || from_sysid || '_' || to_sysid)) AS t(i int)) THEN
        RETURN;
    END IF;
    PERFORM bdr.dblink_exec(on_dsn, format('CREATE SUBSCRIPTION %I CONNECTION %L PUBLICATION bdr_pub WITH (copy_data = %s, slot_name = %L)',
        'bdr_' || from_sysid || '_' || to_sysid, to_dsn || ' application_name=bdr_' || from_sysid, copy::text, 'bdr_' || from_sysid));
END
$$;

CREATE FUNCTION bdr.bdr_group_join(local_node_name text, node_external_dsn text, join_using_dsn text) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    remote text;
BEGIN
    CREATE TEMP TABLE bdr_copy_out (line text); -- COPY FROM PROGRAM needs a table; the copy prints nothing
    EXECUTE format('COPY bdr_copy_out FROM PROGRAM %L',
        format('pg_dump --schema-only --no-publications --no-subscriptions --exclude-schema=bdr %s | psql -q -X %s >/dev/null',
            quote_literal(join_using_dsn), quote_literal(bdr.local_dsn())));
    remote := bdr.remote_sysid(join_using_dsn);
    PERFORM bdr.replicate_tables();
    PERFORM bdr.add_local_node(local_node_name, node_external_dsn, join_using_dsn, 'i');
    PERFORM bdr.subscribe(bdr.local_dsn(), join_using_dsn, remote, (SELECT sysid FROM bdr.local_nodeid()), true);
END
$$;

CREATE FUNCTION bdr.bdr_node_join_wait_for_ready() RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    me bdr.bdr_nodes;
BEGIN
    LOOP
        SELECT * INTO me FROM bdr.bdr_nodes WHERE node_sysid = (SELECT sysid FROM bdr.local_nodeid());
        IF me.node_status IS NULL THEN
            RAISE EXCEPTION 'this node is not in a BDR group';
        ELSIF me.node_status = 'r' THEN
            RETURN;
        END IF;
        IF NOT EXISTS (SELECT 1 FROM pg_subscription_rel WHERE srsubstate NOT IN ('r', 's')) THEN
            PERFORM bdr.subscribe(me.node_init_from_dsn, me.node_local_dsn, me.node_sysid, bdr.remote_sysid(me.node_init_from_dsn), false);
            PERFORM bdr.add_local_node(me.node_name, me.node_local_dsn, me.node_init_from_dsn, 'r');
            RAISE LOG 'BDR is ready on db "%"', current_database();
            RETURN;
        END IF;
        PERFORM pg_sleep(0.2);
    END LOOP;
END
$$;

-- drops a subscription of this node, and its slot on the publisher unless that cannot be reached
CREATE FUNCTION bdr.drop_subscription(name text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    PERFORM bdr.dblink_exec(bdr.local_dsn(), format('DROP SUBSCRIPTION %I', name));
EXCEPTION WHEN OTHERS THEN
    PERFORM bdr.dblink_exec(bdr.local_dsn(), format('ALTER SUBSCRIPTION %I DISABLE', name));
    PERFORM bdr.dblink_exec(bdr.local_dsn(), format('ALTER SUBSCRIPTION %I SET (slot_name = NONE)', name));
    PERFORM bdr.dblink_exec(bdr.local_dsn(), format('DROP SUBSCRIPTION %I', name));
END
$$;

CREATE FUNCTION bdr.bdr_part_by_node_names(p_nodes text[]) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    n bdr.bdr_nodes;
    me text := (SELECT sysid FROM bdr.local_nodeid());
BEGIN
    FOR n IN SELECT * FROM bdr.bdr_nodes WHERE node_name = ANY (p_nodes) AND node_sysid <> me LOOP
        IF EXISTS (SELECT 1 FROM pg_subscription WHERE subname = 'bdr_' || me || '_' || n.node_sysid) THEN
            PERFORM bdr.drop_subscription('bdr_' || me || '_' || n.node_sysid);
        END IF;
        -- the parted node keeps its own row and sees the others parted
        BEGIN
            PERFORM bdr.dblink_exec(n.node_local_dsn, format('DROP SUBSCRIPTION IF EXISTS %I', 'bdr_' || n.node_sysid || '_' || me));
            PERFORM bdr.dblink_exec(n.node_local_dsn, format('UPDATE bdr.bdr_nodes SET node_status = %L WHERE node_sysid <> %L', 'k', n.node_sysid));
        EXCEPTION WHEN OTHERS THEN
            RAISE WARNING 'cannot reach parted node %: %', n.node_name, SQLERRM;
        END;
        UPDATE bdr.bdr_nodes SET node_status = 'k' WHERE node_sysid = n.node_sysid;
        PERFORM pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'bdr_' || n.node_sysid AND NOT active;
        RAISE LOG 'unregistering worker, node has been killed';
    END LOOP;
END
$$;

CREATE FUNCTION bdr.remove_bdr_from_local_node(force boolean) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    name text;
    rel regclass;
BEGIN
    IF NOT force AND EXISTS (SELECT 1 FROM bdr.bdr_nodes WHERE node_sysid <> (SELECT sysid FROM bdr.local_nodeid()) AND node_status <> 'k') THEN
        RAISE EXCEPTION 'this BDR node might still be active, not removing';
    END IF;
    FOR name IN SELECT subname FROM pg_subscription WHERE subname LIKE 'bdr\_%' LOOP
        PERFORM bdr.drop_subscription(name);
    END LOOP;
    FOR rel IN SELECT tgrelid FROM pg_trigger WHERE tgname = 'bdr_apply' LOOP
        EXECUTE format('DROP TRIGGER bdr_apply ON %s', rel);
    END LOOP;
    DROP PUBLICATION IF EXISTS bdr_pub;
    PERFORM pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name LIKE 'bdr\_%' AND NOT active;
    DELETE FROM bdr.bdr_nodes;
    DELETE FROM bdr.bdr_connections;
END
$$;

-- waits until every node has confirmed all this node has written so far
CREATE FUNCTION bdr.wait_slot_confirm_lsn(slotname name, target pg_lsn) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    upto pg_lsn := coalesce(target, pg_current_wal_lsn());
BEGIN
    WHILE EXISTS (SELECT 1 FROM pg_replication_slots WHERE slot_name LIKE coalesce(slotname::text, 'bdr\_%')
            AND (confirmed_flush_lsn IS NULL OR confirmed_flush_lsn < upto)) LOOP
        PERFORM pg_sleep(0.2);
    END LOOP;
END
$$;
