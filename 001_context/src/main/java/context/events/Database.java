/*
 * Maps a JDBC product name to one of these constants by a case-insensitive prefix match, and uses
 * a short lower-case name as each constant's string form; a null or unmatched name gives DB_OTHER.
 */
package context.events;

/**
 * The database products recognised from DatabaseMetaData.getDatabaseProductName().
 */
public enum Database {
    DB_MYSQL("MySQL", "mysql"),
    DB_MARIADB("MariaDB", "mariadb"),
    DB_POSTGRESQL("PostgreSQL", "postgresql"),
    DB_ORACLE("Oracle", "oracle"),
    DB_MSSQL("Microsoft SQL Server", "mssql"),
    DB_DB2("DB2", "db2"),
    DB_SQLITE("SQLite", "sqlite"),
    DB_H2("H2", "h2"),
    DB_HSQLDB("HSQL Database Engine", "hsqldb"),
    DB_DERBY("Apache Derby", "derby"),
    DB_OTHER(null, "other");

    private final String productPrefix;
    private final String name;

    Database(String productPrefix, String name) {
        this.productPrefix = productPrefix;
        this.name = name;
    }

    /**
     * DB2 reports e.g. "DB2/LINUXX8664", so a product is known by the start of its name.
     */
    public static Database fromString(String productName) {
        if (productName != null) {
            // Constants are checked in declaration order and the first match wins; DB_OTHER has no
            // prefix, so it is skipped. For example, "mysql 8" gives DB_MYSQL and "Informix" gives
            // DB_OTHER.
            for (Database db : values()) {
                if (db.productPrefix != null && productName.regionMatches(true, 0, db.productPrefix, 0, db.productPrefix.length())) {
                    return db;
                }
            }
        }
        return DB_OTHER;
    }

    @Override
    public String toString() {
        return name;
    }
}
