/*
 * Holds the database settings, bound to the relative path NullCordX/sql.yml through the
 * SafeYamlSerializable base, with one shared instance in IMP. The nested SQL node carries the
 * on/off switch, storage type, table names and sync interval. It also contains USERS_PURGE for
 * record expiry and CONNECTION for external database access. Public field initializers are the
 * defaults, and the static CONFIG uses the same naming styles and serializer registration as the
 * MOTD settings.
 */
package net.caltano.nullcordx.config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caltano.nullcordx.config.serializers.ReadyComponentMessageSerializer;
import net.caltano.nullcordx.libs.elytrium.serializer.NameStyle;
import net.caltano.nullcordx.libs.elytrium.serializer.SerializerConfig;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CollectionType;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Comment;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.CommentValue;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.NewLine;
import net.caltano.nullcordx.libs.elytrium.serializer.annotations.Transient;

public class SQLSettings extends SafeYamlSerializable {

    /**
     * CONFIG must stay declared above IMP: static initializers run in textual order, and IMP's
     * constructor reads CONFIG.
     */
    @Transient
    private static final SerializerConfig CONFIG = new SerializerConfig.Builder()
        .setCommentValueIndent(1)
        .setFieldNameStyle(NameStyle.MACRO_CASE)
        .setNodeNameStyle(NameStyle.KEBAB_CASE)
        .registerSerializer(new ReadyComponentMessageSerializer())
        .build();

    @Transient
    public static final SQLSettings IMP = new SQLSettings();

    public SQLSettings() {
        // Field initializers such as SQL run after this super call returns, so they overwrite any
        // value the base constructor set in those fields.
        super(Paths.get("NullCordX/sql.yml"), CONFIG);
    }

    public SQL SQL = new SQL();

    @Comment({
        @CommentValue("Configuration for database")
    })
    public static class SQL {

        @Comment({
            @CommentValue("Should the proxy use the database?"),
            @CommentValue("The proxy uses sql databases to store cached players who have successfully passed bot verification so they don't have to re-verify.")
        })
        public boolean ENABLED = true;

        @NewLine
        @Comment({
            // The default is lowercase sqlite while the listed names are capitalized. Nothing in
            // this class normalizes or checks the value.
            @CommentValue("What type of database to use?"),
            @CommentValue("Local databases: SQLite"),
            @CommentValue("External databases: MySQL, PostgreSQL"),
            @CommentValue("If you want to access records from outside use external databases")
        })
        public String STORAGE_TYPE = "sqlite";

        // Plain table-name strings, with the defaults users, whitelist and proxies.
        @NewLine
        public String USERS_TABLE_NAME = "users";

        public String WHITELIST_TABLE_NAME = "whitelist";

        public String PROXIES_TABLE_NAME = "proxies";

        // Counted in minutes with 0 as the off value; a value of 5 would mean a sync every 5
        // minutes.
        @NewLine
        @Comment({
            @CommentValue("How often should the proxy server synchronize the users record in minutes? 0 - to disable."),
            @CommentValue("Useful if multiple instances of the proxy server are used.")
        })
        public int USERS_SYNC_CHECK_TIME = 0;

        public USERS_PURGE USERS_PURGE = new USERS_PURGE();

        @NewLine
        @Comment({
            @CommentValue("Configuration for users purge")
        })
        public static class USERS_PURGE {

            // The default 120 minutes is one check every 2 hours, while PURGE_TIME below is
            // counted in days.
            @Comment({
                @CommentValue("How often should the proxy check for old records in minutes? 0 - to disable.")
            })
            public int PURGE_CHECK_TIME = 120;

            // With the default 14, a record older than 14 days is due for removal at the next
            // check.
            @NewLine
            @Comment({
                @CommentValue("How long the record is kept in the database in days?")
            })
            public int PURGE_TIME = 14;

            @NewLine
            @Comment({
                @CommentValue("Should the proxy only delete old records in memory?"),
                @CommentValue("May be useful if multiple proxy servers are used and only one should clean up the database.")
            })
            public boolean PURGE_ONLY_MEMORY = false;

        }

        public CONNECTION CONNECTION = new CONNECTION();

        @NewLine
        @Comment({
            @CommentValue("Configuration for external databases")
        })
        public static class CONNECTION {

            // The default PORT 3306 is the standard MySQL port, so a PostgreSQL server on its
            // usual 5432 needs PORT changed.
            public String HOSTNAME = "127.0.0.1";
            public int PORT = 3306;
            public String USER = "user";
            public String PASSWORD = "password";
            public String DATABASE = "database";

            @NewLine
            @Comment({
                @CommentValue("How many threads to use for concurrent database access")
            })
            public int POOL_SIZE = 2;

            @NewLine
            public int CONNECTION_TIMEOUT = 15000;

            // Each entry is a key=value string. Arrays.asList makes the default fixed-size, so add
            // or remove on it throws UnsupportedOperationException. @CollectionType names
            // ArrayList for this field.
            @NewLine
            @Comment({
                @CommentValue("What parameters to use to connect to the database")
            })
            @CollectionType(ArrayList.class)
            public List<String> PARAMETERS = Arrays.asList(
                "useSSL=false",
                "useUnicode=true",
                "characterEncoding=utf-8",
                "autoReconnect=true"
            );

        }

    }

    /**
     * Top-level version number, stored next to the SQL node.
     */
    public long CONFIG_VERSION = 1L;

}
